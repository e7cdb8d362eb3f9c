/*
 * A serializable wrapper around a list of strings that creates the list on first access. It prints
 * the strings in a braced, bracketed form.
 */
package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfString implements Serializable {
	
	private static final long serialVersionUID = -6639541953769882910L;

	protected List<String> value;

    /**
     * Returns the live list, so callers fill this object by adding to it.
     */
    public List<String> getValue() {
        if (value == null) {
        	value = new ArrayList<String>();
        }
        return this.value;
    }

    /**
     * For "a" and "b" the output is "{[a][b]}", and a null element appears as [null] because
     * StringBuilder appends "null".
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder("{");
    	if (this.value != null && !this.value.isEmpty()) {
			for (String str : this.value) {
	    		builder.append("[");
	    		builder.append(str);
	    		builder.append("]");
			}    		
    	}
    	return builder.append('}').toString();
    }
}
