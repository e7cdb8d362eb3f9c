/*
 * Wraps the list of task references returned for the caller.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;

public class GetMyTaskRefsResponse {

    protected ArrayOfRecordRef taskRefs;

    public ArrayOfRecordRef getTaskRefs() {
        return taskRefs;
    }

    public void setTaskRefs(ArrayOfRecordRef taskRefs) {
        this.taskRefs = taskRefs;
    }

}
