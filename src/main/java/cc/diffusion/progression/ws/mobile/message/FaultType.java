/*
 * Fault kinds a service fault can carry, with string conversion through the constant's name.
 */
package cc.diffusion.progression.ws.mobile.message;

public enum FaultType {

    INVALID_ARGUMENT,

    INVALID_SESSION,

    UNKNOWN_ERROR,

    REQUEST_LIMIT;

    public String value() {
        return name();
    }

    /**
     * Uses valueOf, so the match is case-sensitive: "REQUEST_LIMIT" works, "request_limit" throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static FaultType fromValue(final String value) {
        return valueOf(value);
    }
}
