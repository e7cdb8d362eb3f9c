/*
 * Type subclass for clients that adds no state and only reports RecordType.CLIENT_TYPE.
 */
package cc.diffusion.progression.ws.v1.client;

import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.base.Type;

/**
 * Type entity for {@link Client}s
 *
 */
public class ClientType
        extends Type
{

    @Override
    public RecordType getRecordType()
    {
        return RecordType.CLIENT_TYPE;
    }

}
