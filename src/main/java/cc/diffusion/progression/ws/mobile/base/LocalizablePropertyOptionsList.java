/*
 * A record typed as LOCALIZABLE_PROPERTY_OPTIONS_LIST. It holds a label and a list of option
 * records, and it maps between an option's label and its value in both directions.
 */
package cc.diffusion.progression.ws.mobile.base;

public class LocalizablePropertyOptionsList extends Record {

    protected String label;
    protected ArrayOfRecord options;

    public ArrayOfRecord getOptions() {
		return options;
	}

	public void setOptions(ArrayOfRecord options) {
		this.options = options;
	}

	public String getLabel() {
        return label;
    }

    public void setLabel(String labelId) {
        this.label = labelId;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST;
	}

	/**
	 * Scans the options in order and returns the value of the first one whose label matches,
	 * ignoring case. For options (Yes,1) and (No,0), passing "yes" returns "1". A null label, null
	 * options or no match returns "".
	 */
	public String getValueFromLabel(String label) {
		if (label == null || this.getOptions() == null)
			return "";
		for (Record r : getOptions().getRecord()) {
			// Every element of options must be a LocalizablePropertyOption, or this cast throws
			// ClassCastException.
			LocalizablePropertyOption option = (LocalizablePropertyOption) r;
			if (option.getLabel().equalsIgnoreCase(label))
				return option.getValue();
		}
		return "";
	}

	/**
	 * The reverse lookup: it returns the label of the first option whose value matches, ignoring
	 * case, so "0" gives "No". A null value or no match returns "".
	 */
	public String getLabelFromValue(String val) {
		if (val == null)
			return "";
		if (this.getOptions()!=null) {
			for (Record r : this.getOptions().getRecord()) {
				LocalizablePropertyOption option = (LocalizablePropertyOption) r;
				if (option.getValue().equalsIgnoreCase(val)) {
					return option.getLabel();
				}
			}
		}
		return "";
	}
}
