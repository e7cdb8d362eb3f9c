/*
 * Request holder with credentials and an input string. It has no toString, so log output falls
 * back to Object's default.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

public class EchoRequest {

    protected Credentials credentials;

    protected String inputString;

    public Credentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(final Credentials value) {
        this.credentials = value;
    }

    public String getInputString() {
        return this.inputString;
    }

    public void setInputString(final String value) {
        this.inputString = value;
    }
}
