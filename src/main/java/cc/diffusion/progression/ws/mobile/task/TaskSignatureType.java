/*
 * Three signature kinds, each converting to and from its exact constant name.
 */
package cc.diffusion.progression.ws.mobile.task;

public enum TaskSignatureType {

    CLIENT,
    HUMAN_RESOURCE,
    OTHER;
    
    public String value() {
        return name();
    }

    /**
     * Unknown or differently cased names make valueOf throw IllegalArgumentException.
     */
    public TaskSignatureType fromValue(String v) {
        return valueOf(v);
    }

}
