/*
 * A serializable wrapper around a list of integers that creates the list on first access. It
 * prints the values in a braced, bracketed form.
 */
package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfInt implements Serializable {

	private static final long serialVersionUID = -800915600269738164L;

	protected List<Integer> value;

    /**
     * Creating the list lazily lets callers add values at once, and changes to the returned list
     * change this object.
     */
    public List<Integer> getValue() {
        if (value == null) {
        	value = new ArrayList<Integer>();
        }
        return this.value;
    }

    /**
     * For values 1 and 2 the output is "{[1][2]}", and for a null or empty list it is "{}".
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder("{");
    	if (this.value != null && !this.value.isEmpty()) {
			for (int i : this.value) {
	    		builder.append("[");
	    		builder.append(i);
	    		builder.append("]");
			}    		
    	}
    	return builder.append('}').toString();
    }
}
