/*
 * An abstract TypedRecord that adds a single free-text label, with no checks.
 */
package cc.diffusion.progression.ws.mobile.base;

public abstract class LabeledRecord extends TypedRecord {

    protected String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
