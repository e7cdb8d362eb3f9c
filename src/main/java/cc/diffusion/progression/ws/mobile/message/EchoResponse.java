/*
 * Response holder for a single output string, stored and returned unchanged.
 */
package cc.diffusion.progression.ws.mobile.message;

public class EchoResponse {

    protected String outputString;

    public String getOutputString() {
        return this.outputString;
    }

    public void setOutputString(final String value) {
        this.outputString = value;
    }
}
