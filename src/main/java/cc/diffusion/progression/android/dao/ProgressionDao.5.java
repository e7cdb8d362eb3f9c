package cc.diffusion.progression.android.dao;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.utils.BarcodeRecord;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao {
	private static final Logger log = Logger.getLogger(ProgressionDao.class);
    private SQLiteDatabase db;
     
    public TaskState getTaskCurrentState(final String taskUID){
    	synchronized (this) {
    		Cursor cursor = db.query(RecordType.TASK.toString(), null, "uid = ?", new String[]{taskUID}, null, null, null, null);
        	TaskState state = null;
            if(cursor.moveToNext()){
            	state = new TaskState();
            	state.setId(cursor.getLong(cursor.getColumnIndex("current_state_id")));
            	long currentStateId = cursor.getLong(cursor.getColumnIndex("current_state_step_id"));
            	WorkflowStep wf = getWorkflowStep(currentStateId);
            	if(wf != null){
            		state.setWorkflowStepRef(RecordsUtils.createRecordRef(wf));
            		state.getWorkflowStepRef().setLabel(wf.getStatusLabel());
            	}else
            		state.setWorkflowStepRef(RecordsUtils.createRecordRef(RecordType.WORKFLOW_STEP, currentStateId, null));
            	state.setDatetime(new Date(cursor.getLong(cursor.getColumnIndex("current_state_timestamp"))));
            }
            cursor.close();
            return state;
		}
    }
    /**
     * Get a task UID from its given ID or CODE
     * @param IDorCode
     * @return the task UID, or null if none matches
     */
    public String getTaskUid(String IDorCode){
    	if(GenericValidator.isBlankOrNull(IDorCode)){
    		return null;
    	}
    	String taskUID = null;
    	synchronized (this) {
	    	Cursor c;
	    	if(GenericValidator.isLong(IDorCode)) {
	        	c = db.rawQuery("select uid from TASK where task_id = ?", new String[]{IDorCode});
	        	if(c.moveToNext()){
	        		taskUID = c.getString(c.getColumnIndex("uid"));
	        	}
	        	c.close();
	    	} else {
	            c = db.rawQuery("select uid from TASK where code = ?", new String[]{IDorCode});
	            if(c.moveToNext()){
	            	taskUID = c.getString(c.getColumnIndex("uid"));	
	       		}
	            c.close();
	    	}
		}
    	return taskUID;
    }

	/**
	 * 
	 * @param IDorCode
	 * @param otherUsers : false si on veut uniquement les tâches du responsable courant.
	 * @return
	 */
	public BarcodeRecord getTaskUIDFromBarcode(String IDorCode, final boolean otherUsers){
    	synchronized (this) {			
	    	Cursor c;
	    	IDorCode = IDorCode.toLowerCase(Locale.FRENCH);
	    	
	    	//On cherche sur le code, la description, le résumé et les propriétés de la tâche.
			String req = "SELECT DISTINCT t.uid FROM "+RecordType.TASK.toString()+" AS t JOIN "+ProgressionDbHelper.WORKFLOW_STEP+" AS s ON t.current_state_step_id = s._id LEFT JOIN task_properties AS prop ON prop.internal_task_id = t._id WHERE s.logic_id < 600 " +(!otherUsers ?"AND t.hr_id = ? ": "")+ "AND (rtrim(lower(value)) = ? OR lower(t.code) like ? OR lower(description) like ? OR lower(summary) like ?)" ;  
			c = db.rawQuery(req, generateBarCodeParameters(otherUsers, 4, IDorCode));
	    	String taskUID = null;
	        if(c.moveToNext()){
	            taskUID = c.getString(c.getColumnIndex("uid"));
	        }
	        c.close();
	        if(!GenericValidator.isBlankOrNull(taskUID)){
	    		return new BarcodeRecord(taskUID, null);
	    	}else{
	    		//On cherche sur le produit
				req = "SELECT DISTINCT t.uid, p._id FROM "+RecordType.TASK.toString()+" AS t JOIN "+ProgressionDbHelper.WORKFLOW_STEP+" AS s ON t.current_state_step_id = s._id JOIN task_item_list AS il ON t._id = il.internal_task_id JOIN task_items AS i ON i.internal_task_item_list_id = il._id JOIN product AS p ON p._id = i.product_id WHERE s.logic_id < 600 " +(!otherUsers ?"AND t.hr_id = ? ": "")+ "AND (lower(p.code) = ? or lower(p.label) = ? or lower(p.description) = ?)" ;
				c = db.rawQuery(req, generateBarCodeParameters(otherUsers, 3, IDorCode));
				RecordRef productRef = null;
		        if(c.moveToNext()){
		            taskUID = c.getString(c.getColumnIndex("uid"));
		            productRef = new RecordRef(RecordType.PRODUCT, null, c.getLong(c.getColumnIndex("_id")));
		        }
		        c.close();
		        if(!GenericValidator.isBlankOrNull(taskUID)){
		    		return new BarcodeRecord(taskUID, productRef);
		    	}
		        //On cherche sur les items de la tâche
		        req = "SELECT DISTINCT t.uid as task_uid, i.uid as item_uid FROM "+RecordType.TASK.toString()+" AS t JOIN "+ProgressionDbHelper.WORKFLOW_STEP+" AS s ON t.current_state_step_id = s._id JOIN task_item_list AS il ON t._id = il.internal_task_id JOIN task_items AS i ON i.internal_task_item_list_id = il._id LEFT JOIN task_items_properties AS prop ON i._id = prop.internal_task_item_id WHERE s.logic_id < 600 "+(!otherUsers ?"AND t.hr_id = ? " : "")+"AND (lower(i.label) = ? OR lower(i.description) = ? OR lower(prop.value) = ?)";
		        c = db.rawQuery(req, generateBarCodeParameters(otherUsers, 3, IDorCode));
		        BarcodeRecord record = null;
		        if(c.moveToNext()){
		            taskUID = c.getString(c.getColumnIndex("task_uid"));
		    		record = new BarcodeRecord(taskUID, new RecordRef(RecordType.TASK_ITEM, c.getString(c.getColumnIndex("item_uid")), 0L));
		        }
		        c.close();
		        return record;
	    	}
		}
    }

	/**
	 * Construit les paramètres de la requête : l'id du responsable courant en premier
	 * si otherUsers est faux, puis IDorCode répété nbReplacement fois.
	 * 
	 * @param otherUsers
	 * @param nbReplacement
	 * @param IDorCode
	 * @return
	 */
	private String[] generateBarCodeParameters(final boolean otherUsers, final int nbReplacement, final String IDorCode) {
		String[] replacements = new String[nbReplacement + (!otherUsers ? 1 : 0)];
		int start=0;
		if(!otherUsers){
			start=1;
			replacements[0] = String.valueOf(getCurrentHumanResource().getId());
		}
		for(int i=start; i<replacements.length; i++){
			replacements[i] = IDorCode;
		}
		return replacements;
	}

    /**
     * permet de récupérer une liste de tache avec les paramètres injecter de la requete
     * 
     * @param selection
     * @param selectionArgs
     * @param limit
     * @return
     */
    private List<Task> getTaskQuery(final String selection, final String[] selectionArgs, final int limit) {
		return getTaskQuery(selection, selectionArgs, null, limit);
	}

    private List<Task> getTaskQuery(final String selection, final String[] selectionArgs) {
		return getTaskQuery(selection, selectionArgs, null, 0);
	}

    /**
     * 
     * @param selection
     * @param selectionArgs
     * @param orderBy
     * @param limit
     * @return
     */
	private List<Task> getTaskQuery(final String selection, final String[] selectionArgs, final String orderBy, final int limit) {
    	final List<Task> tasks = new ArrayList<>();
		Cursor c = db.query(RecordType.TASK.toString(), null, selection, selectionArgs, null, null, orderBy, null);
        if (c.getCount() == 0) {
        	c.close();
        	return tasks;
        }
        
        Task task;
        int count = 0;
        while(!c.isLast()){
        	count++;
        	task = transformCursorToTask(c);
        	if ( task != null ) {
        		tasks.add(task);
        	}
        	if (limit > 0 && count == limit){
        		break;
        	}
        }

        c.close();
        return tasks;
    }
    
	public Task getTaskByUID(final String uid) {
		if ( uid == null || uid.length() == 0){
			return null;
		}
		
		synchronized (this) {
			List<Task> taskList = getTaskQuery("uid=?", new String[]{uid});
			return taskList.isEmpty() ? null : taskList.get(0);
		}
    }
	
	public Task getTask(final Long id) {
		synchronized (this) {
			List<Task> taskList = getTaskQuery("task_id=?", new String[]{String.valueOf(id)}, 1);
			return taskList.isEmpty() ? null : taskList.get(0);
		}
	}

	public Task getTask(final String uid) {
		synchronized (this) {
			List<Task> taskList = getTaskQuery("task_uid=?", new String[]{uid}, 1);
			return taskList.isEmpty() ? null : taskList.get(0);
		}
	}

	public TaskItem getTaskItemByUid(final String uid) {
		synchronized (this) {
			Cursor cursor = null;
			try {
				cursor = db.query(RecordType.TASK.toString() + "_ITEMS", null, "uid=?", new String[] { uid }, null, null, null);
				if (cursor.getCount() == 1) {
					cursor.moveToNext();
					return transformCursorToTaskItem(cursor);
				}
				return null;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * 
	 * @param taskRef
	 * @return
	 * @see #getTaskItemList(Task)
	 */
	public TaskItemList getTaskItemList(final RecordRef taskRef) {
		synchronized (this) {
			Task task = (Task) get(taskRef);
			return getTaskItemList(task);
		}
	}
	
	public int getTaskItemsCount(RecordRef taskRef) {
		int count;
		synchronized (this) {
			if(taskRef.getUID() == null){
				taskRef.setUID("");
			}
			Cursor c = db.rawQuery("SELECT t.uid FROM task AS t JOIN task_item_list AS list ON t._id = list.internal_task_id " +
					"JOIN task_items AS items ON items.internal_task_item_list_id = list._id " +
					"WHERE t.uid = ?", new String[] { taskRef.getUID() });
			
			count = c.getCount();
			c.close();
		}
		return count;
	}

	public int getTaskAttachmentsCount(RecordRef taskRef) {
		int count;
		synchronized (this) {
			if(taskRef.getUID() == null){
				taskRef.setUID("");
			}
			Cursor c = db.rawQuery("SELECT uid FROM task_attachment WHERE task_uid = ?", new String[] { taskRef.getUID() });
			
			count = c.getCount();
			c.close();
		}
		return count;
	}

	public TaskItemList getTaskItemList(final Task task){
		synchronized (this) {
			Cursor cursor;
			cursor = db.query(RecordType.TASK.toString() + "_ITEM_LIST", null, "internal_task_id=?", new String[] { String.valueOf(getInternalId(task)) }, null, null, null);
			
			TaskItemList tasklist = null;
			if (cursor.moveToNext()) {
				tasklist = new TaskItemList();
				long listId = cursor.getLong(cursor.getColumnIndex("_id"));
				tasklist.setId(cursor.getLong(cursor.getColumnIndex("task_item_list_id")));
				tasklist.setSubTotal(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("sub_total"))));
				tasklist.setTotal(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("total"))));
				tasklist.setAmountDue(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("amount_due"))));
				tasklist.setTotalPayments(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("total_payments"))));
				cursor.close();
				cursor = db.query(RecordType.TASK.toString() + "_ITEM_LIST_TAX_AMOUNT", null, "internal_task_item_list_id=?",
						new String[] { String.valueOf(listId) }, null, null, null);
				while (cursor.moveToNext()) {
					if (tasklist.getTaxAmounts() == null){
						tasklist.setTaxAmounts(new ArrayOfRecord());
					}
					TaxAmount tax = new TaxAmount();
					tax.setTaxRef(RecordsUtils.createRecordRef(RecordType.TAX, cursor.getLong(cursor.getColumnIndex("tax_id")), null));
					tax.setAmount(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("amount"))));
					tasklist.getTaxAmounts().getRecord().add(tax);
				}
				cursor.close();
				
				cursor = db.query(RecordType.TASK.toString() + "_ITEMS", null, "internal_task_item_list_id=?",
						new String[] { String.valueOf(listId) }, null, null, null);
				
				while (cursor.moveToNext()) {
					if(tasklist.getTaskItems() == null){
						tasklist.setTaskItems(new ArrayOfRecord());
					}
					TaskItem item = transformCursorToTaskItem(cursor);
					tasklist.getTaskItems().getRecord().add(item);
				}
				cursor.close();

			} else {
				cursor.close();
			}

			return tasklist;
		}
	}

	public TaskType getTaskType(final Long taskTypeId) {
		synchronized (this) {
			return getTaskType(taskTypeId, true);
		}
		
	}

	/**
	 * 
	 * @param taskTypeId
	 * @param all
	 * @return
	 */
	public TaskType getTaskType(final Long taskTypeId, final boolean all) {
		synchronized (this) {
			List<TaskType> taskTypeList = getTaskTypeQuery("_id=?", new String[]{String.valueOf(taskTypeId)}, all, false, 1);
			return taskTypeList.isEmpty() ? null : taskTypeList.get(0);
		}
		
	}

	public List<TaskItemType> getCreatableTaskItemType() {
		List<TaskItemType> list;
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.TASK_ITEM_TYPE, null, "mobile_allow_create = 1", null, null, null, null);
			list = new ArrayList<>(c.getCount());
			while (c.moveToNext()) {
				list.add((TaskItemType) transformCursorToType(c, RecordType.TASK_ITEM_TYPE));
			}
			c.close();
		}
		return list;
	}

	public WorkflowTransition getWorkflowTransition(final Long transitionId) {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.WORKFLOW_TRANSITION, null, "_id = ?", new String[] { String.valueOf(transitionId) }, null, null, null);
			WorkflowTransition transition = null;
			if (c.moveToNext()) {
				transition = transformCursorToWorkflowTransition(c);
			}
			c.close();
			return transition;
		}
	}
	
	public WorkflowStep getWorkflowStep(final RecordRef recordRef) {
		synchronized (this) {
			return getWorkflowStep(recordRef.getId());
		}
	}
	
	public WorkflowStep getWorkflowStep(final Long workflowStepId) {
		synchronized (this) {
			List<WorkflowStep> workflowList = getWorkflowStepQuery("_id=?", new String[]{String.valueOf(workflowStepId)}, 1);
			return workflowList.isEmpty() ? null : workflowList.get(0);
		}
	}

    /**
     * permet de récupérer une liste de {@link WorkflowStep} avec les paramètres injecter de la requete
     * 
     * @param selection
     * @param selectionArgs
     * @return
     */
	private List<WorkflowStep> getWorkflowStepQuery(final String selection, final String[] selectionArgs) {
		return getWorkflowStepQuery(selection, selectionArgs, 0);
	}
	 /**
     * permet de récupérer une liste de {@link WorkflowStep} depuis la base de données 
     * 
     * @param selection
     * @param selectionArgs
     * @param limit
     * @return
     */
	private List<WorkflowStep> getWorkflowStepQuery(final String selection, final String[] selectionArgs, final int limit) {
		final List<WorkflowStep> list = new ArrayList<>();
		
        Cursor cursor = db.query(RecordType.WORKFLOW_STEP.toString(), null, selection, selectionArgs, null, null, null);
        if(cursor.getCount()>0){
        	WorkflowStep workflow = null;
	        int count = 0;
	        while (!cursor.isLast()) {
	        	count++;
	        	workflow = transformCursorToWorkflowStep(cursor);
	        	if ( workflow != null ) {
	        		list.add(workflow);
	            }
	        	if (limit > 0 && count == limit){
	        		break;
	        	}
	        }
        }
        cursor.close();
        return list;
	}
	
	public String[] getAllTaskUids() {
		synchronized (this) {
			Cursor cursor = db.query(RecordType.TASK.toString(), new String[] { "uid" }, null, null, null, null, null);
			String[] uids = new String[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				uids[i] = cursor.getString(0);
				i++;
			}
			cursor.close();
			return uids;
		}
	}

	public TaskSignature getTaskSignature(final long id) {
		synchronized (this) {
			TaskSignature signature = new TaskSignature();
			Cursor c = db.query(ProgressionDbHelper.TASK_SIGNATURE, null, "id=?", new String[] { String.valueOf(id) }, null, null, null);
			while (c.moveToNext()) {
				try {
					ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(c.getColumnIndex("signature"))));
					signature.setData((byte[]) ois.readObject());
					signature.setId(c.getLong(c.getColumnIndex("id")));
					signature.setUID(c.getString(c.getColumnIndex("uid")));
				} catch (Exception e) {
					log.error("Unable to load Signature from DB", e);
				}
			}
			c.close();
			return signature;
		}
	}

	public TaskSignature getTaskSignature(final String uid) {
		synchronized (this) {
			TaskSignature signature = new TaskSignature();
			signature.setUID(uid);
			Cursor c = db.query(ProgressionDbHelper.TASK_SIGNATURE, null, "uid=?", new String[] { uid }, null, null, null);
			while (c.moveToNext()) {
				try {
					ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(c.getColumnIndex("signature"))));
					signature.setData((byte[]) ois.readObject());
					signature.setId(c.getLong(c.getColumnIndex("id")));
				} catch (Exception e) {
					log.error("Unable to load Signature from DB", e);
				}
			}
			c.close();
			return signature;
		}
	}
	
	public HumanResourceSignature getHumanResourceSignature(final long id) {
		synchronized (this) {
			HumanResourceSignature signature = null;
			Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, "id=?", new String[] { String.valueOf(id) }, null, null, null);
			while (c.moveToNext()) {
				try {
					signature = new HumanResourceSignature();
					signature.setId(id);
					ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(c.getColumnIndex("signature"))));
					signature.setData((byte[]) ois.readObject());
					signature.setUID(c.getString(c.getColumnIndex("uid")));
					signature.setFilename(c.getString(c.getColumnIndex("filename")));
				} catch (Exception e) {
					log.error("Unable to load hrSignature from DB with id ", e);
				}
			}
			c.close();
			return signature;
		}
	}
	
	public HumanResourceSignature getHumanResourceSignature(final String uid) {
		synchronized (this) {
			HumanResourceSignature signature = null;
			Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, "uid=?", new String[] { uid }, null, null, null);
			while (c.moveToNext()) {
				try {
					signature = new HumanResourceSignature();
					signature.setUID(uid);
					ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(c.getColumnIndex("signature"))));
					signature.setData((byte[]) ois.readObject());
					signature.setId(c.getLong(c.getColumnIndex("id")));
					signature.setFilename(c.getString(c.getColumnIndex("filename")));
				} catch (Exception e) {
					log.error("Unable to load hrSignature from DB with uid", e);
				}
			}
			c.close();
			return signature;
		}
	}
	
	public HumanResourceAttachment getHumanResourceAttachment(final long id) {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, "id=?", new String[] {String.valueOf(id) }, null, null, null);
			HumanResourceAttachment hrAtt = transformCursorToHumanResourceAttachment(c);
			c.close();
			return hrAtt;
		}
	}
	
	public HumanResourceAttachment getHumanResourceAttachment(final String uid) {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, "uid=?", new String[] {uid }, null, null, null);
			HumanResourceAttachment hrAtt = null;
			if(c.moveToNext()) {
				hrAtt = transformCursorToHumanResourceAttachment(c);
			}
			c.close();
			return hrAtt;
		}
	}
	
	
}
