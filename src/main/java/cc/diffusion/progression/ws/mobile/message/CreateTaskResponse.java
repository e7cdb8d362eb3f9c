package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * Response holder for the reference of a created task; toString shows "taskRef=null" when unset.
 */
public class CreateTaskResponse {

    protected RecordRef taskRef;

    public RecordRef getTaskRef() {
        return this.taskRef;
    }

    public void setTaskRef(final RecordRef value) {
        this.taskRef = value;
    }

    @Override
    public String toString() {
        return "CreateTaskResponse{" + "taskRef=" + taskRef + '}';
    }
}
