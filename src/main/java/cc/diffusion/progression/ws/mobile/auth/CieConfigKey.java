/*
 * Describes one configuration key: the key string, a default value and a widget string. All three
 * are plain mutable fields with no checks.
 */
package cc.diffusion.progression.ws.mobile.auth;

import java.io.Serializable;

public class CieConfigKey implements Serializable {

    private static final long serialVersionUID = -2226830370153407414L;

    /**
     * Config names, as the server writes them in CieConfig.name.
     */
    public enum _KEY {
        /**
         * Each constant's name() is its exact lowercase text, so _KEY.tx_duration.name() gives
         * "tx_duration" and can be compared directly with a config name string.
         */
        address, allow_proximity_search, tx_duration, tx_mobile_print_offline, tx_mobile_template_offline, tx_mobile_template_offline_css, tx_mobile_template_offline_preprocessor
    }

    protected String key;
    protected String defaultValue;
    protected String widget;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    public String getWidget() {
        return widget;
    }

    public void setWidget(String value) {
        this.widget = value;
    }
}
