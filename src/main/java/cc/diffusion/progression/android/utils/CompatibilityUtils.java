/*
 * Tints a drawable with a single color through the AndroidX DrawableCompat helper rather than the
 * platform call.
 */
package cc.diffusion.progression.android.utils;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class CompatibilityUtils {
    public static void setColor(Drawable d, int color) {
        DrawableCompat.setTint(d, color);
    }
}
