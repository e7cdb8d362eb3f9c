/*
 * Carries the caller's credentials together with a string sent to the echo call.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;

public class EchoRequest {

    protected Credentials credentials;
    /**
     * Text sent out, which can be compared with the reply.
     */
    protected String inputString;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public String getInputString() {
        return inputString;
    }

    public void setInputString(String inputString) {
        this.inputString = inputString;
    }

}
