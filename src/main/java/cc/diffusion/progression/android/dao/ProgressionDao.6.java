package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfString;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOption;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.disponibility.Disponibility;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao {

	private static final Logger log = Logger.getLogger(ProgressionDao.class);

	private SQLiteDatabase db;
	private static final String CMD_TASK_QUERY = String.format("SELECT c.* FROM %s as c LEFT JOIN %s as ct ON c._id = ct.cmd_id where task_uid = ? order by c.timestamp ",
			"COMMAND", "COMMAND_TASKS");
	private static final String CMD_TASKS_QUERY = String.format("SELECT c.*, task_uid FROM %s as c LEFT JOIN %s as ct ON c._id = ct.cmd_id order by c.timestamp ",
			"COMMAND", "COMMAND_TASKS");

	private HumanResourceAttachment transformCursorToHumanResourceAttachment(Cursor cursor) {
		HumanResourceAttachment hrAttachment = null;
		try {
			hrAttachment = new HumanResourceAttachment();
			hrAttachment.setId(cursor.getLong(cursor.getColumnIndex("id")));
			hrAttachment.setUID(cursor.getString(cursor.getColumnIndex("uid")));
			hrAttachment.setSize(cursor.getLong(cursor.getColumnIndex("size")));
			hrAttachment.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
			hrAttachment.setName(cursor.getString(cursor.getColumnIndex("name")));
			hrAttachment.setContentType(cursor.getString(cursor.getColumnIndex("content_type")));
		} catch (Exception e) {
			log.error("Unable to load hrAttachment from DB with id ", e);
		}

		return hrAttachment;
	}

	public boolean hasNextCommandEntry(List<String> taskUids) {
		synchronized (this) {
			StringBuilder sb = new StringBuilder("SELECT COMMAND._id FROM COMMAND LEFT JOIN COMMAND_TASKS ON COMMAND._id = COMMAND_TASKS.cmd_id WHERE error IS NULL");

			if ((null != taskUids) && (!taskUids.isEmpty())) {
				sb.append(" AND task_uid NOT IN (").append(makePlaceholders(taskUids.size())).append(")");
			}

			log.debug("sql = " + sb.toString());

			Cursor cursor = null;
			if ((null != taskUids) && (!taskUids.isEmpty())) {
				String[] selectionArgs = taskUids.toArray(new String[taskUids.size()]);
				cursor = db.rawQuery(sb.toString(), selectionArgs);
			} else {
				cursor = db.rawQuery(sb.toString(), null);
			}

			boolean result = cursor.getCount() > 0;
			cursor.close();

			return result;
		}
	}

	public boolean hasCommandEntry(String taskUid) {
		return getCommandEntriesCount(taskUid) > 0;
	}

	public int getCommandEntriesCount(String taskUid) {
		synchronized (this) {
			Cursor cursor = null;
			if (GenericValidator.isBlankOrNull(taskUid)) {
				cursor = db.query("COMMAND", new String[] { "_id" }, null, null, null,
						null, null);
			} else {
				cursor = db.rawQuery(CMD_TASK_QUERY, new String[] { taskUid });
			}
			int result = cursor.getCount();
			cursor.close();
			return result;
		}
	}

	public boolean isTableEmpty(String tableName) {
		synchronized (this) {
			Cursor cursor = db.query(tableName, new String[] { "_id" }, null, null, null, null, null, "1");
			boolean result = !cursor.moveToNext();
			cursor.close();
			return result;
		}
	}

	public boolean isRecordTypePersisted(RecordType type) {
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name = ?",
				new String[] { type.toString() });
		boolean result = cursor.moveToNext();
		cursor.close();
		return result;
	}

	public List<CommandEntry> getCommandEntries(String taskUid, List<String> ignoredTasks) {
		synchronized (this) {
			List<CommandEntry> commandEntries = new ArrayList<CommandEntry>();

			Cursor cursor = null;
			try {
				if (GenericValidator.isBlankOrNull(taskUid)) {
					cursor = db.rawQuery(CMD_TASKS_QUERY, null);
				} else {
					cursor = db.rawQuery(CMD_TASK_QUERY, new String[] { taskUid });
				}

				while (cursor.moveToNext()) {
					try {
						if ((null != ignoredTasks) && ignoredTasks.contains(cursor.getString(cursor.getColumnIndex("task_uid")))) {
							continue;
						}

						CommandEntry cmdEntry = transformCursorToCommandEntry(cursor);
						if (null == cmdEntry) {
							continue;
						}

						commandEntries.add(cmdEntry);

						// on est limité à 10 commandEntry
						if (commandEntries.size() == 10) {
							break;
						}

					} catch (Exception e) {
						log.error("Unable to load CommandEntry from DB", e);
					}
				}
			} finally {
				try {
					if (null != cursor) {
						cursor.close();
					}
				} catch (Exception e) {
					// don't care
				}
			}
			return commandEntries;
		}
	}

	public TaskPriority getTaskPriority(Long id) {
		synchronized (this) {
			List<TaskPriority> priorities = getTaskPriorityQuery("_id=?",
					new String[] { String.valueOf(id) }, 1);
			return !priorities.isEmpty() ? priorities.get(0) : null;
		}
	}

	private List<TaskPriority> getTaskPriorityQuery(String selection, String[] selectionArgs) {
		return getTaskPriorityQuery(selection, selectionArgs, 0);
	}

	private List<TaskPriority> getTaskPriorityQuery(String selection, String[] selectionArgs, int limit) {
		List<TaskPriority> list = new ArrayList<TaskPriority>();

		Cursor cursor = db.query(ProgressionDbHelper.TASK_PRIORITY, null, selection, selectionArgs, null, null,
				"idx");
		int cnt = 0;
		while (cursor.moveToNext()) {
			cnt++;
			TaskPriority taskPriority = new TaskPriority();
			taskPriority.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			taskPriority.setColor(cursor.getString(cursor.getColumnIndex("color")));
			taskPriority.setLabel(cursor.getString(cursor.getColumnIndex("label")));
			taskPriority.setIndex(cursor.getInt(cursor.getColumnIndex("idx")));
			boolean alert = cursor.getInt(cursor.getColumnIndex("alert")) == 1;
			taskPriority.setAlert(alert);
			list.add(taskPriority);
			if ((limit > 0) && (cnt == limit)) {
				break;
			}
		}

		cursor.close();
		return list;
	}

	public List<TaskType> getTaskTypes() {
		return getTaskTypeQuery(null, null, true, false);
	}

	public List<TaskType> getTaskTypes(boolean createTask, boolean showRemoved, boolean sortByName) {
		synchronized (this) {
			String selection = null;
			String[] selectionArgs = null;
			if (createTask) {
				selection = "mobile_allow_create=?";
				selectionArgs = new String[] { "1" };
			}

			if (!showRemoved) {
				if (createTask) {
					selection += " and removed is null";
				} else {
					selection = "removed is null";
				}
			}

			List<TaskType> types = getTaskTypeQuery(selection, selectionArgs, true, sortByName);

			List<TaskType> toRet = new ArrayList<TaskType>();

			if ((null != types) && !types.isEmpty()) {
				for (TaskType type : types) {

					Workflow workflowByTypeRef = (Workflow) get(type.getWorkflowRef());

					if (!isTransitionPermitted(workflowByTypeRef, 0, 100)) {
						continue;
					}

					if (isTransitionPermitted(workflowByTypeRef, 100, 200)) {
						toRet.add(type);
					}

				}
			}

			return toRet;
		}
	}

	/**
	 * Tells whether the user may move from the step with the first logic id to the step with the second one.
	 */
	public boolean isTransitionPermitted(Workflow workflow, int initStepLogicId, int targetStepLogicId) {
		synchronized (this) {

			if (null == workflow) {
				return false;
			}

			WorkflowStep startStep = getWorkflowStepByLogicId(workflow.getId().longValue(), initStepLogicId);

			if (null == startStep) {
				return false;
			}

			WorkflowStep endStep = getWorkflowStepByLogicId(workflow.getId().longValue(), targetStepLogicId);
			RecordRef endStepRef = RecordsUtils.createRecordRef(endStep);

			if (null == endStepRef) {
				return false;
			}

			List<Record> transitions = startStep.getTransitions().getRecord();
			for (Record record : transitions) {
				WorkflowTransition wft = (WorkflowTransition) record;
				if (wft.getToStepRef().equals(endStepRef)) {
					return wft.isUserCanTransition();
				}
			}

			return false;
		}
	}

	public List<WorkflowStep> getAutoProgressOnScanSteps(String uid) {
		synchronized (this) {

			List<WorkflowStep> steps = new ArrayList<WorkflowStep>();

			String sql = "select case when ws1.logic_id <= ws2.logic_id then 0 else 1 end as orderBy, ws2.* from "
					+ "task as t "
					+ "join workflow_step as ws1 on ws1._id = t.current_state_step_id "
					+ "join workflow_transition as t on ws1._id = t.from_step_id "
					+ "join workflow_step as ws2 on t.to_step_id = ws2._id "
					+ "where t.uid = ? "
					+ "and ws2.auto_progress_on_scan = 1 "
					+ "order by orderBy, ws2.logic_id";

			Cursor cursor = db.rawQuery(sql, new String[] { uid });

			if (cursor.getCount() > 0) {
				while (!cursor.isLast()) {
					steps.add(transformCursorToWorkflowStep(cursor));
				}
			}

			cursor.close();

			return steps;
		}
	}

	public List<TaskType> getTaskTypes(boolean includeTasks) {
		return getTaskTypeQuery(null, null, includeTasks, false);
	}

	public PropertyOptionsList getPropertyOptionsList(long id) {
		synchronized (this) {
			PropertyOptionsList pol = new PropertyOptionsList();
			pol.setId(id);
			pol.setOptions(new ArrayOfString());

			Cursor cursor = db.query(ProgressionDbHelper.PROP_OPTIONS, null, "property_options_list_id=?",
					new String[] { String.valueOf(id) }, null, null, null);

			while (cursor.moveToNext()) {
				try {
					String str = cursor.getString(cursor.getColumnIndex("option"));
					pol.getOptions().getValue().add(str);
				} catch (Exception e) {
					log.error("Unable to load " + ProgressionDbHelper.PROP_OPTIONS + " from DB", e);
				}
			}
			cursor.close();
			return pol;
		}
	}

	public LocalizablePropertyOptionsList getLocalizablePropertyOptionsList(long id) {
		synchronized (this) {
			LocalizablePropertyOptionsList pol = new LocalizablePropertyOptionsList();

			pol.setId(id);
			pol.setOptions(new ArrayOfRecord());

			Cursor cursor = db.query(ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS, null,
					"localizable_property_options_list_id=?", new String[] { String.valueOf(id) }, null,
					null, null);

			while (cursor.moveToNext()) {
				try {
					LocalizablePropertyOption opt = new LocalizablePropertyOption();
					opt.setValue(cursor.getString(cursor.getColumnIndex("value")));
					opt.setLabel(cursor.getString(cursor.getColumnIndex("label")));
					pol.getOptions().getRecord().add(opt);
				} catch (Exception e) {
					log.error("Unable to load " + ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS + " from DB", e);
				}
			}
			cursor.close();
			return pol;
		}
	}

	private List<TaskType> getTaskTypeQuery(String selection, String[] selectionArgs, boolean includeTasks, boolean sortByName) {
		return getTaskTypeQuery(selection, selectionArgs, includeTasks, sortByName, 0);
	}

	private List<TaskType> getTaskTypeQuery(String selection, String[] selectionArgs, boolean includeTasks, boolean sortByName, int limit) {
		List<TaskType> list = new ArrayList<TaskType>();

		Cursor cursor = db.query(ProgressionDbHelper.TASK_TYPE, null, selection, selectionArgs, null,
				null, sortByName ? "label" : null);

		if (cursor.getCount() == 0) {
			cursor.close();
			return list;
		}
		int cnt = 0;
		while (!cursor.isLast()) {
			cnt++;
			TaskType type = transformCursorToTaskType(cursor, includeTasks);
			if (type != null) {
				list.add(type);
			}
			if ((limit > 0) && (cnt == limit)) {
				break;
			}
		}
		cursor.close();
		return list;
	}

	public boolean isBatchItemQuantityConfirmedNeeded(List<String> uids) {
		synchronized (this) {
			StringBuilder sb = new StringBuilder(
					"SELECT t.task_id, i.* from TASK as t JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id "
							+ "JOIN TASK_TYPE as tt ON tt._id = t.task_type_id "
							+ "WHERE tt.quantity_confirm = 1 AND i.quantity <> i.quantity_confirmed AND t.uid IN (");

			sb.append(makePlaceholders(uids.size())).append(")");

			log.debug("sql = " + sb.toString());

			String[] selectionArgs = uids.toArray(new String[uids.size()]);

			Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);

			boolean confirmNeeded = cursor.getCount() > 0;

			cursor.close();

			return confirmNeeded;
		}
	}

	public ArrayList<TaskItem> getTaskItemsForQuantityConfirmed(List<String> uids) {

		synchronized (this) {

			StringBuilder sb = new StringBuilder("SELECT t.task_id, i.* from TASK as t " + "JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id "
					+ "JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id "
					+ "JOIN TASK_TYPE as tt ON tt._id = t.task_type_id WHERE tt.quantity_confirm =  1 "
					+ "AND i.quantity <> i.quantity_confirmed AND t.uid IN (");

			sb.append(makePlaceholders(uids.size())).append(") ");
			sb.append("ORDER BY t.task_id, i._id ");

			log.debug("sql = " + sb.toString());

			String[] selectionArgs = uids.toArray(new String[uids.size()]);

			Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);

			ArrayList<TaskItem> items = new ArrayList<TaskItem>();

			while (cursor.moveToNext()) {
				TaskItem item = transformCursorToTaskItem(cursor);
				items.add(item);
			}

			cursor.close();

			sb = new StringBuilder("SELECT t.task_id, i.* from TASK as t " + "JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id "
					+ "JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id "
					+ "JOIN TASK_TYPE as tt ON tt._id = t.task_type_id WHERE tt.quantity_confirm =  1 "
					+ "AND i.quantity = i.quantity_confirmed AND t.uid IN (");

			sb.append(makePlaceholders(uids.size())).append(") ");
			sb.append("ORDER BY t.task_id, i._id ");

			log.debug("sql = " + sb.toString());

			cursor = db.rawQuery(sb.toString(), selectionArgs);

			while (cursor.moveToNext()) {
				TaskItem item = transformCursorToTaskItem(cursor);
				items.add(item);
			}

			cursor.close();

			return items;
		}
	}

	public Task getTaskFromItem(TaskItem item) {
		synchronized (this) {

			Cursor cursor = null;
			if ((item.getId() != null) && (item.getId() > 0)) {
				cursor = db.rawQuery("SELECT t.* from TASK as t JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id "
						+ "JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id WHERE task_item_id = ?",
						new String[] { String.valueOf(item.getId()) });

			} else {
				cursor = db.rawQuery("SELECT t.* from TASK as t JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id "
						+ "JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id WHERE i.uid = ?", new String[] { item.getUID() });
			}

			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}

			Task task = transformCursorToTask(cursor);
			cursor.close();

			return task;

		}
	}

	public Type getType(RecordType type, long id) {
		synchronized (this) {
			List<Type> list = getTypes(type, id, 1);
			return !list.isEmpty() ? list.get(0) : null;
		}
	}

	public List<Type> getTypes(RecordType type, long id, int limit) {
		synchronized (this) {
			List<Type> list = new ArrayList<Type>();

			Cursor cursor = db.query(type.toString(), null, (id == 0) ? null : "_id=?", (id == 0) ? null : new String[] { String.valueOf(id) },
					null, null, null);

			if (cursor.getCount() == 0) {
				cursor.close();
				return list;
			}
			int cnt = 0;
			while (cursor.moveToNext()) {
				cnt++;
				Type typeItem = transformCursorToType(cursor, type);
				if (typeItem != null) {
					list.add(typeItem);
				}
				if ((limit > 0) && (cnt == limit)) {
					break;
				}
			}

			cursor.close();
			return list;
		}
	}

	private boolean isRecordExists(RecordType type, Long id) {
		String pk = "_id";
		Cursor c = null;

		try {
			c = db.query(type.toString(), new String[] { pk }, pk + "=?", new String[] { String.valueOf(id) }, null, null, null);
			boolean result = c.getCount() > 0;
			c.close();

			return result;
		} finally {
			if (!c.isClosed()) {
				c.close();
			}
		}
	}

	public boolean isRecordExists(RecordRef recordRef) {
		synchronized (this) {
			Cursor c = null;

			String pk;

			try {
				switch (recordRef.getType()) {
					case TASK:
						pk = "uid";
						c = db.query(RecordType.TASK.toString(), new String[] { pk }, pk + "=?", new String[] { recordRef.getUID() },
								null, null, null);
						boolean result = c.getCount() > 0;
						return result;
					default:

						if (recordRef.getType() == RecordType.PROPERTY_OPTIONS_LIST) {
							pk = "property_options_list_id";
						} else if (recordRef.getType() == RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST) {
							pk = "localizable_property_options_list_id";
						} else {
							pk = "_id";
						}

						c = db.query(recordRef.getType().toString(), new String[] { pk }, pk + "=?",
								new String[] { String.valueOf(recordRef.getId()) }, null, null, null);

						return c.getCount() > 0;
				}

			} finally {
				if (null != c) {
					c.close();
				}
			}
		}
	}

	private void saveDisponibility(Disponibility disponibility) {
		synchronized (this) {
			boolean exists = isRecordExists(RecordType.DISPONIBILITY, disponibility.getId());
			ContentValues cv = new ContentValues();
			cv.put("label", disponibility.getLabel());
			cv.put("icon", disponibility.getIcon());

			if (exists) {
				db.update(RecordType.DISPONIBILITY.toString(), cv, "_id=?",
						new String[] { String.valueOf(disponibility.getId()) });
			} else {
				cv.put("_id", disponibility.getId());
				db.insert(RecordType.DISPONIBILITY.toString(), null, cv);
			}
		}
	}

	public long getInternalId(Record record) {
		if (null == record) {
			return -1;
		}

		RecordRef recordRef = RecordsUtils.createRecordRef(record);
		return getInternalId(recordRef);
	}

	public long getInternalId(RecordRef recordRef) {
		synchronized (this) {
			long internalId = 0;

			// task items are stored in the TASK_ITEMS table
			String tableName = recordRef.getType().toString();
			if ("TASK_ITEM".equalsIgnoreCase(tableName)) {
				tableName = "TASK_ITEMS";
			}

			String where = null;
			String[] whereArgs = null;

			if (!GenericValidator.isBlankOrNull(recordRef.getUID())) {
				where = "uid = ?";
				whereArgs = new String[] { recordRef.getUID() };
			} else {
				where = recordRef.getType().toString().toLowerCase(Locale.FRENCH) + "_id = ?";
				whereArgs = new String[] { String.valueOf(recordRef.getId()) };
			}

			Cursor cursor = db.query(tableName, null, where, whereArgs, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToNext();
				internalId = cursor.getLong(cursor.getColumnIndex("_id"));
			}

			cursor.close();

			return internalId;
		}
	}

	private long getInternalTaskItemListId(String where, String[] whereArgs) {
		long internalId = 0;

		Cursor cursor = db.query(RecordType.TASK.toString() + "_ITEM_LIST", null, where, whereArgs, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			internalId = cursor.getLong(cursor.getColumnIndex("_id"));
		}

		cursor.close();

		return internalId;
	}

}
