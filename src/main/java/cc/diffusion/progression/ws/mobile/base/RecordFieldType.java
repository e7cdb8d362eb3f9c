/*
 * Lists the four record field kinds; value() and fromValue() convert through the constant name, so
 * fromValue throws IllegalArgumentException on unknown text.
 */
package cc.diffusion.progression.ws.mobile.base;

public enum RecordFieldType {
    FIELD, PROPERTY, META, SIGNATURE;

    public String value() {
        return name();
    }

    public static RecordFieldType fromValue(String v) {
        return valueOf(v);
    }
}
