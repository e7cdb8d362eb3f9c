/*
 * Request holder for fetching one record by reference, with credentials. toString prints only
 * recordRef, or "null" when unset.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class GetRecordRequest {

  protected Credentials credentials;

  protected RecordRef recordRef;

  public Credentials getCredentials() {
    return this.credentials;
  }

  public void setCredentials(final Credentials value) {
    this.credentials = value;
  }

  public RecordRef getRecordRef() {
    return this.recordRef;
  }

  public void setRecordRef(final RecordRef value) {
    this.recordRef = value;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("GetRecordRequest{");
    sb.append("recordRef=").append(this.recordRef);
    sb.append('}');
    return sb.toString();
  }
}
