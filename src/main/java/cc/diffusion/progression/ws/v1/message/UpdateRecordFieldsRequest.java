/*
 * Request message that updates several fields of one record in a single call, taking credentials,
 * the record reference and an ArrayOfRecordField.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.v1.base.RecordRef;

public class UpdateRecordFieldsRequest {

	protected Credentials credentials;
	protected RecordRef recordRef;
	protected ArrayOfRecordField recordFields;

	/**
	 * The only constructor takes all three values, so there is no no-argument form. Nothing here
	 * checks for null, and the setters can replace any value later.
	 */
	public UpdateRecordFieldsRequest(Credentials credentials, RecordRef recordRef, ArrayOfRecordField recordFields) {
		this.credentials = credentials;
		this.recordRef = recordRef;
		this.recordFields = recordFields;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials value) {
		this.credentials = value;
	}

	public RecordRef getRecordRef() {
		return recordRef;
	}

	public void setRecordRef(RecordRef value) {
		this.recordRef = value;
	}

	public ArrayOfRecordField getRecordFields() {
		return recordFields;
	}

	public void setRecordFields(ArrayOfRecordField value) {
		this.recordFields = value;
	}

	/**
	 * Prints the reference and the field array but not the credentials.
	 */
	@Override
	public String toString() {
		return "UpdateRecordFieldsRequest{" +
				"recordRef=" + recordRef +
				", recordFields=" + recordFields +
				'}';
	}
}
