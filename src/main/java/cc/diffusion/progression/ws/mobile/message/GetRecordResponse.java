/*
 * Response holder for a single record, stored and returned as is.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.Record;

public class GetRecordResponse {

  protected Record record;

  public Record getRecord() {
    return this.record;
  }

  public void setRecord(final Record value) {
    this.record = value;
  }
}
