/*
 * Holds the two references returned after a task progresses.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.RecordRef;

public class ProgressTaskResponse {

    /**
     * Reference to the task state record produced by the progress call.
     */
    protected RecordRef taskStateRef;
    /**
     * Second reference, returned alongside the task state.
     */
    protected RecordRef disponibilityRef;

    public RecordRef getTaskStateRef() {
        return taskStateRef;
    }

    public void setTaskStateRef(RecordRef taskStateRef) {
        this.taskStateRef = taskStateRef;
    }

    public RecordRef getDisponibilityRef() {
        return disponibilityRef;
    }

    public void setDisponibilityRef(RecordRef disponibilityRef) {
        this.disponibilityRef = disponibilityRef;
    }

}
