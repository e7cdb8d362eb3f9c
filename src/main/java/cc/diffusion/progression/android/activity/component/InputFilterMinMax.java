/*
 * Accepts an edit to a text field only when the full text it would produce parses as a number
 * between the two bounds, which may be given in either order.
 */
package cc.diffusion.progression.android.activity.component;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    private double min, max;

    public InputFilterMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        try {
            // Builds the text as it would read after the edit: the kept prefix, the inserted span,
            // then the kept suffix, so typing "5" after "1" gives "15".
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            double input = Double.parseDouble(result);
            if (isInRange(min, max, input)) {
                // Returning null keeps the edit. Returning an empty string, as below, drops the
                // inserted text. Text that fails to parse, such as "" or "-", is rejected too.
                return null;
            }
        } catch (NumberFormatException nfe) {
        }
        return "";
    }

    private boolean isInRange(double a, double b, double c) {
        // Tests the inclusive range whichever bound is larger, so (10, 0) and (0, 10) both accept
        // 5.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
