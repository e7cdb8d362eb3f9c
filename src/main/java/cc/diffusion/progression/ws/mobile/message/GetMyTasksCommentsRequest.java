/*
 * Request body for fetching comments on the caller's tasks; it holds only Credentials.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

public class GetMyTasksCommentsRequest {

    protected Credentials credentials;

    public Credentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(final Credentials value) {
        this.credentials = value;
    }
}
