/*
 * Response holder with a task state reference and a disponibility reference, both protected so the
 * time-entry subclass can copy them directly.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class ProgressTaskResponse {

    protected RecordRef taskStateRef;

    protected RecordRef disponibilityRef;

    public RecordRef getTaskStateRef() {
        return this.taskStateRef;
    }

    public void setTaskStateRef(final RecordRef value) {
        this.taskStateRef = value;
    }

    public RecordRef getDisponibilityRef() {
        return disponibilityRef;
    }

    public void setDisponibilityRef(RecordRef disponibilityRef) {
        this.disponibilityRef = disponibilityRef;
    }
}
