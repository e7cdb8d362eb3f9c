package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.math.BigDecimal;

public class TaxAmount extends Record {

	private static final long serialVersionUID = -5010570762120247445L;
	
	protected RecordRef taxRef;
	protected BigDecimal amount;

	/**
	 * Gets the value of the taxRef property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link RecordRef }
	 *     
	 */
	public RecordRef getTaxRef() {
		return taxRef;
	}
	
	/**
	 * Sets the value of the taxRef property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link RecordRef }
	 *     
	 */
	public void setTaxRef(RecordRef value) {
		this.taxRef = value;
	}
	
	/**
	 * Gets the value of the amount property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigDecimal }
	 *     
	 */
	public BigDecimal getAmount() {
		return amount;
	}
	
	/**
	 * Sets the value of the amount property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigDecimal }
	 *     
	 */
	public void setAmount(BigDecimal value) {
		this.amount = value;
	}

	public RecordType getRecordType(){
		return RecordType.TAX_AMOUNT;
	}
	
		@Override
		public String toString() {
			return " TaxAmount{" + "amount=" + amount + ", taxRef=" + taxRef + '}';
		}
}
