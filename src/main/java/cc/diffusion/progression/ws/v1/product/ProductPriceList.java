/*
 * Price list record holding a label, an exclusive flag and the product price records. It reports
 * RecordType.PRODUCT_PRICE_LIST and answers property lookups by name for its own fields.
 */
package cc.diffusion.progression.ws.v1.product;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;

public class ProductPriceList extends Record {

	protected String label;
	protected boolean exclusive;
	protected ArrayOfRecord productPrices;

	public ArrayOfRecord getProductPrices() {
		return productPrices;
	}

	public void setProductPrices(ArrayOfRecord value) {
		this.productPrices = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public void setExclusive(boolean value) {
		this.exclusive = value;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.PRODUCT_PRICE_LIST;
	}

	/**
	 * Property names match ignoring case, so "LABEL" and "label" both return the label. The
	 * exclusive flag comes back boxed as a Boolean, and any other name goes on to the parent's
	 * lookup.
	 */
	@Override
	public Object getPropertyValue(String propertyName) {
		if ( "label".equalsIgnoreCase(propertyName) ) {
			return label;
		}
		if ( "exclusive".equalsIgnoreCase(propertyName) ) {
			return exclusive;
		}
		if ( "productPrices".equalsIgnoreCase(propertyName) ) {
			return productPrices;
		}
		return super.getPropertyValue(propertyName);
	}

	/**
	 * Returns only the label, so a list with no label set gives null rather than a string.
	 */
	@Override
	public String toString() {
		return getLabel();
	}
}
