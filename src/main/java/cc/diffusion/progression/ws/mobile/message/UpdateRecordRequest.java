package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class UpdateRecordRequest {

	protected Credentials	credentials;
	protected RecordRef		parentRecordRef;
	protected Record		record;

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
	 * Obtient la valeur de la propriété record.
	 * 
	 * @return possible object is {@link Record }
	 * 
	 */
	public Record getRecord() {
		return record;
	}

	/**
	 * Définit la valeur de la propriété record.
	 * 
	 * @param value
	 *            allowed object is {@link Record }
	 * 
	 */
	public void setRecord(Record value) {
		this.record = value;
	}

	/**
	 * Obtient la valeur de la propriété parentRecordRef.
	 * 
	 * @return possible object is {@link RecordRef }
	 * 
	 */
	public RecordRef getParentRecordRef() {
		return parentRecordRef;
	}

	/**
	 * Définit la valeur de la propriété parentRecordRef.
	 * 
	 * @param value
	 *            allowed object is {@link RecordRef }
	 * 
	 */
	public void setParentRecordRef(RecordRef value) {
		this.parentRecordRef = value;
	}

	@Override
	public String toString() {
		return "UpdateRecordRequest{" + "record=" + record + '}';
	}
}
