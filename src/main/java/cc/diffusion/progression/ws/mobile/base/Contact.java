/*
 * A contact record typed as CONTACT, built on AddressedRecord. To the address and primary contact
 * reference it inherits, it adds a cell number and a contact function, both as plain strings.
 */
package cc.diffusion.progression.ws.mobile.base;

public class Contact extends AddressedRecord {


    private static final long serialVersionUID = -8894875485007373198L;

    protected String cell;
    
    protected String contactFunction;

    public String getCell() {
        return cell;
    }

    public void setCell(String value) {
        this.cell = value;
    }

    /**
     * Gets the value of the contactFunction property.
     * 
     */
    public String getContactFunction() {
        return contactFunction;
    }

    /**
     * Sets the value of the contactFunction property.
     * 
     */
    public void setContactFunction(String value) {
        this.contactFunction = value;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.CONTACT;
	}

}
