/*
 * Fixed catalogue of mobile configuration keys, each pairing a dotted setting name with a default
 * value. The constructor is private and is only called in these static initialisers, so the public
 * constants declared here are the only MobileSetting instances, and callers read them through
 * getName and getDefaultValue. Every default is held as a string, whether it is a flag, a number,
 * a clock time or a list, so each consumer must parse it. No equals is defined, so two settings
 * compare equal only when they are the same constant.
 */
package cc.diffusion.progression.ws.v1.conf;

/**
 * Mobile settings
 *
 */
public final class MobileSetting
{
    public static final MobileSetting ALT_ENTRY_SCREEN                      = new MobileSetting("progression.module.gui.GUI.CONFIG_ALT_ENTRY_SCREEN", "");
    public static final MobileSetting TX_GROUP_BY                           = new MobileSetting("progression.module.gui.GUI.CONFIG_TX_GROUP_BY", "");
    public static final MobileSetting TX_SORT                               = new MobileSetting("progression.module.gui.GUI.CONFIG_TX_SORT", "rv+");
    public static final MobileSetting POPUP_ENABLED                         = new MobileSetting("progression.module.popup.Popup.CONFIG_POPUP_ENABLED", "true");
    /**
     * The three transaction list settings default to plain words, not flags or numbers.
     */
    public static final MobileSetting TX_LIST_NUMBER                        = new MobileSetting("progression.module.gui.GUI.TX_LIST_NUMBER", "code");
    public static final MobileSetting TX_LIST_LINE_2                        = new MobileSetting("progression.module.gui.GUI.TX_LIST_LINE_2", "summary");
    public static final MobileSetting TX_LIST_LINE_3                        = new MobileSetting("progression.module.gui.GUI.TX_LIST_LINE_3", "description");
    /**
     * Flag defaults are the strings "true" or "false"; Boolean.parseBoolean turns them into
     * booleans and returns false for any other text.
     */
    public static final MobileSetting STAY_IN_TASK_WHEN_COMPLETED           = new MobileSetting("progression.module.gui.GUI.STAY_IN_TASK_WHEN_COMPLETED", "false");
    public static final MobileSetting PRINT_ONLY_WHEN_COMPLETED             = new MobileSetting("progression.module.gui.GUI.PRINT_ONLY_WHEN_COMPLETED", "false");
    public static final MobileSetting FORCE_MANDATORY_PROGRESS              = new MobileSetting("progression.module.gui.GUI.FORCE_MANDATORY_PROGRESS", "false");
    public static final MobileSetting SIGN_ONLY_WHEN_COMPLETED              = new MobileSetting("progression.module.gui.GUI.SIGN_ONLY_WHEN_COMPLETED", "false");
    public static final MobileSetting SHOW_PRINT_PREVIEW_ON_SIGN            = new MobileSetting("progression.module.gui.GUI.SHOW_PRINT_PREVIEW_ON_SIGN", "false");
    public static final MobileSetting SHOW_PRINT_PREVIEW_IN_SIGNATURE_SCREEN= new MobileSetting("progression.module.gui.GUI.SHOW_PRINT_PREVIEW_IN_SIGNATURE_SCREEN", "false");
    public static final MobileSetting SHOW_WORKFLOW_STEP_COLOR              = new MobileSetting("progression.module.gui.GUI.WORKFLOW_STEP_COLOR", "false");
    public static final MobileSetting INTERNAL_IMAGE_VIEWER                 = new MobileSetting("progression.module.digitalPhoto.INTERNAL_IMAGE_VIEWER", "false");
    /**
     * Sync timing comes as two numeric interval strings plus an active range given by start and
     * end times in HH:mm form, "08:10" to "21:10" by default.
     */
    public static final MobileSetting SYNC_ACTIVE_INTERVAL                  = new MobileSetting("progression.module.http_msg.HttpMsgModule.CONFIG_ACTIVE_INTERVAL", "15");
    public static final MobileSetting SYNC_QUIET_INTERVAL                   = new MobileSetting("progression.module.http_msg.HttpMsgModule.CONFIG_QUIET_INTERVAL", "60");
    public static final MobileSetting SYNC_ACTIVE_RANGE_START               = new MobileSetting("progression.module.http_msg.HttpMsgModule.CONFIG_ACTIVE_RANGE_START", "08:10");
    public static final MobileSetting SYNC_ACTIVE_RANGE_END                 = new MobileSetting("progression.module.http_msg.HttpMsgModule.CONFIG_ACTIVE_RANGE_END", "21:10");
    /**
     * GPS timing has the same shape as the sync settings but its own defaults: intervals "15" and
     * "45" and a range from "08:00" to "22:00".
     */
    public static final MobileSetting GPS_ACTIVE_INTERVAL                   = new MobileSetting("progression.module.location.Location.CONFIG_ACTIVE_INTERVAL", "15");
    public static final MobileSetting GPS_QUIET_INTERVAL                    = new MobileSetting("progression.module.location.Location.CONFIG_QUIET_INTERVAL", "45");
    public static final MobileSetting GPS_ACTIVE_RANGE_START                = new MobileSetting("progression.module.location.Location.CONFIG_ACTIVE_RANGE_START", "08:00");
    public static final MobileSetting GPS_ACTIVE_RANGE_END                  = new MobileSetting("progression.module.location.Location.CONFIG_ACTIVE_RANGE_END", "22:00");
    public static final MobileSetting GPS_OFF                               = new MobileSetting("progression.module.location.Location.CONFIG_GPS_OFF", "true");
    public static final MobileSetting GPS_OFF_WHEN_INACTIVE                 = new MobileSetting("progression.module.location.Location.CONFIG_OFF_WHEN_INACTIVE", "true");
    public static final MobileSetting GPS_PDE_ADDRESS                       = new MobileSetting("progression.module.location.Location.CONFIG_PDE_ADDRESS", "203.0.113.10:8889");
    /**
     * Numeric default kept as text; Integer.parseInt("1000") gives 1000.
     */
    public static final MobileSetting SEARCH_RADIUS_IN_METRES               = new MobileSetting("progression.module.location.Location.SEARCH_RADIUS_IN_METRES", "1000");
    public static final MobileSetting GPS_LOCATIONS_ONLY                    = new MobileSetting("progression.module.location.Location.GPS_LOCATIONS    _ONLY", "false");
    public static final MobileSetting MAX_ACCURACY_TOLERANCE                = new MobileSetting("progression.module.location.Location.MAX_ACCURACY_TOLERANCE", "0");
    public static final MobileSetting SCANNER_BEEP                          = new MobileSetting("progression.module.rovbt.RovBTScanner.CONFIG_BEEP", "true");
    public static final MobileSetting FILTER_CLIENTS_BY_HR                  = new MobileSetting("progression.module.search.FILTER_CLIENTS_BY_HR", "false");
    public static final MobileSetting BIS_APPLICATION_ID                    = new MobileSetting("progression.module.bis_push_listener.MsgBisPushListener.APPLICATION_ID", "YOUR_BIS_APPLICATION_ID");
    public static final MobileSetting BIS_BPAS_URL                          = new MobileSetting("progression.module.bis_push_listener.MsgBisPushListener.BPAS_URL", "http://pushapi.na.blackberry.com");
    public static final MobileSetting BIS_LISTEN_PORT                       = new MobileSetting("progression.module.bis_push_listener.MsgBisPushListener.LISTEN_PORT", "20766");
    /**
     * Comma-separated list with no spaces, so splitting the default on "," yields three entries.
     */
    public static final MobileSetting BARCODE_FORMAT                        = new MobileSetting("progression.module.rovbt.RovBTScanner.BARCODE_FORMAT", "CODE128,EAN13,CODE39");
    public static final MobileSetting BARCODE_ACTIVE                        = new MobileSetting("progression.module.rovbt.RovBTScanner.CONFIG_BEEP", "true");
    public static final MobileSetting ALLOW_BATCH_PROGRESS                  = new MobileSetting("progression.module.gui.GUI.ALLOW_BATCH_PROGRESS", "false");
    /**
     * Set only in the constructor and never reassigned, so each constant keeps its name and
     * default for the life of the class even though the fields are not final.
     */
    private String defaultValue;
    private String name;

    /**
     * Takes the setting name first and its default second, the same order every constant uses.
     */
    private MobileSetting(String name, String defaultValue)
    {
        this.defaultValue = defaultValue;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getDefaultValue()
    {
        return this.defaultValue;
    }


}
