/*
 * Describes a timesheet activity record, reported as RecordType.ACTIVITY: a label, a display
 * color, a billable flag, a logic identifier and a RecordRef to a product.
 */
package cc.diffusion.progression.ws.mobile.timesheet;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class Activity extends Record {
	private Long logicId;
	private String label;
	private boolean billable;
	private RecordRef productRef;
	private String color;

	public Activity() {
		super();
	}

	/**
	 * Builds an activity that carries only the inherited id. Every other field keeps its default:
	 * null for the label, color, product and logic id, and false for billable.
	 */
	public Activity(long id) {
		super();
		this.id = id;
	}

	public Long getLogicId() {
		return logicId;
	}

	public void setLogicId(Long logicId) {
		this.logicId = logicId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isBillable() {
		return billable;
	}

	/**
	 * Reads the same field as isBillable.
	 */
	public boolean getBillable() {
		return billable;
	}

	public void setBillable(boolean billable) {
		this.billable = billable;
	}

	public RecordRef getProductRef() {
		return productRef;
	}

	public void setProductRef(RecordRef productRef) {
		this.productRef = productRef;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.ACTIVITY;
	}

	@Override
	public String toString() {
		return label;
	}
}
