/*
 * FileData subclass that adds no fields and only reports TASK_ATTACHMENT as its record type.
 */
package cc.diffusion.progression.ws.v1.task;

import cc.diffusion.progression.ws.v1.base.FileData;
import cc.diffusion.progression.ws.v1.base.RecordType;

public class TaskAttachment extends FileData {

	private static final long serialVersionUID = 7344445921995378265L;

	@Override
	public RecordType getRecordType() {
		return RecordType.TASK_ATTACHMENT;
	}
}
