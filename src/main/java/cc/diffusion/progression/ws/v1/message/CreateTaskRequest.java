/*
 * Carries a request to create a task. The request holds the task, an optional location, a dispatch
 * flag and the caller's credentials. The dispatch flag is a nullable Boolean, and its getter turns
 * an unset value into false.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.location.Location;
import cc.diffusion.progression.ws.v1.task.Task;

public class CreateTaskRequest {

    protected Credentials credentials;
    protected Task task;
    /**
     * Null means the flag was never set, which isDispatch reads as false.
     */
    protected Boolean dispatch;
    protected Location location;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    /**
     * Returns false both for an explicit false and for a flag that was never set.
     */
    public boolean isDispatch() {
        if (dispatch == null) return false;
        return dispatch;
    }

    public void setDispatch(Boolean dispatch) {
        this.dispatch = dispatch;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("");
        builder.append("CreateTaskRequest{");
        builder.append("task=").append(task);
        builder.append(", location=").append(location);
        // Prints the raw field, so an unset flag shows as "null" while isDispatch reports false.
        builder.append(", dispatch=").append(dispatch).append('}');
        return builder.toString();
    }
}
