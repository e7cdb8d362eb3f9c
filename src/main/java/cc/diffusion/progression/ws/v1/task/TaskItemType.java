/*
 * A Type subclass that adds nothing except reporting the task item type record kind.
 */
package cc.diffusion.progression.ws.v1.task;

import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.base.Type;

public class TaskItemType extends Type {

	@Override
	public RecordType getRecordType() {
		return RecordType.TASK_ITEM_TYPE;
	}
}
