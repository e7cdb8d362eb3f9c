/*
 * Three record field kinds, converted to and from strings by their exact constant names.
 */
package cc.diffusion.progression.ws.v1.base;

public enum RecordFieldType {

    FIELD,
    PROPERTY,
    META;

    public String value() {
        return name();
    }

    public static RecordFieldType fromValue(String v) {
        return valueOf(v);
    }
}
