/*
 * Carries a request for the caller's own tasks. It holds credentials, an optional search limit and
 * a flag that widens the result to tasks already sent.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;

public class GetMyTasksRequest {

    protected Credentials credentials;
    protected SearchLimit limit;
    /**
     * Primitive boolean, so it defaults to false and the request leaves out already sent tasks
     * unless the setter is called.
     */
    protected boolean includeAlreadySentTasks;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public SearchLimit getLimit() {
        return limit;
    }

    public void setLimit(SearchLimit limit) {
        this.limit = limit;
    }

    /**
     * @return True if the search result will include already sent tasks, false otherwise.
     */
    public boolean isIncludeAlreadySentTasks() {
        return includeAlreadySentTasks;
    }

    public void setIncludeAlreadySentTasks(boolean includeAlreadySentTasks) {
        this.includeAlreadySentTasks = includeAlreadySentTasks;
    }

    @Override
    public String toString() {
        // Credentials are left out of this text.
        return "GetMyTasksRequest{" + "limit=" + limit + ", includeAlreadySentTasks=" +
                includeAlreadySentTasks + '}';
    }

}
