/*
 * Stores one computed tax amount with a reference to the tax it came from.
 * TaskItemList.recomputeTotals creates one for each configured tax and collects them in its
 * taxAmounts list.
 */
package cc.diffusion.progression.ws.v1.task;

import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

import java.math.BigDecimal;

public class TaxAmount extends Record {

	private static final long serialVersionUID = -5010570762120247445L;

	protected RecordRef taxRef;
	/**
	 * When built by recomputeTotals, this is already rounded half-up to two decimals.
	 */
	protected BigDecimal amount;

	public RecordRef getTaxRef() {
		return taxRef;
	}

	public void setTaxRef(RecordRef taxRef) {
		this.taxRef = taxRef;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.TAX_AMOUNT;
	}

	@Override
	public String toString() {
		// The output begins with a space and leaves out the parent's fields.
		final StringBuilder sb = new StringBuilder();
		sb.append(" TaxAmount{");
		sb.append("amount=").append(amount);
		sb.append(", taxRef=").append(taxRef);
		sb.append('}');
		return sb.toString();
	}
}
