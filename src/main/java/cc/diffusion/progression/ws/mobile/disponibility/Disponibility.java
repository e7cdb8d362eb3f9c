/*
 * A Record for an availability entry with a display label and an icon string. getRecordType
 * reports DISPONIBILITY.
 */
package cc.diffusion.progression.ws.mobile.disponibility;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class Disponibility extends Record {

    private static final long serialVersionUID = -6893425180914330207L;

    /**
     * Both label and icon are free text and may be null.
     */
    protected String label;

    protected String icon;

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String value) {
        this.icon = value;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.DISPONIBILITY;
	}
}
