/*
 * Three access levels whose value() and fromValue() go through the constant name.
 */
package cc.diffusion.progression.ws.mobile.base;

public enum Visibility {
    NONE, READ, READ_WRITE;

    public String value() {
        return name();
    }

    public static Visibility fromValue(String v) {
        return valueOf(v);
    }
}
