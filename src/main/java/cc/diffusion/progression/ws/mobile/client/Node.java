/*
 * Child record of a client, linked back through clientRef. It carries its own resource refs and
 * signature override flag. getPropertyValue exposes label, typeRef, clientRef and the flag by name
 * and defers other names. typeRef, label and address come from the superclass.
 */
package cc.diffusion.progression.ws.mobile.client;

import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Nodes are child entities of clients.
 */
public class Node extends AddressedRecord {

    private static final long serialVersionUID = -599740539750537192L;

    protected RecordRef clientRef;

    protected ArrayOfRecordRef resources;
    private boolean overrideMandatorySignature;

    /**
     * Reads and writes the inherited typeRef field directly, without changing behaviour.
     */
    @Override
    public RecordRef getTypeRef() {
        return typeRef;
    }

    @Override
    public void setTypeRef(RecordRef typeRef) {
        this.typeRef = typeRef;
    }

    public ArrayOfRecordRef getResources() {
        return resources;
    }

    public void setResources(ArrayOfRecordRef resources) {
        this.resources = resources;
    }

    public RecordRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(RecordRef clientRef) {
        this.clientRef = clientRef;
    }

    public boolean isOverrideMandatorySignature() {
        return overrideMandatorySignature;
    }

    /**
     * A null argument throws NullPointerException when it is unboxed into the primitive field.
     */
    public void setOverrideMandatorySignature(Boolean overrideMandatorySignature) {
        this.overrideMandatorySignature = overrideMandatorySignature;
    }

    /**
     * The match ignores case and tolerates a null ppn. resources is not matched here, so that name
     * goes to the superclass.
     */
    @Override
    public Object getPropertyValue(String ppn) {
        if ("label".equalsIgnoreCase(ppn)) {
            return label;
        } else if ("typeRef".equalsIgnoreCase(ppn)) {
            return typeRef;
        } else if ("clientRef".equalsIgnoreCase(ppn)) {
            return clientRef;
        } else if ("overrideMandatorySignature".equalsIgnoreCase(ppn)) {
            return overrideMandatorySignature;
        } else {
            return super.getPropertyValue(ppn);
        }
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.NODE;
    }

    /**
     * clientRef and the override flag are left out of the text.
     */
    @Override
    public String toString() {
        return super.toString() + " {address=" + address + ", typeRef=" + typeRef + ", resources=" + resources + ", label='" + label + "'}";
    }
}
