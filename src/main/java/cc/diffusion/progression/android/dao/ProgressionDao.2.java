package cc.diffusion.progression.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 
 * This class contains all saving mechanisms or reading in the database
 */
public class ProgressionDao {

	private static final Logger log = Logger.getLogger(ProgressionDao.class);
	private SQLiteDatabase db;
	private Context ctx;

	/**
	 * Remove all database records of a given type
	 * 
	 * @param recordType
	 *            type of records to be removed
	 */
	public void removeAll(RecordType recordType, boolean filtered) {
		synchronized (this) {
			String filter = filtered ? "removed is null" : null;
			switch (recordType) {
			case DISPONIBILITY:
				db.delete(recordType.toString(), null, null);
				break;
			case TASK:
				db.delete(recordType.toString(), null, null);
				db.delete(recordType.toString() + "_PROPERTIES", null, null);
				db.delete(recordType.toString() + "_METAS", null, null);
				db.delete(recordType.toString() + "_ITEM_LIST", null, null);
				db.delete(recordType.toString() + "_ITEMS", null, null);
				db.delete(recordType.toString() + "_ITEMS_PROPERTIES", null,
						null);
				db.delete(recordType.toString() + "_ITEMS_RELATED", null, null);
				db.delete(recordType.toString() + "_ITEM_LIST_TAX_AMOUNT",
						null, null);
				db.delete(ProgressionDbHelper.TASK_SIGNATURE, null, null);
				db.delete(ProgressionDbHelper.TASK_ATTACHMENT, null, null);
				db.delete(ProgressionDbHelper.TASK_HELPERS, null, null);
				db.delete(ProgressionDbHelper.TASK_COMMENT, null, null);
				break;
			case TASK_TYPE:
				if (filtered) {
					List<TaskType> allTaskTypes = getTaskTypes(false);
					for (TaskType taskType : allTaskTypes) {
						if (taskType.getRemoved() == null) {
							remove(RecordsUtils.createRecordRef(taskType));
						}
					}

				} else {
					db.delete(ProgressionDbHelper.TASK_TYPE, null, null);
					db.delete(ProgressionDbHelper.TASK_PRIORITY, null, null);

					db.delete(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null,
							null);
					db.delete(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null,
							null);
					db.delete(ProgressionDbHelper.PROP_CONF, null, null);
					db.delete(ProgressionDbHelper.PROP_CONF_MANDATORY, null,
							null);
				}
				break;
			case WORKFLOW:
				db.delete(ProgressionDbHelper.WORKFLOW, null, null);
				db.delete(ProgressionDbHelper.WORKFLOW_STEP, null, null);
				db.delete(ProgressionDbHelper.WORKFLOW_TRANSITION, null, null);
				break;
			case PROFILE:
				db.delete(ProgressionDbHelper.PROFILE, null, null);
				db.delete(ProgressionDbHelper.CIE, null, null);
				db.delete(ProgressionDbHelper.CIE_CONFIG, null, null);
				db.delete(ProgressionDbHelper.MODULE, null, null);
				db.delete(ProgressionDbHelper.ROLE, null, null);
				db.delete(ProgressionDbHelper.PERMISSION, null, null);
				db.delete(ProgressionDbHelper.ENTITY_PERMISSION, null, null);
				db.delete(ProgressionDbHelper.MOBILE_CONF, null, null);
				db.delete(ProgressionDbHelper.MOBILE_CONF_SETTINGS, null, null);
				db.delete(ProgressionDbHelper.HUMAN_RESOURCE, null, null);
				db.delete(ProgressionDbHelper.HUMAN_RESOURCE_PROP, null, null);
				removeHumanResourceSignatureFile();
				db.delete(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, null);
				Utils.deleteTempFilesFromList(ctx, getHumanResourceAttachmentShortFilenames());
				db.delete(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, null);
				break;
			case PROPERTY_OPTIONS_LIST:
				db.delete(ProgressionDbHelper.PROP_OPTIONS, null, null);
				break;
			case LOCALIZABLE_PROPERTY_OPTIONS_LIST:
				db.delete(ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS, null,
						null);
				break;
			case PRODUCT:
				if (filtered) {
					db.delete(ProgressionDbHelper.PRODUCT, "removed is null", null);
					db.delete(ProgressionDbHelper.PRODUCT_RELATED, "parent_product_id not in (select _id from product)", null);
					db.delete(ProgressionDbHelper.PRODUCT_PROPERTIES, "product_id not in (select _id from product)", null);
					db.delete(ProgressionDbHelper.PRICE, "product_id not in (select _id from product)", null);
					db.delete(ProgressionDbHelper.PRODUCT_FTS, "docid not in (select _id from product)", null);
					deleteProductImageFilesOrphans();
				} else {
					db.delete(ProgressionDbHelper.PRODUCT, null, null);
					db.delete(ProgressionDbHelper.PRODUCT_PROPERTIES, null, null);
					db.delete(ProgressionDbHelper.PRODUCT_FTS, null, null);
					db.delete(ProgressionDbHelper.PRICE, null, null);
					db.delete(ProgressionDbHelper.PRODUCT_RELATED, null, null);
					db.delete(ProgressionDbHelper.PRODUCT_IMAGE, null, null);
					try {
						String productImageDirectoryStr = ctx.getExternalFilesDir(null).getAbsolutePath()
							    + "/productImages/";
					    FileUtils.deleteDirectory(new File(productImageDirectoryStr));
					} catch (IOException e) {
					    log.error("Unable to delete product image files", e);
					}
				}
				break;
			case PRODUCT_PRICE_LIST:
				if (filtered) {
					List<ProductPriceList> productPriceLists = getProductPriceLists();
					for (ProductPriceList ppl : productPriceLists) {
						if (ppl.getRemoved() == null) {
							remove(RecordsUtils.createRecordRef(ppl));
						}
					}
				} else {
					db.delete(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, null);
				}
				break;
			case TASK_ITEM_TYPE:
				db.delete(ProgressionDbHelper.TASK_ITEM_TYPE, null, null);
				db.delete(ProgressionDbHelper.TASK_ITEM_TYPE_PROP_GROUP, null,
						null);
				db.delete(ProgressionDbHelper.TASK_ITEM_TYPE_PROP_DEF, null,
						null);
				db.delete(ProgressionDbHelper.TASK_ITEM_TYPE_PROP_CONF, null,
						null);
				db.delete(ProgressionDbHelper.TASK_ITEM_TYPE_PROP_CONF_MANDATORY,
						null, null);
				break;
			case RESOURCE_TYPE:
				db.delete(ProgressionDbHelper.RESOURCE_TYPE, null, null);
				db.delete(ProgressionDbHelper.RESOURCE_TYPE_PROP_GROUP, null,
						null);
				db.delete(ProgressionDbHelper.RESOURCE_TYPE_PROP_DEF, null,
						null);
				db.delete(ProgressionDbHelper.RESOURCE_TYPE_PROP_CONF, null,
						null);
				db.delete(ProgressionDbHelper.RESOURCE_TYPE_PROP_CONF_MANDATORY,
						null, null);
				break;
			case CLIENT_TYPE:
				db.delete(ProgressionDbHelper.CLIENT_TYPE, null, null);
				db.delete(ProgressionDbHelper.CLIENT_TYPE_PROP_GROUP, null,
						null);
				db.delete(ProgressionDbHelper.CLIENT_TYPE_PROP_DEF, null, null);
				db.delete(ProgressionDbHelper.CLIENT_TYPE_PROP_CONF, null, null);
				db.delete(ProgressionDbHelper.CLIENT_TYPE_PROP_CONF_MANDATORY,
						null, null);
				break;
			case NODE_TYPE:
				db.delete(ProgressionDbHelper.NODE_TYPE, null, null);
				db.delete(ProgressionDbHelper.NODE_TYPE_PROP_GROUP, null, null);
				db.delete(ProgressionDbHelper.NODE_TYPE_PROP_DEF, null, null);
				db.delete(ProgressionDbHelper.NODE_TYPE_PROP_CONF, null, null);
				db.delete(ProgressionDbHelper.NODE_TYPE_PROP_CONF_MANDATORY,
						null, null);
				break;
			case PRODUCT_TYPE:
				db.delete(ProgressionDbHelper.PRODUCT_TYPE, null, null);
				db.delete(ProgressionDbHelper.PRODUCT_TYPE_PROP_GROUP, null,
						null);
				db.delete(ProgressionDbHelper.PRODUCT_TYPE_PROP_DEF, null, null);
				break;
			case HUMAN_RESOURCE_TYPE:
				db.delete(ProgressionDbHelper.HUMAN_RESOURCE_TYPE, null, null);
				db.delete(ProgressionDbHelper.HUMAN_RESOURCE_TYPE_PROP_GROUP,
						null, null);
				db.delete(ProgressionDbHelper.HUMAN_RESOURCE_TYPE_PROP_DEF,
						null, null);
				break;
			case TAX_CONFIG:
				db.delete(ProgressionDbHelper.TAX_CONFIG, null, null);
				db.delete(ProgressionDbHelper.TAX_CONFIG_TAXES, null, null);
				db.delete(ProgressionDbHelper.TAX, null, null);
				break;
			case RESOURCE:
				db.delete(RecordType.RESOURCE.toString(), filter, null);
				break;
			case CLIENT:
				db.delete(ProgressionDbHelper.CLIENT, filter, null);
				break;
			case NODE:
				db.delete(RecordType.NODE.toString(), filter, null);
				break;
			case TIME_ENTRY:
				db.delete(ProgressionDbHelper.TIME_ENTRY, null, null);
				break;
			case ACTIVITY:
				db.delete(ProgressionDbHelper.ACTIVITY, null, null);
				break;
			case MODULECONFIG:
				db.delete(ProgressionDbHelper.MODULE_CONFIG, null, null);
				db.delete(ProgressionDbHelper.MODULE_CONFIG_META, null, null);
				db.delete(ProgressionDbHelper.MODULE_CONFIG_PROP, null, null);
				break;
			case PRODUCT_CATEGORY:
				db.delete(ProgressionDbHelper.PRODUCT_CATEGORY, null, null);
				break;
			default:
				throw new UnsupportedOperationException(
						"Unsupported RecordType: " + recordType.toString());
			}
		}
	}

	/**
	 * deletes all information about a task
	 * 
	 * @param task
	 *            the task to be deleted
	 */
	public void removeTask(Task task) {
		synchronized (this) {
			if (task == null) {
				return;
			}
			RecordType recordType = RecordType.TASK;
			long taskId = getInternalId(task);
			// delete task
			db.delete(recordType.toString(), "uid=?", new String[] { task
					.getUID() });
			// delete task properties
			db.delete(recordType.toString() + "_PROPERTIES",
					"internal_task_id=?", new String[] { String
							.valueOf(taskId) });

			db.delete(recordType.toString() + "_METAS", "internal_task_id=?",
					new String[] { String.valueOf(taskId) });

			// delete task item list
			Cursor taskItemListCursor = db.query(RecordType.TASK.toString()
					+ "_ITEM_LIST", new String[] { "_id" },
					"internal_task_id=?", new String[] { String
							.valueOf(taskId) }, null, null, null);
			while (taskItemListCursor.moveToNext()) {
				long listId = taskItemListCursor.getLong(taskItemListCursor
						.getColumnIndex("_id"));
				db.delete(recordType.toString() + "_ITEMS",
						"internal_task_item_list_id=?", new String[] { String
								.valueOf(listId) });
				db.delete(recordType.toString() + "_ITEMS_PROPERTIES",
						"internal_task_item_list_id=?", new String[] { String
								.valueOf(listId) });
				db.delete(recordType.toString() + "_ITEMS_RELATED",
						"internal_task_item_list_id=?", new String[] { String
								.valueOf(listId) });
				db.delete(recordType.toString() + "_ITEM_LIST_TAX_AMOUNT",
						"internal_task_item_list_id=?", new String[] { String
								.valueOf(listId) });

			}
			taskItemListCursor.close();
			db.delete(recordType.toString() + "_ITEM_LIST",
					"internal_task_id=?", new String[] { String
							.valueOf(taskId) });
			db.delete(recordType.toString() + "_RESOURCES",
					"internal_task_id=?", new String[] { String
							.valueOf(taskId) });

			// delete attachment file
			List<TaskAttachment> taskAttachmentSearchResult = getTaskAttachments(task
					.getUID());
			if (taskAttachmentSearchResult != null) {
				for (TaskAttachment ta : taskAttachmentSearchResult) {
					if (ta.getFilename() != null) {
						try {
							new File(ta.getFilename()).delete();
						} catch (Exception e) { /* nothing to do if unable to delete */
						}
					}
				}
			}
			// delete attachment
			db.delete(ProgressionDbHelper.TASK_ATTACHMENT, "task_uid=?",
					new String[] { task.getUID() });

			// delete task signature
			if (task.getSignatureRef() != null) {
				if (task.getSignatureRef().getId() > 0) {
					db.delete(ProgressionDbHelper.TASK_SIGNATURE, "id=?",
							new String[] { String.valueOf(task.getSignatureRef()
									.getId()) });
				} else {
					db.delete(ProgressionDbHelper.TASK_SIGNATURE, "uid=?",
							new String[] { task.getSignatureRef().getUID() });
				}
			}
		}
	}

	public void remove(RecordRef recordRef) {
		synchronized (this) {
			if (recordRef.getId() > 0) {
				remove(recordRef.getType(), new Long(recordRef.getId()));
			} else {
				remove(recordRef.getType(), recordRef.getUID());
			}
		}
	}

	public void remove(RecordType recordType, String uid) {

		synchronized (this) {
			switch (recordType) {
			case TASK:
				removeTask((Task) get(RecordType.TASK, uid));
				break;
			case TASK_ATTACHMENT:
				db.delete(ProgressionDbHelper.TASK_ATTACHMENT, "uid=?",
						new String[] { uid });
				break;
			case TIME_ENTRY:
				db.delete(ProgressionDbHelper.TIME_ENTRY, "uid=?",
						new String[] { uid });
				break;
			case HUMAN_RESOURCE_SIGNATURE:
				removeHumanResourceSignatureFile();
				db.delete(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, "uid=?",
						new String[] { uid });
				break;
			default:
				throw new UnsupportedOperationException(
						"Unsupported RecordType: " + recordType.toString());
			}
		}
	}

	/**
	 * delete a record
	 * 
	 * @param recordType
	 *            record type
	 * @param id
	 *            id
	 */
	public void remove(RecordType recordType, Long id) {

		synchronized (this) {
			switch (recordType) {
			case DISPONIBILITY:
				db.delete(recordType.toString(), "_id=?", new String[] { String
						.valueOf(id) });
				break;
			case TASK:
				removeTask((Task) get(RecordType.TASK, id));
				break;
			case TASK_TYPE:
				db.delete(recordType.toString(), "_id=?", new String[] { String
						.valueOf(id) });
				db.delete(ProgressionDbHelper.TASK_PRIORITY, "task_type_id=?",
						new String[] { String.valueOf(id) });
				Cursor groupCursor = db.query(
						ProgressionDbHelper.TASK_TYPE_PROP_GROUP,
						new String[] { "_id" },
						"task_type_id=?", new String[] { String.valueOf(id) },
						null, null, null);
				while (groupCursor.moveToNext()) {
					db.delete(ProgressionDbHelper.TASK_TYPE_PROP_DEF,
							"property_group_id=?",
							new String[] { String.valueOf(groupCursor
									.getLong(groupCursor
											.getColumnIndex("_id"))) });
				}
				groupCursor.close();
				db.delete(ProgressionDbHelper.TASK_TYPE_PROP_GROUP,
						"task_type_id=?", new String[] { String.valueOf(id) });
				db.delete(ProgressionDbHelper.PROP_CONF, "task_type_id=?",
						new String[] { String.valueOf(id) });
				db.delete(ProgressionDbHelper.PROP_CONF_MANDATORY,
						"task_type_id=?", new String[] { String.valueOf(id) });
				break;
			case WORKFLOW:
				Cursor step = db.query(ProgressionDbHelper.WORKFLOW,
						new String[] { "start_transition_id" },
						"_id=?", new String[] { String.valueOf(id) },
						null, null, null, null);
				if (step.moveToNext()) {
					long transitionId = step.getLong(0);
					step.close();
					db.delete(ProgressionDbHelper.WORKFLOW_TRANSITION,
							"_id=?",
							new String[] { String.valueOf(transitionId) });
				}
				if (!step.isClosed()) {
					step.close();
				}
				step = db.query(ProgressionDbHelper.WORKFLOW_STEP,
						new String[] { "_id" },
						"workflow_id=?", new String[] { String
								.valueOf(id) }, null, null, null, null);
				while (step.moveToNext()) {
					long stepId = step.getLong(0);
					db.delete(ProgressionDbHelper.WORKFLOW_TRANSITION,
							"from_step_id=?",
							new String[] { String.valueOf(stepId) });
				}
				if (!step.isClosed()) {
					step.close();
				}
				db.delete(ProgressionDbHelper.WORKFLOW_STEP,
						"workflow_id=?",
						new String[] { String.valueOf(id) });
				db.delete(ProgressionDbHelper.WORKFLOW, "_id=?",
						new String[] { String.valueOf(id) });
				break;
			case PRODUCT:
				db.delete(ProgressionDbHelper.PRODUCT_RELATED, "parent_product_id=?",
						new String[] { String.valueOf(id) });
				db.delete(ProgressionDbHelper.PRODUCT, "_id=?",
						new String[] { String.valueOf(id) });
				db.delete(ProgressionDbHelper.PRICE, "product_id=?",
						new String[] { String.valueOf(id) });
				db.delete(ProgressionDbHelper.PRODUCT_PROPERTIES, "product_id=?",
						new String[] { String.valueOf(id) });
				db.delete(ProgressionDbHelper.PRODUCT_FTS, "docid=?",
						new String[] { String.valueOf(id) });
				break;
			case PRODUCT_PRICE_LIST:
				db.delete(ProgressionDbHelper.PRODUCT_PRICE_LIST, "_id=?",
						new String[] { String.valueOf(id) });
				break;
			case TASK_ATTACHMENT:
				db.delete(ProgressionDbHelper.TASK_ATTACHMENT,
						"id=?", new String[] { String
								.valueOf(id) });
				break;
			case HUMAN_RESOURCE_SIGNATURE:
				removeHumanResourceSignatureFile();
				db.delete(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE,
						"id=?", new String[] { String
								.valueOf(id) });
				break;
			default:
				throw new UnsupportedOperationException(
						"Unsupported RecordType: " + recordType.toString());
			}
		}
	}

}
