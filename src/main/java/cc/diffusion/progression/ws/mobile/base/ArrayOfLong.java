/*
 * Wraps a list of Long values for serialization, creating the list on first read when none was
 * supplied.
 */
package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfLong implements Serializable {

	private static final long serialVersionUID = 4117820955634302716L;

	protected List<Long> value;

    public ArrayOfLong() {
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show here.
     */
    public ArrayOfLong(List<Long> value) {
    	this.value = value;
    }

    /**
     * Returns the live field, so adding to the result changes this object.
     */
    public List<Long> getValue() {
        if (value == null) {
        	value = new ArrayList<Long>();
        }
        return this.value;
    }

    @Override
    public String toString() {
    	// Gives "null" if getValue was never called and no list was passed in.
    	return String.valueOf(this.value);
    }
}
