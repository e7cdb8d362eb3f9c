/*
 * Two acknowledgement states. value and fromValue convert through exact, case-sensitive constant
 * names.
 */
package cc.diffusion.progression.ws.v1.task;

public enum AcknowledgeType {

    RECEIVED,
    OPENED;

    public String value() {
        return name();
    }

    public static AcknowledgeType fromValue(String v) {
        return valueOf(v);
    }

}
