/*
 * A TaskAttachment that reports TASK_SIGNATURE as its record type, building entirely through the
 * attachment constructor.
 */
package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.RecordType;

public class TaskSignature extends TaskAttachment {

    public TaskSignature() {
    
    	super();
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_SIGNATURE;
    }
    
}
