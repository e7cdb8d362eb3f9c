package cc.diffusion.progression.ws.v1.base;

/**
 * Base labeled {@link TypedRecord}
 *
 */
public abstract class LabeledRecord
        extends TypedRecord
{

    protected String label;

}
