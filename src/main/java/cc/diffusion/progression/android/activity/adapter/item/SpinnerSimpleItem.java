package cc.diffusion.progression.android.activity.adapter.item;

/**
 * A choice of a spinner: the value kept, and the label shown.
 */
public class SpinnerSimpleItem {

    private String value;
    private String label;

    public SpinnerSimpleItem(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
