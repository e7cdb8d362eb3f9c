package cc.diffusion.progression.ws.v1.base;

/**
 * Base {@link LabeledRecord} holding an {@link Address}
 *
 */
public abstract class AddressedRecord
        extends LabeledRecord
{

    protected Address address;

}
