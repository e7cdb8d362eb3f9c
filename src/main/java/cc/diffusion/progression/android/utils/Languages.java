/*
 * Lazily builds one shared list of three language codes (fr, en, es) with labels from string
 * resources, and looks up a label by its code. The labels come from the context passed on the
 * first getInstance call; later calls reuse them even if the locale has changed since.
 */
package cc.diffusion.progression.android.utils;

import android.content.Context;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.item.SpinnerSimpleItem;

import java.util.ArrayList;
import java.util.List;

public class Languages {
    private static Languages languages;
    private List<SpinnerSimpleItem> list = new ArrayList<>(3);

    /**
     * The context is read only when the instance is first created.
     */
    public static Languages getInstance(Context ctx) {
        if (Languages.languages == null) {
            Languages.languages = new Languages(ctx);
        }

        return Languages.languages;
    }

    /**
     * Returns the shared list itself, so a change made by one caller is seen by every user of the
     * instance.
     */
    public List<SpinnerSimpleItem> getList() {
        return Languages.languages.list;
    }

    /**
     *
     * @param langCode The selected value.
     * @return The label.
     */
    public String getLabel(String langCode) {
        // The match ignores case, so "EN" finds "en"; an unknown code or null returns null.
        for (SpinnerSimpleItem item : list) {
            if (item.getValue().equalsIgnoreCase(langCode)) {
                return item.getLabel();
            }
        }

        return null;
    }

    private Languages(Context ctx) {
        list.add(new SpinnerSimpleItem("fr", ctx.getString(R.string.fr)));
        list.add(new SpinnerSimpleItem("en", ctx.getString(R.string.en)));
        list.add(new SpinnerSimpleItem("es", ctx.getString(R.string.es)));
    }
}
