/*
 * Holds one menu item as an icon value, a string id and its click listener, all set once in the
 * constructor and only read back through getters.
 */
package cc.diffusion.progression.android.activity.component;

import android.view.View;

public class MenuEntry {

    private View.OnClickListener handler;
    private int icon;
    private int stringId;

    public MenuEntry(int icon, int stringId, View.OnClickListener handler) {
        this.icon = icon;
        this.stringId = stringId;
        this.handler = handler;
    }

    public View.OnClickListener getHandler() {
        return handler;
    }

    public int getIcon() {
        return icon;
    }

    public int getStringId() {
        return stringId;
    }
}
