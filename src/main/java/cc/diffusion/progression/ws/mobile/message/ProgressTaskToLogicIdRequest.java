/*
 * Request holder for moving a task to a logic id at a given time, with credentials. logicId is a
 * primitive int that reads 0 until set. toString prints taskRef, logicId and datetime but not
 * credentials.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import java.util.Date;

public class ProgressTaskToLogicIdRequest {

  protected Credentials credentials;

  protected RecordRef taskRef;

  /**
   * No range is checked here; an unset value reads as 0.
   */
  protected int logicId;

  protected Date datetime;

  public Credentials getCredentials() {
    return this.credentials;
  }

  public void setCredentials(final Credentials value) {
    this.credentials = value;
  }

  public RecordRef getTaskRef() {
    return this.taskRef;
  }

  public void setTaskRef(final RecordRef value) {
    this.taskRef = value;
  }

  /**
   * Returns the stored int, 0 if setLogicId was never called.
   */
  public int getLogicId() {
    return this.logicId;
  }

  public void setLogicId(final int value) {
    this.logicId = value;
  }

  public Date getDatetime() {
    return this.datetime;
  }

  public void setDatetime(final Date value) {
    this.datetime = value;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("ProgressTaskToLogicIdRequest{");
    sb.append("taskRef=").append(this.taskRef);
    sb.append(", logicId=").append(this.logicId);
    sb.append(", datetime=").append(this.datetime);
    sb.append('}');
    return sb.toString();
  }
}
