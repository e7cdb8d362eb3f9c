/*
 * Base for the records that classify other records. It holds property groups, context property
 * configurations, a display label and two boolean flags. getPropertyValue resolves three of these
 * fields by name and passes any other name to Record.
 */
package cc.diffusion.progression.ws.mobile.base;

/**
 * Abstract base class for all the progression types.
 */
public abstract class Type extends Record {

    /**
     * Groups are kept as generic records, not as a dedicated group class.
     */
    protected ArrayOfRecord propertyGroups;
    protected ArrayOfProperty contextPropertyConfigurations;
    protected String label;
    protected boolean mobileAllowCreate;
    protected boolean defaultType;

    public ArrayOfRecord getPropertyGroups() {
        return propertyGroups;
    }

    public void setPropertyGroups(ArrayOfRecord propertyGroups) {
        this.propertyGroups = propertyGroups;
    }

    public ArrayOfProperty getContextPropertyConfigurations() {
        return contextPropertyConfigurations;
    }

    public void setContextPropertyConfigurations(ArrayOfProperty contextPropertyConfigurations) {
        this.contextPropertyConfigurations = contextPropertyConfigurations;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isMobileAllowCreate() {
        return mobileAllowCreate;
    }

    /**
     * Returns the bare label, which is null until setLabel is called.
     */
    @Override
    public String toString() {
        return label;
    }

    public void setMobileAllowCreate(boolean mobileAllowCreate) {
        this.mobileAllowCreate = mobileAllowCreate;
    }

    public boolean isDefaultType() {
        return defaultType;
    }

    public void setDefaultType(boolean defaultType) {
        this.defaultType = defaultType;
    }

    /**
     * Names match case-insensitively, so "LABEL" returns the label. mobileAllowCreate and
     * defaultType are not matched here and go to the superclass lookup. A null ppn throws
     * NullPointerException.
     */
    @Override
    public Object getPropertyValue(String ppn) {

        if (ppn.equalsIgnoreCase("propertyGroups")) {
            return getPropertyGroups();
        } else if (ppn.equalsIgnoreCase("contextPropertyConfigurations")) {
            return getContextPropertyConfigurations();
        } else if (ppn.equalsIgnoreCase("label")) {
            return getLabel();
        } else {
            return super.getPropertyValue(ppn);
        }
    }

}
