/*
 * Defines a fixed set of named mobile settings, each pairing a dotted property key with a default
 * value held as a string. The constructor is private and the class is final, so the constants
 * declared here are the only instances, and code can compare them by reference. Callers read a
 * constant's key through getName and its fallback through getDefaultValue. Turning a default such
 * as "true" or "15" into a boolean or a number is left to them.
 */
package cc.diffusion.progression.ws.mobile.conf;

public final class MobileSetting {

    /**
     * Only the constructor writes this field and there is no setter, so a constant's default never
     * changes after class loading.
     */
    @SuppressWarnings("unused")
    private String defaultValue;

    /**
     * The dotted property key for this setting, set once by the constructor.
     */
    @SuppressWarnings("unused")
    private String name;

    /**
     * The display settings that follow share the GUI key prefix; their defaults are either free
     * text or the words true and false.
     */
    public static final MobileSetting ALT_ENTRY_SCREEN = new MobileSetting(
		    "progression.module.gui.GUI.CONFIG_ALT_ENTRY_SCREEN", "");

    public static final MobileSetting TX_GROUP_BY = new MobileSetting(
		    "progression.module.gui.GUI.CONFIG_TX_GROUP_BY", "");

    public static final MobileSetting TX_SORT = new MobileSetting(
		    "progression.module.gui.GUI.CONFIG_TX_SORT", "rv+");

    /**
     * This key uses a popup module prefix rather than the GUI prefix used by its neighbours.
     */
    public static final MobileSetting POPUP_ENABLED = new MobileSetting(
		    "progression.module.popup.Popup.CONFIG_POPUP_ENABLED", "true");

    /**
     * These three settings choose what each line of a list entry shows, with defaults code,
     * summary and description.
     */
    public static final MobileSetting TX_LIST_NUMBER = new MobileSetting(
		    "progression.module.gui.GUI.TX_LIST_NUMBER", "code");

    public static final MobileSetting TX_LIST_LINE_2 = new MobileSetting(
		    "progression.module.gui.GUI.TX_LIST_LINE_2", "summary");

    public static final MobileSetting TX_LIST_LINE_3 = new MobileSetting(
		    "progression.module.gui.GUI.TX_LIST_LINE_3", "description");

    public static final MobileSetting STAY_IN_TASK_WHEN_COMPLETED = new MobileSetting(
		    "progression.module.gui.GUI.STAY_IN_TASK_WHEN_COMPLETED", "false");

    public static final MobileSetting PRINT_ONLY_WHEN_COMPLETED = new MobileSetting(
		    "progression.module.gui.GUI.PRINT_ONLY_WHEN_COMPLETED", "false");

    public static final MobileSetting FORCE_MANDATORY_PROGRESS = new MobileSetting(
		    "progression.module.gui.GUI.FORCE_MANDATORY_PROGRESS", "false");

    public static final MobileSetting SIGN_ONLY_WHEN_COMPLETED = new MobileSetting(
		    "progression.module.gui.GUI.SIGN_ONLY_WHEN_COMPLETED", "false");

    public static final MobileSetting SHOW_PRINT_PREVIEW_ON_SIGN = new MobileSetting(
		    "progression.module.gui.GUI.SHOW_PRINT_PREVIEW_ON_SIGN", "false");

    public static final MobileSetting SHOW_PRINT_PREVIEW_IN_SIGNATURE_SCREEN = new MobileSetting(
		    "progression.module.gui.GUI.SHOW_PRINT_PREVIEW_IN_SIGNATURE_SCREEN",
		    "false");

    /**
     * The constant name and the key differ here, because the key has no SHOW_ part, so search by
     * key text, not by constant name.
     */
    public static final MobileSetting SHOW_WORKFLOW_STEP_COLOR = new MobileSetting(
		    "progression.module.gui.GUI.WORKFLOW_STEP_COLOR", "false");

    public static final MobileSetting INTERNAL_IMAGE_VIEWER = new MobileSetting(
		    "progression.module.digitalPhoto.INTERNAL_IMAGE_VIEWER", "false");

    public static final MobileSetting CREATE_NO_TYPE_ITEM = new MobileSetting(
		    "progression.module.gui.GUI.CREATE_NO_TYPE_ITEM", "true");

    public static final MobileSetting MY_SIGNATURE = new MobileSetting(
		    "progression.module.gui.GUI.MY_SIGNATURE", "false");

    public static final MobileSetting CALENDAR_MODE = new MobileSetting(
		    "progression.module.gui.GUI.CALENDAR_MODE", "false");

    public static final MobileSetting TXS_ICON = new MobileSetting(
		    "progression.module.gui.GUI.TXS_ICON", "false");

    public static final MobileSetting SHOW_ITEM_DESCRIPTION = new MobileSetting(
		    "progression.module.gui.GUI.SHOW_ITEM_DESCRIPTION", "false");

    /**
     * Unlike the boolean settings nearby, this default is a mode word, so Boolean.parseBoolean
     * would read it as false.
     */
    public static final MobileSetting TIME_ENTRY_MODE = new MobileSetting(
		    "progression.module.timesheet.Timesheet.ENTRY_MODE", "Standard");

    public static final MobileSetting AUTO_COLLAPSE_CLIENT = new MobileSetting(
		    "progression.module.gui.GUI.AUTO_COLLAPSE_CLIENT", "false");

    public static final MobileSetting SHOW_DURATION = new MobileSetting(
		    "progression.module.gui.GUI.SHOW_DURATION", "false");

    public static final MobileSetting SHOW_PRODUCT_IMAGE = new MobileSetting(
		    "progression.module.gui.GUI.SHOW_PRODUCT_IMAGE", "false");

    /**
     * The sync and GPS groups each have an active interval, a quiet interval and an active range.
     * The range bounds are times of day in two-digit hour and minute form, for example 08:10 to
     * 21:10 here. The intervals are whole numbers kept as text.
     */
    public static final MobileSetting SYNC_ACTIVE_INTERVAL = new MobileSetting(
		    "progression.module.http_msg.HttpMsgModule.CONFIG_ACTIVE_INTERVAL",
		    "15");

    public static final MobileSetting SYNC_QUIET_INTERVAL = new MobileSetting(
		    "progression.module.http_msg.HttpMsgModule.CONFIG_QUIET_INTERVAL",
		    "60");

    public static final MobileSetting SYNC_ACTIVE_RANGE_START = new MobileSetting(
		    "progression.module.http_msg.HttpMsgModule.CONFIG_ACTIVE_RANGE_START",
		    "08:10");

    public static final MobileSetting SYNC_ACTIVE_RANGE_END = new MobileSetting(
		    "progression.module.http_msg.HttpMsgModule.CONFIG_ACTIVE_RANGE_END",
		    "21:10");

    public static final MobileSetting SYNC_TASK_HELPERS = new MobileSetting(
		    "progression.module.http_msg.HttpMsgModule.SYNC_TASK_HELPERS", "true");

    /**
     * Same four-part layout as the sync group, with its own defaults: 15 and 45 for the intervals
     * and 08:00 to 22:00 for the range.
     */
    public static final MobileSetting GPS_ACTIVE_INTERVAL = new MobileSetting(
		    "progression.module.location.Location.CONFIG_ACTIVE_INTERVAL", "15");

    public static final MobileSetting GPS_QUIET_INTERVAL = new MobileSetting(
		    "progression.module.location.Location.CONFIG_QUIET_INTERVAL", "45");

    public static final MobileSetting GPS_ACTIVE_RANGE_START = new MobileSetting(
		    "progression.module.location.Location.CONFIG_ACTIVE_RANGE_START",
		    "08:00");

    public static final MobileSetting GPS_ACTIVE_RANGE_END = new MobileSetting(
		    "progression.module.location.Location.CONFIG_ACTIVE_RANGE_END",
		    "22:00");

    public static final MobileSetting GPS_OFF = new MobileSetting(
		    "progression.module.location.Location.CONFIG_GPS_OFF", "true");

    public static final MobileSetting GPS_OFF_WHEN_INACTIVE = new MobileSetting(
		    "progression.module.location.Location.CONFIG_OFF_WHEN_INACTIVE", "true");

    public static final MobileSetting GPS_PDE_ADDRESS = new MobileSetting(
		    "progression.module.location.Location.CONFIG_PDE_ADDRESS",
		    "203.0.113.10:8889");

    /**
     * The unit appears only in the constant name; the default holds just the number, 1000, as
     * text.
     */
    public static final MobileSetting SEARCH_RADIUS_IN_METRES = new MobileSetting(
		    "progression.module.location.Location.SEARCH_RADIUS_IN_METRES",
		    "1000");

    public static final MobileSetting GPS_LOCATIONS_ONLY = new MobileSetting(
		    "progression.module.location.Location.GPS_LOCATIONS_ONLY", "false");

    public static final MobileSetting MAX_ACCURACY_TOLERANCE = new MobileSetting(
		    "progression.module.location.Location.MAX_ACCURACY_TOLERANCE", "0");

    /**
     * Should the android.location.* be used, or google play location APis
     */
    public static final MobileSetting USE_FUSED = new MobileSetting(
		    "progression.module.location.Location.ANDROID_FUSED", "false");

    /**
     * Scanner settings share the rovbt key prefix.
     */
    public static final MobileSetting SCANNER_BEEP = new MobileSetting(
		    "progression.module.rovbt.RovBTScanner.CONFIG_BEEP", "true");

    public static final MobileSetting FILTER_CLIENTS_BY_HR = new MobileSetting(
		    "progression.module.search.FILTER_CLIENTS_BY_HR", "false");

    /**
     * The push listener settings share one key prefix and are all stored as text like every other
     * default.
     */
    public static final MobileSetting BIS_APPLICATION_ID = new MobileSetting(
		    "progression.module.bis_push_listener.MsgBisPushListener.APPLICATION_ID",
		    "YOUR_BIS_APPLICATION_ID");

    public static final MobileSetting BIS_BPAS_URL = new MobileSetting(
		    "progression.module.bis_push_listener.MsgBisPushListener.BPAS_URL",
		    "http://pushapi.na.blackberry.com");

    /**
     * The port is kept as text, so callers must parse it, for example with Integer.parseInt giving
     * 20766, before use.
     */
    public static final MobileSetting BIS_LISTEN_PORT = new MobileSetting(
		    "progression.module.bis_push_listener.MsgBisPushListener.LISTEN_PORT",
		    "20766");

    /**
     * Several barcode formats live in one comma-separated string; splitting it on commas gives
     * three names.
     */
    public static final MobileSetting BARCODE_FORMAT = new MobileSetting(
		    "progression.module.rovbt.RovBTScanner.BARCODE_FORMAT",
		    "CODE128,EAN13,CODE39");

    public static final MobileSetting BARCODE_ACTIVE = new MobileSetting(
		    "progression.module.rovbt.RovBTScanner.CONFIG_BEEP", "true");

    public static final MobileSetting ALLOW_BATCH_PROGRESS = new MobileSetting(
		    "progression.module.gui.GUI.ALLOW_BATCH_PROGRESS", "false");

    /**
     * Pairs with ALLOW_BATCH_PROGRESS above; both default to false.
     */
    public static final MobileSetting ONLY_ALLOW_SCAN_BATCH_PROGRESS = new MobileSetting(
		    "progression.module.gui.GUI.ONLY_ALLOW_SCAN_BATCH_PROGRESS", "false");

    /**
     * Takes the key first and the default second, which is the reverse of the field order above.
     * Swapping the arguments would store the key as the default without any error.
     */
    private MobileSetting(String propName, String defaultValue) {
	this.defaultValue = defaultValue;
	this.name = propName;
    }

    /**
     * Returns the key exactly as passed to the constructor; each constant here passes a literal,
     * so it is never null for them.
     */
    public String getName() {
	return this.name;
    }

    /**
     * Returns the default text exactly as declared, with no parsing or trimming.
     */
    public String getDefaultValue() {
	return this.defaultValue;
    }

}
