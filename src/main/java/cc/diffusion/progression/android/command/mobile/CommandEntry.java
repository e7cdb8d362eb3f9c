/*
 * Wraps a command for storage together with its creation time, a storage id, an error text and the
 * uids of the tasks it concerns. The convenience constructors stamp the current time. The
 * single-uid form turns a blank or null uid into a null list, so readers of getTasksUid must
 * accept null.
 */
package cc.diffusion.progression.android.command.mobile;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.validator.GenericValidator;

public class CommandEntry implements Serializable {

  private static final long  serialVersionUID = 7444586148146933993L;

  /**
   * Null until setId is called; no constructor assigns it.
   */
  private Long               id;
  private Date               timestamp;
  private ICommand           command;
  /**
   * Null until setError is called; constructors never set it.
   */
  private String             error;

  // uid of tasks concerned by the action
  private List<String>       tasksUid;

  /**
   * Leaves every field null.
   */
  public CommandEntry() {
  }

  public CommandEntry(ICommand command, List<String> tasksUid) {
    this(new Date(System.currentTimeMillis()), command, tasksUid);
  }

  public CommandEntry(ICommand command, String taskUid) {
    this(new Date(System.currentTimeMillis()), command,
      !GenericValidator.isBlankOrNull(taskUid) ? Collections.singletonList(taskUid) : null);
  }

  public CommandEntry(Date timestamp, ICommand command, List<String> tasksUid) {
    this.timestamp = timestamp;
    this.command = command;
    this.tasksUid = tasksUid;
  }

  public Long getId() {
    return this.id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Date getTimestamp() {
    return this.timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public ICommand getCommand() {
    return command;
  }

  public void setCommand(ICommand command) {
    this.command = command;
  }

  public List<String> getTasksUid() {
    return tasksUid;
  }

  public void setTasksUid(List<String> tasksUid) {
    this.tasksUid = tasksUid;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

}
