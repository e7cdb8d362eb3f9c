/*
 * Workflow record: a label, a reference to its starting transition, and its steps held as an
 * ArrayOfRecord.
 */
package cc.diffusion.progression.ws.v1.workflow;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

public class Workflow extends Record {
	protected String label;
	protected RecordRef startTransitionRef;
	protected ArrayOfRecord steps;

	public ArrayOfRecord getSteps() {
		return steps;
	}

	public void setSteps(ArrayOfRecord steps) {
		this.steps = steps;
	}

	public RecordRef getStartTransitionRef() {
		return startTransitionRef;
	}

	public void setStartTransitionRef(RecordRef startTransitionRef) {
		this.startTransitionRef = startTransitionRef;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * No getPropertyValue override exists here, so lookups by name for label, steps or
	 * startTransitionRef go to Record's inherited version.
	 */
	public RecordType getRecordType() {
		return RecordType.WORKFLOW;
	}
}
