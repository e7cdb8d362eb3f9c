/*
 * Marks an attachment record as a product image by reporting the PRODUCT_IMAGE record type.
 */
package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.Attachment;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class ProductImage extends Attachment
{

  @Override
  public RecordType getRecordType()
  {
    return RecordType.PRODUCT_IMAGE;
  }
}
