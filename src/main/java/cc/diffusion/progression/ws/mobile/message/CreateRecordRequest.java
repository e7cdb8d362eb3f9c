/*
 * Request holder for creating a record: credentials, the new record and the reference of the
 * record it goes under. Values pass through plain accessors with no checks, and toString leaves
 * credentials out.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class CreateRecordRequest {

  protected Credentials credentials;

  /**
   * Reference of the parent record; no accessor rejects null here.
   */
  protected RecordRef parentRecordRef;
  protected Record record;

  public Credentials getCredentials() {
    return this.credentials;
  }

  public void setCredentials(final Credentials value) {
    this.credentials = value;
  }

  public RecordRef getParentRecordRef() {
    return this.parentRecordRef;
  }

  public void setParentRecordRef(final RecordRef value) {
    this.parentRecordRef = value;
  }

  public Record getRecord() {
    return this.record;
  }

  public void setRecord(final Record value) {
    this.record = value;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Only parentRecordRef and record are written, each through its own toString or "null".
    sb.append("CreateRecordRequest{");
    sb.append("parentRecordRef=").append(this.parentRecordRef);
    sb.append(", record=").append(this.record);
    sb.append('}');
    return sb.toString();
  }
}
