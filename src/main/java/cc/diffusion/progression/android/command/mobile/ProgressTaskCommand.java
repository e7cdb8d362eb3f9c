/*
 * Moves a task to a workflow step on the server and keeps local data in line with the result.
 * execute builds a ProgressTaskRequest whose new task state points at stepId. Without a time
 * entry, a failed progress call throws. With a time entry, a failed progress is logged and the
 * entry is still created; on success the entry is first linked to the returned task state, both in
 * memory and in the local store. A successful response then updates the local task's state id.
 * When the response names a disponibility that is not stored locally, all disponibilities are
 * reloaded in pages of 200, and the current disponibility id is saved.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.SyncMode;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.message.CreateRecordRequest;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskRequest;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskResponse;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ProgressTaskCommand extends AbstractCommand implements Serializable {
	private static final long serialVersionUID = -6286321131006714361L;

	private static final Logger log = Logger.getLogger(ProgressTaskCommand.class);

	/**
	 * Must be non-null when execute runs, since it is unboxed there. A null value throws
	 * NullPointerException before any server call.
	 */
	protected Long stepId;
	protected RecordRef taskRef;
	protected Date timestamp;
	protected Location location;
	protected TimeEntry timeEntry;

	public ProgressTaskCommand(Long stepId, RecordRef taskRef, Date timestamp, Location location, TimeEntry timeEntry) {
		this.stepId = stepId;
		this.taskRef = taskRef;
		this.timestamp = timestamp;
		this.location = location;
		this.timeEntry = timeEntry;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public RecordRef getTaskRef() {
		return taskRef;
	}

	public void setTaskRef(RecordRef taskRef) {
		this.taskRef = taskRef;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public TimeEntry getTimeEntry() {
		return timeEntry;
	}

	public void setTimeEntry(TimeEntry timeEntry) {
		this.timeEntry = timeEntry;
	}

	public Intent[] execute(ProgressionDao dao, ProgressionPortType proxy, Credentials credentials) throws Exception {
		ProgressTaskRequest request = new ProgressTaskRequest();
		request.setCredentials(credentials);
		request.setTaskRef(taskRef);
		request.setLocation(location);
		request.setTaskState(new TaskState());
		request.getTaskState().setWorkflowStepRef(new RecordRef());
		request.getTaskState().getWorkflowStepRef().setId(stepId.longValue());
		request.getTaskState().getWorkflowStepRef().setType(RecordType.WORKFLOW_STEP);
		request.getTaskState().setDatetime(timestamp);

		ProgressTaskResponse response = null;

		// Without a time entry, progressTask exceptions propagate to the caller.
		if (timeEntry == null) {
			response = proxy.progressTask(request);
		} else {
			try {
				response = proxy.progressTask(request);
				// The link is set on the object before createRecord, so the created entry carries
				// the task state ref. The stored copy is updated separately through that single
				// field.
				timeEntry.setTaskStateRef(response.getTaskStateRef());

				RecordField field = new RecordField(RecordFieldType.FIELD, "taskStateRef", response.getTaskStateRef());

				dao.updateFieldValue(RecordsUtils.createRecordRef(timeEntry), field);
			} catch (Exception e) {
				log.error("Unable to progress task .. creating unlinked time entry", e);
				// Clearing response skips the task and disponibility updates below. If the failure
				// came from updateFieldValue, the entry already carries the task state ref when it
				// is created.
				response = null;
			}

			CreateRecordRequest req = new CreateRecordRequest();
			req.setCredentials(credentials);
			req.setRecord(timeEntry);

			// createRecord failures are not caught and propagate, even after a successful
			// progress.
			proxy.createRecord(req);
		}

		if (response != null) {
			if (response.getTaskStateRef() != null) {
				Task task = (Task) dao.get(taskRef);

				// Updates the state id only if the local task still sits on the requested step.
				// For example, with a local step id of 7 and a stepId of 5, the update is skipped.
				if ((task != null) && (task.getCurrentState() != null) && (task.getCurrentState().getWorkflowStepRef() != null)
						&& (task.getCurrentState().getWorkflowStepRef().getId() == stepId.longValue())) {
					task.getCurrentState().setId(response.getTaskStateRef().getId());

					dao.updateTaskState(task);
				}
			}

			if (response.getDisponibilityRef() != null) {
				// An unknown disponibility id means the local list is out of date, so the whole
				// type is reloaded.
				if (!dao.isRecordExists(response.getDisponibilityRef())) {
					dao.removeAll(RecordType.DISPONIBILITY);

					SearchRecordsRequest searchRecords = new SearchRecordsRequest();
					searchRecords.setCredentials(credentials);
					SearchLimit limit = new SearchLimit();
					limit.setCount(200);
					limit.setOffset(0);
					searchRecords.setLimit(limit);
					searchRecords.setRecordType(RecordType.DISPONIBILITY);
					searchRecords.setParameters(null);
					searchRecords.setQuery("removed is null");

					List<Record> records;
					// Pages use offsets 0, 200, 400 and so on, and the loop stops at the first
					// page shorter than 200. For example, 450 records arrive as 200, 200 and 50,
					// while exactly 400 records need one extra, empty request.
					do {
						records = proxy.searchRecords(searchRecords).getRecords().getRecord();
						dao.saveRecords(RecordType.DISPONIBILITY, SyncMode.FULL, records);
						searchRecords.getLimit().setOffset(searchRecords.getLimit().getOffset() + 200);
					}

					while (records.size() == 200);
				}

				// Saved even when the reload was skipped because the record already existed
				// locally.
				dao.saveCurrentDisponibilityId(response.getDisponibilityRef().getId());
			}
		}

		return null;
	}
}
