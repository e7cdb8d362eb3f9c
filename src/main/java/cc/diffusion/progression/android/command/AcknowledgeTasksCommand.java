/*
 * Holds an acknowledgement of one or more tasks with a given acknowledge type, stamped with the
 * time of construction in milliseconds. Both constructors set the same three fields. The Task form
 * wraps the single task as a record reference in a new list. Execute is inherited from BaseCommand
 * and returns null, and toString renders the type and references for logging.
 */
package cc.diffusion.progression.android.command;

import cc.diffusion.progression.ws.v1.RecordsUtils;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.task.AcknowledgeType;
import cc.diffusion.progression.ws.v1.task.Task;

import org.apache.log4j.Logger;

@Deprecated
public class AcknowledgeTasksCommand extends BaseCommand
{
	private static final long serialVersionUID = 5228235108653111246L;

	private static final Logger log = Logger.getLogger(AcknowledgeTasksCommand.class);
	private AcknowledgeType acknowledgeType;
	private ArrayOfRecordRef tasksRef;
	private long datetime;

	public AcknowledgeTasksCommand(Task task, AcknowledgeType type)
	{
		super();
		acknowledgeType = type;
		// Wall-clock time when the command is built, not when it is sent; read back through
		// getDatetime.
		datetime = System.currentTimeMillis();
		tasksRef = new ArrayOfRecordRef();
		tasksRef.getRecordRef().add(RecordsUtils.createRecordRef(task));
	}

	public AcknowledgeTasksCommand(ArrayOfRecordRef tasksRef, AcknowledgeType type)
	{
		super();
		acknowledgeType = type;
		datetime = System.currentTimeMillis();
		// Keeps the caller's list itself, so later changes to that list show up in this command.
		this.tasksRef = tasksRef;
	}

	public long getDatetime()
	{
		return datetime;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("AcknowledgeTasks");
		sb.append(" {");
		sb.append("type: ");
		sb.append(acknowledgeType);
		sb.append(", tasks: ");
		sb.append(tasksRef);
		sb.append("}");
		return sb.toString();
	}
}
