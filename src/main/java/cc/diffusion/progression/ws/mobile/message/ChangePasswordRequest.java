/*
 * Request body for a password change: the caller's Credentials plus the old and new password
 * strings.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

public class ChangePasswordRequest {

    protected Credentials credentials;

    /**
     * Kept separate from credentials.password; nothing here compares the two.
     */
    protected String oldPassword;

    protected String newPassword;

    public Credentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(final Credentials value) {
        this.credentials = value;
    }

    public String getOldPassword() {
        return this.oldPassword;
    }

    public void setOldPassword(final String value) {
        this.oldPassword = value;
    }

    public String getNewPassword() {
        return this.newPassword;
    }

    public void setNewPassword(final String value) {
        this.newPassword = value;
    }
}
