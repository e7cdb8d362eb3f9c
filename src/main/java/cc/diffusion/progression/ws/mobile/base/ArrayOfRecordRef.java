/*
 * A serializable list wrapper for RecordRef entries. It has three constructors: empty, adopting a
 * caller's list, or preallocated to a capacity. A lazy getter is the only way to reach the list.
 */
package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfRecordRef implements Serializable {
	
    private static final long serialVersionUID = 3742451865437815417L;
	protected List<RecordRef> recordRef;

    public ArrayOfRecordRef(){}

    /**
     * Shares the passed list rather than copying it.
     */
    public ArrayOfRecordRef(List<RecordRef> records){
    	recordRef = records;
    }

    /**
     * Sets only the initial capacity, so the list starts with zero elements.
     */
    public ArrayOfRecordRef(int size){
    	recordRef = new ArrayList<RecordRef>(size);
    }

    public List<RecordRef> getRecordRef(){
        if(recordRef==null) recordRef = new ArrayList<RecordRef>();
        return recordRef;
    }


    /**
     * Each reference prints as "{ref} ", and a null or empty list gives "".
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	if (recordRef != null && !recordRef.isEmpty()) {
    		for (RecordRef ref : recordRef) {
				builder.append("{");
				builder.append(ref.toString());
				builder.append("} ");		
			}    		
    	}
    	return builder.toString();
    }
}
