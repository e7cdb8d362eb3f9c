/*
 * Read-only tax record: the percent and the taxable flag have getters but no setters, and the
 * class reports TAX as its record type.
 */
package cc.diffusion.progression.ws.v1.tax;

import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;

/**
 * Tax
 */
public class Tax extends Record {
	protected float percent;
	protected boolean taxable;

	public float getPercent() {
		return percent;
	}

	public boolean isTaxable() {
		return taxable;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.TAX;
	}
}
