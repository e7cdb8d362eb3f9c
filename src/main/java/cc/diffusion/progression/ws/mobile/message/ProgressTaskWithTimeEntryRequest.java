/*
 * The same task progression request with a TimeEntry attached; the subclass does not override
 * toString, so the time entry does not appear in it.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

public class ProgressTaskWithTimeEntryRequest extends ProgressTaskRequest {

    protected TimeEntry timeEntry;

    public TimeEntry getTimeEntry() {
        return this.timeEntry;
    }

    public void setTimeEntry(final TimeEntry value) {
        this.timeEntry = value;
    }
}
