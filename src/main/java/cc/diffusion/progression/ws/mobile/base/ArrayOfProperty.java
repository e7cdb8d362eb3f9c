/*
 * A serializable wrapper around a list of Property objects. It can be built empty or filled from
 * any collection, creates its list on first access and prints each entry in braces.
 */
package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArrayOfProperty implements Serializable {
    
	private static final long serialVersionUID = -7425079221355278977L;
	
	protected List<Property> property;

    public ArrayOfProperty() {
    }

    /**
     * Copies the elements into a new list sized to the collection, so later changes to the source
     * collection do not show here. A null argument throws on size().
     */
    public ArrayOfProperty(Collection<Property> properties) {
    	property = new ArrayList<Property>(properties.size());
    	property.addAll(properties);
    }

	/**
     * Gets the value of the property property.
     * 
     */
    public List<Property> getProperty() {
        // Returns the live list, so additions through it are stored in this object.
        if (property == null) {
        	property = new ArrayList<Property>();
        }
        return this.property;
    }
    
    /**
     * Entries are joined with no separator, for example "{a}{b}", and an empty or null list gives
     * an empty string.
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	if (this.property != null && !this.property.isEmpty()) {
			for (Property rec : this.property) {
	    		builder.append("{");
	    		builder.append(rec.toString());
	    		builder.append("}");
			}    		
    	}
    	return builder.toString();
    }
}
