package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class UpdateRecordResponse {

	protected RecordRef recordRef;

	/**
	 * Gets the value of the recordRef property.
	 * 
	 * @return possible object is {@link RecordRef }
	 * 
	 */
	public RecordRef getRecordRef() {
		return recordRef;
	}

	/**
	 * Sets the value of the recordRef property.
	 * 
	 * @param value
	 *            allowed object is {@link RecordRef }
	 * 
	 */
	public void setRecordRef(RecordRef value) {
		this.recordRef = value;
	}

}
