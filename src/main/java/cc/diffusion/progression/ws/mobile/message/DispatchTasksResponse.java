/*
 * Response holder with a single ArrayOfString named success, stored and returned as is.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfString;

public class DispatchTasksResponse {

  protected ArrayOfString success;

  public ArrayOfString getSuccess() {
    return this.success;
  }

  public void setSuccess(final ArrayOfString value) {
    this.success = value;
  }
}
