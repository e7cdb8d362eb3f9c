package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class RelatedProduct extends Record
{
  private static final long serialVersionUID = 5316029183614427208L;

  /**
   * Summary: Product related with the parent product.
   * 
   * Type: Product
   * Min: 1
   * Max: 1
   * Required: true
   * Default: nil
   */
  protected RecordRef relatedProductRef;

  /**
   * Summary: Quantity of the related product for one unit of the parent product.
   * 
   * Type: float
   * Min: 1
   * Max: 1
   * Required: false
   * Default: 0
   */
  protected float     quantity;

  public RecordRef getRelatedProductRef()
  {
    return relatedProductRef;
  }

  public void setRelatedProductRef(RecordRef relatedProductRef)
  {
    this.relatedProductRef = relatedProductRef;
  }

  public float getQuantity()
  {
    return quantity;
  }

  public void setQuantity(float quantity)
  {
    this.quantity = quantity;
  }

  @Override
  public RecordType getRecordType()
  {
    return RecordType.RELATED_PRODUCT;
  }
}
