/*
 * A TaskAttachment that differs only in reporting the task signature record type.
 */
package cc.diffusion.progression.ws.v1.task;

import cc.diffusion.progression.ws.v1.base.RecordType;

public class TaskSignature extends TaskAttachment {

	@Override
	public RecordType getRecordType() {
		return RecordType.TASK_SIGNATURE;
	}
}
