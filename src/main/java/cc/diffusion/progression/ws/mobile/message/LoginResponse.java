/*
 * Response holder for a login, with credentials, a debug flag and a password-expired flag. Each
 * flag has an is and a get accessor that read the same field, and both default to false until set.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

public class LoginResponse {

    protected Credentials credentials;

    protected boolean debugMode;

    protected boolean passwordExpired;

    public Credentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(final Credentials value) {
        this.credentials = value;
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * Same field as isDebugMode, so either accessor name gives one value.
     */
    public boolean getDebugMode() {
        return this.debugMode;
    }

    public void setDebugMode(final boolean value) {
        this.debugMode = value;
    }

    /**
     * Same field as isPasswordExpired.
     */
    public boolean getPasswordExpired() {
        return passwordExpired;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    public void setPasswordExpired(final boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }
}
