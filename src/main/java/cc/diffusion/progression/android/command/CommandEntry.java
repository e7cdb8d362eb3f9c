/*
 * Plain bean pairing a command with its creation time, optional task UIDs, a storage id and an
 * error message. The convenience constructors stamp the current time. The single-UID form turns a
 * blank or null UID into a null list rather than a one-element list. The id and error fields start
 * null and are filled later through setters.
 */
package cc.diffusion.progression.android.command;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.validator.GenericValidator;

@Deprecated
public class CommandEntry
{
	private Long id;
	private Date timestamp;
	private ICommand command;
	private List<String> tasksUid;
	private String error;

	/**
	 * Leaves every field null, to be filled through setters.
	 */
	public CommandEntry()
	{

	}

	public CommandEntry(ICommand command, List<String> tasksUid)
	{
		this(new Date(System.currentTimeMillis()), command, tasksUid);
	}

	public CommandEntry(ICommand command, String uid)
	{
		// Example: uid "  " gives tasksUid null, while uid "abc" gives an immutable one-element
		// list.
		this(new Date(System.currentTimeMillis()), command, !GenericValidator.isBlankOrNull(uid) ? Collections.singletonList(uid) : null);
	}

	public CommandEntry(Date timestamp, ICommand command, List<String> tasksUid)
	{
		this.timestamp = timestamp;
		this.command = command;
		this.tasksUid = tasksUid;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}

	public ICommand getCommand()
	{
		return command;
	}

	public void setCommand(ICommand command)
	{
		this.command = command;
	}

	public List<String> getTasksUid()
	{
		return tasksUid;
	}

	public void setTasksUid(List<String> tasksUid)
	{
		this.tasksUid = tasksUid;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}
}
