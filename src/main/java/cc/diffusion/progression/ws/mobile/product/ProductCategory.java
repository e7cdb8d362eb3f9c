package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class ProductCategory extends Record
{

  /**
   * Summary: Title or short description.
   * 
   * Type: String
   * Min: 1
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String              label;

  /**
   * Summary: Parent product category in the category tree.
   * 
   * Type: ProductCategory
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected RecordRef           productCategoryParentRef;
  
  /**
   * Summary: Default tax configuration for products in this category.
   * 
   * Type: TaxConfig
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected RecordRef           taxConfigRef;


  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public RecordRef getProductCategoryParentRef()
  {
    return productCategoryParentRef;
  }

  public void setProductCategoryParentRef(RecordRef productCategoryParentRef)
  {
    this.productCategoryParentRef = productCategoryParentRef;
  }

  @Override
  public RecordType getRecordType()
  {
    return RecordType.PRODUCT_CATEGORY;
  }

  public RecordRef getTaxConfigRef()
  {
    return taxConfigRef;
  }

  public void setTaxConfigRef(RecordRef taxConfigRef)
  {
    this.taxConfigRef = taxConfigRef;
  }

  @Override
  public String toString()
  {
  	final StringBuilder buff = new StringBuilder("ProductCategory {");
  	buff.append(super.toString());
  	buff.append(", label=").append(label);
  	if (getProductCategoryParentRef()!=null)
  	{
  		buff.append(", productCategoryParent=").append(productCategoryParentRef);
  	}
  	buff.append('}');
  	
  	return buff.toString();
  }
}
