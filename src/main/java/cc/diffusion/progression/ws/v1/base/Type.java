package cc.diffusion.progression.ws.v1.base;

/**
 * Base Type entity
 *
 */
public abstract class Type
        extends Record
{

    /**
     * Property groups associated with this {@link Type}.
     */
    protected ArrayOfRecord propertyGroups;

    /**
     * Property configurations associated with this {@link Type}.
     */
    protected ArrayOfProperty contextPropertyConfigurations;

    /**
     * {@link Type} label
     */
    protected String label;

    /**
     * {@link Type} creation flag: Indicates whether or not records of this {@link Type} can be created from
     * a mobile client.
     */
    protected boolean mobileAllowCreate;

    /**
     * {@link Type} default flag: Indicates whether or not this {@link Type} is a default one or not.
     */
    protected boolean defaultType;

    public ArrayOfRecord getPropertyGroups()
    {
        return propertyGroups;
    }

    public void setPropertyGroups(ArrayOfRecord propertyGroups)
    {
        this.propertyGroups = propertyGroups;
    }

    public ArrayOfProperty getContextPropertyConfigurations()
    {
        return contextPropertyConfigurations;
    }

    public void setContextPropertyConfigurations(ArrayOfProperty contextPropertyConfigurations)
    {
        this.contextPropertyConfigurations = contextPropertyConfigurations;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public boolean isMobileAllowCreate()
    {
        return mobileAllowCreate;
    }

    @Override
    public String toString()
    {
        return this.label;
    }

    public void setMobileAllowCreate(boolean mobileAllowCreate)
    {
        this.mobileAllowCreate = mobileAllowCreate;
    }

    public boolean isDefaultType()
    {
        return this.defaultType;
    }

    public void setDefaultType(boolean defaultType)
    {
        this.defaultType = defaultType;
    }

    @Override
    public Object getPropertyValue(String name)
    {
        if (name.equalsIgnoreCase("propertyGroups"))
        {
            return this.getPropertyGroups();
        }
        else if (name.equalsIgnoreCase("contextPropertyConfigurations"))
        {
            return this.getContextPropertyConfigurations();
        }
        else if (name.equalsIgnoreCase("label"))
        {
            return this.getLabel();
        }
        return super.getPropertyValue(name);
    }

}
