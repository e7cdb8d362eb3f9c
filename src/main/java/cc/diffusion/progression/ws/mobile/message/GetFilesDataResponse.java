/*
 * Response holder for the records returned with file data, stored and returned unchanged.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;

public class GetFilesDataResponse {

  protected ArrayOfRecord records;

  public ArrayOfRecord getRecords() {
    return this.records;
  }

  public void setRecords(final ArrayOfRecord value) {
    this.records = value;
  }
}
