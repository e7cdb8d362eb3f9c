package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.math.BigDecimal;

public class ProductPrice extends Record
{
  /**
   * Summary: Product for the price.
   * 
   * Type: Product
   * Min: 1
   * Max: 1
   * Required: true
   * Default: nil
   */
  protected RecordRef productRef;
  
  /**
   * Summary: Product price value.
   * 
   * Type: BigDecimal
   * Min: 1
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected BigDecimal price;

  /**
   * Summary: Product price list for which this price was set for the product.
   * 
   * Type: ProductPriceList
   * Min: 1
   * Max: 1
   * Required: true
   * Default: nil
   */
  protected RecordRef  productPriceListRef;

  public RecordRef getProductRef()
  {
    return productRef;
  }

  public void setProductRef(RecordRef product)
  {
    this.productRef = product;
  }

  public BigDecimal getPrice()
  {
    return price;
  }

  public void setPrice(BigDecimal price)
  {
    this.price = price;
  }

  public RecordRef getProductPriceListRef()
  {
    return productPriceListRef;
  }

  public void setProductPriceListRef(RecordRef productPriceList)
  {
    this.productPriceListRef = productPriceList;
  }

  @Override
  public RecordType getRecordType()
  {
    return RecordType.PRODUCT_PRICE;
  }
  
}
