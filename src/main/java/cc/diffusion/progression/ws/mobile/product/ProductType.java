/*
 * Tags the shared type record with the PRODUCT_TYPE record type, adding no fields of its own.
 */
package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;

public class ProductType extends Type
{
  @Override
  public RecordType getRecordType()
  {
  	return RecordType.PRODUCT_TYPE;
  }
}
