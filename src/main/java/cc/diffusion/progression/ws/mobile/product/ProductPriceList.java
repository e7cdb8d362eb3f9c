package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class ProductPriceList extends Record
{
  /**
   * Summary: A collection of ProductPrice records related to this price list.
   * 
   * Type: ProductPrice
   * Min: 0
   * Max: Unbounded
   * Required: false
   * Default: nil
   */
  protected ArrayOfRecord productPrices;
  
  /**
   * Summary: Label for the price list.
   * 
   * Type: String
   * Min: 1
   * Max: 1
   * Required: true
   * Default: nil
   */
  protected String        label;

  /**
   * Summary: Determines if responsibilities have special prices in this price
   *          list for their assigned products.
   * 
   * Type: Boolean
   * Min: 1
   * Max: 1
   * Required: true
   * Default: false
   */
  protected boolean       exclusive;

  public ArrayOfRecord getProductPrices()
  {
    return productPrices;
  }

  public void setProductPrices(ArrayOfRecord productPrices)
  {
    this.productPrices = productPrices;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public boolean isExclusive()
  {
    return exclusive;
  }

  public void setExclusive(boolean exclusive)
  {
    this.exclusive = exclusive;
  }

  @Override
  public RecordType getRecordType()
  {
    return RecordType.PRODUCT_PRICE_LIST;
  }

  @Override
  public Object getPropertyValue(String propertyName)
  {
  	if ("label".equalsIgnoreCase(propertyName))
  	{
  		return label;
  	}
  	if ("exclusive".equalsIgnoreCase(propertyName))
    {
      return exclusive;
    }
  	if ("productPrices".equalsIgnoreCase(propertyName))
  	{
  		return productPrices;
  	}
  	return super.getPropertyValue(propertyName);
  }
  
  @Override
  public String toString()
  {
  	return getLabel();
  }
  
}
