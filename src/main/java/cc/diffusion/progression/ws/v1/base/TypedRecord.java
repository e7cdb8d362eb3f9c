package cc.diffusion.progression.ws.v1.base;

/**
 * Base {@link Type} associated {@link Record}
 *
 */
public abstract class TypedRecord
        extends Record
{

    /**
     * Progression {@link Type} of this entity
     */
    protected RecordRef typeRef;

    public RecordRef getTypeRef()
    {
        return typeRef;
    }

    public void setTypeRef(RecordRef typeRef)
    {
        this.typeRef = typeRef;
    }

}
