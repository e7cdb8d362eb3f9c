/*
 * Record holding a mobile configuration: a property list of settings, a version number and an edit
 * password, all with plain accessors, reported as RecordType.MOBILECONF.
 */
package cc.diffusion.progression.ws.v1.conf;

import cc.diffusion.progression.ws.v1.base.ArrayOfProperty;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;

/**
 * MobileConf entity
 *
 */
public class MobileConf
        extends Record
{

    /**
     * All mobile settings.
     */
    protected ArrayOfProperty mobileSettings;
    /**
     * Mobile configuration version.
     */
    protected java.lang.Long version;
    /**
     * Mobile configuration password.
     */
    protected String confEditPassword;

    public ArrayOfProperty getMobileSettings()
    {
        return mobileSettings;
    }

    public void setMobileSettings(ArrayOfProperty mobileSettings)
    {
        this.mobileSettings = mobileSettings;
    }

    public String getConfEditPassword()
    {
        return confEditPassword;
    }

    public void setConfEditPassword(String confEditPassword)
    {
        this.confEditPassword = confEditPassword;
    }

    /**
     * Boxed Long, so an unset version comes back as null; unboxing it into a long without a check
     * throws NullPointerException.
     */
    public java.lang.Long getVersion()
    {
        return version;
    }

    public void setVersion(java.lang.Long version)
    {
        this.version = version;
    }

    @Override
    public RecordType getRecordType()
    {
        return RecordType.MOBILECONF;
    }

}
