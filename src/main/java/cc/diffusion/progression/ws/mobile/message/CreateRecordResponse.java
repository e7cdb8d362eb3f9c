/*
 * Response holder carrying back the reference of a created record, with a toString for logs.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class CreateRecordResponse {

  protected RecordRef recordRef;

  public RecordRef getRecordRef() {
    return this.recordRef;
  }

  public void setRecordRef(final RecordRef value) {
    this.recordRef = value;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("CreateRecordResponse{");
    // Prints "recordRef=null" when no reference was set.
    sb.append("recordRef=").append(this.recordRef);
    sb.append('}');
    return sb.toString();
  }
}
