/*
 * Workflow transition record linking a source step to a target step by RecordRef, with a flag for
 * whether a user may trigger it.
 */
package cc.diffusion.progression.ws.v1.workflow;

import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

/**
 * Workflow Step Transition
 */
public class WorkflowTransition extends Record {
	protected RecordRef fromStepRef;
	protected RecordRef toStepRef;
	/**
	 * With no getPropertyValue override, lookups of these fields by name are left to Record.
	 */
	protected boolean userCanTransition;

	public RecordRef getFromStepRef() {
		return fromStepRef;
	}

	public void setFromStepRef(RecordRef fromStepRef) {
		this.fromStepRef = fromStepRef;
	}

	public RecordRef getToStepRef() {
		return toStepRef;
	}

	public void setToStepRef(RecordRef toStepRef) {
		this.toStepRef = toStepRef;
	}

	public boolean isUserCanTransition() {
		return userCanTransition;
	}

	public void setUserCanTransition(boolean userCanTransition) {
		this.userCanTransition = userCanTransition;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.WORKFLOW_TRANSITION;
	}
}
