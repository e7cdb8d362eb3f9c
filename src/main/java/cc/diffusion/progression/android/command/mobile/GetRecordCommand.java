/*
 * Fetches one record from the server and stores it according to its kind. A task whose workflow
 * step has logic id 1000 is only removed locally. Any other task is saved through
 * ProgressionService and acknowledged as received. Its client, node and readable comments are then
 * fetched, followed by the primary contacts of those records. Finally its state is updated and
 * notifyUnassignedTask may delete it locally. A typed record goes through saveTypedRecord; other
 * records are saved only when save is set. Failures become a sync error intent, which is rethrown
 * when rethrowError is set and the throwable is an Exception.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.message.AcknowledgeTasksRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordRequest;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class GetRecordCommand extends BaseCommand {
	private static final long serialVersionUID = 3802732433069719739L;
	private static final Logger LOG = Logger.getLogger(GetRecordCommand.class);

	private boolean save;
	private boolean rethrowError;
	private RecordRef recordRef;
	/**
	 * The last fetched record, exposed through getRecord. It stays set even when the task branch
	 * returns early or removes the task.
	 */
	private Record record;

	public GetRecordCommand(RecordRef recordRef, boolean save, boolean rethrowError) {
		this.rethrowError = rethrowError;
		this.recordRef = recordRef;
		this.save = save;
	}

	public Intent[] execute(ProgressionDao dao, ProgressionPortType proxy, Credentials credentials) throws Exception {
		Intent intent = null;

		GetRecordRequest request = new GetRecordRequest();
		request.setCredentials(credentials);
		request.setRecordRef(recordRef);

		try {
			record = proxy.getRecord(request).getRecord();

			if ((this.record instanceof Task)) {
				Task task = (Task) this.record;

				// The step is looked up in the local store, so the workflow step must already be
				// saved. A null step makes the next line throw, which lands in the catch below.
				WorkflowStep step = (WorkflowStep) dao.get(task.getCurrentState().getWorkflowStepRef());

				// Logic id 1000 removes the task locally without saving or acknowledging it.
				// Returning null inside the try skips both the catch and the final return.
				if (step.getLogicId() == 1000L) {
					dao.remove(RecordsUtils.createRecordRef(task));

					return null;
				}

				LOG.info("Saving task: " + task.getCode());

				ProgressionService.saveTask(proxy, credentials, dao, (Task) this.record);

				AcknowledgeTasksRequest req = new AcknowledgeTasksRequest();
				req.setCredentials(credentials);
				req.setAcknowledgeType(AcknowledgeType.RECEIVED);
				// Acknowledges the ref that was requested, not one built from the returned task.
				req.setTaskRefs(new ArrayOfRecordRef(Collections.singletonList(request.getRecordRef())));
				req.setDatetime(new Date(System.currentTimeMillis()));

				proxy.acknowledgeTasks(req);

				// Collects the client and node refs, plus the comment refs only when the DAO
				// grants read on "TXComment" and the list is non-empty.
				List<RecordRef> refs = new ArrayList<RecordRef>();

				if (task.getClientRef() != null) {
					refs.add(task.getClientRef());
				}

				if (task.getNodeRef() != null) {
					refs.add(task.getNodeRef());
				}

				if ((dao.hasEntityPermission("TXComment", CRUDPermission.read)) && (task.getTaskCommentRefs() != null) && (task.getTaskCommentRefs().getRecordRef() != null)
						&& (task.getTaskCommentRefs().getRecordRef().size() > 0)) {
					refs.addAll(task.getTaskCommentRefs().getRecordRef());
				}

				if (!refs.isEmpty()) {
					ArrayOfRecord records = ProgressionService.getRecords(proxy, credentials, dao, new ArrayOfRecordRef(refs), true);

					// Cleared so the same list can carry the second round of refs: the primary
					// contacts found on the addressed records just fetched. When the task has a
					// client with a primary contact, this costs two extra fetches.
					refs.clear();

					for (Record r : records.getRecord()) {
						if (((r instanceof AddressedRecord)) && (((AddressedRecord) r).getPrimaryContactRef() != null)) {
							refs.add(((AddressedRecord) r).getPrimaryContactRef());
						}
					}

					if (!refs.isEmpty()) {
						ProgressionService.getRecords(proxy, credentials, dao, new ArrayOfRecordRef(refs), true);
					}
				}

				dao.updateTaskState((Task) this.record);

				intent = notifyUnassignedTask((Task) this.record, dao);

				return (intent == null) ? null : new Intent[] { intent };
			}

			if ((this.record instanceof TypedRecord)) {
				ProgressionService.saveTypedRecord(dao, proxy, credentials, (TypedRecord) this.record);
			} else if (this.save) {
				dao.saveRecord(this.record);
			}

		} catch (Throwable e) {
			intent = new Intent();
			intent.setAction("cc.diffusion.progression.android.ACTION_LOAD_STATIC_DATA");
			intent.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
			intent.putExtra("error", e.getMessage());

			// Throwables that are not Exceptions are never rethrown; they only produce the intent.
			if ((this.rethrowError) && ((e instanceof Exception))) {
				throw ((Exception) e);
			}
		}

		return (intent == null) ? null : new Intent[] { intent };
	}

	private Intent notifyUnassignedTask(Task task, ProgressionDao dao) {
		// The task is dropped unless it is in a step from 200 on (except 1000) and assigned to the current user
		boolean unassigned = true;

		try {
			long humanResourceId = dao.getCurrentHumanResourceId();
			WorkflowStep step = (WorkflowStep) dao.get(task.getCurrentState().getWorkflowStepRef());

			// A missing human resource ref counts as not assigned, as does one whose id differs
			// from the current user's.
			boolean notAssigned = (task.getHumanResourceRef() == null) || (task.getHumanResourceRef().getId() != humanResourceId);

			// Worked example: logic id 150 leaves unassigned true, so the task is removed whoever
			// it is assigned to. Logic id 300 with the current user's id keeps the task.
			if ((step.getLogicId() >= 200L) && (step.getLogicId() != 1000L)) {
				unassigned = notAssigned;
			}
		} catch (Exception e) {
			// On any failure here, unassigned stays true, so the task is removed locally.
			LOG.error("Error detecting if task was unassigned", e);
		}

		if (unassigned) {
			dao.removeTask(task);

			Intent intent = new Intent();
			intent.setAction("cc.diffusion.progression.android.ACTION_DELETE");
			intent.addCategory("cc.diffusion.progression.android.OTHER");
			// The "txUID" extra carries the removed task's UID.
			intent.putExtra("txUID", task.getUID());

			return intent;
		}

		return null;
	}

	public Record getRecord() {
		return record;
	}
}
