/*
 * A record typed as PROPERTY_CONFIGURATIONS that wraps one list of Property entries.
 */
package cc.diffusion.progression.ws.mobile.base;

public class PropertyConfigurations extends Record {

    protected ArrayOfProperty propertyConfigurations;

    /**
     * Returns null until it is set, because the wrapper is not created lazily.
     */
    public ArrayOfProperty getPropertyConfigurations() {
        return propertyConfigurations;
    }

    public void setPropertyConfigurations(ArrayOfProperty value) {
        this.propertyConfigurations = value;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.PROPERTY_CONFIGURATIONS;
	}

}
