/*
 * Wraps the reference to the task state produced by this call.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.RecordRef;

public class ProgressTaskToLogicIdResponse {

    protected RecordRef taskStateRef;

    public RecordRef getTaskStateRef() {
        return taskStateRef;
    }

    public void setTaskStateRef(RecordRef taskStateRef) {
        this.taskStateRef = taskStateRef;
    }

}
