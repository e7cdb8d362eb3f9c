/*
 * A Comment that differs from its parent only by reporting TASK_COMMENT as its record type, plus a
 * fixed serialization id.
 */
package cc.diffusion.progression.ws.v1.task;

import cc.diffusion.progression.ws.v1.base.Comment;
import cc.diffusion.progression.ws.v1.base.RecordType;

public class TaskComment extends Comment {

    private static final long serialVersionUID = 4094025028136753247L;

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_COMMENT;
    }
}
