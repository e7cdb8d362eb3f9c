/*
 * Holds a tax configuration record: a label, a flag marking it as the default, and its taxes as an
 * ArrayOfRecord. Lookup by property name covers these three fields and passes any other name to
 * Record.
 */
package cc.diffusion.progression.ws.v1.tax;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;

/**
 * Tax Configuration
 */
public class TaxConfig extends Record {
	protected boolean defaultConfig;
	protected String label;
	protected ArrayOfRecord taxes;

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

	@Override
	public RecordType getRecordType() {
		return RecordType.TAX_CONFIG;
	}

	@Override
	public Object getPropertyValue(String s) {
		// Names match case-insensitively, so "LABEL" returns label; defaultConfig comes back boxed
		// as a Boolean.
		if ("label".equalsIgnoreCase(s)) {
			return label;
		}
		else if ("taxes".equalsIgnoreCase(s)) {
			return taxes;
		}
		else if ("defaultConfig".equalsIgnoreCase(s)) {
			return defaultConfig;
		}
		return super.getPropertyValue(s);
	}

	@Override
	public String toString() {
		// Yields null while no label has been set.
		return getLabel();
	}
}
