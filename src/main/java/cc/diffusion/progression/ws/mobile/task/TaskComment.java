/*
 * Extends the shared Comment record with a high-priority flag and a read time, and reports
 * TASK_COMMENT as its record type.
 */
package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Comment;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.Date;

public class TaskComment extends Comment {

    private static final long serialVersionUID = -2617094328857305711L;

    protected boolean highPriority;

    /**
     * Null until set; a new comment also starts with highPriority false.
     */
    protected Date readTime;

    public boolean isHighPriority() {
        return highPriority;
    }

    public void setHighPriority(boolean highPriority) {
        this.highPriority = highPriority;
    }

    public Date getReadTime() {
        return readTime;
    }

    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_COMMENT;
    }

}
