package cc.diffusion.progression.ws.mobile.product;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.LabeledRecord;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.math.BigDecimal;

public class Product extends LabeledRecord
{
  private static final long serialVersionUID = -2352017660378033566L;

  /**
   * Summary: Fields with product prices related to this product for every
   *          existing price lists in the system.
   * 
   * Type: ProductPrice
   * Min: 0
   * Max: Unbounded
   * Required: false
   * Default: nil
   */
  protected ArrayOfRecord     productPrices;
  
  /**
   * Summary: Other products related with this one.
   * 
   * Type: Product
   * Min: 0
   * Max: Unbounded
   * Required: false
   * Default: nil
   */
  protected ArrayOfRecord     relatedProducts;

  /**
   * Summary: Task item type used when adding this product to a task.
   * 
   * Type: TaskItemType
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected RecordRef         taskItemTypeRef;

  /**
   * Summary: Image related with the product used by mobile and web applcation.
   * 
   * Type: ProductImage
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected RecordRef         productImageRef;
  
  /**
   * Summary: Tax configuration used when adding this product to an invoice.
   * 
   * Type: TaxConfig
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected RecordRef         taxConfigRef;
  
  /**
   * Summary: Category associated with this product.
   * 
   * Type: ProductCategory
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected RecordRef         productCategoryRef;

  /**
   * Summary: Product code used for internal management.
   * 
   * Type: String
   * Min: 1
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String            code;

  /**
   * Summary: Product default description.
   * 
   * Type: String
   * Min: 1
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String            description;

  /**
   * Summary: Product default price.
   * 
   * Type: BigDecimal
   * Min: 1
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected BigDecimal        price;
  
  /**
   * Summary: Calculated price order.
   * 
   * Type: BigDecimal
   * Min: 1
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected BigDecimal        actualPrice;

  /**
   * Summary: Defines if the product is subject to a tax.
   * 
   * Type: Boolean
   * Min: 1
   * Max: 1
   * Required: false
   * Default: false
   */
  protected boolean           taxable;

  public ArrayOfRecord getRelatedProducts()
  {
    return relatedProducts;
  }

  public void setRelatedProducts(ArrayOfRecord relatedProducts)
  {
    this.relatedProducts = relatedProducts;
  }

  public RecordRef getTaskItemTypeRef()
  {
    return taskItemTypeRef;
  }

  public void setTaskItemTypeRef(RecordRef taskItemTypeRef)
  {
    this.taskItemTypeRef = taskItemTypeRef;
  }

  public RecordRef getProductImageRef()
  {
    return productImageRef;
  }

  public void setProductImageRef(RecordRef productImageRef)
  {
    this.productImageRef = productImageRef;
  }

  public String getCode()
  {
    return code;
  }

  public void setCode(String code)
  {
    this.code = code;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public BigDecimal getPrice()
  {
    return price;
  }

  public void setPrice(BigDecimal price)
  {
    this.price = price;
  }

  public boolean isTaxable()
  {
    return taxable;
  }

  public void setTaxable(boolean taxable)
  {
    this.taxable = taxable;
  }

  public RecordRef getProductCategoryRef()
  {
    return productCategoryRef;
  }

  public void setProductCategoryRef(RecordRef productCategoryRef)
  {
    this.productCategoryRef = productCategoryRef;
  }

  public RecordRef getTaxConfigRef()
  {
    return taxConfigRef;
  }

  public void setTaxConfigRef(RecordRef taxConfigRef)
  {
    this.taxConfigRef = taxConfigRef;
  }

  public ArrayOfRecord getProductPrices()
  {
    return productPrices;
  }

  public void setProductPrices(ArrayOfRecord productPrices)
  {
    this.productPrices = productPrices;
  }

  public BigDecimal getActualPrice()
  {
    return actualPrice;
  }

  public void setActualPrice(BigDecimal actualPrice)
  {
    this.actualPrice = actualPrice;
  }

  @Override
  public RecordType getRecordType()
  {
  	return RecordType.PRODUCT;
  }
  
  @Override
  public String toString()
  {
  	StringBuilder buff = new StringBuilder("{");
  	
  	if (relatedProducts!=null)
  	{
  		buff.append("relatedProducts=").append(relatedProducts);
  	}
  	if (taskItemTypeRef!=null)
  	{
  		buff.append(", taskItemTypeRef=").append(taskItemTypeRef.toString());
  	}
  	if (productImageRef!=null)
  	{
  		buff.append(", productImageRef=").append(productImageRef.toString());
  	}
  	if (productCategoryRef!=null)
  	{
  		buff.append(", productCategoryRef=").append(productCategoryRef.toString());
  	}
  	if (typeRef!=null)
  	{
  		buff.append(", typeRef=").append(typeRef.toString());
  	}
  	buff.append(", label=").append(label);
  	buff.append(", code=").append(code);
  	buff.append(", description=").append(description);
  	if (price!=null)
  	{
  		buff.append(", price=").append(price);
  	}
  	if (actualPrice!=null)
  	{
  		buff.append(", actualPrice=").append(actualPrice);
  	}
  	buff.append(", taxable=").append(taxable).append('}');
  	
  	return buff.toString();
  }
  
}
