/*
 * Inherits all of the human resource attachment record and only swaps the reported record type for
 * HUMAN_RESOURCE_SIGNATURE.
 */
package cc.diffusion.progression.ws.mobile.resource;

import cc.diffusion.progression.ws.mobile.base.RecordType;

public class HumanResourceSignature extends HumanResourceAttachment
{
  private static final long serialVersionUID = -1628028738821208777L;

  @Override
  public RecordType getRecordType()
  {
    return RecordType.HUMAN_RESOURCE_SIGNATURE;
  }
}
