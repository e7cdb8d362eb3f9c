/*
 * Describes one tax record with a label, a rate, a taxable flag and a tax number, and reports TAX
 * as its record type.
 */
package cc.diffusion.progression.ws.mobile.tax;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class Tax extends Record {

	private static final long serialVersionUID = 1473907125846307127L;

	protected String label;

	/**
	 * A float holds most decimal rates only approximately, so 9.975 is stored as the nearest float
	 * value.
	 */
	protected float percent;

	protected boolean taxable;

	protected String taxNumber;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public float getPercent() {
		return percent;
	}

	public void setPercent(float percent) {
		this.percent = percent;
	}

	public boolean isTaxable() {
		return taxable;
	}

	/**
	 * Returns the same field as isTaxable.
	 */
	public boolean getTaxable() {
		return taxable;
	}

	public void setTaxable(boolean taxable) {
		this.taxable = taxable;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public void setTaxNumber(String taxNumber) {
		this.taxNumber = taxNumber;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.TAX;
	}
}
