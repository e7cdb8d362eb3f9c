/*
 * Lists the kinds of fault a response can report.
 */
package cc.diffusion.progression.ws.v1.message;

public enum FaultType {

    INVALID_ARGUMENT, INVALID_SESSION, UNKNOWN_ERROR, REQUEST_LIMIT;

    public String value() { return name(); }

    /**
     * Uses Enum.valueOf, so an unknown name throws IllegalArgumentException.
     */
    public static FaultType fromValue(String v) { return valueOf(v); }

}
