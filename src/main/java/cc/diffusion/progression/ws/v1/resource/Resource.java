package cc.diffusion.progression.ws.v1.resource;

import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

public class Resource extends Record {
        protected RecordRef humanResourceRef;
    
	protected RecordRef typeRef;
	protected RecordRef clientRef;
	protected RecordRef nodeRef;
	protected String label;

        /**
	 * Returns a reference to the type of the resource.
	 * 
	 * @return RecordRef
	 */
	public RecordRef getTypeRef() {
		return typeRef;
	}

	/**
	 * Sets the reference to the type of the resource.
	 * 
	 * @param typeRef RecordRef
	 */
	public void setTypeRef(RecordRef typeRef) {
		this.typeRef = typeRef;
	}

	/**
	 * Returns a reference to the client related to the resource.
	 * 
	 * @return RecordRef
	 */
	public RecordRef getClientRef() {
		return clientRef;
	}

	/**
	 * Sets a reference to the client related to the resource.
	 * 
	 * @param clientRef RecordRef
	 */
	public void setClientRef(RecordRef clientRef) {
		this.clientRef = clientRef;
	}

	/**
	 * Returns a reference to the node related to the resource.
	 * 
	 * @return RecordRef
	 */
	public RecordRef getNodeRef() {
		return nodeRef;
	}

	/**
	 * Sets a reference to the node related to the ressource.
	 * 
	 * @param nodeRef RecordRef
	 */
	public void setNodeRef(RecordRef nodeRef) {
		this.nodeRef = nodeRef;
	}

	/**
	 * Returns the label of the resource.
	 * 
	 * @return String
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label of the resource.
	 * 
	 * @param label String
	 */
	public void setLabel(String label) {
		this.label = label;
	}

    /**
     * @return the humanResourceRef
     */
    public RecordRef getHumanResourceRef() {
        return humanResourceRef;
    }

    /**
     * @param humanResourceRef the humanResourceRef to set
     */
    public void setHumanResourceRef(RecordRef humanResourceRef) {
        this.humanResourceRef = humanResourceRef;
    }
	
	/**
	 * Returns the value of the property of a record from its name.
	 * 
	 * @param name String
	 * @return Object
	 */
	public Object getPropertyValue(String name) {
		if (("label").equalsIgnoreCase(name)) {
		   return (this.label);
		} else if (("typeRef").equalsIgnoreCase(name)) {
		   return (this.typeRef);
		} 		
		return super.getPropertyValue(name);
	}

	/**
	 * Returns the record type of the class.
	 * 
	 * @return RecordType
	 */
	public RecordType getRecordType() {
		return RecordType.RESOURCE;
	}
}
