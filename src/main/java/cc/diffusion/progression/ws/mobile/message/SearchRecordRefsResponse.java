package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;

public class SearchRecordRefsResponse {

	protected ArrayOfRecordRef recordRefs;

	/**
	 * Gets the value of the recordRefs property.
	 * 
	 * @return possible object is {@link ArrayOfRecordRef }
	 * 
	 */
	public ArrayOfRecordRef getRecordRefs() {
		return recordRefs;
	}

	/**
	 * Sets the value of the recordRefs property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfRecordRef }
	 * 
	 */
	public void setRecordRefs(ArrayOfRecordRef value) {
		this.recordRefs = value;
	}

}
