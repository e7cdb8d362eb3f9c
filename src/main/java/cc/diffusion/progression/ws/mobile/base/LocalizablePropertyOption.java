/*
 * A Record pairing a stored option value with the label shown for it. getRecordType reports
 * LOCALIZABLE_PROPERTY_OPTION.
 */
package cc.diffusion.progression.ws.mobile.base;

public class LocalizablePropertyOption extends Record {

    private static final long serialVersionUID = -3175640195741366512L;

    /**
     * The value is what gets stored, while label is only for display; either may be null.
     */
    protected String value;
    protected String label;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.LOCALIZABLE_PROPERTY_OPTION;
	}

}
