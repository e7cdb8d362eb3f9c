package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class UpdateRecordFieldsRequest {

	protected Credentials		credentials;
	protected RecordRef			recordRef;
	protected ArrayOfRecordField	recordFields;

	public UpdateRecordFieldsRequest(Credentials credentials, RecordRef recordRef, ArrayOfRecordField recordFields) {
		this.credentials = credentials;
		this.recordRef = recordRef;
		this.recordFields = recordFields;
	}

	/**
	 * Obtient la valeur de la propriété credentials.
	 * 
	 * @return possible object is {@link Credentials }
	 * 
	 */
	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * Définit la valeur de la propriété credentials.
	 * 
	 * @param value
	 *            allowed object is {@link Credentials }
	 * 
	 */
	public void setCredentials(Credentials value) {
		this.credentials = value;
	}

	/**
	 * Obtient la valeur de la propriété recordRef.
	 * 
	 * @return possible object is {@link RecordRef }
	 * 
	 */
	public RecordRef getRecordRef() {
		return recordRef;
	}

	/**
	 * Définit la valeur de la propriété recordRef.
	 * 
	 * @param value
	 *            allowed object is {@link RecordRef }
	 * 
	 */
	public void setRecordRef(RecordRef value) {
		this.recordRef = value;
	}

	/**
	 * Obtient la valeur de la propriété recordFields.
	 * 
	 * @return possible object is {@link ArrayOfRecordField }
	 * 
	 */
	public ArrayOfRecordField getRecordFields() {
		return recordFields;
	}

	/**
	 * Définit la valeur de la propriété recordFields.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfRecordField }
	 * 
	 */
	public void setRecordFields(ArrayOfRecordField value) {
		this.recordFields = value;
	}

	@Override
	public String toString() {
		return "UpdateRecordFieldsRequest{" + "recordRef=" + recordRef + ", recordFields=" + recordFields + '}';
	}
}
