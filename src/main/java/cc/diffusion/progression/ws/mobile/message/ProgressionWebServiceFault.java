/*
 * Fault holder with a message and a FaultType, each set and read through plain accessors with no
 * checks.
 */
package cc.diffusion.progression.ws.mobile.message;

public class ProgressionWebServiceFault {

    protected String message;

    protected FaultType type;

    public String getMessage() {
        return this.message;
    }

    public void setMessage(final String value) {
        this.message = value;
    }

    public FaultType getType() {
        return this.type;
    }

    public void setType(final FaultType value) {
        this.type = value;
    }
}
