/*
 * Attachment subtype that adds no state and differs from its parent only by reporting
 * RecordType.TASK_ATTACHMENT from getRecordType.
 */
package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Attachment;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class TaskAttachment
        extends Attachment {

    private static final long serialVersionUID = -3001928851980015237L;

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_ATTACHMENT;
    }

}
