/*
 * A resource type whose only change is reporting the HUMAN_RESOURCE_TYPE record type.
 */
package cc.diffusion.progression.ws.mobile.resource;

import cc.diffusion.progression.ws.mobile.base.RecordType;

public class HumanResourceType extends ResourceType
{
  @Override
  public RecordType getRecordType()
  {
  	return RecordType.HUMAN_RESOURCE_TYPE;
  }
}
