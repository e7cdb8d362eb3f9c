/*
 * Wraps the reference to a newly created task.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.RecordRef;

public class CreateTaskResponse {

    protected RecordRef taskRef;

    public RecordRef getTaskRef() {
        return taskRef;
    }

    /**
     * The parameter name differs from the field, but the value is stored as taskRef.
     */
    public void setTaskRef(RecordRef recordRef) {
        this.taskRef = recordRef;
    }

    @Override
    public String toString() {
        return "CreateTaskResponse{" + "taskRef=" + taskRef + '}';
    }

}
