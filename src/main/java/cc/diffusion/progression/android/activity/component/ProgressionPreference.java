/*
 * Enumerates preference keys, where each constant's name is the key string. Constants built with
 * true are flagged to survive logout, and getKeysToKeepOnLogout collects those names in
 * declaration order.
 */
package cc.diffusion.progression.android.activity.component;

import java.util.ArrayList;
import java.util.List;

public enum ProgressionPreference {

    ACTIVE_ACTIVITY,

    PRINTER_NAME(true),
    PRINTER_ADDRESS(true),
    PRINTER_DRIVER(true),
    PRINTER_COLOR(true),
    PRINTER_PAGE_SIZE(true),

    PAYMENT_TERMINAL_NAME(true),
    PAYMENT_TERMINAL_ADDRESS(true),
    PAYMENT_TERMINAL_ADAPTER(true),
    SETTLEMENT_AVAILABLE(true),

    INVALID_SORT_ALERT,

    INVALID_GROUP_BY_ALERT,

    SEARCH_TYPE,

    USERNAME(true),
    SERVER(true),

    PROTOCOL,

    DEVICE_ID,

    UID,

    LOCATION_TRACKER,

    SYNC_STATUS,

    DEBUG,

    KEEP_ORIGINAL_ATTACHMENT,

    LOG_DEBUG,

    NOTIFICATION_SOUND,

    NOTIFICATION_VIBRATE,

    RELOAD_STATIC,

    VERSION_CODE,

    LAST_VERSION_CHECK(true),

    LAST_PRODUCT_SYNC,

    LAST_PRODUCT_SYNC_IN_SYNC_THREAD,

    LAST_TASK_LIST_CLASS_USED,

    LAST_STATIC_DATA_SYNC,

    NEXT_STATIC_DATA_SYNC,

    ;

    /**
     * The no-argument constructor leaves this false. The field is public and not final, so
     * changing it at runtime changes what later calls return.
     */
    public boolean keepOnLogout;

    ProgressionPreference() {
    }

    ProgressionPreference(boolean keepOnLogout) {
        this.keepOnLogout = keepOnLogout;
    }

    public static String[] getKeysToKeepOnLogout() {
        List<String> keys = new ArrayList<String>();
        for (ProgressionPreference pref : values()) {
            if (pref.keepOnLogout) {
                // The enum does not override toString, so this yields the constant's name, for
                // example "PRINTER_NAME".
                keys.add(String.valueOf(pref));
            }
        }
        // A new array is built on each call, and it is empty if no constant is flagged.
        return keys.toArray(new String[keys.size()]);
    }
}
