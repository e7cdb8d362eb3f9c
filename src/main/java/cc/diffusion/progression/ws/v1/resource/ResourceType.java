/*
 * A Type whose only addition is reporting RESOURCE_TYPE as its record type. HumanResourceType
 * narrows it further.
 */
package cc.diffusion.progression.ws.v1.resource;

import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.base.Type;

public class ResourceType extends Type {
    @Override
    public RecordType getRecordType() {
        return RecordType.RESOURCE_TYPE;
    }
}
