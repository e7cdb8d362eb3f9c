/*
 * Response holder for a list of task references, stored and returned without copying.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;

public class GetMyTaskRefsResponse {

    protected ArrayOfRecordRef taskRefs;

    public ArrayOfRecordRef getTaskRefs() {
        return this.taskRefs;
    }

    public void setTaskRefs(final ArrayOfRecordRef value) {
        this.taskRefs = value;
    }
}
