/*
 * Carries a task to create together with a dispatch flag, a code prefix and a location. Only the
 * task has accessors; the other three are set once by the constructor. Execute is inherited from
 * BaseCommand and returns null.
 */
package cc.diffusion.progression.android.command;

import cc.diffusion.progression.ws.v1.location.Location;
import cc.diffusion.progression.ws.v1.task.Task;

import java.io.Serializable;

import org.apache.log4j.Logger;

@Deprecated
public class CreateTaskCommand extends BaseCommand implements Serializable
{
	private static final long serialVersionUID = -5172453570435138022L;

	private static final Logger log = Logger.getLogger(CreateTaskCommand.class);

	private Task task;

	private String codePrefix;

	private boolean dispatch;

	private Location location;

	/**
	 * Getter of the property <tt>task</tt>
	 * @return Returns the task.
	 *
	 */
	public Task getTask()
	{
		return task;
	}

	/**
	 * Setter of the property <tt>task</tt>
	 * @param task  The task to set.
	 *
	 */
	public void setTask(Task task)
	{
		this.task = task;
	}

	public CreateTaskCommand(Task task, boolean dispatch, String codePrefix, Location location)
	{
		super();
		this.dispatch = dispatch;
		this.task = task;
		this.codePrefix = codePrefix;
		this.location = location;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CreateTaskCommand{");
		sb.append("task={");
		// Calls toString on the task directly, so this method needs a non-null task and throws
		// NullPointerException otherwise.
		sb.append(this.task.toString());
		sb.append("}}");
		return sb.toString();
	}
}
