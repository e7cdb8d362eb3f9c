/*
 * Request message that sends a whole Record to update, together with credentials and a reference
 * to a parent record.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;

public class UpdateRecordRequest {

	protected Credentials credentials;
	/**
	 * The parent reference is set apart from the record itself, through setParentRecordRef.
	 */
	protected RecordRef parentRecordRef;
	protected Record record;

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials value) {
		this.credentials = value;
	}

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record value) {
		this.record = value;
	}

	public RecordRef getParentRecordRef() {
		return parentRecordRef;
	}

	public void setParentRecordRef(RecordRef value) { this.parentRecordRef = value; }

	/**
	 * Prints only the record, leaving out the parent reference and the credentials.
	 */
	@Override
	public String toString() {
		return "UpdateRecordRequest{" +
				"record=" + record +
				'}';
	}
}
