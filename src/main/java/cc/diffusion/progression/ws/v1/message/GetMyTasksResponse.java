/*
 * Wraps the list of task records returned for the caller.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;

public class GetMyTasksResponse {

    protected ArrayOfRecord tasks;

    public ArrayOfRecord getTasks() {
        return tasks;
    }

    public void setTasks(ArrayOfRecord tasks) {
        this.tasks = tasks;
    }

}
