/*
 * Request holder for creating a task, with credentials, the task, an optional location and a
 * dispatch flag. The flag is stored as a nullable Boolean but read as a primitive, and toString
 * leaves credentials out.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.task.Task;

public class CreateTaskRequest {

  protected Credentials credentials;

  protected Task task;

  protected Location location;
  /**
   * Boxed so it can be absent; isDispatch maps that absent case to false.
   */
  protected Boolean dispatch;

  public Credentials getCredentials() {
    return this.credentials;
  }

  public void setCredentials(final Credentials value) {
    this.credentials = value;
  }

  public Task getTask() {
    return this.task;
  }

  public void setTask(final Task value) {
    this.task = value;
  }

  public boolean isDispatch() {
    // An unset flag counts as false, so isDispatch never unboxes null: null gives false, TRUE
    // gives true.
    if (null == this.dispatch) {
      return false;
    } else {
      return this.dispatch;
    }
  }

  public void setDispatch(final Boolean value) {
    this.dispatch = value;
  }

  public Location getLocation() {
    return location;
  }

  public void setLocation(final Location value) {
    this.location = value;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("CreateTaskRequest{");
    sb.append("task=").append(this.task);
    sb.append(", location=").append(this.location);
    sb.append(", dispatch=").append(this.dispatch);
    sb.append('}');
    return sb.toString();
  }
}
