/*
 * Describes one payment mode record with a name, a display label and an active flag, and reports
 * PAYMENT_MODE as its record type.
 */
package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class PaymentMode extends Record {

    private static final long serialVersionUID = -4781330962157305128L;

    /**
     * The terminal's name for the mode (cash, debit, visa, ...).
     */
    protected String name;

    protected String label;

    /**
     * Defaults to false, so a new mode is inactive until set.
     */
    protected boolean active;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.PAYMENT_MODE;
    }

    /**
     * Returns the label unchanged, so a mode with no label yields null rather than an empty
     * string.
     */
    @Override
    public String toString() {
        return this.label;
    }
}
