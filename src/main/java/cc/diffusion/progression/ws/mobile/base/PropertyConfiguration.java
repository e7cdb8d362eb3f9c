/*
 * A Record describing how one property behaves: mandatory and visible flags, a default text value,
 * a default entity id and an ArrayOfInt of logic ids. getRecordType reports
 * PROPERTY_CONFIGURATION.
 */
package cc.diffusion.progression.ws.mobile.base;

public class PropertyConfiguration extends Record {

    private static final long serialVersionUID = -1905375406311860529L;

    /**
     * Both flags are primitives, so an instance that was never set reads as not mandatory and not
     * visible.
     */
    protected boolean mandatory;
    protected boolean visible;
    protected String defaultValue;
    /**
     * A primitive long, so an unset value reads as 0 rather than null.
     */
    protected long defaultValueEntityId;
    /**
     * May be null, because the getter returns whatever was set and supplies no empty default.
     */
    protected ArrayOfInt mandatoryInLogicIds;

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public long getDefaultValueEntityId() {
        return defaultValueEntityId;
    }

    public void setDefaultValueEntityId(long defaultValueEntityId) {
        this.defaultValueEntityId = defaultValueEntityId;
    }

    public ArrayOfInt getMandatoryInLogicIds() {
        return mandatoryInLogicIds;
    }

    public void setMandatoryInLogicIds(ArrayOfInt mandatoryInLogicIds) {
        this.mandatoryInLogicIds = mandatoryInLogicIds;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.PROPERTY_CONFIGURATION;
	}

}
