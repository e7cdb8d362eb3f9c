/*
 * Describes one step of a workflow: display labels for its action and status, single and as
 * property arrays, a color, a logic id, two behaviour flags and its outgoing transitions. Lookup
 * by property name resolves some of these fields and leaves the rest to Record, and toString dumps
 * all of its own fields.
 */
package cc.diffusion.progression.ws.v1.workflow;

import cc.diffusion.progression.ws.v1.base.ArrayOfProperty;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;

import java.io.Serializable;

/**
 * Workflow Step
 */
public class WorkflowStep extends Record implements Serializable {
	/**
	 * Fixed so serialized instances stay compatible while the field layout does not change.
	 */
	private static final long serialVersionUID = 5566016329811566067L;
	protected String actionLabel;
	/**
	 * Property arrays kept alongside the single actionLabel string; the two are stored
	 * independently and neither is derived from the other.
	 */
	protected ArrayOfProperty actionLabels;
	protected boolean autoProgressOnScan;
	protected String color;
	protected int logicId;
	protected String statusLabel;
	protected ArrayOfProperty statusLabels;
	protected boolean synchronous;
	protected ArrayOfRecord transitions;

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
	 * getSynchronous and isSynchronous read the same field, so either accessor naming style works;
	 * the same holds for the autoProgressOnScan pair below.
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

	public RecordType getRecordType() {
		return RecordType.WORKFLOW_STEP;
	}

	/**
	 * Only five names are matched here, case-insensitively; actionLabels, statusLabels,
	 * synchronous and autoProgressOnScan fall through to Record. Because equalsIgnoreCase is
	 * called on name, a null name throws NullPointerException.
	 */
	public Object getPropertyValue(String name) {
		if(name.equalsIgnoreCase("transitions"))
			return this.getTransitions();
		else if(name.equalsIgnoreCase("logicId"))
			return Integer.valueOf(this.getLogicId());
		else if(name.equalsIgnoreCase("color"))
			return this.getColor();
		else if(name.equalsIgnoreCase("statusLabel"))
			return this.getStatusLabel();
		else if(name.equalsIgnoreCase("actionLabel"))
			return this.getActionLabel();
		return super.getPropertyValue(name);
	}

	/**
	 * Covers only this class's fields; string values are wrapped in single quotes and the arrays
	 * print through their own toString.
	 */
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
				"}";
	}
}
