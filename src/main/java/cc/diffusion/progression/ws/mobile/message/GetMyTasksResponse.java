/*
 * Response holder with a task record list and a debug flag that isDebugMode and getDebugMode both
 * read.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;

public class GetMyTasksResponse {
    protected ArrayOfRecord tasks;
    protected boolean debugMode;

    public ArrayOfRecord getTasks() {
        return this.tasks;
    }

    public void setTasks(final ArrayOfRecord value) {
        this.tasks = value;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Returns the same field as isDebugMode, so both forms of accessor give one value.
     */
    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(final boolean value) {
        this.debugMode = value;
    }
}
