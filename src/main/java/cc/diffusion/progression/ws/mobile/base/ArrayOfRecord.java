/*
 * A serializable wrapper around a list of Record objects. It can adopt a caller's list or create
 * one on demand, and it prints each element, including nulls, inside square brackets.
 */
package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfRecord implements Serializable {
    
	private static final long serialVersionUID = -113018062543063369L;

	protected List<Record> record;
    
    public ArrayOfRecord(){
    	
    }

    /**
     * Keeps the given list itself, so the caller and this object share one list.
     */
    public ArrayOfRecord(List<Record> records){
    	this.record = records;
    }

    public List<Record>getRecord(){
        if(record==null) record = new ArrayList<Record>();
        return record;
    }
    
    /**
     * Takes a raw List, so element types are not checked when it is set.
     */
    public void setRecord(List records) {
		this.record = records;
	}

	/**
	 * For a record A followed by a null, the output is "[{A} {null} ]", and an empty list gives
	 * "[]".
	 */
	@Override
    public String toString() {
    	StringBuilder builder = new StringBuilder("[");
    	if (record != null && !record.isEmpty()) {
	    	for (Record rec : record) {
	    		if (rec == null) {
	    			builder.append("{null} ");	    			
	    		}
	    		else {
		    		builder.append("{");
		    		builder.append(rec.toString());
		    		builder.append("} ");
	    		}
			}    		
    	}
    	return builder.append("]").toString();
    }
}
