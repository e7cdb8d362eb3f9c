/*
 * Request holder for an acknowledge call: credentials, an acknowledge type, the referenced records
 * and a timestamp. Each value is set and read through its own accessor with no checks, so any
 * field may still be null when the object is sent. toString gives a log line that leaves out
 * credentials.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;

import java.util.Date;

public class AcknowledgeRequest {

  protected Credentials credentials;

  protected AcknowledgeType acknowledgeType;

  protected ArrayOfRecordRef recordsRef;

  protected Date datetime;

  public Credentials getCredentials() {
    return this.credentials;
  }

  public void setCredentials(final Credentials value) {
    this.credentials = value;
  }

  public ArrayOfRecordRef getRecordsRef() {
    return this.recordsRef;
  }

  public void setRecordsRef(final ArrayOfRecordRef value) {
    this.recordsRef = value;
  }

  public Date getDatetime() {
    return this.datetime;
  }

  public void setDatetime(final Date value) {
    this.datetime = value;
  }

  public AcknowledgeType getAcknowledgeType() {
    return this.acknowledgeType;
  }

  public void setAcknowledgeType(final AcknowledgeType value) {
    this.acknowledgeType = value;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("AcknowledgeTasksRequest{{");
    sb.append("acknowledgeType='").append(this.acknowledgeType).append('\'');
    sb.append(",recordsRef=");
    // A null recordsRef appends nothing after the label, so the text reads ",recordsRef=,
    // datetime=..." rather than showing "null".
    if (null != this.recordsRef) {
      sb.append(this.recordsRef.toString());
    }
    sb.append(", datetime=").append(this.datetime);
    sb.append('}');
    return sb.toString();
  }
}
