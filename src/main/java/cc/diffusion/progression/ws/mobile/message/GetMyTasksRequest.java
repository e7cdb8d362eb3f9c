/*
 * Request holder for fetching the caller's tasks, with credentials, a search limit and two include
 * flags. Both flags are primitives, so they read false until set, while limit stays null unless
 * given. toString prints limit and includeAlreadySentTasks only.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

public class GetMyTasksRequest {

    protected Credentials credentials;

    protected SearchLimit limit;

    /**
     * Defaults to false; only setIncludeAlreadySentTasks changes it.
     */
    protected boolean includeAlreadySentTasks;

    /**
     * Defaults to false; only setIncludeHelperTasks changes it.
     */
    protected boolean includeHelperTasks;

    public Credentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(final Credentials value) {
        this.credentials = value;
    }

    public SearchLimit getLimit() {
        return this.limit;
    }

    public void setLimit(final SearchLimit value) {
        this.limit = value;
    }

    public boolean isIncludeAlreadySentTasks() {
        return includeAlreadySentTasks;
    }

    public void setIncludeAlreadySentTasks(final boolean value) {
        this.includeAlreadySentTasks = value;
    }

    public boolean isIncludeHelperTasks() {
        return includeHelperTasks;
    }

    public void setIncludeHelperTasks(final boolean value) {
        this.includeHelperTasks = value;
    }

    @Override
    public String toString() {
        return "GetMyTasksRequest{" + "limit=" + limit + ", includeAlreadySentTasks=" + includeAlreadySentTasks + '}';
    }
}
