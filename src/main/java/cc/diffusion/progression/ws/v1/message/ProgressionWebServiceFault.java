/*
 * Pairs a fault kind with a free-text message, both nullable and mutable.
 */
package cc.diffusion.progression.ws.v1.message;

public class ProgressionWebServiceFault {

    /**
     * One of the FaultType constants, or null if it is never set.
     */
    protected FaultType type;
    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public FaultType getType() {
        return type;
    }

    public void setType(FaultType type) {
        this.type = type;
    }

}
