/*
 * A Record grouping property definitions under a name and label for one entity name and entity
 * type id, with an entity property group name and a Visibility. getRecordType reports
 * PROPERTY_GROUP.
 */
package cc.diffusion.progression.ws.mobile.base;

public class PropertyGroup extends Record {

    private static final long serialVersionUID = 2390175214860383274L;

    protected String name;
    protected String label;
    protected String entityName;
    /**
     * A primitive long, so an unset type id reads as 0.
     */
    protected long entityTypeId;
    protected String entityPropGroupName;
    /**
     * Null until set; nothing here supplies a default visibility.
     */
    protected Visibility visibility;
    /**
     * Holds the group's definitions as generic records, so readers must cast each element. The
     * field is null until set, and the getter does not create an empty list.
     */
    protected ArrayOfRecord propertyDefinitions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public long getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(long entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityPropGroupName() {
        return entityPropGroupName;
    }

    public void setEntityPropGroupName(String entityPropGroupName) {
        this.entityPropGroupName = entityPropGroupName;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public ArrayOfRecord getPropertyDefinitions() {
        return propertyDefinitions;
    }

    public void setPropertyDefinitions(ArrayOfRecord propertyDefinitions) {
        this.propertyDefinitions = propertyDefinitions;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.PROPERTY_GROUP;
	}

}
