/*
 * Describes one step of a workflow: its outgoing transitions, action and status labels both as
 * single strings and as property arrays, a logic id, a color, and flags for synchronous handling
 * and automatic progress on scan. Generic readers fetch some of these fields by name through
 * getPropertyValue, which passes every other name to Record.
 */
package cc.diffusion.progression.ws.mobile.workflow;

import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.io.Serializable;

/**
 * Implements Serializable so steps can be written out with Java serialization.
 */
public class WorkflowStep extends Record implements Serializable {

	/**
	 * Kept fixed so that serialized steps stay readable after compatible changes to the class. If
	 * it changes, existing serialized data fails to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 5566016329811566067L;

	protected ArrayOfRecord transitions;
	protected ArrayOfProperty actionLabels;
	protected ArrayOfProperty statusLabels;

	protected String actionLabel;
	protected String statusLabel;

	protected int logicId;

	protected String color;

	protected boolean synchronous;

	protected boolean autoProgressOnScan;

	protected String hiddingStepPropertyName;

	public ArrayOfRecord getTransitions() {
		return transitions;
	}

	public void setTransitions(ArrayOfRecord transitions) {
		this.transitions = transitions;
	}

	public ArrayOfProperty getActionLabels() {
		return actionLabels;
	}

	public void setActionLabels(ArrayOfProperty actionLabels) {
		this.actionLabels = actionLabels;
	}

	public ArrayOfProperty getStatusLabels() {
		return statusLabels;
	}

	public void setStatusLabels(ArrayOfProperty statusLabels) {
		this.statusLabels = statusLabels;
	}

	public String getActionLabel() {
		return actionLabel;
	}

	public void setActionLabel(String actionLabel) {
		this.actionLabel = actionLabel;
	}

	public String getStatusLabel() {
		return statusLabel;
	}

	public void setStatusLabel(String statusLabel) {
		this.statusLabel = statusLabel;
	}

	public int getLogicId() {
		return logicId;
	}

	public void setLogicId(int logicId) {
		this.logicId = logicId;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * getSynchronous and isSynchronous read the same field, as do the two autoProgressOnScan
	 * getters.
	 */
	public boolean getSynchronous() {
		return synchronous;
	}

	public boolean isSynchronous() {
		return synchronous;
	}

	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}

	public boolean isAutoProgressOnScan() {
		return autoProgressOnScan;
	}

	public boolean getAutoProgressOnScan() {
		return autoProgressOnScan;
	}

	public void setAutoProgressOnScan(boolean autoProgressOnScan) {
		this.autoProgressOnScan = autoProgressOnScan;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.WORKFLOW_STEP;
	}

	public String getHiddingStepPropertyName() {
		return hiddingStepPropertyName;
	}

	public void setHiddingStepPropertyName(String hiddingStepPropertyName) {
		this.hiddingStepPropertyName = hiddingStepPropertyName;
	}

	@Override
	public Object getPropertyValue(String name) {
		if (name.equalsIgnoreCase("transitions")) {
			return getTransitions();
		}
		else if (name.equalsIgnoreCase("logicId")) {
			return new Integer(getLogicId());
		}
		else if (name.equalsIgnoreCase("color")) {
			return getColor();
		}
		else if (name.equalsIgnoreCase("statusLabel")) {
			return getStatusLabel();
		}
		else if (name.equalsIgnoreCase("actionLabel")) {
			return getActionLabel();
		}
		else {
			return super.getPropertyValue(name);
		}
	}

	@Override
	public String toString() {
		return "WorkflowStep{" +
				"actionLabel='" + actionLabel + '\'' +
				", transitions=" + transitions +
				", actionLabels=" + actionLabels +
				", statusLabels=" + statusLabels +
				", statusLabel='" + statusLabel + '\'' +
				", logicId=" + logicId +
				", color='" + color + '\'' +
				", synchronous=" + synchronous +
				", autoProgressOnScan=" + autoProgressOnScan +
				'}';
	}
}
