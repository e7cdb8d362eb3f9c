/*
 * Request body moving one task to a new TaskState. It carries the caller's Credentials, a
 * reference to the task, the target state and a Location. ProgressTaskWithTimeEntryRequest extends
 * it with a time entry.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.task.TaskState;

public class ProgressTaskRequest {

    protected Credentials credentials;

    /**
     * A reference to the task rather than the full task record.
     */
    protected RecordRef taskRef;

    protected TaskState taskState;

    protected Location location;

    public Credentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(final Credentials value) {
        this.credentials = value;
    }

    public RecordRef getTaskRef() {
        return this.taskRef;
    }

    public void setTaskRef(final RecordRef value) {
        this.taskRef = value;
    }

    public TaskState getTaskState() {
        return this.taskState;
    }

    public void setTaskState(final TaskState value) {
        this.taskState = value;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(final Location value) {
        this.location = value;
    }

    @Override
    public String toString() {
        // Leaves out the credentials, so logging the request does not print the session ID or
        // password.
        return "ProgressTaskRequest{" + "taskRef=" + taskRef + ", taskState=" + taskState + ", location=" + location + '}';
    }
}
