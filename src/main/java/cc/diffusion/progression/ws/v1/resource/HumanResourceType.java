/*
 * Narrows ResourceType by reporting HUMAN_RESOURCE_TYPE as its record type.
 */
package cc.diffusion.progression.ws.v1.resource;

import cc.diffusion.progression.ws.v1.base.RecordType;

public class HumanResourceType extends ResourceType {
    @Override
    public RecordType getRecordType() {
        return RecordType.HUMAN_RESOURCE_TYPE;
    }
}
