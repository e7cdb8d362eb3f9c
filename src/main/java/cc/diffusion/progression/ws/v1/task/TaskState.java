/*
 * Records a task's state as a reference to a workflow step plus a timestamp. getPropertyValue
 * resolves these two properties by name and hands any other name to Record.
 */
package cc.diffusion.progression.ws.v1.task;

import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

import java.util.Date;

public class TaskState extends Record {

	private static final long serialVersionUID = -3763567209979439171L;

	protected RecordRef workflowStepRef;
	protected Date datetime;

	public RecordRef getWorkflowStepRef() {
		return workflowStepRef;
	}

	public void setWorkflowStepRef(RecordRef workflowStepRef) {
		this.workflowStepRef = workflowStepRef;
	}

	public Date getDatetime() {
		return datetime;
	}

	public void setDatetime(Date datetime) {
		this.datetime = datetime;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.TASK_STATE;
	}

	@Override
	public Object getPropertyValue(String propertyName) {
		// Name matching ignores case, so "DATETIME" also returns the timestamp. Unknown names fall
		// back to the parent's lookup.
		if (propertyName.equalsIgnoreCase("workflowStepRef")) {
			return getWorkflowStepRef();
		}
		else if (propertyName.equalsIgnoreCase("datetime")) {
			return getDatetime();
		}
		else {
			return super.getPropertyValue(propertyName);
		}
	}

	@Override
	public String toString() {
		// Appends only the non-null fields after the parent's text, then a closing brace.
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		if (workflowStepRef!=null) {
			sb.append(", workflowStep = ").append(workflowStepRef);
		}
		if (datetime!=null) {
			sb.append(", datetime= ").append(datetime.toString());
		}
		sb.append("} ");
		return sb.toString();
	}
}
