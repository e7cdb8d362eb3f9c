/*
 * Describes a workflow record, reported as RecordType.WORKFLOW: a label, its steps held in an
 * ArrayOfRecord, and a RecordRef to the transition that starts it. The class holds no logic beyond
 * its accessors.
 */
package cc.diffusion.progression.ws.mobile.workflow;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class Workflow extends Record {
	protected ArrayOfRecord steps;
	protected RecordRef startTransitionRef;
	protected String label;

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

	@Override
	public RecordType getRecordType() {
		return RecordType.WORKFLOW;
	}
}
