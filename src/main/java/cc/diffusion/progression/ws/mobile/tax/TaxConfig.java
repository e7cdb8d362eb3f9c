/*
 * Holds one tax configuration record, reported as RecordType.TAX_CONFIG: a label, a list of tax
 * records in an ArrayOfRecord, and flags marking it as the default or an exception configuration.
 * Generic readers reach some of its fields by name through getPropertyValue, which hands any name
 * it does not match to the Record base class.
 */
package cc.diffusion.progression.ws.mobile.tax;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class TaxConfig extends Record {
	protected ArrayOfRecord taxes;

	protected String label;

	protected boolean defaultConfig;

	protected boolean exception;

	public ArrayOfRecord getTaxes() {
		return taxes;
	}

	public void setTaxes(ArrayOfRecord taxes) {
		this.taxes = taxes;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isDefaultConfig() {
		return defaultConfig;
	}

	public void setDefaultConfig(boolean defaultConfig) {
		this.defaultConfig = defaultConfig;
	}

	public boolean isException() {
		return exception;
	}

	/**
	 * Reads the same field as isException.
	 */
	public boolean getException() {
		return exception;
	}

	public void setException(boolean exception) {
		this.exception = exception;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.TAX_CONFIG;
	}

	@Override
	public Object getPropertyValue(String name) {
		if ("label".equalsIgnoreCase(name)) {
			return label;
		}
		else if ("taxes".equalsIgnoreCase(name)) {
			return taxes;
		} 
		else if ("defaultConfig".equalsIgnoreCase(name)) {
			return defaultConfig;
		} else {
			return super.getPropertyValue(name);
		}
	}

	@Override	
	public String toString() {
		return this.getLabel();
	}
}
