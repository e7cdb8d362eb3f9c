/*
 * Response message for a search; it carries the found records as one ArrayOfRecord, set through
 * setRecords.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;

public class SearchRecordsResponse {

	protected ArrayOfRecord records;

	public ArrayOfRecord getRecords() {
		return records;
	}

	public void setRecords(ArrayOfRecord value) {
		this.records = value;
	}

}
