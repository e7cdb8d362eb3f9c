/*
 * Type subclass for nodes that adds no state and only reports RecordType.NODE_TYPE.
 */
package cc.diffusion.progression.ws.v1.client;

import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.base.Type;

/**
 * Node type
 *
 */
public class NodeType
        extends Type
{

    @Override
    public RecordType getRecordType()
    {
        return RecordType.NODE_TYPE;
    }

}
