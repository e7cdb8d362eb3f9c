/*
 * Defines the task item type record, a Type that reports TASK_ITEM_TYPE as its record kind.
 */
package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;

public class TaskItemType extends Type {
	
	public TaskItemType(){ super(); }
	
	@Override
	public RecordType getRecordType(){
		return RecordType.TASK_ITEM_TYPE;
	}

}
