/*
 * A Record that carries a Cie's name, domain, config entries, logo and module list through plain
 * getters and setters with no checks; getRecordType tags every instance as RecordType.CIE.
 */
package cc.diffusion.progression.ws.mobile.auth;

import cc.diffusion.progression.ws.mobile.base.ArrayOfString;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class Cie extends Record {

    /**
     * A fixed value, so instances serialized by one build of this class still deserialize after
     * compatible field changes.
     */
    private static final long serialVersionUID = 3052442290187963427L;

    protected String name;
    protected String description;
    protected String domain;
    protected String pushUrl;
    protected String billingAddress;
    /**
     * This field is a primitive, so it reads false until set, unlike the other fields, which start
     * null.
     */
    protected boolean useSpecificField;
    protected String defaultLang;
    /**
     * Raw logo bytes; setLogo and getLogo store and hand out this same array, so a caller who
     * changes it changes the record too.
     */
    protected byte[] logo;
    protected String logoFilename;
    /**
     * Wrapper lists for config entries and module names; both are null until set.
     */
    protected ArrayOfCieConfig config;
    protected ArrayOfString modules;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String value) {
        this.domain = value;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String value) {
        this.pushUrl = value;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(String value) {
        this.billingAddress = value;
    }

    public boolean isUseSpecificField() {
        return useSpecificField;
    }

    public void setUseSpecificField(boolean value) {
        this.useSpecificField = value;
    }

    public String getDefaultLang() {
        return defaultLang;
    }

    public void setDefaultLang(String value) {
        this.defaultLang = value;
    }

    public byte[] getLogo() {
        return logo;
    }

    public void setLogo(byte[] value) {
        this.logo = value;
    }

    public String getLogoFilename() {
        return logoFilename;
    }

    public void setLogoFilename(String value) {
        this.logoFilename = value;
    }

    public ArrayOfCieConfig getConfig() {
        return config;
    }

    public void setConfig(ArrayOfCieConfig value) {
        this.config = value;
    }

    public ArrayOfString getModules() {
        return modules;
    }

    public void setModules(ArrayOfString value) {
        this.modules = value;
    }

	@Override
	public RecordType getRecordType() {
		// Returns the same constant whatever the fields hold, so a Cie is typed as CIE even before
		// any setter is called.
		return RecordType.CIE;
	}

}
