/*
 * A serializable list wrapper for RecordField entries. It can be built empty or around an existing
 * list, creates the list on demand in its getter and prints the entries in braces.
 */
package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfRecordField  implements Serializable {

	protected List<RecordField> recordField;

	public ArrayOfRecordField () {
		
	}
	
	/**
	 * Stores the given list reference itself rather than a copy.
	 */
	public ArrayOfRecordField (List<RecordField> recordField) {
		super();
		
		this.recordField = recordField;
	}

	public List<RecordField> getRecordField() {
		if (recordField == null) {
			recordField = new ArrayList<RecordField>();
		}
		return recordField;
	}
	
	public void setRecordField(List<RecordField> recordField) {
		this.recordField = recordField;
	}
	
	/**
	 * Each field prints as "{...} " with a trailing space, and an empty or null list gives an
	 * empty string.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
    	if (this.recordField != null && !this.recordField.isEmpty()) {
    		for (RecordField rc : this.recordField) {
    			builder.append("{");
    			builder.append(rc.toString());
    			builder.append("} ");
    		}
    	}
    	
		return builder.toString();
	}
}
