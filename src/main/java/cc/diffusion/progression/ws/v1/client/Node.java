/*
 * Record for a node linked to a Client record through clientRef, carrying references to its
 * assigned resources. It overrides the typeRef accessors to read and write the inherited field
 * directly, reports RecordType.NODE, and extends the case-insensitive name lookup with label,
 * typeRef and clientRef before deferring to the superclass.
 */
package cc.diffusion.progression.ws.v1.client;

import cc.diffusion.progression.ws.v1.base.AddressedRecord;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

/**
 * Progression Client Node
 *
 */
public class Node
        extends AddressedRecord
{

    /**
     * Class version identity for Java serialization if the superclass is serializable; changing it
     * breaks reading previously serialized Node data.
     */
    private static final long serialVersionUID = -599740539750537192L;
    /**
     * Resources assigned to the Node
     */
    protected ArrayOfRecordRef resources;

    /**
     * Reference to a Client record; reachable by name through getPropertyValue but not shown by
     * toString.
     */
    protected RecordRef clientRef;

    /**
     * {@link NodeType} of this entity
     */
    @Override
    public RecordRef getTypeRef()
    {
        return typeRef;
    }

    /**
     * Alias method to set the Generic {@link TypedRecord#setTypeRef(RecordRef) typeRef}
     */
    @Override
    public void setTypeRef(RecordRef typeRef)
    {
        this.typeRef = typeRef;
    }

    public ArrayOfRecordRef getResources()
    {
        return resources;
    }

    public void setResources(ArrayOfRecordRef resources)
    {
        this.resources = resources;
    }

    public RecordRef getClientRef()
    {
        return clientRef;
    }

    public void setClientRef(RecordRef clientRef)
    {
        this.clientRef = clientRef;
    }

     /**
      * A null name fails all three equalsIgnoreCase checks and passes to the superclass;
      * "resources" is not matched here and is also left to the superclass.
      */
     @Override
    public Object getPropertyValue(String name)
    {
        if ("label".equalsIgnoreCase(name))
        {
            return this.label;
        }
        else if ("typeRef".equalsIgnoreCase(name))
        {
            return this.typeRef;
        }
        else if ("clientRef".equalsIgnoreCase(name))
        {
            return this.clientRef;
        }
        return super.getPropertyValue(name);
    }

    @Override
    public RecordType getRecordType()
    {
        return RecordType.NODE;
    }

    @Override
    public String toString()
    {
        // Prints address, typeRef, resources and label after the superclass string; clientRef is
        // left out.
        return super.toString()
                + " {" + "address=" + address + ", typeRef=" + typeRef + ", resources=" + resources + ", label='" + label + '\'' + '}';
    }

}
