/*
 * Wraps the string returned by the echo call.
 */
package cc.diffusion.progression.ws.v1.message;

public class EchoResponse {

    protected String outputString;

    public String getOutputString() {
        return outputString;
    }

    public void setOutputString(String outputString) {
        this.outputString = outputString;
    }

}
