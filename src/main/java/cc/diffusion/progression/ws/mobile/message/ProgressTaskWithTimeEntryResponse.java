/*
 * Progress response that adds a time entry reference to the task state and disponibility
 * references it inherits.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class ProgressTaskWithTimeEntryResponse extends ProgressTaskResponse {

    protected RecordRef timeEntryRef;

    public ProgressTaskWithTimeEntryResponse() {
    }

    /**
     * Copies the two references from response, sharing the same objects; timeEntryRef stays null,
     * and a null response throws NullPointerException.
     */
    public ProgressTaskWithTimeEntryResponse(final ProgressTaskResponse response) {
        this.taskStateRef = response.getTaskStateRef();
        this.disponibilityRef = response.getDisponibilityRef();
    }

    public RecordRef getTimeEntryRef() {
        return this.timeEntryRef;
    }

    public void setTimeEntryRef(final RecordRef value) {
        this.timeEntryRef = value;
    }
}
