/*
 * Serializable holder that pairs a property definition with a default value and a current value.
 * When only a default is given, the current value starts as an empty string, and setValue can
 * replace it later.
 */
package cc.diffusion.progression.android.activity.component;

import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;

import java.io.Serializable;

public class MandatoryField implements Serializable {

    private PropertyDefinition propDef;

    private String defaultValue;
    private String value;

    public MandatoryField(PropertyDefinition propDef, String defaultValue) {
        this(propDef, defaultValue, "");
    }

    public MandatoryField(PropertyDefinition propDef, String defaultValue, String value) {
        // The default and the current value are stored separately, and nothing here copies one
        // into the other.
        this.defaultValue = defaultValue;
        this.propDef = propDef;
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public PropertyDefinition getPropDef() {
        return propDef;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
