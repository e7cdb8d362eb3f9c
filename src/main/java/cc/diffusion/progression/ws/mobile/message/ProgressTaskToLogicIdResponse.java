/*
 * Response holder for the resulting task state reference, stored and returned as is.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class ProgressTaskToLogicIdResponse {

  protected RecordRef taskStateRef;

  public RecordRef getTaskStateRef() {
    return this.taskStateRef;
  }

  public void setTaskStateRef(final RecordRef value) {
    this.taskStateRef = value;
  }
}
