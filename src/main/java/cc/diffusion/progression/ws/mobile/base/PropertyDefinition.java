/*
 * A record typed as PROPERTY_DEFINITION that describes one property. It stores the position, name,
 * label, widget and classes as plain values, together with references to a plain options list and
 * a localizable options list. It also holds a visibility setting, a historable flag and the name
 * of the entity the property belongs to. Every member is a direct accessor with no checks.
 */
package cc.diffusion.progression.ws.mobile.base;

public class PropertyDefinition extends Record {

    /**
     * A primitive int, so it reads as 0 until it is set.
     */
    protected int index;
    protected String name;
    protected String label;
    protected String widget;
    protected String classes;
    protected RecordRef optionsListRef;
    protected RecordRef localizableOptionsListRef;
    protected Visibility visibility;
    protected boolean historable;
    protected String entityName;

    /**
     * Refers to a plain options list, while localizableOptionsListRef refers to a localizable one.
     */
    public RecordRef getOptionsListRef() {
        return optionsListRef;
    }

    public void setOptionsListRef(RecordRef optionsListRef) {
        this.optionsListRef = optionsListRef;
    }

    public RecordRef getLocalizableOptionsListRef() {
        return localizableOptionsListRef;
    }

    public void setLocalizableOptionsListRef(RecordRef localizableOptionsListRef) {
        this.localizableOptionsListRef = localizableOptionsListRef;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getWidget() {
        return widget;
    }

    public void setWidget(String value) {
        this.widget = value;
    }

    public String getClasses() {
        return classes;
    }

    public void setClasses(String value) {
        this.classes = value;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility value) {
        this.visibility = value;
    }

    /**
     * The is-style getter and the get-style getter both return the same field, so bean tools can
     * find it under either naming rule. The value defaults to false.
     */
    public boolean isHistorable() {
        return historable;
    }

    public boolean getHistorable() {
        return historable;
    }

    public void setHistorable(boolean value) {
        this.historable = value;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.PROPERTY_DEFINITION;
    }

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

}
