/*
 * Holds a mobile configuration record as a plain data bean: an edit password, a list of setting
 * properties and a version number. Each setter stores the given reference as it is. The record
 * type is fixed, so every instance reports the same type whatever it contains.
 */
package cc.diffusion.progression.ws.mobile.conf;

import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class MobileConf extends Record {

    protected String confEditPassword;

    protected ArrayOfProperty mobileSettings;

    /**
     * Boxed, so the version stays null until a value is set.
     */
    protected Long version;

    public ArrayOfProperty getMobileSettings() {
        return mobileSettings;
    }

    public void setMobileSettings(ArrayOfProperty value) {
        this.mobileSettings = (value);
    }

    public String getConfEditPassword() {
        return confEditPassword;
    }

    public void setConfEditPassword(String value) {
        this.confEditPassword = (value);
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long value) {
        this.version = (value);
    }

    /**
     * Gets the value of the recordType property.
     * 
     * @return possible object is {@link RecordType }
     * 
     */
    @Override
    public RecordType getRecordType() {
        return RecordType.MOBILECONF;
    }
}
