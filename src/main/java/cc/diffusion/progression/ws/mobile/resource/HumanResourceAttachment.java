/*
 * An attachment record that reports the HUMAN_RESOURCE_ATTACHMENT record type.
 */
package cc.diffusion.progression.ws.mobile.resource;

import cc.diffusion.progression.ws.mobile.base.Attachment;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class HumanResourceAttachment extends Attachment
{
  /**
   * An explicit id stops Java serialization from deriving one from the class structure.
   */
  private static final long serialVersionUID = 5499991740007247944L;

  @Override
  public RecordType getRecordType()
  {
    return RecordType.HUMAN_RESOURCE_ATTACHMENT;
  }
}
