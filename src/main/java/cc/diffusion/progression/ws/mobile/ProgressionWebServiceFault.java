/*
 * Checked exception declared by every operation of ProgressionPortType. It can carry a fault
 * payload from the message package, and because that class has the same simple name it is always
 * written fully qualified here. A flag, true unless the four-argument constructor or the setter
 * changes it, records whether an HTTP 500 error should be returned.
 */
package cc.diffusion.progression.ws.mobile;

public class ProgressionWebServiceFault extends Exception {
    
    public static final long serialVersionUID = 20130705160404L;

    /**
     * Starts as true, so every constructor except the four-argument one leaves it set.
     */
    private boolean returnHttpError500 = true;
    private cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault progressionWebServiceFault;

    public ProgressionWebServiceFault() {
        super();
    }
    
    public ProgressionWebServiceFault(String message) {
        super(message);
    }

    public ProgressionWebServiceFault(String message, Throwable cause) {
        super(message, cause);
    }

    public ProgressionWebServiceFault(String message, cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault progressionWebServiceFault) {
        super(message);
        this.progressionWebServiceFault = progressionWebServiceFault;
    }

    public ProgressionWebServiceFault(String message, cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault progressionWebServiceFault, Throwable cause) {
        super(message, cause);
        this.progressionWebServiceFault = progressionWebServiceFault;
    }
    
    public ProgressionWebServiceFault(String message, cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault progressionWebServiceFault, Throwable cause, boolean returnHttpError500) {
        super(message, cause);
        this.progressionWebServiceFault = progressionWebServiceFault;
        this.returnHttpError500 = returnHttpError500;
    }

    /**
     * Returns null when the exception was built by one of the first three constructors, because
     * they never assign the payload.
     */
    public cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault getFaultInfo() {
        return progressionWebServiceFault;
    }
    
    /**
     * @return the returnHttpError500
     */
    public boolean isReturnHttpError500() {
        return returnHttpError500;
    }

    /**
     * @param returnHttpError500 the returnHttpError500 to set
     */
    public void setReturnHttpError500(boolean returnHttpError500) {
        this.returnHttpError500 = returnHttpError500;
    }
}
