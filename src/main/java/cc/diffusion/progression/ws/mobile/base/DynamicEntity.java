/*
 * A generic record typed as DYNAMIC_ENTITY that carries a label, a reference to its type and a
 * wrapper of attachment references. Its string form prefixes the base Record output and then
 * appends its own three fields.
 */
package cc.diffusion.progression.ws.mobile.base;

public class DynamicEntity extends Record {

    protected String label;
    protected RecordRef typeRef;
    /**
     * This wrapper is not created on demand, so the getter returns null until it is set.
     */
    protected ArrayOfRecordRef attachmentRefs;

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public RecordRef getTypeRef() {
        return typeRef;
    }

    public void setTypeRef(RecordRef typeRef) {
        this.typeRef = typeRef;
    }

    /**
     * Gets the value of the attachmentRefs property.
     * 
     */
    public ArrayOfRecordRef getAttachmentRefs() {
        return attachmentRefs;
    }

    /**
     * Sets the value of the attachmentRefs property.
     * 
     */
    public void setAttachmentRefs(ArrayOfRecordRef value) {
        this.attachmentRefs = value;
    }

    /**
     * super.toString() is placed right after "DynamicEntity {" with no separator. Null fields
     * print as "null" because StringBuilder appends that text, for example "label='null'".
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder("DynamicEntity {");
    	builder.append(super.toString());
    	builder.append("attachmentRefs=");
		builder.append(this.attachmentRefs);
		builder.append(", ");
		builder.append("label='");
		builder.append(this.label);
		builder.append("', ");
		builder.append("typeRef=");
		builder.append(this.typeRef);
    	builder.append("}");
    	return builder.toString();
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.DYNAMIC_ENTITY;
	}
}
