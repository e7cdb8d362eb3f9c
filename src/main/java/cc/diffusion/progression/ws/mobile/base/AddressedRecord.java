package cc.diffusion.progression.ws.mobile.base;

public abstract class AddressedRecord extends LabeledRecord {


    protected Address address;
    
    protected RecordRef primaryContactRef;

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Gets the value of the primaryContactRef property.
     * 
     */
    public RecordRef getPrimaryContactRef() {
        return primaryContactRef;
    }

    /**
     * Sets the value of the primaryContactRef property.
     * 
     */
    public void setPrimaryContactRef(RecordRef value) {
        this.primaryContactRef = value;
    }

}
