/*
 * Checked exception declared by every ProgressionPortType operation, optionally carrying a
 * message-package fault object that shares this class's simple name, which is why that type is
 * always written fully qualified.
 */
package cc.diffusion.progression.ws.v1;

public class ProgressionWebServiceFault extends Exception
{
    public final static long serialVersionUID = 20110725105944L;

    /**
     * Set only by the two constructors that take a fault object; the other three leave it null.
     */
    private cc.diffusion.progression.ws.v1.message.ProgressionWebServiceFault progressionWebServiceFault;

    public ProgressionWebServiceFault() {
        super();
    }

    public ProgressionWebServiceFault(String message) {
        super(message);
    }

    public ProgressionWebServiceFault(String message, Throwable cause) {
        super(message, cause);
    }

    public ProgressionWebServiceFault(String message, cc.diffusion.progression.ws.v1.message.ProgressionWebServiceFault progressionWebServiceFault) {
        super(message);
        this.progressionWebServiceFault = progressionWebServiceFault;
    }

    public ProgressionWebServiceFault(String message, cc.diffusion.progression.ws.v1.message.ProgressionWebServiceFault progressionWebServiceFault, Throwable cause) {
        super(message, cause);
        this.progressionWebServiceFault = progressionWebServiceFault;
    }

    /**
     * Returns null whenever the exception was built without a fault object, so callers must check
     * before reading its details.
     */
    public cc.diffusion.progression.ws.v1.message.ProgressionWebServiceFault getFaultInfo() {
        return this.progressionWebServiceFault;
    }
}
