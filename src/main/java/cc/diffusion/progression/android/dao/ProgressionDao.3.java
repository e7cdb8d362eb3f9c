package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.UpdateMyLocationCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.gson.ws.mobile.PropertyAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordFieldAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.UpdateRecordFieldCommandAdapter;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao {

	private static final Logger log = Logger.getLogger(ProgressionDao.class);

	private Context ctx;
	private SQLiteDatabase db;

	/**
	 * Saves the attachment; its data is written to a file and is not kept in the database
	 * 
	 * @param attachment
	 *            attachment to save
	 * @param taskUid
	 *            parent task uid
	 */
	public void saveTaskAttachment(String taskUid, TaskAttachment attachment) {
		synchronized (this) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("uid", attachment.getUID());
				if (attachment.getId() != null)
					cv.put("id", attachment.getId());
				else
					cv.put("id", 0);
				
				if( taskUid != null )
					cv.put( "task_uid", taskUid );
				cv.put("name", attachment.getName());
				if (attachment.getData() != null && attachment.getFilename() == null) {
					//saving the file in external storage
					File dir = new File(
							ctx.getExternalFilesDir(null).getAbsolutePath() + "/taskAttachments/");
						if (!dir.exists())
							dir.mkdirs();
					String fileName = String.format("%d-%d-%d-%s",
							Utils.hashcode64(taskUid), 
							attachment.getUID() != null ? Utils.hashcode64(attachment.getUID()) : 0, 
							attachment.getId() != null ? attachment.getId() : 0, 
							attachment.getName().replaceAll("/", "_"));
					attachment.setFilename(String.format("%s/%s",
							dir.getAbsolutePath(), fileName));
					File f = new File(dir, fileName);
					FileOutputStream out = new FileOutputStream(f);
					out.write(attachment.getData());
					out.close();
					// don't save data
					attachment.setData(null);
				}
				if (attachment.getFilename() != null) {
					cv.put("filename", attachment.getFilename());
				} else
					cv.putNull("filename");
				cv.put("size", attachment.getSize());
				cv.put("content_type", attachment.getContentType());
				
				TaskAttachment existingAttachment = getTaskAttachment(taskUid, attachment.getUID(), attachment.getId());
				if( existingAttachment == null )
					db.insert(ProgressionDbHelper.TASK_ATTACHMENT, null, cv);
				else if( attachment.getUID() != null )
					db.update(ProgressionDbHelper.TASK_ATTACHMENT, cv, "uid=?",	new String[] { attachment.getUID() });
				else if( attachment.getId() != null && attachment.getId() > 0 )
					db.update(ProgressionDbHelper.TASK_ATTACHMENT, cv, "id=?", new String[] { String.valueOf(attachment.getId()) });
			} catch (Exception e) {
				log.error("An error occured saving TaskAttachment", e);
			}
		}
	}

	public TaskAttachment getTaskAttachment(String taskUid, String uid, Long id) {
		synchronized (this) {
			Cursor c = null;
			if( uid != null )
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT, null, "task_uid=? and uid=?", new String[] { taskUid, uid }, null, null, null);
			else if( id != null && id > 0 )
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT, null, "task_uid=? and id=?", new String[] { taskUid, String.valueOf(id) }, null, null, null);
			else 
				return null;
			TaskAttachment t = null;
			if (c.moveToNext())
				t = transformCursorToTaskAttachment(c);
			c.close();
			return t;
		}
	}

	public List<String> getTaskAttachmentsFilename() {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
					new String[] { "filename" }, null, null, null, null, null);
			List<String> filenames = null;
			while (c.moveToNext()) {
				if (filenames == null)
					filenames = new ArrayList<String>();
				filenames.add(c.getString(c.getColumnIndex("filename")));
			}
			c.close();
			return filenames;
		}
	}

	public List<String> getProductImagesFilename() {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.PRODUCT_IMAGE, new String[] { "filename" }, null, null, null, null, null);
			List<String> filenames = null;
			while (c.moveToNext()) {
				if (filenames == null)
					filenames = new ArrayList<String>();
				filenames.add(c.getString(c.getColumnIndex("filename")));
			}
			c.close();
			return filenames;
		}
	}

	public List<TaskAttachment> getTaskAttachments(String taskUid) {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.TASK_ATTACHMENT, null, "task_uid=?", new String[] { taskUid }, null, null, "name");
			List<TaskAttachment> attachments = null;
			while (c.moveToNext()) {
				if (attachments == null)
					attachments = new ArrayList<TaskAttachment>();
				attachments.add(transformCursorToTaskAttachment(c));
			}
			c.close();
			return attachments;
		}
	}

	public List<TaskComment> getTaskComments(String taskUid) {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.TASK_COMMENT, null, "task_uid=?", new String[] { taskUid }, null, null, "created DESC");
			List<TaskComment> comments = null;
			while (c.moveToNext()) {
				if (comments == null)
					comments = new ArrayList<TaskComment>();
				comments.add(transformCursorToTaskComment(c));
			}
			c.close();
			return comments;
		}
	}

	public List<TaskComment> getUnreadHighPriorityTaskComments(String taskUid) {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.TASK_COMMENT, null, "task_uid=? AND read_time IS NULL AND high_priority=1", new String[] { taskUid }, null, null, "created");
			List<TaskComment> comments = null;
			while (c.moveToNext()) {
				if (comments == null)
					comments = new ArrayList<TaskComment>();
				comments.add(transformCursorToTaskComment(c));
			}
			c.close();
			return comments;
		}
	}

	public List<String> getTaskAttachmentsName(String taskUid) {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
					new String[] { "name" }, "task_uid=?",	new String[] { taskUid }, null, null, "name");
			List<String> attachments = null;
			while (c.moveToNext()) {
				if (attachments == null)
					attachments = new ArrayList<String>();
				attachments.add(c.getString(c.getColumnIndex("name")));
			}
			c.close();
			return attachments;
		}
	}

	public void saveCommandEntry(CommandEntry command) {
		synchronized (this) {
			if (command.getCommand() instanceof UpdateMyLocationCommand && log.isDebugEnabled())
				log.debug("UpdateLocation save in dao");
			try {
				db.beginTransaction();
				// GSON for recordfield serialization
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.registerTypeAdapter(Property.class, new PropertyAdapter());
				gsonBuilder.registerTypeAdapter(RecordField.class, new RecordFieldAdapter());
				gsonBuilder.registerTypeAdapter(Record.class, new RecordAdapter<Record>());
				gsonBuilder.registerTypeAdapter(UpdateRecordFieldCommand.class, new UpdateRecordFieldCommandAdapter());
				Gson gson = gsonBuilder.create();

				ContentValues cv = new ContentValues();
				cv.put("timestamp", command.getTimestamp().getTime());
				cv.put("command_json", gson.toJson(command.getCommand()));
				cv.put("name", command.getCommand().getClass().getSimpleName());
				String error = command.getError();
				if( GenericValidator.isBlankOrNull( error ) == false && error.length() > 255 )
					error = error.substring(0, 255);
				cv.put("error", error);
				if( command.getId() != null && command.getId() != 0 )
					db.update("COMMAND", cv, "_id = ?", new String[] { String.valueOf(command.getId()) });
				else
					command.setId( db.insert("COMMAND", null, cv) );
				
				// REMOVING task cache
				db.delete( "COMMAND_TASKS", "cmd_id = ?", new String[] { String.valueOf(command.getId()) } );
				
				// processing commands tasks
				if( command.getTasksUid() != null && !command.getTasksUid().isEmpty() ){
					for( String taskUid : command.getTasksUid() ){
						if( GenericValidator.isBlankOrNull( taskUid ) )
							continue;
						ContentValues cvTask = new ContentValues();
						cvTask.put( "task_uid", taskUid );
						cvTask.put( "cmd_id", command.getId() );
						db.insert( "COMMAND_TASKS", null, cvTask );
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public void removeCommandEntry(Long id) {
		synchronized (this) {
			db.delete("COMMAND", "_id=?", new String[] { String.valueOf(id) });
			db.delete("COMMAND_TASKS", "cmd_id=?", new String[] { String.valueOf(id) });
		}
	}

	/**
	 * This method calls other get methods. First by id, then by uid, then
	 * by label
	 * 
	 * @param ref
	 * @return Record
	 */
	public Record get(RecordRef ref) {
		synchronized (this) {
			Record r = null;
			if (ref != null) {
				if (ref.getId() > 0)
					r = get(ref.getType(), ref.getId());
				if (r == null)
					r = get(ref.getType(), ref.getUID());
				if (r == null)
					r = getByLabel(ref.getType(), ref.getLabel());
			}
			return r;
		}
	}

	/**
	 * @param type
	 * @param id
	 * @return Record or null
	 */
	public Record get(RecordType type, Long id) {

		if (id == null || id == 0)
			return null;
		synchronized (this) {
			switch (type) {
			case TASK:
				return getTask(id);
			case TASK_TYPE:
				return getTaskType(id);
			case TASK_PRIORITY:
				return getTaskPriority(id);
			case WORKFLOW:
				return getWorkflow(id);
			case WORKFLOW_STEP:
				return getWorkflowStep(id);
			case WORKFLOW_TRANSITION:
				return getWorkflowTransition(id);
			case TAX_CONFIG:
				return getTaxConfig(id);
			case TAX:
				return getTax(id);
			case RESOURCE:
				return getResourceById(id);
			case CLIENT:
				return getClientById(id);
			case NODE:
				return getNodeById(id);
			case ACTIVITY:
				return getActivity(id);
			case CONTACT:
				return getContact(id);
			case PRODUCT:
				return getProduct(id);
			case PRODUCT_PRICE_LIST:
				return getProductPriceList(id);
			case PRODUCT_IMAGE:
				return getProductImage(id);
			case PRODUCT_CATEGORY:
				return getProductCategory(id);
			case TASK_ITEM_TYPE:
			case RESOURCE_TYPE:
			case CLIENT_TYPE:
			case NODE_TYPE:
			case PRODUCT_TYPE:
			case HUMAN_RESOURCE_TYPE:
				return getType(type, id);
			case TASK_ATTACHMENT:
				return new TaskAttachment();
			case TASK_SIGNATURE:
				return getTaskSignature(id);
			case HUMAN_RESOURCE_SIGNATURE:
				return getHumanResourceSignature(id);
			case HUMAN_RESOURCE_ATTACHMENT:
				return getHumanResourceAttachment(id);
			default:
				throw new UnsupportedOperationException("Unsupported RecordType: " + type);
			}
		}
	}

	public Record getByLabel(RecordType type, String label) {
		if (GenericValidator.isBlankOrNull(label))
			return null;
		synchronized (this) {
			switch (type) {
			case PRODUCT_PRICE_LIST:
				return getProductPriceList(label, false);
			default:
				return null;
			}
		}
	}

	/**
	 * @param type
	 * @param uid
	 * @return Record or null
	 */
	public Record get(RecordType type, String uid) {
		if (GenericValidator.isBlankOrNull(uid))
			return null;
		synchronized (this) {
			switch (type) {
			case TASK:
				return getTaskByUID(uid);
			case TASK_SIGNATURE:
				return getTaskSignature(uid);
			case TASK_ATTACHMENT:
				return new TaskAttachment();
			case RESOURCE:
				return getResourceByUid(uid);
			case CLIENT:
				return getClientByUid(uid);
			case NODE:
				return getNodeByUid(uid);
			case CONTACT:
				return getContact(uid);
			case HUMAN_RESOURCE_SIGNATURE:
				return getHumanResourceSignature(uid);
			case HUMAN_RESOURCE_ATTACHMENT:
				return getHumanResourceAttachment(uid);
			case TASK_ITEM:
				return getTaskItemByUid(uid);
			case TIME_ENTRY:
				return getTimeEntry(uid);
			default:
				throw new UnsupportedOperationException("Unsupported RecordType: " + type.toString());
			}
		}
	}

	public String getParentTaskUIDForTaskAttachment(Record child) {
		synchronized (this) {
			Cursor c = null;
			if (child.getUID() != null)
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT, null, "uid=?", new String[] { child.getUID() }, null, null, null);
			else if (child.getId() != null && child.getId() > 0)
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT, null, "id=?", new String[] { String.valueOf(child.getId()) }, null, null, null);
			else
				return null;
			String parentTaskUID = null;
			if (c.moveToNext())
				parentTaskUID = c.getString(c.getColumnIndex("task_uid"));
			c.close();
			return parentTaskUID;
		}
	}

	public Map<Long, RecordRef> getTaskResourcesRefs(Task task) {
		return getTaskResourcesRefs(getInternalId(task));
	}

	public Map<Long, RecordRef> getTaskResourcesRefs(long taskId) {
		synchronized (this) {
			Map<Long, RecordRef> taskResources = new HashMap<>();
			Cursor c = db.query("TASK_RESOURCES", null, "internal_task_id=?", new String[] { String.valueOf(taskId) }, null, null, null);
			while (c.moveToNext()) {
				long internalResourceId = c.getLong(c.getColumnIndex("internal_resource_id"));
				Cursor c2 = db.query(RecordType.RESOURCE.toString(), null, "_id=?", new String[] { String.valueOf(internalResourceId) }, null, null, null);
				if (c2.moveToNext()) {
					String label = c2.getString(c2.getColumnIndex("label"));
					String UID = c2.getString(c2.getColumnIndex("uid"));
					Long resourceId = c2.getLong(c2.getColumnIndex("resource_id"));
					taskResources.put(internalResourceId, RecordsUtils.createRecordRef(RecordType.RESOURCE, resourceId, UID, label));
				}
				c2.close();
			}
			c.close();
			return taskResources;
		}
	}

	public boolean isResourceLabelUnique(String label, Long resourceId, String uid) {
		synchronized (this) {
			boolean unique = true;
			Cursor c = db.query(RecordType.RESOURCE.toString(), null, "label = ?", new String[] { label }, null, null, null);
			while (c.moveToNext()) {
				String existingUid = c.getString(c.getColumnIndex("uid"));
				long existingResourceId = c.getLong(c.getColumnIndex("resource_id"));
				if ((GenericValidator.isBlankOrNull(uid) || GenericValidator.isBlankOrNull(existingUid) || existingUid.equals(uid)) && (resourceId == null || resourceId <= 0 || existingResourceId <= 0 || existingResourceId == resourceId)) {
					continue;
				}
				unique = false;
				break;
			}
			c.close();
			return unique;
		}
	}

	public Resource getResource(long id) {
		synchronized (this) {
			Cursor c = db.query(RecordType.RESOURCE.toString(), null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
			Resource r = null;
			if (c.moveToNext())
				r = transformCursorToResource(c);
			c.close();
			return r;
		}
	}

	public Resource getResourceById(long id) {
		synchronized (this) {
			Cursor c = db.query(RecordType.RESOURCE.toString(), null, "resource_id=?", new String[] { String.valueOf(id) }, null, null, null);
			Resource r = null;
			if (c.moveToNext())
				r = transformCursorToResource(c);
			c.close();
			return r;
		}
	}

	public Resource getResourceByUid(String uid) {
		synchronized (this) {
			Cursor c = db.query(RecordType.RESOURCE.toString(), null, "uid=?", new String[] { uid }, null, null, null);
			Resource r = null;
			if (c.moveToNext())
				r = transformCursorToResource(c);
			c.close();
			return r;
		}
	}

	public Client getClientById(long id) {
		synchronized (this) {
			Cursor c = db.query(RecordType.CLIENT.toString(), null, "client_id=?", new String[] { String.valueOf(id) }, null, null, null);
			Client r = null;
			if (c.moveToNext())
				r = transformCursorToClient(c);
			c.close();
			return r;
		}
	}

	public Node getNodeById(long id) {
		synchronized (this) {
			Cursor c = db.query(RecordType.NODE.toString(), null, "node_id=?", new String[] { String.valueOf(id) }, null, null, null);
			Node r = null;
			if (c.moveToNext())
				r = transformCursorToNode(c);
			c.close();
			return r;
		}
	}

	public Client getClientByUid(String uid) {
		synchronized (this) {
			Cursor c = db.query(RecordType.CLIENT.toString(), null, "uid=?", new String[] { uid }, null, null, null);
			Client r = null;
			if (c.moveToNext())
				r = transformCursorToClient(c);
			c.close();
			return r;
		}
	}

	public Node getNodeByUid(String uid) {
		synchronized (this) {
			Cursor c = db.query(RecordType.NODE.toString(), null, "uid=?", new String[] { uid }, null, null, null);
			Node r = null;
			if (c.moveToNext())
				r = transformCursorToNode(c);
			c.close();
			return r;
		}
	}

	public Cursor getDisponibilities(){
		synchronized (this) {
			return db.query(RecordType.DISPONIBILITY.toString(), null, null, null, null, null, "label");
		}
	}

}
