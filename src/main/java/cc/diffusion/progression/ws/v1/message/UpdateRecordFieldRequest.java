/*
 * Request message for changing one field of one record. It carries the caller's credentials, the
 * target RecordRef, a RecordFieldType and a Property, and each value is set through its own setter
 * after default construction.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.Property;
import cc.diffusion.progression.ws.v1.base.RecordFieldType;
import cc.diffusion.progression.ws.v1.base.RecordRef;

public class UpdateRecordFieldRequest {

	/**
	 * Held for the call like the other three fields, but it is the one field that toString leaves
	 * out.
	 */
	protected Credentials credentials;
	protected RecordRef recordRef;
	protected RecordFieldType recordFieldType;
	protected Property property;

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

	public RecordFieldType getRecordFieldType() {
		return recordFieldType;
	}

	public void setRecordFieldType(RecordFieldType value) {
		this.recordFieldType = value;
	}

	public Property getProperty() {
		return property;
	}

	public void setProperty(Property value) {
		this.property = value;
	}

	/**
	 * Prints the record reference, field type and property in that order, and never the
	 * credentials.
	 */
	@Override
	public String toString() {
		return "UpdateRecordFieldRequest{" +
				"recordRef=" + recordRef +
				", recordFieldType=" + recordFieldType +
				", property=" + property +
				'}';
	}
}
