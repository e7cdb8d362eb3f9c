/*
 * Adds to Record a reference to the type record that classifies this record.
 */
package cc.diffusion.progression.ws.mobile.base;

public abstract class TypedRecord extends Record {

    protected RecordRef typeRef;

    public RecordRef getTypeRef() {
        return typeRef;
    }

    public void setTypeRef(RecordRef typeRef) {
        this.typeRef = typeRef;
    }

}
