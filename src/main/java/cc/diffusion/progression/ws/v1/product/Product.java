/*
 * Product record in the labeled-record hierarchy, holding a code, a description, a price, a
 * taxable flag, and references to a task item type, an image and a type, plus related products. It
 * reports RecordType.PRODUCT and builds its own readable text from these fields.
 */
package cc.diffusion.progression.ws.v1.product;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;
import cc.diffusion.progression.ws.v1.base.LabeledRecord;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

import java.math.BigDecimal;

public class Product extends LabeledRecord {

	private static final long serialVersionUID = -2352017660378033566L;

	protected ArrayOfRecord relatedProducts;
	protected RecordRef taskItemTypeRef;
	protected RecordRef productImageRef;
	/**
	 * This field backs the overridden getTypeRef and setTypeRef, so the type reference is read
	 * from and written to this class's own field.
	 */
	protected RecordRef typeRef;
	protected String code;
	protected String description;
	/**
	 * May be null; toString then skips it.
	 */
	protected BigDecimal price;
	/**
	 * A primitive, so it defaults to false and is always printed.
	 */
	protected boolean taxable;

	public ArrayOfRecord getRelatedProducts() {
		return relatedProducts;
	}

	public void setRelatedProducts(ArrayOfRecord value) {
		this.relatedProducts = value;
	}

	public RecordRef getTaskItemTypeRef() {
		return taskItemTypeRef;
	}

	public void setTaskItemTypeRef(RecordRef value) {
		this.taskItemTypeRef = value;
	}

	public RecordRef getProductImageRef() {
		return productImageRef;
	}

	public void setProductImageRef(RecordRef value) {
		this.productImageRef = value;
	}

	@Override
	public RecordRef getTypeRef() {
		return typeRef;
	}

	@Override
	public void setTypeRef(RecordRef value) {
		this.typeRef = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal value) {
		this.price = value;
	}

	public boolean isTaxable() {
		return taxable;
	}

	public void setTaxable(boolean value) {
		this.taxable = value;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.PRODUCT;
	}

	@Override
	public String toString() {
		// Builds the text in a fixed order. Null references, null related products and a null
		// price are skipped, while label, code and description are always printed, even when null.
		// Only the first part has no leading comma, so with just label "Pump" set the result is
		// "{, label=Pump, code=null, description=null, taxable=false}".
		StringBuilder toString = new StringBuilder("{");
		if ( relatedProducts != null ) {
			toString.append("relatedProducts=").append(relatedProducts);
		}
		if ( taskItemTypeRef != null ) {
			toString.append(", taskItemTypeRef=").append(taskItemTypeRef.toString());
		}
		if ( productImageRef != null ) {
			toString.append(", productImageRef=").append(productImageRef.toString());
		}
		if ( typeRef != null ) {
			toString.append(", typeRef=").append(typeRef.toString());
		}
		toString.append(", label=").append(label);
		toString.append(", code=").append(code);
		toString.append(", description=").append(description);
		if ( price != null ) {
			toString.append(", price=").append(price);
		}
		toString.append(", taxable=").append(taxable);
		toString.append('}');
		return toString.toString();
	}
}
