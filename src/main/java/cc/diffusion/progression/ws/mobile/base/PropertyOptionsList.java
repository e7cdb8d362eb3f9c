/*
 * A Record wrapping an ArrayOfString of option strings. getRecordType reports
 * PROPERTY_OPTIONS_LIST.
 */
package cc.diffusion.progression.ws.mobile.base;

public class PropertyOptionsList extends Record {

    private static final long serialVersionUID = 6853126603526071913L;

    /**
     * Null until set; the getter adds no empty default.
     */
    protected ArrayOfString options;

    public ArrayOfString getOptions() {
        return options;
    }

    public void setOptions(ArrayOfString options) {
        this.options = options;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.PROPERTY_OPTIONS_LIST;
	}

}
