/*
 * Response message to a record update; it returns one RecordRef, read through getRecordRef.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.RecordRef;

public class UpdateRecordResponse {

	protected RecordRef recordRef;

	public RecordRef getRecordRef() {
		return recordRef;
	}

	public void setRecordRef(RecordRef value) {
		this.recordRef = value;
	}

}
