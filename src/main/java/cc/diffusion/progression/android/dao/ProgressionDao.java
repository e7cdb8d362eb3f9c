package cc.diffusion.progression.android.dao;

import static cc.diffusion.progression.android.activity.component.FieldFactory.formatProperty;
import static cc.diffusion.progression.android.utils.CalendarUtils.endOfTheDay;
import static cc.diffusion.progression.android.utils.CalendarUtils.startOfTheDay;
import static cc.diffusion.progression.android.utils.RecordsUtils.isTasksCalendarMode;
import static cc.diffusion.progression.android.utils.Utils.split;
import static org.apache.commons.validator.GenericValidator.isBlankOrNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.UpdateMyLocationCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.gson.ws.mobile.PropertyAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordFieldAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.UpdateRecordFieldCommandAdapter;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.service.SyncMode;
import cc.diffusion.progression.android.utils.BarcodeRecord;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.LocalizedSearch;
import cc.diffusion.progression.android.utils.ProgressionSignatureDecoder;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TaskStatus;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.ArrayOfCieConfig;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Cie;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.EntityPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.auth.Role;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfInt;
import cc.diffusion.progression.ws.mobile.base.ArrayOfLong;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.ArrayOfString;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOption;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.ClientType;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.client.NodeType;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.disponibility.Disponibility;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.ProductPrice;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.product.ProductType;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceType;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * 
 * This class contains all saving mechanisms or reading in the database
 */
public class ProgressionDao {
    private static final Logger log = Logger.getLogger(ProgressionDao.class);

    private static ProgressionDao instance;
    private static Profile profile;
    private static String profileSessionId;

    public static final int COMMAND_LIMIT = 10;

    private static final String[] ADDRESS_FIELDS = {"address", "app", "city", "province", "country", "postal_code"};
    private static final String CMD_TASK_QUERY = String.format("SELECT c.* FROM %s as c LEFT JOIN %s as ct ON c._id = ct.cmd_id where task_uid = ? order by c.timestamp ",
            "COMMAND", "COMMAND_TASKS");
    private static final String CMD_TASKS_QUERY = String.format("SELECT c.*, task_uid FROM %s as c LEFT JOIN %s as ct ON c._id = ct.cmd_id order by c.timestamp ",
            "COMMAND", "COMMAND_TASKS");
    private static DateFormat DF = new SimpleDateFormat("yyyy-MM-dd");
    // Maps web service property paths to the local task query columns
    private static final Map<String, String> wsMapping = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final DateFormat JSON_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a", Locale.US);
    final DateFormat JSON_FALLBACK_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US);

    private ProgressionDbHelper dbHelper;
    private SQLiteDatabase db;
    private Context ctx;

    static {
        wsMapping.put("typeRef.label", "t.task_type_label");
        wsMapping.put("typeRef.codePrefix", "tt.code_prefix");
        wsMapping.put("priorityRef.label", "t.priority_label");
        wsMapping.put("priorityRef.index", "tp.idx");
        wsMapping.put("code", "t.code");
        wsMapping.put("rv", "t.rv");
        wsMapping.put("summary", "t.summary");
        wsMapping.put("description", "t.description");
        wsMapping.put("duration", "t.duration");
        wsMapping.put("currentState.workflowStepRef.logicId", "s.logic_id");
        wsMapping.put("currentState.workflowStepRef.statusLabel", "s.status_label");
        wsMapping.put("index", "t.idx");
        wsMapping.put("idx", "t.idx");
        wsMapping.put("clientRef.label", "t.client");
        wsMapping.put("clientAddress.address", "t.client_address");
        wsMapping.put("clientAddress.app", "t.client_app");
        wsMapping.put("clientAddress.city", "t.client_city");
        wsMapping.put("clientAddress.province", "t.client_province");
        wsMapping.put("clientAddress.country", "t.client_country");
        wsMapping.put("clientAddress.postalCode", "t.client_postal_code");
        wsMapping.put("nodeRef.label", "t.node");
        wsMapping.put("nodeAddress.address", "t.node_address");
        wsMapping.put("nodeAddress.app", "t.node_app");
        wsMapping.put("nodeAddress.city", "t.node_city");
        wsMapping.put("nodeAddress.province", "t.node_province");
        wsMapping.put("nodeAddress.country", "t.node_country");
        wsMapping.put("nodeAddress.postalCode", "t.node_postal_code");
        wsMapping.put("primaryTagRef.label", "t.primary_tag_label");
        wsMapping.put("primaryTagRef.id", "t.primary_tag_id");
    }

    private ProgressionDao(Context ctx) {
        this.dbHelper = new ProgressionDbHelper(ctx);
        this.db = dbHelper.getWritableDatabase();
        this.ctx = ctx;
    }

    public synchronized static ProgressionDao getInstance(Context ctx) {
        if (instance == null || instance.getDb() == null || !instance.getDb().isOpen()) {
            if (instance != null && instance.getDb() != null && !instance.getDb().isOpen()) {
                log.info("database closed detected ... reopening");
            }
            instance = new ProgressionDao(ctx);
        }
        return instance;
    }

    public <T extends Record> void saveRecord(T record) {
        synchronized (this) {
            if (record != null) {
                saveRecord(record.getRecordType(), record);
            }
        }
    }

    private <T extends Record> void saveRecord(RecordType recordType, T record) {
        db.beginTransaction();
        try {
            innerSaveRecord(recordType, SyncMode.QUICK, record);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            log.error("Error savingRecord ", e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    private <T extends Record> void innerSaveRecord(RecordType recordType, SyncMode mode, T record) {
        switch (recordType) {
            case DISPONIBILITY:
                saveDisponibility((Disponibility) record);
                break;
            case TASK_TYPE:
                saveTaskType((TaskType) record);
                break;
            case TASK_COMMENT:
                saveTaskComment((TaskComment) record);
                break;
            case TASK:
                saveTask((Task) record, true);
                break;
            case WORKFLOW:
                saveWorkflow((Workflow) record);
                break;
            case PROFILE:
                saveProfile((Profile) record);
                break;
            case PROPERTY_OPTIONS_LIST:
                savePropertyOptionsList((PropertyOptionsList) record);
                break;
            case PRODUCT:
                saveProduct(mode, (Product) record);
                break;
            case TASK_SIGNATURE:
                saveTaskSignature((TaskSignature) record);
                break;
            case TASK_ATTACHMENT:
                String parentTaskUid = getParentTaskUIDForTaskAttachment(record);
                if (!GenericValidator.isBlankOrNull(parentTaskUid)) {
                    saveTaskAttachment(parentTaskUid, (TaskAttachment) record);
                }
                break;
            case RESOURCE:
                saveResource((Resource) record);
                break;
            case TIME_ENTRY:
                saveTimeEntry((TimeEntry) record);
                break;
            case MODULECONFIG:
                saveModuleConfig((ModuleConfig) record);
                break;
            case NODE:
                saveNode((Node) record);
                break;
            case PRODUCT_CATEGORY:
                saveProductCategory((ProductCategory) record);
                break;
            case TASK_ITEM_TYPE:
                saveType((TaskItemType) record);
                break;
            case CONTACT:
                saveContact((Contact) record);
                break;
            case LOCALIZABLE_PROPERTY_OPTIONS_LIST:
                saveLocalizablePropertyOptionsList((LocalizablePropertyOptionsList) record);
                break;
            case ACTIVITY:
                saveActivity((Activity) record);
                break;
            case RESOURCE_TYPE:
            case CLIENT_TYPE:
            case NODE_TYPE:
            case PRODUCT_TYPE:
            case HUMAN_RESOURCE_TYPE:
                saveType((Type) record);
                break;
            case PRODUCT_PRICE_LIST:
                saveProductPriceList((ProductPriceList) record);
                break;
            case PRODUCT_PRICE:
                saveProductPrice((ProductPrice) record);
                break;
            case TAX_CONFIG:
                saveTaxConfig((TaxConfig) record);
                break;
            case TAX:
                saveTax((Tax) record);
                break;
            case CLIENT:
                saveClient((Client) record);
                break;
            case HUMAN_RESOURCE_SIGNATURE:
                saveHumanResourceSignature((HumanResourceSignature) record);
                break;
            case HUMAN_RESOURCE_ATTACHMENT:
                saveHumanResourceAttachment((HumanResourceAttachment) record);
                break;
            case PRODUCT_IMAGE:
                saveProductImage((ProductImage) record);
                break;
            case PAYMENT_MODE:
                savePaymentMode((PaymentMode) record);
                break;
            case PAYMENT:
                savePayment((Payment) record, null);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported RecordType: " + recordType.toString());
        }
    }

    public <T extends Record> void saveRecords(List<T> records) {
        synchronized (this) {
            for (T record : records) {
                saveRecord(record.getRecordType(), record);
            }
        }
    }

    public <T extends Record> void saveRecords(RecordType recordType, SyncMode mode, List<T> records) {
        synchronized (this) {
            db.beginTransaction();
            try {
                for (T record : records) {
                    innerSaveRecord(recordType, mode, record);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                log.error("Error savingRecord ", e);
                throw e;
            } finally {
                db.endTransaction();
            }
        }
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    public void close() {
        db.close();
    }

    public void reset() {
        synchronized (this) {
            resetPreferences();
            dbHelper.deleteAllTables(db);
            vacuum();
        }
    }

    private void resetPreferences() {
        String[] keys = ProgressionPreference.getKeysToKeepOnLogout();
        String selection = "name not in (" + makePlaceholders(keys.length) + ")";
        db.delete("APP_META", selection, keys);
    }

    public void removeAll(RecordType type) {
        synchronized (this) {
            removeAll(type, false);
        }
    }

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
					try {
						out.write(attachment.getData());
					} finally {
						out.close();
					}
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
			case PAYMENT_MODE:
				List<PaymentMode> modes = getPaymentModeQuery("_id=?", new String[] { String.valueOf(id) });
				return modes.isEmpty() ? null : modes.get(0);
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
			case PAYMENT:
				return getPayment(uid);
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

	enum SORT_TYPE {
		STRING,
		DOUBLE,
		BOOL
	}

	public synchronized ArrayList<HashMap> fetchTasksToDisplay(android.app.Activity ctx, TaskStatus taskStatus, boolean byDefaultList, String groupByValue, Calendar date) throws Exception {

		ArrayList<HashMap> tasks = new ArrayList<HashMap>();

		List<String> metaLabels;
		String sortExpression;
		String groupBy = null;

		if (!byDefaultList) {

			metaLabels = Arrays.asList(new String[] { RecordsUtils.getMobileSettingValue(getProfile(false), MobileSetting.TX_LIST_NUMBER),
					RecordsUtils.getMobileSettingValue(getProfile(false), MobileSetting.TX_LIST_LINE_2),
					RecordsUtils.getMobileSettingValue(getProfile(false), MobileSetting.TX_LIST_LINE_3) });

			sortExpression = RecordsUtils.getMobileSettingValue(getProfile(false), MobileSetting.TX_SORT);
			groupBy = RecordsUtils.getMobileSettingValue(getProfile(false), MobileSetting.TX_GROUP_BY);
		} else {
			metaLabels = Arrays.asList(new String[] { "code", "summary", "description" });
			sortExpression = "code";
		}

		if (date != null) {
			sortExpression = "rv+";
		}

		// Select fields, can be databases fields or json fields
		List<String> dbFieldLabels = Arrays.asList(new String[] { "code", "summary", "description" });

		String dbValue;
		String sortColumnAlias;
		int metaPropPos = 0, metaNumPos = 0;
		Map<String, PropertyDefinition> propDefMap = new HashMap<String, PropertyDefinition>();
		List<Map<String, Object>> sorts = new ArrayList<Map<String, Object>>();
		StringBuilder leftjoin = new StringBuilder();
		List<String> joinArgs = new ArrayList<String>();

		for (int i = 0; i < metaLabels.size(); i++) {
			String metaField = metaLabels.get(i);
			if (!isBlankOrNull(metaField)) {
				if(metaLabels.get(i).toLowerCase(Locale.FRENCH).startsWith("properties.")) {
					metaPropPos++;
					String propertyName = metaField.substring(metaField.indexOf(".") + 1);
					dbFieldLabels.set(i, String.format("taskProp%d.value", metaPropPos));
					leftjoin.append(String
							.format("LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = ? ",
									metaPropPos, metaPropPos, metaPropPos));
					joinArgs.add(propertyName);
				} else if(metaLabels.get(i).toLowerCase(Locale.FRENCH).startsWith("metas.")) {
					metaNumPos++;
					String metaName = metaField.substring(metaField.indexOf(".") + 1);
					dbFieldLabels.set(i, String.format("taskMeta%d.value", metaNumPos));
					leftjoin.append(String
							.format("LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = ? ",
									metaNumPos, metaNumPos, metaNumPos));
					joinArgs.add(metaName);
				} else {
					dbFieldLabels.set(i, getDBFieldNameFor(metaField));
				}
			}
		}

		StringBuilder additionalFields = new StringBuilder();
		// We have existing sortExpression
		if (!isBlankOrNull(sortExpression)) {
			for (String sortField : split(sortExpression, ',')) {
				int direction = 1;
				
				SORT_TYPE sortType = SORT_TYPE.STRING;
				
				sortField = sortField.trim();
				// descending mode
				if (sortField.endsWith("-")) {
					direction = -1;
				}
				
				sortColumnAlias = dbValue = sortField;

				if (dbValue.endsWith("+") || dbValue.endsWith("-")) {
					sortColumnAlias = dbValue = dbValue.substring(0, dbValue.length()-1);
				}
				 
				sortColumnAlias = sortColumnAlias.replaceAll("\\.", "_");
				
				if(dbValue.equalsIgnoreCase("rv") || dbValue.equalsIgnoreCase("opened") || dbValue.equalsIgnoreCase("idx") || dbValue.equalsIgnoreCase("index") || dbValue.equalsIgnoreCase("currentState.workflowStepRef.logicId")) {
					sortType = SORT_TYPE.DOUBLE;
					sortColumnAlias = dbValue.toLowerCase(Locale.FRENCH).replaceAll("\\.", "_");
				}
				
				if (dbValue.toLowerCase(Locale.FRENCH).startsWith("properties.")) {
					metaPropPos++;
					String propertyName = dbValue.substring(dbValue.indexOf(".") + 1);
					sortColumnAlias = propertyName.replaceAll("\\.", "_");
					
					additionalFields.append(String.format(", taskProp%d.value as %s",
							metaPropPos, quoteIdentifier(sortColumnAlias)));
					leftjoin.append(String
							.format(" LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = ? ",
									metaPropPos, metaPropPos, metaPropPos));
					joinArgs.add(propertyName);

					PropertyDefinition pd = propDefMap.get(String.format("%s-0", propertyName));
					if (pd == null) {
						pd = fetchPropertyDefinition(propertyName, 0);
						if (pd != null)
							propDefMap.put(String.format("%s-0", propertyName), pd);
					}

					sortType = pd != null ? getSortTypeForWidget(pd.getWidget()) : SORT_TYPE.STRING;
				} else if (dbValue.startsWith("metas.")) {
					metaNumPos++;
					String metaName = dbValue.substring(dbValue.indexOf(".") + 1);
					sortColumnAlias = metaName.replaceAll("\\.", "_");
					
					additionalFields.append(String.format(", taskMeta%d.value as %s",
							metaNumPos, quoteIdentifier(sortColumnAlias)));
					leftjoin.append(String
							.format(" LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = ? ",
									metaNumPos, metaNumPos, metaNumPos));
					joinArgs.add(metaName);
				} else if(!dbValue.equalsIgnoreCase("rv") && !dbValue.equalsIgnoreCase("opened")){
					additionalFields.append(String.format(", %s as %s", getDBFieldNameFor(dbValue), quoteIdentifier(sortColumnAlias)));
				} 

				Map<String, Object> sort = new HashMap<String, Object>();
				sort.put("direction", direction);
				sort.put("alias", sortColumnAlias);
				sort.put("sortType", sortType);
				
				sorts.add(sort);
			}
		}

		String groupByField;
		if (!isBlankOrNull(groupBy)) {
			if(groupBy.toLowerCase(Locale.FRENCH).startsWith("properties.")) {
				metaPropPos++;
				String propertyName = groupBy.substring(groupBy.indexOf(".") + 1);
				groupByField = String.format("taskProp%d.value", metaPropPos);
				leftjoin.append(String
						.format("LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = ? ",
								metaPropPos, metaPropPos, metaPropPos));
				joinArgs.add(propertyName);
			} else if(groupBy.toLowerCase(Locale.FRENCH).startsWith("metas.")) {
				metaNumPos++;
				String metaName = groupBy.substring(groupBy.indexOf(".") + 1);
				groupByField = String.format("taskMeta%d.value", metaNumPos);
				leftjoin.append(String
						.format("LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = ? ",
								metaNumPos, metaNumPos, metaNumPos));
				joinArgs.add(metaName);
			} else {
				groupByField = getDBFieldNameFor(groupBy);
			}
		} else {
			groupByField = null;
		}

		String rvDateCondition = "";

		if (date != null) {

			Calendar cal1 = startOfTheDay(date);

			long startDate = cal1.getTimeInMillis();

			cal1 = endOfTheDay(date);

			long endDate = cal1.getTimeInMillis();

			rvDateCondition = String.format(" and ((t.rv between %s and %s) or ((t.rv <= %s) and ((t.rv + t.duration) >= %s) and (t.rv >= (%s - "+TimeUnit.DAYS.toMillis(7L)+")))) ", startDate, endDate, startDate, startDate, startDate);
		} else {
			rvDateCondition = isTasksCalendarMode(ctx) && taskStatus != TaskStatus.CLOSED_TASK ? " AND t.rv is null " : "";
		}

		String columns = String
				.format("SELECT tt._id as taskTypeId, t.uid, priority_id as priorityId, %s AS label1, %s AS label2, %s AS label3, t.rv, t.opened, " +
						"t.client_address, t.client_city , t.client_province, t.client_country, t.client_postal_code, t.client_latitude, t.client_longitude, " +
						"t.node_address, t.node_city , t.node_province, t.node_country, t.node_postal_code, t.node_latitude, t.node_longitude, tt.icon AS task_type_icon, " +
						"tt.label AS task_type_label, t.hr_id,s.logic_id,s.color, s.status_label as task_state_label, %s as groupByValue %s " +
						"FROM task AS t LEFT JOIN task_type AS tt ON t.task_type_id = tt._id " +
						"LEFT JOIN task_priority AS tp ON tt._id = tp.task_type_id AND tp._id = t.priority_id " +
						"LEFT JOIN workflow_step AS s ON t.current_state_step_id = s._id " +
						"%s " +
						"WHERE (s.logic_id between ? and ? )" + rvDateCondition + "ORDER BY t.rv", dbFieldLabels.get(0), dbFieldLabels.get(1), dbFieldLabels.get(2), groupByField, additionalFields, leftjoin);

		Cursor cursor = null;

		if (taskStatus == TaskStatus.OPEN_TASK)
			cursor = this.db.rawQuery(columns, withArgs(joinArgs, String.valueOf(0), String.valueOf(599)));
		else if (taskStatus == TaskStatus.CLOSED_TASK)
			cursor = this.db.rawQuery(columns, withArgs(joinArgs, String.valueOf(600), String.valueOf(999)));
		else if (taskStatus == TaskStatus.OPEN_AND_CLOSE_TASK)
			cursor = this.db.rawQuery(columns, withArgs(joinArgs, String.valueOf(0), String.valueOf(999)));

		HashMap valueTask;
		int taskTypeId;
		
		while (cursor.moveToNext()) {

			valueTask = new HashMap();

			taskTypeId = cursor.getInt(cursor.getColumnIndex("taskTypeId"));

			valueTask.put("taskTypeId", taskTypeId);
			valueTask.put("priorityId", cursor.getInt(cursor.getColumnIndex("priorityId")));
			valueTask.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
			valueTask.put("color", cursor.getString(cursor.getColumnIndex("color")));
			valueTask.put("task_state_label", cursor.getString(cursor.getColumnIndex("task_state_label")));
			valueTask.put("logic_id", cursor.getInt(cursor.getColumnIndex("logic_id")));
			final long rv = cursor.getLong(cursor.getColumnIndex("rv"));
			if (rv > 0) {
				valueTask.put("rv", new Date(rv));
				
				if(date != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(rv);
					
					valueTask.put("calendarModeFormattedRv", CalendarUtils.isSameDay(date, cal) ? CalendarUtils.RV_FORMAT_SHORT.format(new Date(rv)) : CalendarUtils.RV_FORMAT.format(new Date(rv)));
				}
			}

			String rowGroupByValue = null;
			if (!isBlankOrNull(groupBy)) {
				rowGroupByValue = cursor.getString(cursor.getColumnIndex("groupByValue"));
	
				if (groupBy.startsWith("properties.")) {
					String propertyName = groupBy.substring(groupBy.indexOf(".") + 1);
					PropertyDefinition prop = propDefMap.get(String.format("%s-%d", propertyName, valueTask.get("taskTypeId")));
					if (prop == null) {
						prop = fetchPropertyDefinition(propertyName, (Integer) valueTask.get("taskTypeId"));
						if (prop != null)
							propDefMap.put(String.format("%s-%d", propertyName, valueTask.get("taskTypeId")), prop);
					}
	
					if (prop != null)
						rowGroupByValue = formatProperty(prop, rowGroupByValue, ctx);
				}

				if("rv".equalsIgnoreCase(groupBy) && !isBlankOrNull(rowGroupByValue)) {
					rowGroupByValue = DF.format(new Date(Long.parseLong(rowGroupByValue)));
				}
				
				// filter by group by field
				if (!isBlankOrNull(groupByValue) && (isBlankOrNull(rowGroupByValue) && !"N/A".equals(groupByValue)
						|| !isBlankOrNull(rowGroupByValue) && !rowGroupByValue.equals(groupByValue))) {
					continue;
				}
			}

			List<String> textLabelList = new ArrayList<String>(Arrays.asList(new String[] { cursor.getString(cursor.getColumnIndex("label1")),
					cursor.getString(cursor.getColumnIndex("label2")), cursor.getString(cursor.getColumnIndex("label3")) }));
			for (int i = 0; i < textLabelList.size(); i++) {
				// load property definition if necessary
				if (metaLabels.get(i).startsWith("properties.")) {
					String propertyName = metaLabels.get(i).substring(metaLabels.get(i).indexOf(".") + 1);
					PropertyDefinition prop = propDefMap.get(String.format("%s-%d", propertyName, valueTask.get("taskTypeId")));
					if (prop == null) {
						prop = fetchPropertyDefinition(propertyName, (Integer) valueTask.get("taskTypeId"));
						if (prop != null)
							propDefMap.put(String.format("%s-%d", propertyName, valueTask.get("taskTypeId")), prop);
					}

					if (prop != null)
						textLabelList.set(i, formatProperty(prop, textLabelList.get(i), ctx));
				}

				valueTask.put(String.format("label%d", i + 1), textLabelList.get(i));
			}

			if (cursor.getLong(cursor.getColumnIndex("opened")) > 0)
				valueTask.put("opened", new Date(cursor.getLong(cursor.getColumnIndex("opened"))));

			valueTask.put("hrID", cursor.getLong(cursor.getColumnIndex("hr_id")));
			valueTask.put("task_type_icon", cursor.getString(cursor.getColumnIndex("task_type_icon")));
			valueTask.put("task_type_label", cursor.getString(cursor.getColumnIndex("task_type_label")));

			valueTask.put("clientAddress", transformCursorToAddress(cursor, "client"));
			valueTask.put("nodeAddress", transformCursorToAddress(cursor, "node"));

			for (Map<String, Object> sort : sorts) {
				String sqlName = (String) sort.get("alias");
				if(!sqlName.equals("rv") && !sqlName.equals("opened")) {
					valueTask.put(sqlName, cursor.getString(cursor.getColumnIndex(sqlName)));
				}
			}

			if (!isBlankOrNull(groupBy)) {
				if (isBlankOrNull(rowGroupByValue))
					rowGroupByValue = "N/A";
				
				valueTask.put("groupByValue", rowGroupByValue);
			} else {
				valueTask.put("groupByValue", null);
			}
				
			tasks.add(valueTask);
		}

		cursor.close();

		if (!isBlankOrNull(sortExpression)) {
			Collections.sort(tasks, new Comparator<HashMap>() {

				@Override
				public int compare(final HashMap lhs, final HashMap rhs) {

					if (lhs == null && rhs != null)
						return -1;
					else if (rhs == null && lhs != null)
						return 1;

					for (Map<String, Object> sort : sorts) {
						final int direction = (Integer) sort.get("direction");
						SORT_TYPE sortType = (SORT_TYPE) sort.get("sortType");
						final String sqlName = (String) sort.get("alias");
						
						final Serializable lhsData = (Serializable) lhs.get(sqlName);
						final Serializable rhsData = (Serializable) rhs.get(sqlName);
						
						if (lhsData == null && rhsData != null)
							return -1 * direction;
						else if (rhsData == null && lhsData != null)
							return 1 * direction;
						else if(lhsData == null && rhsData == null) 
							continue;

						double diff = -1;
						if (lhsData instanceof String) {
							if(sortType == null)
								sortType = SORT_TYPE.STRING;
							
							switch (sortType) {
								case BOOL:
									boolean leftValue = "true".equalsIgnoreCase((String)lhsData);
									boolean rightValue = "true".equalsIgnoreCase((String)rhsData);
									if(leftValue == rightValue) {
										diff = 0;
										break;
									} else if(leftValue && !rightValue) {
										diff = -1;
										break;
									} else {
										diff = 1;
										break;
									}
								case DOUBLE:
									Double lhsNumberValue = Utils.parseDouble((String)lhsData);
									Double rhsNumberValue = Utils.parseDouble((String)rhsData);
									if(lhsNumberValue == null && rhsNumberValue != null) {
										diff = -1;
										break;
									} else if(lhsNumberValue != null && rhsNumberValue == null) {
										diff = 1;
										break;
									} else if(lhsNumberValue == null && rhsNumberValue == null) {
										diff = 0;
										break;
									}
									
									diff = lhsNumberValue - rhsNumberValue;
									
									break;
								default:
									diff = ((String)lhsData).compareTo((String)rhsData);
									break;
							}
						} else if (lhsData instanceof Long) {
							diff = ((Long)lhsData) - ((Long)rhsData);
						} else if (lhsData instanceof Integer) {
							diff = ((Integer)lhsData) - ((Integer)rhsData);
						} else if (lhsData instanceof Float) {
							diff = ((Float)lhsData) - ((Float)rhsData);
						} else if (lhsData instanceof Double) {
							diff = ((Double)lhsData) - ((Double)rhsData);
						} else if (lhsData instanceof Date) {
							diff = ((Date)lhsData).getTime() - ((Date)rhsData).getTime();
						} else {
							diff = String.valueOf(lhsData).compareTo(String.valueOf(rhsData));
						}

						if (diff == 0)
							continue;
						else if (diff > 0)
							return 1 * direction;

						return -1 * direction;
					}

					return 0;
				}
			});
		}
		
		return tasks;
	}

	private static String[] withArgs(List<String> leading, String... trailing) {
		List<String> all = new ArrayList<String>(leading);
		all.addAll(Arrays.asList(trailing));
		return all.toArray(new String[all.size()]);
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private String getDBFieldNameFor(String wsFieldName) {
		
		String sqlFieldName = wsMapping.get(wsFieldName);

		if (isBlankOrNull(sqlFieldName)) {
			return "''";
		}

	 	return sqlFieldName;
	}
	
	private PropertyDefinition fetchPropertyDefinition(String propertyName, int taskTypeId) {
		Cursor cursor = db.query(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null, "(? = '0' or task_type_id = ?) AND name = ?", new String[] {String.valueOf(taskTypeId), String.valueOf(taskTypeId), propertyName}, null, null, null);
		PropertyDefinition pd = null;
		if (cursor.moveToNext()) {
			pd = transformCursorToPropertyDefinition(cursor);
		}
		
		cursor.close();
		
		return pd;
	}
	
	private SORT_TYPE getSortTypeForWidget(String widget) {
		if("date".equalsIgnoreCase(widget) || "time".equalsIgnoreCase(widget) || "datetime".equalsIgnoreCase(widget) || "currency".equalsIgnoreCase(widget) || "float".equalsIgnoreCase(widget) || "integer".equalsIgnoreCase(widget)) {
			return SORT_TYPE.DOUBLE;
		} else if ("boolean".equalsIgnoreCase(widget)) {
			return SORT_TYPE.BOOL;
		}
		
		return SORT_TYPE.STRING;
	}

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
			List<Task> taskList = getTaskQuery("uid=?", new String[]{uid}, 1);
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
			return getTaskItemList((Task) get(taskRef));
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
			HumanResourceAttachment hrAtt = null;
			if(c.moveToNext()) {
				hrAtt = transformCursorToHumanResourceAttachment(c);
			}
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
						return c.getCount() > 0;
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

		return getInternalId(RecordsUtils.createRecordRef(record));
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

    private long getInternalTaskItemListIdFromItem(long id) {
        long internal_task_item_list_id = 0;
        Cursor c = db.query(RecordType.TASK.toString() + "_ITEMS", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.getCount() > 0) {
            c.moveToNext();
            internal_task_item_list_id = c.getLong(c.getColumnIndex("internal_task_item_list_id"));
        }
        c.close();
        return internal_task_item_list_id;
    }

    private void savePropertyOptionsList(PropertyOptionsList pol) {
        ContentValues v = new ContentValues();
        for (String option : pol.getOptions().getValue()) {
            v.put("property_options_list_id", pol.getId());
            v.put("option", option);
            db.insert(ProgressionDbHelper.PROP_OPTIONS, null, v);
        }
    }

    private void saveLocalizablePropertyOptionsList(LocalizablePropertyOptionsList pol) {
        ContentValues v = new ContentValues();
        for (LocalizablePropertyOption option : (List<LocalizablePropertyOption>) (List) pol.getOptions().getRecord()) {
            String value = option.getValue();
            String label = option.getLabel();

            v.put("localizable_property_options_list_id", pol.getId());
            v.put("value", value);
            v.put("label", label);
            db.insert(ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS, null, v);
        }
    }

    public long saveResource(Resource resource) {
        synchronized (this) {
            long internalId = this.getInternalId(resource);
            boolean update = internalId > 0;
            ContentValues v = new ContentValues();
            v.put("uid", resource.getUID());
            if (resource.getId() != null && resource.getId() > 0)
                v.put("resource_id", resource.getId());
            v.put("label", resource.getLabel());
            v.put("label_search", Utils.replaceAccents(resource.getLabel()));
            v.put("resource_type_id", resource.getTypeRef().getId());
            if (resource.getRemoved() != null)
                v.put("removed", resource.getRemoved().getTime());
            else
                v.putNull("removed");
            if (resource.getClientRef() != null) {
                v.put("client_label", resource.getClientRef().getLabel());
                v.put("client_id", resource.getClientRef().getId());
            } else {
                v.putNull("client_label");
                v.putNull("client_id");
            }
            if (resource.getNodeRef() != null) {
                v.put("node_label", resource.getNodeRef().getLabel());
                v.put("node_id", resource.getNodeRef().getId());
            } else {
                v.putNull("node_label");
                v.putNull("node_id");
            }
            if (resource.getHumanResourceRef() != null) {
                v.put("hr_label", resource.getHumanResourceRef().getLabel());
                v.put("hr_id", resource.getHumanResourceRef().getId());
            } else {
                v.putNull("hr_label");
                v.putNull("hr_id");
            }

            if (update) {
                db.update(RecordType.RESOURCE.toString(), v, "_id=?", new String[]{String.valueOf(internalId)});
            } else {
                internalId = db.insert(RecordType.RESOURCE.toString(), null, v);
            }

            if (update) {
                db.delete(RecordType.RESOURCE.toString() + "_PROPERTIES", "internal_resource_id=?", new String[]{String.valueOf(internalId)});
            }

            for (Property property : resource.getProperties().getProperty()) {
                if (property != null
                        && !GenericValidator.isBlankOrNull(property.getName())
                        && property.getValue() != null
                        && !GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
                    ContentValues vp = new ContentValues(3);
                    vp.put("internal_resource_id", internalId);
                    vp.put("name", property.getName());
                    vp.put("value", property.getValue().toString());
                    vp.put("value_search", Utils.replaceAccents(property.getValue().toString()));
                    db.insert(RecordType.RESOURCE.toString() + "_PROPERTIES", null, vp);
                }
            }
            return internalId;
        }
    }

    public long saveClient(Client client) {
        synchronized (this) {
            long internalId = this.getInternalId(client);
            boolean update = internalId > 0;
            ContentValues v = new ContentValues();
            v.put("uid", client.getUID());
            if (client.getId() != null && client.getId() > 0)
                v.put("client_id", client.getId());
            v.put("label", client.getLabel());
            v.put("label_search", Utils.replaceAccents(client.getLabel()));
            if (client.getTaxConfigRef() != null) {
                v.put("tax_config_id", client.getTaxConfigRef().getId());
            } else {
                v.putNull("tax_config_id");
            }
            if (client.getProductPriceListRef() != null) {
                v.put("product_price_list_id", client.getProductPriceListRef().getId());
            } else {
                v.putNull("product_price_list_id");
            }
            if (client.getRemoved() != null) {
                v.put("removed", client.getRemoved().getTime());
            } else {
                v.putNull("removed");
            }
            if (!GenericValidator.isBlankOrNull(client.getLang())) {
                v.put("lang", client.getLang());
            } else {
                v.putNull("lang");
            }
            if (client.getRebate() == null) {
                v.putNull("rebate");
            } else {
                v.put("rebate", client.getRebate());
            }
            v.put("client_type_id", client.getTypeRef().getId());
            if (client.getAddress() != null) {
                v.put("address", client.getAddress().getAddress());
                v.put("address_search", Utils.replaceAccents(client.getAddress().getAddress()));
                v.put("app", client.getAddress().getApp());
                v.put("city", client.getAddress().getCity());
                v.put("city_search", Utils.replaceAccents(client.getAddress().getCity()));
                v.put("province", client.getAddress().getProvince());
                v.put("province_search", Utils.replaceAccents(client.getAddress().getProvince()));
                v.put("postal_code", client.getAddress().getPostalCode());
                v.put("postal_code_search", Utils.replaceAccents(client.getAddress().getPostalCode()));
                v.put("country", client.getAddress().getCountry());
                v.put("country_search", Utils.replaceAccents(client.getAddress().getCountry()));
                v.put("phone", client.getAddress().getPhone());
                v.put("phone_search", Utils.replaceAccents(client.getAddress().getPhone()));
                v.put("fax", client.getAddress().getFax());
                v.put("fax_search", Utils.replaceAccents(client.getAddress().getFax()));
                v.put("email", client.getAddress().getEmail());
                v.put("email_search", Utils.replaceAccents(client.getAddress().getEmail()));
                if (client.getAddress().getPosition() != null) {
                    v.put("latitude", client.getAddress().getPosition().getLatitude());
                    v.put("longitude", client.getAddress().getPosition().getLongitude());
                } else {
                    v.putNull("latitude");
                    v.putNull("longitude");
                }
            } else {
                String[] addressFields = new String[] { "address", "app", "city", "province", "postal_code", "country", "latitude", "longitude", "phone", "fax", "email" };
                for (String cn : addressFields)
                    v.putNull(cn);
                for (String cn : EntitySearchActivity.LOCAL_ADDRESS_FIELDS)
                    v.putNull(cn);
            }
            if (client.getPrimaryContactRef() != null) {
                v.put("primary_contact_id", client.getPrimaryContactRef().getId());
                v.put("primary_contact_label", client.getPrimaryContactRef().getLabel());
            } else {
                v.putNull("primary_contact_id");
                v.putNull("primary_contact_label");
            }
            v.put("override_mandatory_signature", client.isOverrideMandatorySignature());

            if (update) {
                db.update(RecordType.CLIENT.toString(), v, "_id=?", new String[]{String.valueOf(internalId)});
            } else {
                internalId = db.insert(RecordType.CLIENT.toString(), null, v);
            }

            if (update) {
                db.delete(RecordType.CLIENT.toString() + "_PROPERTIES", "internal_client_id=?", new String[]{String.valueOf(internalId)});
            }
            if (client.getProperties() != null)
                for (Property property : client.getProperties().getProperty()) {
                    if (property != null
                            && !GenericValidator.isBlankOrNull(property.getName())
                            && property.getValue() != null
                            && !GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
                        ContentValues vp = new ContentValues(3);
                        vp.put("internal_client_id", internalId);
                        vp.put("name", property.getName());
                        vp.put("value", property.getValue().toString());
                        vp.put("value_search", Utils.replaceAccents(property.getValue().toString()));
                        db.insert(RecordType.CLIENT.toString() + "_PROPERTIES", null, vp);
                    }
                }
            if (update) {
                db.delete(RecordType.CLIENT.toString() + "_METAS", "internal_client_id=?", new String[]{String.valueOf(internalId)});
            }
            if (client.getMetas() != null)
                for (Property metas : client.getMetas().getProperty()) {
                    if (metas != null
                            && !GenericValidator.isBlankOrNull(metas.getName())
                            && metas.getValue() != null
                            && !GenericValidator.isBlankOrNull(String.valueOf(metas.getValue()))) {
                        ContentValues vp = new ContentValues(3);
                        vp.put("internal_client_id", internalId);
                        vp.put("name", metas.getName());
                        vp.put("value", metas.getValue().toString());
                        db.insert(RecordType.CLIENT.toString() + "_METAS", null, vp);
                    }
                }
            return internalId;
        }
    }

    public long saveNode(Node node) {
        synchronized (this) {
            long internalId = this.getInternalId(node);
            boolean update = internalId > 0;
            ContentValues v = new ContentValues();
            v.put("uid", node.getUID());
            if (node.getId() != null && node.getId() > 0)
                v.put("node_id", node.getId());
            if (node.getClientRef() != null) {
                v.put("client_id", node.getClientRef().getId());
                if (!GenericValidator.isBlankOrNull(node.getClientRef().getUID())) {
                    v.put("client_uid", node.getClientRef().getUID());
                } else {
                    v.putNull("client_uid");
                }
                if (!GenericValidator.isBlankOrNull(node.getClientRef().getLabel())) {
                    v.put("client_label", node.getClientRef().getLabel());
                } else {
                    v.putNull("client_label");
                }
            } else {
                v.putNull("client_id");
                v.putNull("client_uid");
                v.putNull("client_label");
            }
            v.put("label", node.getLabel());
            v.put("label_search", Utils.replaceAccents(node.getLabel()));
            if (node.getRemoved() != null) {
                v.put("removed", node.getRemoved().getTime());
            } else {
                v.putNull("removed");
            }
            v.put("node_type_id", node.getTypeRef().getId());
            if (node.getAddress() != null) {
                v.put("address", node.getAddress().getAddress());
                v.put("address_search", Utils.replaceAccents(node.getAddress().getAddress()));
                v.put("app", node.getAddress().getApp());
                v.put("city", node.getAddress().getCity());
                v.put("city_search", Utils.replaceAccents(node.getAddress().getCity()));
                v.put("province", node.getAddress().getProvince());
                v.put("province_search", Utils.replaceAccents(node.getAddress().getProvince()));
                v.put("postal_code", node.getAddress().getPostalCode());
                v.put("postal_code_search", Utils.replaceAccents(node.getAddress().getPostalCode()));
                v.put("country", node.getAddress().getCountry());
                v.put("country_search", Utils.replaceAccents(node.getAddress().getCountry()));
                v.put("phone", node.getAddress().getPhone());
                v.put("phone_search", Utils.replaceAccents(node.getAddress().getPhone()));
                v.put("fax", node.getAddress().getFax());
                v.put("fax_search", Utils.replaceAccents(node.getAddress().getFax()));
                v.put("email", node.getAddress().getEmail());
                v.put("email_search", Utils.replaceAccents(node.getAddress().getEmail()));
                if (node.getAddress().getPosition() != null) {
                    v.put("latitude", node.getAddress().getPosition().getLatitude());
                    v.put("longitude", node.getAddress().getPosition().getLongitude());
                } else {
                    v.putNull("latitude");
                    v.putNull("longitude");
                }
            } else {
                String[] addressFields = new String[] { "address", "app", "city", "province", "postal_code", "country", "latitude", "longitude", "phone", "fax", "email" };
                for (String cn : addressFields)
                    v.putNull(cn);
                for (String cn : EntitySearchActivity.LOCAL_ADDRESS_FIELDS)
                    v.putNull(cn);
            }
            if (node.getPrimaryContactRef() != null) {
                v.put("primary_contact_id", node.getPrimaryContactRef().getId());
                v.put("primary_contact_label", node.getPrimaryContactRef().getLabel());
            } else {
                v.putNull("primary_contact_id");
                v.putNull("primary_contact_label");
            }
            v.put("override_mandatory_signature", node.isOverrideMandatorySignature());

            if (update) {
                db.update(RecordType.NODE.toString(), v, "_id=?", new String[]{String.valueOf(internalId)});
            } else {
                internalId = db.insert(RecordType.NODE.toString(), null, v);
            }

            if (update) {
                db.delete(RecordType.NODE.toString() + "_PROPERTIES", "internal_node_id=?", new String[]{String.valueOf(internalId)});
            }
            if (node.getProperties() != null)
                for (Property property : node.getProperties().getProperty()) {
                    if (property != null
                            && !GenericValidator.isBlankOrNull(property.getName())
                            && property.getValue() != null
                            && !GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
                        ContentValues vp = new ContentValues(3);
                        vp.put("internal_node_id", internalId);
                        vp.put("name", property.getName());
                        vp.put("value", property.getValue().toString());
                        db.insert(RecordType.NODE.toString() + "_PROPERTIES", null, vp);
                    }
                }
            if (update) {
                db.delete(RecordType.NODE.toString() + "_METAS", "internal_node_id=?", new String[]{String.valueOf(internalId)});
            }
            if (node.getMetas() != null)
                for (Property metas : node.getMetas().getProperty()) {
                    if (metas != null
                            && !GenericValidator.isBlankOrNull(metas.getName())
                            && metas.getValue() != null
                            && !GenericValidator.isBlankOrNull(String.valueOf(metas.getValue()))) {
                        ContentValues vp = new ContentValues(3);
                        vp.put("internal_node_id", internalId);
                        vp.put("name", metas.getName());
                        vp.put("value", metas.getValue().toString());
                        db.insert(RecordType.NODE.toString() + "_METAS", null, vp);
                    }
                }
            return internalId;
        }
    }

    public void saveContact(Contact contact) {
        synchronized (this) {
            ContentValues cv = new ContentValues(16);
            cv.put("id", contact.getId());
            cv.put("uid", contact.getUID());
            cv.put("label", contact.getLabel());
            if (contact.getAddress() != null) {
                cv.put("address", contact.getAddress().getAddress());
                cv.put("app", contact.getAddress().getApp());
                cv.put("city", contact.getAddress().getCity());
                cv.put("province", contact.getAddress().getProvince());
                cv.put("country", contact.getAddress().getCountry());
                cv.put("postal_code", contact.getAddress().getPostalCode());
                cv.put("phone", contact.getAddress().getPhone());
                cv.put("email", contact.getAddress().getEmail());
                cv.put("fax", contact.getAddress().getFax());
                if (contact.getAddress().getPosition() != null) {
                    cv.put("latitude", contact.getAddress().getPosition().getLatitude());
                    cv.put("longitude", contact.getAddress().getPosition().getLongitude());
                } else {
                    cv.putNull("longitude");
                    cv.putNull("latitude");
                }
            } else {
                String[] addressFields = new String[] { "address", "app", "city", "province", "country", "postal_code", "latitude", "longitude", "phone", "fax", "email" };
                for (String cn : addressFields)
                    cv.putNull(cn);
            }
            if (contact.getRemoved() != null) {
                cv.put("removed", contact.getRemoved().getTime());
            } else {
                cv.putNull("removed");
            }
            cv.put("cell", contact.getCell());
            cv.put("function", contact.getContactFunction());
            // update by uid, insert when no row exists yet
            int nb = db.update(ProgressionDbHelper.CONTACT, cv, "uid = ?", new String[]{contact.getUID()});
            if (nb == 0)
                db.insert(ProgressionDbHelper.CONTACT, null, cv);
        }
    }

    public Contact getContact(long id) {
        synchronized (this) {
            Contact contact = null;
            Cursor cursor = db.query(ProgressionDbHelper.CONTACT, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToNext())
                contact = transformCursorToContact(cursor);
            cursor.close();

            return contact;
        }
    }

    public Contact getContact(String uid) {
        synchronized (this) {
            Contact contact = null;
            Cursor cursor = db.query(ProgressionDbHelper.CONTACT, null, "uid = ?", new String[]{uid}, null, null, null);
            if (cursor.moveToNext())
                contact = transformCursorToContact(cursor);
            cursor.close();

            return contact;
        }
    }

    // primary contacts referenced by clients or nodes but not stored locally
    public List<RecordRef> getMissingContacts() {
        synchronized (this) {
            List<RecordRef> missingContacts = new ArrayList<RecordRef>();
            Cursor cursor = db.rawQuery(
                    "SELECT DISTINCT primary_contact_id FROM CLIENT WHERE primary_contact_id IS NOT NULL and primary_contact_id not in (select id from contact) " +
                            "union " +
                            "SELECT DISTINCT primary_contact_id FROM NODE WHERE primary_contact_id IS NOT NULL and primary_contact_id not in (select id from contact)"
                    , null);
            while (cursor.moveToNext()) {
                RecordRef rr = new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id")));
                missingContacts.add(rr);
            }
            cursor.close();
            return missingContacts;
        }
    }

    public void saveTaskResources(long internalTaskId, List<Long> internalResourceIds) {
        synchronized (this) {
            db.delete("TASK_RESOURCES", "internal_task_id=?", new String[]{String.valueOf(internalTaskId)});
            for (Long id : internalResourceIds) {
                ContentValues q = new ContentValues();
                q.put("internal_resource_id", id);
                q.put("internal_task_id", internalTaskId);
                db.insert("TASK_RESOURCES", null, q);
            }
        }
    }

    public void updateTaskState(Task task) {
        synchronized (this) {
            ContentValues v = new ContentValues();
            v.put("current_state_id", task.getCurrentState().getId());
            v.put("current_state_step_id", task.getCurrentState().getWorkflowStepRef().getId());
            v.put("current_state_timestamp", task.getCurrentState().getDatetime().getTime());
            db.update(RecordType.TASK.toString(), v, "uid=?", new String[]{task.getUID()});
        }
    }

    public void updateFieldValue(RecordRef recordRef, RecordField field) {
        synchronized (this) {
            if (recordRef == null || field == null) return;
            switch (recordRef.getType()) {
                case TASK:
                    updateTaskField(recordRef, field);
                    break;
                case TASK_ITEM:
                    updateTaskItemField(recordRef, field);
                    break;
                case TIME_ENTRY:
                    updateTimeEntryField(recordRef, field);
                    break;
                case HUMAN_RESOURCE:
                    updateHumanResource(recordRef, field);
                    break;
                case HUMAN_RESOURCE_SIGNATURE:
                    updateHumanResourceSignature(recordRef, field);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

	/**
	 * Save many fields in one call.
	 * 
	 * @param recordRef
	 *            the ref to the record
	 * @param fields
	 *            the fields to update
	 */
	public void updateFieldsValue(RecordRef recordRef, ArrayOfRecordField fields)
	{
		if(recordRef == null || fields == null) return;

		synchronized(this)
		{
			for(RecordField field : fields.getRecordField())
			{
				// Store the label under the property name and the id under the property name + ".id".
				if(field.getType() == RecordFieldType.PROPERTY && field.getValue() instanceof RecordRef)
				{
					RecordRef ref = ((RecordRef)field.getValue());
					updateFieldValue(recordRef, new RecordField(RecordFieldType.PROPERTY, field.getName(), ref.getLabel()));
					updateFieldValue(recordRef, new RecordField(RecordFieldType.PROPERTY, field.getName() + ".id", ref.getId()));
				}
				else
				{
					updateFieldValue(recordRef, field);
				}
			}
		}
	}

	private void updateTaskField(RecordRef recordRef, RecordField field)
	{
		synchronized(this)
		{
			String table = null;
			String whereClause = null;
			String[] whereArgs = null;
			long internalTaskId = getInternalId(recordRef);
			whereArgs = new String[]{String.valueOf(internalTaskId)};

			String idField = null;// column that receives the field value
			if(GenericValidator.isBlankOrNull(field.getName())) { throw new IllegalArgumentException("Field name mandatory !!!"); }

			if(field.getType() == null || field.getType() == RecordFieldType.FIELD)
			{
				table = RecordType.TASK.toString();
			}
			else if(field.getType() == RecordFieldType.PROPERTY)
			{
				table = RecordType.TASK.toString() + "_PROPERTIES";
			}
			else if(field.getType() == RecordFieldType.META)
			{
				table = RecordType.TASK.toString() + "_METAS";
			}
			else
			{
				throw new IllegalArgumentException("Invalid RecordFieldType" + field.getType().toString());
			}

			// find the table and the name column
			if(RecordType.TASK.toString().equals(table))
			{
				whereClause = "_id=?";
				idField = field.getName();
			}
			else
			{
				whereClause = "internal_task_id=? AND name=?";
				whereArgs = new String[]{String.valueOf(internalTaskId), field.getName()};
				idField = "value";
			}

			// update the task according to the field type, if no row was updated insert it (properties and metas only)
			ContentValues values = new ContentValues(1);

			if(field.getType() == RecordFieldType.FIELD)
			{
				idField = field.getName();

				if("id".equalsIgnoreCase(field.getName()))
				{
					idField = "task_id";
				}
				else if("index".equalsIgnoreCase(field.getName()))
				{
					idField = "idx";
				}
				else if("typeRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef typeRef = (RecordRef)field.getValue();
					values.put("task_type_id", typeRef.getId());
					if(!GenericValidator.isBlankOrNull(typeRef.getLabel()))
					{
						values.put("task_type_label", typeRef.getLabel());
					}
				}
				else if("priorityRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef priorityRef = (RecordRef)field.getValue();
					values.put("priority_id", priorityRef.getId());
					if(!GenericValidator.isBlankOrNull(priorityRef.getLabel()))
					{
						values.put("priority_label", priorityRef.getLabel());
					}
				}
				else if("currentState".equalsIgnoreCase(field.getName()))
				{
					if(!(field.getValue() instanceof TaskState))
					{
						throw new IllegalArgumentException("La valeur pour le champ currentState doit \u00eatre un TaskState");
					}
					values.put("current_state_id", ((TaskState)field.getValue()).getId());
					values.put("current_state_step_id", ((TaskState)field.getValue()).getWorkflowStepRef().getId());
					values.put("current_state_timestamp", ((TaskState)field.getValue()).getDatetime().getTime());
				}
				else if("primaryTagRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef primaryTagRef = (RecordRef)field.getValue();

					if(primaryTagRef != null)
					{
						values.put("primary_tag_id", primaryTagRef.getId());
						if(!GenericValidator.isBlankOrNull(primaryTagRef.getLabel()))
						{
							values.put("primary_tag_label", primaryTagRef.getLabel());
						}
					}
					else
					{
						values.putNull("primary_tag_id");
						values.putNull("primary_tag_label");
					}
				}
				else if("humanResourceRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef hrRef = ((RecordRef)field.getValue());
					values.put("hr_id", hrRef.getId());
					if(!GenericValidator.isBlankOrNull(hrRef.getLabel()))
					{
						values.put("hr_label", hrRef.getLabel());
					}
				}
				else if("signatureRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef signatureRef = (RecordRef)field.getValue();

					if(!GenericValidator.isBlankOrNull(signatureRef.getUID()))
					{
						values.put("signature_uid", signatureRef.getUID());
					}
					if(signatureRef.getId() > 0)
					{
						values.put("signature_id", signatureRef.getId());
					}
				}
				else if("signatureId".equalsIgnoreCase(field.getName()))
				{
					idField = "signature_id";
				}
				else if("signatureText".equalsIgnoreCase(field.getName()))
				{
					idField = "signature_text";
				}
				else if("signatureHRRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef signatureRef = (RecordRef)field.getValue();
					if(!GenericValidator.isBlankOrNull(signatureRef.getUID()))
					{
						values.put("signature_hr_uid", signatureRef.getUID());
					}
				}
				else if("signatureOtherRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef signatureRef = (RecordRef)field.getValue();
					if(!GenericValidator.isBlankOrNull(signatureRef.getUID()))
					{
						values.put("signature_other_uid", signatureRef.getUID());
					}
				}
				else if("signatureOtherText".equalsIgnoreCase(field.getName()))
				{
					idField = "signature_other_text";
				}
				else if("taxConfigRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef taxConfigRef = (RecordRef)field.getValue();

					if(taxConfigRef != null)
					{
						values.put("tax_config_id", taxConfigRef.getId());
						if(!GenericValidator.isBlankOrNull(taxConfigRef.getLabel()))
						{
							values.put("tax_config_label", taxConfigRef.getLabel());
						}
					}
					else
					{
						values.putNull("tax_config_id");
						values.putNull("tax_config_label");
					}
				}
				else if("productPriceListRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef productPriceListRef = (RecordRef)field.getValue();

					if(productPriceListRef != null)
					{
						values.put("product_price_list_id", productPriceListRef.getId());
						if(!GenericValidator.isBlankOrNull(productPriceListRef.getLabel()))
						{
							values.put("product_price_list_label", productPriceListRef.getLabel());
						}
					}
					else
					{
						values.putNull("product_price_list_id");
						values.putNull("product_price_list_label");
					}
				}
				else if("clientRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef clientRef = (RecordRef)field.getValue();
					if(clientRef != null)
					{
						values.put("client_id", clientRef.getId());
						values.put("client_uid", clientRef.getUID());
						if(!GenericValidator.isBlankOrNull(clientRef.getLabel()))
						{
							values.put("client", clientRef.getLabel());
						}
					}
					else
					{
						values.putNull("client_id");
						values.putNull("client_uid");
						values.putNull("client");
					}
				}
				else if("clientAddress".equalsIgnoreCase(field.getName()))
				{
					if(field.getValue() != null)
					{
						Address address = (Address)field.getValue();
						values.put("client_address", address.getAddress());
						values.put("client_app", address.getApp());
						values.put("client_city", address.getCity());
						values.put("client_province", address.getProvince());
						values.put("client_country", address.getCountry());
						values.put("client_postal_code", address.getPostalCode());
						values.put("client_phone", address.getPhone());
						values.put("client_fax", address.getFax());
						values.put("client_email", address.getEmail());
						if(address.getPosition() != null)
						{
							values.put("client_latitude", address.getPosition().getLatitude());
							values.put("client_longitude", address.getPosition().getLongitude());
						}
						else
						{
							values.putNull("client_latitude");
							values.putNull("client_longitude");
						}
					}
					else
					{
						values.putNull("client_address");
						values.putNull("client_app");
						values.putNull("client_city");
						values.putNull("client_province");
						values.putNull("client_country");
						values.putNull("client_postal_code");
						values.putNull("client_latitude");
						values.putNull("client_longitude");
						values.putNull("client_phone");
						values.putNull("client_fax");
						values.putNull("client_email");
					}
				}
				else if("nodeRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef nodeRef = (RecordRef)field.getValue();
					if(nodeRef != null)
					{
						values.put("node_id", nodeRef.getId());
						values.put("node_uid", nodeRef.getUID());
						if(!GenericValidator.isBlankOrNull(nodeRef.getLabel()))
						{
							values.put("node", nodeRef.getLabel());
						}
					}
					else
					{
						values.putNull("node_id");
						values.putNull("node_uid");
						values.putNull("node");
					}
				}
				else if("nodeAddress".equalsIgnoreCase(field.getName()))
				{
					if(field.getValue() != null)
					{
						Address address = (Address)field.getValue();
						values.put("node_address", address.getAddress());
						values.put("node_app", address.getApp());
						values.put("node_city", address.getCity());
						values.put("node_province", address.getProvince());
						values.put("node_country", address.getCountry());
						values.put("node_postal_code", address.getPostalCode());
						values.put("node_phone", address.getPhone());
						values.put("node_fax", address.getFax());
						values.put("node_email", address.getEmail());
						if(address.getPosition() != null)
						{
							values.put("node_latitude", address.getPosition().getLatitude());
							values.put("node_longitude", address.getPosition().getLongitude());
						}
						else
						{
							values.putNull("node_latitude");
							values.putNull("node_longitude");
						}
					}
					else
					{
						values.putNull("node_address");
						values.putNull("node_app");
						values.putNull("node_city");
						values.putNull("node_province");
						values.putNull("node_country");
						values.putNull("node_postal_code");
						values.putNull("node_latitude");
						values.putNull("node_longitude");
						values.putNull("node_phone");
						values.putNull("node_fax");
						values.putNull("node_email");
					}
				}
				else if("resourceRefs".equalsIgnoreCase(field.getName()))
				{
					updateTaskResources(recordRef, (ArrayOfRecordRef)field.getValue());
					return;
				}
				else if("helpers".equalsIgnoreCase(field.getName()))
				{
					saveTaskHelpers(recordRef.getUID(), (ArrayOfRecordRef)field.getValue());
					return;
				}
			}

			if((field.getType() != RecordFieldType.FIELD || !(field.getName().endsWith("Ref") || "clientAddress".equalsIgnoreCase(field.getName()) || "nodeAddress".equalsIgnoreCase(field.getName()))))
			{
				if(field.getValue() == null)
				{
					values.putNull(idField);
				}
				else if(field.getValue() instanceof Date)
				{
					values.put(idField, ((Date)field.getValue()).getTime());
				}
				else if(field.getValue() instanceof String)
				{
					values.put(idField, (String)field.getValue());
				}
				else if(field.getValue() instanceof Byte)
				{
					values.put(idField, (Byte)field.getValue());
				}
				else if(field.getValue() instanceof Short)
				{
					values.put(idField, (Short)field.getValue());
				}
				else if(field.getValue() instanceof Integer)
				{
					values.put(idField, (Integer)field.getValue());
				}
				else if(field.getValue() instanceof Long)
				{
					values.put(idField, (Long)field.getValue());
				}
				else if(field.getValue() instanceof Float)
				{
					values.put(idField, (Float)field.getValue());
				}
				else if(field.getValue() instanceof Double)
				{
					values.put(idField, (Double)field.getValue());
				}
				else if(field.getValue() instanceof Boolean)
				{
					values.put(idField, (Boolean)field.getValue());
				}
				else if(field.getValue() instanceof byte[])
				{
					values.put(idField, (byte[])field.getValue());
				}
			}

			if(db.update(table, values, whereClause, whereArgs) == 0 && field.getType() != RecordFieldType.FIELD)
			{
				values.put("internal_task_id", internalTaskId);
				values.put("name", field.getName());
				db.insert(table, null, values);
			}
		}
	}

	public void setAllRemoved(RecordType recordType)
	{
		if(recordType != RecordType.CLIENT && recordType != RecordType.NODE && recordType != RecordType.RESOURCE) { throw new IllegalArgumentException("Only Client, Node or Resource allowed"); }

		Date removed = new Date();

		ContentValues values = new ContentValues(1);
		values.put("removed", removed.getTime());

		db.update(recordType.toString(), values, null, null);
	}

	private void updateTaskItemField(RecordRef recordRef, RecordField field)
	{
		String table = null;
		String whereClause = null;
		String[] whereArgs = null;
		long internalTaskItemId = getInternalId(recordRef);

		String idField = null;// column that receives the field value

		if(GenericValidator.isBlankOrNull(field.getName())) { throw new IllegalArgumentException("Field name mandatory !!!"); }

		if(field.getType() == null || field.getType() == RecordFieldType.FIELD)
		{
			table = RecordType.TASK.toString() + "_ITEMS";
		}
		else if(field.getType() == RecordFieldType.PROPERTY)
		{
			table = RecordType.TASK.toString() + "_ITEMS_PROPERTIES";
		}
		else if(field.getType() == RecordFieldType.META)
		{
			table = RecordType.TASK.toString() + "_ITEMS_METAS";
		}
		else
		{
			throw new IllegalArgumentException("Invalid RecordFieldType" + field.getType().toString());
		}

		// find the table and the name column
		if((RecordType.TASK.toString() + "_ITEMS").equals(table))
		{
			whereClause = "_id=?";
			whereArgs = new String[]{String.valueOf(internalTaskItemId)};
			idField = field.getName();
		}
		else
		{
			whereClause = "internal_task_item_id=? AND name=?";
			whereArgs = new String[]{String.valueOf(internalTaskItemId), field.getName()};
			idField = "value";
		}

		// update the task item according to the field type, if no row was updated insert it (properties and metas only)
		ContentValues values = new ContentValues(1);

		if(field.getType() == RecordFieldType.FIELD)
		{
			idField = field.getName();

			if("id".equalsIgnoreCase(field.getName()))
			{
				idField = "task_item_id";
			}
			else if("taskItemTypeRef".equalsIgnoreCase(field.getName()))
			{
				if(field.getValue() != null)
				{
					RecordRef taskItemTypeRef = (RecordRef)field.getValue();
					values.put("task_item_type_id", taskItemTypeRef.getId());
				}
				else
				{
					values.putNull("task_item_type_id");
				}
			}
			else if("taxConfigRef".equalsIgnoreCase(field.getName()))
			{
				if(field.getValue() != null)
				{
					RecordRef taxConfigRef = (RecordRef)field.getValue();
					values.put("tax_config_id", taxConfigRef.getId());
					values.put("tax_config_label", taxConfigRef.getLabel());
				}
				else
				{
					values.putNull("tax_config_id");
					values.putNull("tax_config_label");
				}
			}
		}

		if((field.getType() == RecordFieldType.FIELD && (field.getName().endsWith("Ref"))) == false)
		{

			if(field.getValue() == null)
			{
				if(field.getType() == RecordFieldType.PROPERTY || field.getType() == RecordFieldType.META)
				{
					values.put(idField, "");
				}
				else
				{
					values.putNull(idField);
				}
			}
			if(field.getValue() instanceof Date)
			{
				values.put(idField, ((Date)field.getValue()).getTime());
			}
			if(field.getValue() instanceof String)
			{
				values.put(idField, (String)field.getValue());
			}
			if(field.getValue() instanceof Byte)
			{
				values.put(idField, (Byte)field.getValue());
			}
			if(field.getValue() instanceof Short)
			{
				values.put(idField, (Short)field.getValue());
			}
			if(field.getValue() instanceof Integer)
			{
				values.put(idField, (Integer)field.getValue());
			}
			if(field.getValue() instanceof Long)
			{
				values.put(idField, (Long)field.getValue());
			}
			if(field.getValue() instanceof Float)
			{
				values.put(idField, (Float)field.getValue());
			}
			if(field.getValue() instanceof Double)
			{
				values.put(idField, (Double)field.getValue());
			}
			if(field.getValue() instanceof Boolean)
			{
				values.put(idField, (Boolean)field.getValue());
			}
			if(field.getValue() instanceof byte[])
			{
				values.put(idField, (byte[])field.getValue());
			}

		}

		if(db.update(table, values, whereClause, whereArgs) == 0 && field.getType() != RecordFieldType.FIELD)
		{
			values.put("internal_task_item_list_id", getInternalTaskItemListIdFromItem(internalTaskItemId));
			values.put("internal_task_item_id", internalTaskItemId);
			values.put("name", field.getName());
			db.insert(table, null, values);
		}

	}

	/**
	 * Replace the task resources with the given ones.
	 * 
	 * @param recordRef
	 *            the task recordRef.
	 * @param resources
	 *            the new resources.
	 */
	public void updateTaskResources(RecordRef recordRef, ArrayOfRecordRef resources)
	{
		synchronized(this)
		{
			long internalTaskId = getInternalId(recordRef);
			List<Long> resourceIds = new ArrayList<Long>();
			if(resources != null && resources.getRecordRef().isEmpty() == false)
			{
				for(RecordRef resourceRef : resources.getRecordRef())
				{
					resourceIds.add(getInternalId(resourceRef));
				}
			}
			saveTaskResources(internalTaskId, resourceIds);
		}
	}

	private void updateHumanResource(RecordRef recordRef, RecordField field)
	{
		synchronized(this)
		{
			if("signatureRef".equals(field.getName()) == false) { throw new IllegalArgumentException("Unsupported HumanResource Field"); }
			RecordRef signatureRef = (RecordRef)field.getValue();

			ContentValues values = new ContentValues(1);

			String[] whereArgs = new String[1];
			whereArgs[0] = String.valueOf(recordRef.getId());
			values.put("signature_id", signatureRef.getId());
			db.update(RecordType.HUMAN_RESOURCE.toString(), values, "_id=?", whereArgs);
		}
	}

	private void updateHumanResourceSignature(RecordRef recordRef, RecordField field)
	{
		synchronized(this)
		{
			ContentValues values = new ContentValues(1);
			String[] whereArgs = new String[1];
			whereArgs[0] = String.valueOf(recordRef.getUID());
			long id = (Long)field.getValue();
			values.put("id", id);
			db.update(RecordType.HUMAN_RESOURCE_SIGNATURE.toString(), values, "uid=?", whereArgs);
		}
	}

    public synchronized boolean saveTask(Task task, boolean saveinvoices) {
        Boolean result = false;
        long id = getInternalId(task);
        if (id > 0) {
            result = true;
        }

        ContentValues contentValues = new ContentValues();
        if (task.getId() != null && task.getId() > 0)
            contentValues.put("task_id", task.getId());
        if (!GenericValidator.isBlankOrNull(task.getCode()))
            contentValues.put("code", task.getCode());
        contentValues.put("summary", task.getSummary());
        contentValues.put("description", task.getDescription());
        contentValues.put("duration", task.getDuration());
        if (task.getRv() != null) {
            contentValues.put("rv", task.getRv().getTime());
        } else {
            contentValues.putNull("rv");
        }
        contentValues.put("task_type_id", task.getTypeRef().getId());
        contentValues.put("task_type_label", task.getTypeRef().getLabel());
        contentValues.put("idx", task.getIndex());
        contentValues.put("priority_id", task.getPriorityRef().getId());
        contentValues.put("priority_label", task.getPriorityRef().getLabel());
        if (task.getHumanResourceRef() != null) {
            contentValues.put("hr_id", task.getHumanResourceRef().getId());
            contentValues.put("hr_label", task.getHumanResourceRef().getLabel());
        } else {
            contentValues.put("hr_id", 0);
            contentValues.put("hr_label", (String) null);
        }
        contentValues.put("override_mandatory_signature", task.isOverrideMandatorySignature());
        if (task.getPrimaryTagRef() != null) {
            contentValues.put("primary_tag_id", task.getPrimaryTagRef().getId());
            contentValues.put("primary_tag_label",
                    task.getPrimaryTagRef().getLabel());
        }
        if (task.getClientRef() != null && task.getClientRef().getLabel() != null) {
            contentValues.put("client", task.getClientRef().getLabel());
            if (task.getClientRef().getId() > 0) {
                contentValues.put("client_id", task.getClientRef().getId());
            } else {
                contentValues.putNull("client_id");
            }
            if (!GenericValidator.isBlankOrNull(task.getClientRef().getUID())) {
                contentValues.put("client_uid", task.getClientRef().getUID());
            } else {
                contentValues.putNull("client_uid");
            }
        } else {
            contentValues.putNull("client");
            contentValues.putNull("client_id");
            contentValues.putNull("client_uid");
        }

        if (task.getClientAddress() != null) {
            contentValues.put("client_address",
                    task.getClientAddress().getAddress());
            contentValues.put("client_app", task.getClientAddress().getApp());
            contentValues.put("client_city", task.getClientAddress().getCity());
            contentValues.put("client_province",
                    task.getClientAddress().getProvince());
            contentValues.put("client_country",
                    task.getClientAddress().getCountry());
            contentValues.put("client_postal_code",
                    task.getClientAddress().getPostalCode());
            contentValues.put("client_phone", task.getClientAddress().getPhone());
            contentValues.put("client_fax", task.getClientAddress().getFax());
            contentValues.put("client_email", task.getClientAddress().getEmail());
            if (task.getClientAddress().getPosition() != null) {
                contentValues.put("client_latitude", task.getClientAddress()
                        .getPosition().getLatitude());
                contentValues.put("client_longitude", task.getClientAddress()
                        .getPosition().getLongitude());
            } else {
                contentValues.putNull("client_latitude");
                contentValues.putNull("client_longitude");
            }
        } else {
            contentValues.putNull("client_address");
            contentValues.putNull("client_app");
            contentValues.putNull("client_city");
            contentValues.putNull("client_province");
            contentValues.putNull("client_country");
            contentValues.putNull("client_postal_code");
            contentValues.putNull("client_latitude");
            contentValues.putNull("client_longitude");
            contentValues.putNull("client_phone");
            contentValues.putNull("client_fax");
            contentValues.putNull("client_email");
        }

        if (task.getNodeRef() != null && task.getNodeRef().getLabel() != null) {
            contentValues.put("node", task.getNodeRef().getLabel());
            if (task.getNodeRef().getId() > 0) {
                contentValues.put("node_id", task.getNodeRef().getId());
            }
            if (!GenericValidator.isBlankOrNull(task.getNodeRef().getUID())) {
                contentValues.put("node_uid", task.getNodeRef().getUID());
            }
        } else {
            contentValues.putNull("node");
            contentValues.putNull("node_id");
            contentValues.putNull("node_uid");
        }

        if (task.getNodeAddress() != null) {
            contentValues.put("node_address",
                    task.getNodeAddress().getAddress());
            contentValues.put("node_app", task.getNodeAddress().getApp());
            contentValues.put("node_city", task.getNodeAddress().getCity());
            contentValues.put("node_province", task.getNodeAddress().getProvince());
            contentValues.put("node_country", task.getNodeAddress().getCountry());
            contentValues.put("node_postal_code",task.getNodeAddress().getPostalCode());
            if(task.getNodeAddress().getPosition()!=null){
                contentValues.put("node_latitude",task.getNodeAddress().getPosition().getLatitude());
                contentValues.put("node_longitude",task.getNodeAddress().getPosition().getLongitude());
            }else{
            	contentValues.putNull("node_latitude");
                contentValues.putNull("node_longitude");
            }
            contentValues.put("node_phone", task.getNodeAddress().getPhone());
            contentValues.put("node_fax", task.getNodeAddress().getFax());
            contentValues.put("node_email", task.getNodeAddress().getEmail());
        } else {
            contentValues.putNull("node_address");
            contentValues.putNull("node_app");
            contentValues.putNull("node_city");
            contentValues.putNull("node_province");
            contentValues.putNull("node_country");
            contentValues.putNull("node_postal_code");
            contentValues.putNull("node_latitude");
            contentValues.putNull("node_longitude");
            contentValues.putNull("node_phone");
            contentValues.putNull("node_fax");
            contentValues.putNull("node_email");
        }
        if(task.getTaxConfigRef()!=null){
            contentValues.put("tax_config_id", task.getTaxConfigRef().getId());
            contentValues.put("tax_config_label",task.getTaxConfigRef().getLabel());
        }else{
            contentValues.putNull("tax_config_label");
            contentValues.putNull("tax_config_id");
        }
        if(task.getProductPriceListRef()!=null){
            contentValues.put("product_price_list_id", task.getProductPriceListRef().getId());
            contentValues.put("product_price_list_label",task.getProductPriceListRef().getLabel());
        }else{
            contentValues.putNull("product_price_list_id");
            contentValues.putNull("product_price_list_label");
        }
        contentValues.put("signature_text",task.getSignatureText());
        if(task.getSignatureRef()!=null){
            contentValues.put("signature_uid", task.getSignatureRef().getUID());
            contentValues.put("signature_id", task.getSignatureRef().getId());
        }else{
            contentValues.putNull("signature_uid");
            contentValues.putNull("signature_id");
        }
        contentValues.put("signature_other_text",
                task.getSignatureOtherText());
        if (task.getSignatureOtherRef() != null) {
            contentValues.put("signature_other_uid",
                    task.getSignatureOtherRef().getUID());
        } else {
            contentValues.putNull("signature_other_uid");
        }
        if (task.getSignatureHRRef() != null) {
            contentValues.put("signature_hr_uid", task.getSignatureHRRef()
                    .getUID());
        } else {
            contentValues.putNull("signature_hr_uid");
        }
        contentValues.put("uid", task.getUID());
        if (task.getOpened() != null) {
            contentValues.put("opened", task.getOpened().getTime());
        } else {
            contentValues.putNull("opened");
        }
        contentValues.put("lang", task.getLang());
        if (id > 0) {
            db.update(RecordType.TASK.toString(), contentValues, "uid=?",
                    new String[] { task.getUID() });
        } else {
            id = db.insert(RecordType.TASK.toString(), null,
                    contentValues);
        }
        
        if (result)
            db.delete(RecordType.TASK.toString() + "_PROPERTIES",
                    "internal_task_id=?", new String[] { String.valueOf(id) });

        for (Property p : task.getProperties().getProperty()) {
            if (p != null && !GenericValidator.isBlankOrNull(p.getName()) && p.getValue()!=null && !GenericValidator.isBlankOrNull(String.valueOf(p.getValue()))) {
                ContentValues propertyValues = new ContentValues(3);
                propertyValues.put("internal_task_id", id);
                propertyValues.put("name", p.getName());
                propertyValues.put("value", p.getValue().toString());
                db.insert(RecordType.TASK.toString() + "_PROPERTIES",
                        null, propertyValues);
            }
        }
        
        if (result)
            db.delete(RecordType.TASK.toString() + "_METAS",
                    "internal_task_id=?", new String[] { String.valueOf(id) });

        if(task.getMetas()!=null){
        for (Property p : task.getMetas().getProperty()) {
            if (p != null && !GenericValidator.isBlankOrNull(p.getName()) && p.getValue()!=null && !GenericValidator.isBlankOrNull(String.valueOf(p.getValue()))) {
                ContentValues contentValues2 = new ContentValues(3);
                contentValues2.put("internal_task_id", id);
                contentValues2.put("name", p.getName());
                contentValues2.put("value", p.getValue().toString());
                db.insert(
                        RecordType.TASK.toString() + "_METAS",
                        null, contentValues2);
            }
        }}

        if (saveinvoices) {
            saveTaskItemList(task,task.getTaskItemList());
        }
        
        if (task.getAttachmentRefs() != null
                && !task.getAttachmentRefs().getRecordRef().isEmpty()) {
            for (RecordRef ref : task.getAttachmentRefs()
                    .getRecordRef()) {
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("uid", ref.getUID());
                contentValues2.put("id", ref.getId());
                contentValues2.put("task_uid", task.getUID());
                contentValues2.put("name", ref.getLabel());
                int i = db.update(
                        ProgressionDbHelper.TASK_ATTACHMENT,
                        contentValues2, "uid=?",
                        new String[] { ref.getUID() });
                if (i == 0) {
                    db.insert(
                            ProgressionDbHelper.TASK_ATTACHMENT,
                            null, contentValues2);
                }
            }
        }
        
        //Deleting old attachments
        try {
        	List<TaskAttachment> attachments = this.getTaskAttachments(task.getUID());
			if(attachments!=null && !attachments.isEmpty()){
				for (TaskAttachment taskAttachment : attachments) {
					if(task.getAttachmentRefs()!=null && taskAttachment.getId()!=null && taskAttachment.getId()>0 && !task.getAttachmentRefs().getRecordRef().contains(RecordsUtils.createRecordRef(taskAttachment))){
						int deleted = db.delete(ProgressionDbHelper.TASK_ATTACHMENT, "id=?", new String[]{String.valueOf(taskAttachment.getId())});
						if(taskAttachment.getFilename()!=null && deleted > 0){
							File f = new File(taskAttachment.getFilename());
							log.info("delete file "+taskAttachment.getFilename());
							f.delete();
						}
					}
				}
			}
		}catch(Exception e){
			log.error("Problem deleting old attachments",e);
		}

        if (task.getResourceRefs() != null
                && !task.getResourceRefs().getRecordRef().isEmpty()) {
            List<Long> internalResourcesIds = new ArrayList<Long>();
            for (RecordRef resourceRef : task.getResourceRefs()
                    .getRecordRef()) {
                long resourceId = getInternalId(resourceRef);
                internalResourcesIds.add(resourceId);
            }
            saveTaskResources(id, internalResourcesIds);
        }
        Map<Long, RecordRef> refs = getTaskResourcesRefs(id);
        for (RecordRef recordRef : refs.values()) {
            if (task.getResourceRefs() == null
                    || !task.getResourceRefs().getRecordRef()
                            .contains(recordRef)) {
                long resourceId = getInternalId(recordRef);
                db.delete("TASK_RESOURCES",
                        "internal_resource_id = ? and internal_task_id = ?",
                        new String[] { String.valueOf(resourceId),
                                String.valueOf(id) });
            }
        }
        
        if(result){
			db.delete(RecordType.TIME_ENTRY.toString(), "task_uid=?", new String[]{task.getUID()});
        }
        
        if (task.getTimeEntries() != null) {
        	for (Record record : task.getTimeEntries().getRecord()) {
				TimeEntry timeentry = (TimeEntry)record;
				this.saveTimeEntry(timeentry);
			}
        }
        
        this.saveTaskHelpers(task.getUID(),task.getHelpersRefs());

        return !result;
    }
    
    public synchronized void saveTaskComment(TaskComment taskComment) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("uid", taskComment.getUID());
        contentValues.put("id", taskComment.getId());
        contentValues.put("task_uid", taskComment.getParentRecordRef()
                .getUID());
        contentValues.put("comment", taskComment.getComment());
        contentValues.put("high_priority", taskComment.isHighPriority());

        if (taskComment.getReadTime() == null) {
            contentValues.putNull("read_time");
        } else {
            contentValues
                    .put("read_time", taskComment.getReadTime().getTime());
        }
        contentValues.put("created", taskComment.getCreated().getTime());

        int i = db.update(ProgressionDbHelper.TASK_COMMENT, contentValues, "uid=?",
                new String[] { taskComment.getUID() });
        if (i == 0) {
            db.insert(ProgressionDbHelper.TASK_COMMENT, null, contentValues);
        }

    }

    public synchronized void saveTaskItemList(Task task, TaskItemList taskItemList) {

            long taskId = getInternalId(task);

            if (taskItemList != null) {
                
                long taskItemListId = 0;
                taskItemListId = this.getInternalTaskItemListId(
                        "internal_task_id=?",
                        new String[] { String.valueOf(taskId) });

                db.delete(RecordType.TASK.toString()
                        + "_ITEM_LIST", "internal_task_id=?",
                        new String[] { String.valueOf(taskId) });

                ContentValues contentValues = new ContentValues();

                contentValues.put("task_item_list_id", taskItemList.getId());
                contentValues.put("internal_task_id", taskId);

                contentValues.put("sub_total", Double.valueOf(taskItemList.getSubTotal() != null ? taskItemList
                        .getSubTotal().doubleValue() : 0.0));
                contentValues.put("total", Double.valueOf(taskItemList.getTotal() != null ? taskItemList
                        .getTotal().doubleValue() : 0.0));
                contentValues.put("amount_due", Double.valueOf(taskItemList.getAmountDue() != null ? taskItemList
                        .getAmountDue().doubleValue() : ((Double)contentValues.get("total")).doubleValue()));
                contentValues
                        .put("total_payments",
                                Double.valueOf(taskItemList.getTotalPayments() != null ? taskItemList
                                        .getTotalPayments().doubleValue() : 0.0));

                long taskItemListInternalId = db.insert(RecordType.TASK
                        .toString() + "_ITEM_LIST", null, contentValues);

                db.delete(RecordType.TASK
                        .toString() + "_ITEM_LIST_TAX_AMOUNT",
                        "internal_task_item_list_id=?",
                        new String[] { String.valueOf(taskItemListId) });

                if (taskItemList.getTaxAmounts() != null) {
                    for (TaxAmount tax : (List<TaxAmount>) (List) taskItemList.getTaxAmounts()
                            .getRecord()) {
                        if (tax.getTaxRef() != null) {
                            contentValues = new ContentValues();
                            contentValues.put("internal_task_item_list_id",
                                    taskItemListInternalId);
                            contentValues.put("tax_id", tax.getTaxRef()
                                    .getId());
                            contentValues.put("amount", Double.valueOf(tax.getAmount().doubleValue()));
                            db.insert(
                                    RecordType.TASK
                                            .toString()
                                            + "_ITEM_LIST_TAX_AMOUNT",
                                    null, contentValues);
                        }
                    }
                }

                if (taskItemList.getTaskItems() != null) {
                    
                    db.delete(RecordType.TASK.toString() + "_ITEMS",
                            "internal_task_item_list_id=?",
                            new String[] { String.valueOf(taskItemListId) });
                    
                    db.delete(
                            RecordType.TASK.toString() + "_ITEMS_PROPERTIES",
                            "internal_task_item_list_id=?",
                            new String[] { String.valueOf(taskItemListId) });
                   
                    db.delete(RecordType.TASK.toString() + "_ITEMS_METAS",
                            "internal_task_item_list_id=?",
                            new String[] { String.valueOf(taskItemListId) });
                    
                    for (TaskItem ti : (List<TaskItem>) (List) taskItemList.getTaskItems()
                            .getRecord()) {
                        
                        saveTaskItem(ti,taskItemListInternalId);
                        
                    }
                }
            }
        
    }
    
    public synchronized void saveTaskItem(TaskItem ti,long taskItemListId){
    
        long taskItemInternalId = getInternalId(ti);
        if(taskItemListId == 0){
        	taskItemListId = getInternalTaskItemListIdFromItem(taskItemInternalId);
        }
            db.delete(
                    RecordType.TASK.toString() + "_ITEMS",
                    "_id=?",
                    new String[] { String.valueOf(taskItemInternalId) });

            db.delete(
                    RecordType.TASK.toString()
                            + "_ITEMS_PROPERTIES",
                    "internal_task_item_id=?",
                    new String[] { String.valueOf(taskItemInternalId) });

            db.delete(RecordType.TASK.toString() + "_ITEMS_METAS",
                    "internal_task_item_id=?",
                    new String[] { String.valueOf(taskItemInternalId) });

            ContentValues contentValues = new ContentValues();
            contentValues.put("internal_task_item_list_id", taskItemListId);
            contentValues.put("task_item_id",
                    (ti.getId() != null ? ti.getId() : 0));
            contentValues.put("uid", ti.getUID());
            if (ti.getTaskItemTypeRef() != null) {
                contentValues.put("task_item_type_id", ti
                        .getTaskItemTypeRef().getId());
            }
            if (ti.getProductRef() != null) {
                contentValues.put("product_id", ti.getProductRef().getId());
            }
            contentValues.put("label", ti.getLabel());
            contentValues.put("description", ti.getDescription());
            if (ti.getPrice() != null) {
                contentValues.put("price", Double.valueOf(ti.getPrice().doubleValue()));
            }
            contentValues.put("rebate", ti.getRebate());
            contentValues.put("quantity", ti.getQuantity());
            contentValues
                    .put("quantity_confirmed", ti.getQuantityConfirmed());
            if (ti.getCreatorRef() != null) {
                contentValues.put("creator_user_id", ti.getCreatorRef()
                        .getId());
                contentValues
                        .put("creator_user", ti.getCreatorRef().getLabel());
            }
            if(ti.getTaxConfigRef()!=null){
                contentValues.put("tax_config_id", ti.getTaxConfigRef().getId());
                contentValues.put("tax_config_label", ti.getTaxConfigRef().getLabel());
            }
            else{
                contentValues.putNull("tax_config_id");
                contentValues.putNull("tax_config_label");
            }
            contentValues.put("total", Double.valueOf(ti.getTotal().doubleValue()));
            if (ti.getCreated() != null) {
                contentValues.put("created", ti.getCreated().getTime());
            } else {
                contentValues.putNull("created");
            }
            if (ti.getUpdated() != null) {
                contentValues.put("updated", ti.getUpdated().getTime());
            } else {
                contentValues.putNull("updated");
            }
            
            contentValues.put("taxable", ti.isTaxable());

            long itemId = db.insert(
                    RecordType.TASK.toString() + "_ITEMS", null,
                    contentValues);

            if (ti.getProperties() != null) {
                for (Property property : ti.getProperties()
                        .getProperty()) {
                    contentValues = new ContentValues();
                    contentValues.put("internal_task_item_list_id",
                            taskItemListId);
                    contentValues.put("internal_task_item_id", itemId);
                    contentValues.put("name", property.getName());
                    if (property.getValue() == null) {
                        property.setValue("");
                    }
                    contentValues
                            .put("value", property.getValue().toString());
                    db.insert(RecordType.TASK.toString()
                            + "_ITEMS_PROPERTIES", null, contentValues);
                }
            }
            if(ti.getMetas()!=null){
                for (Property p : ti.getMetas().getProperty()) {
                    contentValues = new ContentValues();
                    contentValues.put("internal_task_item_list_id", taskItemListId);
                    contentValues.put("internal_task_item_id", itemId);
                    contentValues.put("name", p.getName());
                    if (p.getValue() == null) {
                        p.setValue("");
                    }
                    contentValues.put("value", p.getValue().toString());
                    db.insert(RecordType.TASK.toString() + "_ITEMS_METAS", null,
                            contentValues);
                }
            }

            db.delete(RecordType.TASK.toString() + "_ITEMS_RELATED", "parent_item_uid=?", new String[]{ti.getUID()});
            if(ti.getRelatedItems()!=null){
                for (RecordRef ref : ti.getRelatedItems().getRecordRef()) {
                    contentValues = new ContentValues();
                    contentValues.put("uid", ref.getUID());
                    contentValues.put("parent_item_uid", ti.getUID());
                    contentValues.put("internal_task_item_list_id", taskItemListId);
                    db.insert(RecordType.TASK.toString() + "_ITEMS_RELATED", null, contentValues);
                }
            }
    }    

	private void saveTaskSignature(TaskSignature taskSignature) {
		synchronized (this) {
			if (taskSignature.getId() != null && taskSignature.getId() > 0) {
				db.delete(ProgressionDbHelper.TASK_SIGNATURE, "id=?", new String[] { String.valueOf(taskSignature.getId()) });
			} else if(taskSignature.getUID() != null) {
				db.delete(ProgressionDbHelper.TASK_SIGNATURE, "uid=?", new String[] { taskSignature.getUID() });
			}

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(taskSignature.getData());
				oos.close();

				ContentValues row = new ContentValues();
				row.put("uid", taskSignature.getUID());
				if (taskSignature.getId() != null && taskSignature.getId() > 0) {
					row.put("id", taskSignature.getId());
				}
				row.put("signature", baos.toByteArray());
				baos.close();

				db.insert(ProgressionDbHelper.TASK_SIGNATURE, null, row);
			} catch (Exception e) {
				log.error("An error occured saving TaskSignature", e);
			}
		}
	}

	private void saveHumanResourceSignature(HumanResourceSignature hrSignature) {
		synchronized (this) {
			try {
				HumanResourceSignature prevSignature = getHumanResourceSignature();

				if (prevSignature != null
						&& !GenericValidator.isBlankOrNull(prevSignature.getFilename())) {
					File previousSignatureFile = new File(prevSignature.getFilename());
					if (previousSignatureFile.exists()) {
						previousSignatureFile.delete();
					}
				}

				ContentValues row = new ContentValues();
				if (hrSignature.getUID() != null) {
					row.put("uid", hrSignature.getUID());
				}
				if (hrSignature.getId() != null && hrSignature.getId() > 0) {
					row.put("id", hrSignature.getId());
				}

				if (profile.getHumanResource() != null) {
					profile.getHumanResource()
							.setSignatureRef(RecordsUtils.createRecordRef(hrSignature));
				}

				if (hrSignature.getData() != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					oos.writeObject(hrSignature.getData());
					oos.close();
					row.put("signature", baos.toByteArray());
					baos.close();

					String filepathExt = "my_signature.png";

					if (hrSignature.getContentType() != null
							&& !"image/x-progression-signature-v2".equalsIgnoreCase(
									hrSignature.getContentType())) {

						filepathExt = "my_signature"
								+ contentTypeExtension(hrSignature.getContentType());
						File signatureTmpFile = new File(getFilePathTemp(), filepathExt);
						FileOutputStream fos = new FileOutputStream(signatureTmpFile);
						fos.write(hrSignature.getData());
						fos.close();
					} else {
						Bitmap bitmap = ProgressionSignatureDecoder.signatureToBitmap(hrSignature
								.getData());
						File signatureTmpFile = new File(getFilePathTemp(), filepathExt);
						FileOutputStream fos = new FileOutputStream(signatureTmpFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
					}

					String prettyUrl = String.format("%s/" + filepathExt, getFilePathTemp());
					hrSignature.setFilename(prettyUrl);
					row.put("filename", hrSignature.getFilename());
				}

				if (hrSignature.getUID() != null
						&& getHumanResourceSignature(hrSignature.getUID()) != null) {
					db.update(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, row, "uid=?",
							new String[] { hrSignature.getUID() });
				} else if (hrSignature.getId() != null && hrSignature.getId() > 0
						&& getHumanResourceSignature(hrSignature.getId()) != null) {
					db.update(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, row, "id=?",
							new String[] { String.valueOf(hrSignature.getId()) });
				} else {
					db.insert(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, row);
				}
			} catch (Exception e) {
				log.error("An error occured saving HRSignature", e);
			}
		}
	}

	private void saveHumanResourceAttachment(HumanResourceAttachment hrAttach) {
		synchronized (this) {
			try {
				db.delete(RecordType.HUMAN_RESOURCE_ATTACHMENT.toString(), "id=?",
						new String[] { String.valueOf(hrAttach.getId()) });
				ContentValues row = new ContentValues();
				if (hrAttach.getId() != null && hrAttach.getId() > 0) {
					row.put("id", hrAttach.getId());

					String fileNameSuffix = "hr_" + hrAttach.getId();
					if (hrAttach.getContentType() != null) {
						fileNameSuffix += contentTypeExtension(hrAttach.getContentType());
					}
					String prettyURL = getFilePathTemp() + '/' + fileNameSuffix;

					File file = new File(prettyURL);
					if (file.exists()) {
						file.delete();
					}

					if (hrAttach.getData() != null) {
						File prettyFile = new File(getFilePathTemp(), fileNameSuffix);
						FileOutputStream fos = new FileOutputStream(prettyFile);
						try {
							fos.write(hrAttach.getData());
						} finally {
							fos.close();
						}

						hrAttach.setFilename(prettyURL);
						row.put("fileName", prettyURL);
					}
				}
				if (hrAttach.getUID() != null) {
					row.put("uid", hrAttach.getUID());
				}
				if (hrAttach.getName() != null) {
					row.put("name", hrAttach.getName());
				}
				if (hrAttach.getContentType() != null) {
					row.put("content_type", hrAttach.getContentType());
				}
				row.put("size", hrAttach.getSize());

				db.insert(RecordType.HUMAN_RESOURCE_ATTACHMENT.toString(), null, row);

			} catch (Exception e) {
				log.error("An error occured saving HRAttachment", e);
			}
		}
	}

	private static String contentTypeExtension(String contentType) {
		return contentType.replace("image/", ".").replace('/', '_').replace('\\', '_');
	}

	public void updateTaskItemListId(RecordRef ref, long taskItemListID) {
		synchronized (this) {
			long internalId = getInternalId(ref);
			ContentValues row = new ContentValues(1);
			row.put("task_item_list_id", taskItemListID);

			db.update(RecordType.TASK_ITEM_LIST.toString(), row, "internal_task_id = ?",
					new String[] { String.valueOf(internalId) });
		}
	}

	private void saveTaskHelpers(String taskUID, ArrayOfRecordRef arrayOfHRRef) {
		synchronized (this) {
			if (null == arrayOfHRRef) {
				return;
			}
			db.delete(ProgressionDbHelper.TASK_HELPERS, "task_uid=?", new String[] { taskUID });

			if (arrayOfHRRef != null) {
				for (RecordRef recordRef : arrayOfHRRef.getRecordRef()) {
					ContentValues row = new ContentValues(3);
					row.put("task_uid", taskUID);
					row.put("hr_id", recordRef.getId());
					row.put("hr_label", recordRef.getLabel());
					db.insert(ProgressionDbHelper.TASK_HELPERS, null, row);
				}
			}
		}
	}

	private void saveProduct(SyncMode syncMode, Product product) {
		synchronized (this) {
			if (syncMode == SyncMode.QUICK) {
				db.delete(ProgressionDbHelper.PRODUCT, "_id = ?",
						new String[] { String.valueOf(product.getId()) });
				db.delete(ProgressionDbHelper.PRODUCT_PROPERTIES, "product_id = ?",
						new String[] { String.valueOf(product.getId()) });
				db.delete(ProgressionDbHelper.PRODUCT_RELATED, "parent_product_id = ?",
						new String[] { String.valueOf(product.getId()) });
				db.delete(ProgressionDbHelper.PRODUCT_FTS, "docid = ?",
						new String[] { String.valueOf(product.getId()) });
			}

			ContentValues row = new ContentValues();
			row.put("_id", product.getId());
			if (product.getTypeRef() != null) {
				row.put("product_type_id", product.getTypeRef().getId());
			} else {
				row.putNull("product_type_id");
			}

			if (product.getTaskItemTypeRef() != null) {
				row.put("task_item_type_id", product.getTaskItemTypeRef().getId());
			}

			row.put("label", product.getLabel());
			row.put("code", product.getCode());
			row.put("description", product.getDescription());
			row.put("price", product.getPrice().doubleValue());
			row.put("taxable", product.isTaxable());
			row.put(
					"legacy_search",
					Utils.replaceAccents(product.getLabel()) + ' '
							+ Utils.replaceAccents(product.getCode()) + ' '
							+ Utils.replaceAccents(product.getDescription()));
			if (product.getRemoved() != null) {
				row.put("removed", product.getRemoved().getTime());
			} else {
				row.putNull("removed");
			}
			if (product.getProductCategoryRef() != null) {
				row.put("product_category_id", product.getProductCategoryRef().getId());
			} else {
				row.putNull("product_category_id");
			}

			if (product.getTaxConfigRef() != null) {
				row.put("tax_config_id", product.getTaxConfigRef().getId());
				row.put("tax_config_label", product.getTaxConfigRef().getLabel());
			} else {
				row.putNull("tax_config_id");
				row.putNull("tax_config_label");
			}

			if (product.getProductImageRef() != null) {
				row.put("image_id", product.getProductImageRef().getId());
			} else {
				row.putNull("image_id");
			}

			int updateCount = db.update(ProgressionDbHelper.PRODUCT, row, "_id=?",
					new String[] { String.valueOf(product.getId()) });
			if (updateCount == 0) {
				db.insert(ProgressionDbHelper.PRODUCT, null, row);
			}

			ContentValues rowFTS = new ContentValues(4);
			rowFTS.put("docid", product.getId());
			rowFTS.put("label", Utils.replaceAccents(product.getLabel()));
			rowFTS.put("code", Utils.replaceAccents(product.getCode()));
			rowFTS.put("description", Utils.replaceAccents(product.getDescription()));
			db.insert(ProgressionDbHelper.PRODUCT_FTS, null, rowFTS);

			if (product.getProperties() != null) {
				for (Property prop : product.getProperties().getProperty()) {
					ContentValues rowProp = new ContentValues(3);
					rowProp.put("product_id", product.getId());
					rowProp.put("name", prop.getName());
					rowProp.put("value", String.valueOf(prop.getValue()));
					db.insert(ProgressionDbHelper.PRODUCT_PROPERTIES, null, rowProp);
				}
			}

			// Related Products
			if (product.getRelatedProducts() != null) {
				for (Record rec : product.getRelatedProducts().getRecord()) {
					RelatedProduct p = (RelatedProduct) rec;
					row = new ContentValues();
					row.put("product_id", p.getRelatedProductRef().getId());
					row.put("parent_product_id", product.getId());
					row.put("quantity", p.getQuantity());

					Cursor c = db.query(ProgressionDbHelper.PRODUCT_RELATED, null,
							"parent_product_id = ? AND product_id = ?", new String[] {
									String.valueOf(product.getId()),
									String.valueOf(p.getRelatedProductRef().getId()) }, null, null,
							null);
					boolean relatedProductExists = c.getCount() > 0;
					c.close();

					if (!relatedProductExists) {
						db.insert(ProgressionDbHelper.PRODUCT_RELATED, null, row);
					} else {
						db.update(ProgressionDbHelper.PRODUCT_RELATED, row,
								"parent_product_id = ? AND product_id = ?", new String[] {
										String.valueOf(product.getId()),
										String.valueOf(p.getRelatedProductRef().getId()) });
					}
				}
			}

			// Prices
			if (product.getProductPrices() != null) {
				long nowTimestamp = System.currentTimeMillis();
				for (Record rec : product.getProductPrices().getRecord()) {
					saveProductPrice((ProductPrice) rec);
				}
				// on supprime les orphelins
				int delete = db.delete(ProgressionDbHelper.PRICE,
						"product_id = ? and updated < ?", new String[] {
								String.valueOf(product.getId()), String.valueOf(nowTimestamp) });
				if (delete > 0) {
					log.warn(delete + " orphaned product price(s) deleted");
				}
			}
		}
	}

	private void saveProductPrice(ProductPrice productPrice) {
		// MAJ de l'enregistrement
		ContentValues row = new ContentValues();
		row.put("price", productPrice.getPrice() != null ? productPrice.getPrice().doubleValue() : 0.0);
		row.put("updated", System.currentTimeMillis());
		int updateCount = db.update(ProgressionDbHelper.PRICE, row,
				"product_id = ? AND product_price_list_id = ?",
				new String[] { String.valueOf(productPrice.getProductRef().getId()),
						String.valueOf(productPrice.getProductPriceListRef().getId()) });
		// si aucun enregistrement a mettre a jour on insere
		if (updateCount == 0) {
			row.put("product_price_list_id", productPrice.getProductPriceListRef().getId());
			row.put("product_id", productPrice.getProductRef().getId());
			db.insert(ProgressionDbHelper.PRICE, null, row);
		}
	}

	private void saveProductPriceList(ProductPriceList productPriceList) {
		synchronized (this) {
			if (get(RecordType.PRODUCT_PRICE_LIST, productPriceList.getId()) != null) {
				db.delete(ProgressionDbHelper.PRODUCT_PRICE_LIST, "_id = ?",
						new String[] { String.valueOf(productPriceList.getId()) });
			}
			ContentValues row = new ContentValues();
			row.put("_id", productPriceList.getId());
			row.put("label", productPriceList.getLabel());
			row.put("exclusive", productPriceList.isExclusive());
			if (productPriceList.getRemoved() != null) {
				row.put("removed", productPriceList.getRemoved().getTime());
			} else {
				row.putNull("removed");
			}
			db.insert(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, row);
		}
	}

	@SuppressWarnings("resource")
	public void saveProductImage(ProductImage productImage) {
		synchronized (this) {
			try {
				ContentValues row = new ContentValues();
				row.put("_id", productImage.getId());
				row.put("name", productImage.getName());
				// Si le ProductImage n'a pas de filename, on sauvegarde la data sur disque
				if (productImage.getData() != null && productImage.getFilename() == null) {

					File productImagesDirectory = new File(ctx.getExternalFilesDir(null)
							.getAbsolutePath() + "/productImages/");
					if (!productImagesDirectory.exists()) {
						productImagesDirectory.mkdirs();
					}
					String filename = String.format("%d-%s",
							productImage.getId() != null ? productImage.getId() : 0, productImage
									.getName().replaceAll("/", "_"));
					productImage.setFilename(String.format("%s/%s",
							productImagesDirectory.getAbsolutePath(), filename));
					File photoFile = new File(productImagesDirectory, filename);

					FileOutputStream fos = new FileOutputStream(photoFile);
					fos.write(productImage.getData());
					fos.close();
					productImage.setData(null);
				}
				if (productImage.getFilename() != null) {
					row.put("filename", productImage.getFilename());
				} else {
					row.putNull("filename");
				}
				row.put("size", productImage.getSize());
				row.put("content_type", productImage.getContentType());
				if (getProductImage(productImage.getId()) == null) {
					db.insert(ProgressionDbHelper.PRODUCT_IMAGE, null, row);
				} else {
					db.update(ProgressionDbHelper.PRODUCT_IMAGE, row, "_id=?",
							new String[] { String.valueOf(productImage.getId()) });
				}
			} catch (Exception e) {
				log.error("An error occured saving ProductImage", e);
			}
		}
	}

	private WorkflowStep getWorkflowStepByLogicId(long workflowId, int logicId) {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.WORKFLOW_STEP, null,
					"workflow_id = ? AND logic_id = ?", new String[] { String.valueOf(workflowId),
							String.valueOf(logicId) }, null, null, null);
			WorkflowStep workflowStep = transformCursorToWorkflowStep(c);
			c.close();
			return workflowStep;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public WorkflowStep getWorkflowStepByLogicId(Task task, int logicId) {
		synchronized (this) {
			TaskType taskType = getTaskType(task.getTypeRef().getId());
			Workflow workflow = getWorkflow(taskType.getWorkflowRef().getId());
			for (WorkflowStep step : (List<WorkflowStep>) (List) workflow.getSteps().getRecord()) {
				if (step.getLogicId() == logicId) {
					return step;
				}
			}
			return null;
		}
	}

	public Workflow getWorkflow(long workflowId) {
		synchronized (this) {
			Workflow workflow = null;
			Cursor c = db.query(ProgressionDbHelper.WORKFLOW, null, "_id=?",
					new String[] { String.valueOf(workflowId) }, null, null, null);
			if (c.moveToNext()) {
				workflow = new Workflow();
				workflow.setId(workflowId);
				workflow.setLabel(c.getString(c.getColumnIndex("label")));
				workflow.setStartTransitionRef(new RecordRef());
				workflow.getStartTransitionRef().setType(RecordType.WORKFLOW_TRANSITION);
				workflow.getStartTransitionRef().setId(
						c.getLong(c.getColumnIndex("start_transition_id")));

				ArrayOfRecord arrayOfStep = new ArrayOfRecord();
				arrayOfStep.getRecord().addAll(
						getWorkflowStepQuery("workflow_id=?",
								new String[] { String.valueOf(workflowId) }));

				workflow.setSteps(arrayOfStep);
			}
			c.close();

			return workflow;
		}
	}

	public Profile getProfileForPrintPreview() {
		Profile profile = getProfileFromDB(false);
		if (profile != null && profile.getCie() != null && profile.getCie().getConfig() != null) {
			// on supprime toute les configurations de templates
			profile.getCie()
					.getConfig()
					.getCieConfig()
					.remove(new CieConfig(CieConfigKey._KEY.tx_mobile_template_offline.toString()));
			profile.getCie()
					.getConfig()
					.getCieConfig()
					.remove(new CieConfig(CieConfigKey._KEY.tx_mobile_template_offline_css
							.toString()));
			profile.getCie()
					.getConfig()
					.getCieConfig()
					.remove(new CieConfig(
							CieConfigKey._KEY.tx_mobile_template_offline_preprocessor.toString()));
			profile.getCie()
					.getConfig()
					.getCieConfig()
					.remove(new CieConfig(CieConfigKey._KEY.tx_mobile_print_offline.toString()));
		}
		return profile;
	}

	public HumanResource getCurrentHumanResource() {
		Profile profile = getProfile(false);
		return profile != null ? profile.getHumanResource() : null;
	}

	public long getCurrentHumanResourceId() {
		Profile profile = getProfile(false);
		if (profile != null) {
			HumanResource hr = profile.getHumanResource();
			if (hr != null) {
				return hr.getId();
			}
		}
		return 0;
	}

	public boolean isCurrentHROwnsTask(String uid) {
		return getCurrentHumanResourceId() == getTaskByUID(uid).getHumanResourceRef().getId();
	}

	public Profile getProfile(boolean onlyFromDB) {
		String currentSessionId = Utils.getPreference(ctx, ProgressionPreference.UID);
		if (currentSessionId == null) {
			return null;
		}

		if (onlyFromDB || profileSessionId == null || !currentSessionId.equals(profileSessionId)
				|| profile == null) {
			profileSessionId = currentSessionId;
			profile = null;
			profile = getProfileFromDB(false);
		}
		return profile;
	}

    /**
     * Reads the stored profile with its company, role, mobile configuration and human resource.
     * 
     * @return the profile, or null if none is stored
     */
    private Profile getProfileFromDB(boolean loadAttachments)
    {
        Profile p = null;

        synchronized (this)
        {
            Cursor c = db.query(ProgressionDbHelper.PROFILE, null, null, null, null, null, null);
            Cie cie = null;
            Role role = null;
            MobileConf mc = null;
            HumanResource hr = null;

            if (c.moveToNext())
            {
                p = new Profile();
                p.setId(c.getLong(c.getColumnIndex("_id")));
                p.setLanguage(c.getString(c.getColumnIndex("language")));
                cie = new Cie();
                cie.setId(c.getLong(c.getColumnIndex("cie_id")));
                role = new Role();
                role.setId(c.getLong(c.getColumnIndex("role_id")));
                mc = new MobileConf();
                if (c.getLong(c.getColumnIndex("hr_id")) > 0)
                {
                    hr = new HumanResource();
                    hr.setId(c.getLong(c.getColumnIndex("hr_id")));
                }

                if (!c.isNull(c.getColumnIndex("user_id")))
                {
                    p.setUserRef(new RecordRef(RecordType.USER, null, c.getLong(c.getColumnIndex("user_id"))));
                    p.getUserRef().setLabel(c.getString(c.getColumnIndex("user")));
                }

            }

            c.close();

            if (p == null)
            {
                return null;
            }

            // CIE

            c = db.query(ProgressionDbHelper.CIE, null, "_id=?", new String[] { String.valueOf(cie.getId()) }, null,
                    null, null);

            if (c.moveToNext())
            {
                cie.setId(c.getLong(c.getColumnIndex("_id")));
                cie.setName(c.getString(c.getColumnIndex("name")));
                cie.setDescription(c.getString(c.getColumnIndex("description")));
                cie.setDomain(c.getString(c.getColumnIndex("domain")));
                cie.setPushUrl(c.getString(c.getColumnIndex("push_url")));
                cie.setBillingAddress(c.getString(c.getColumnIndex("billing_address")));
                cie.setUseSpecificField(c.getInt(c.getColumnIndex("use_specific_fields")) == 1);
                cie.setDefaultLang(c.getString(c.getColumnIndex("default_lang")));
                if (!c.isNull(c.getColumnIndex("logo_filename")))
                {
                    cie.setLogoFilename(c.getString(c.getColumnIndex("logo_filename")));
                }

                Cursor cc = db.query(ProgressionDbHelper.CIE_CONFIG, null, null, null, null, null, null);
                while (cc.moveToNext())
                {
                    if (cie.getConfig() == null)
                    {
                        cie.setConfig(new ArrayOfCieConfig());
                    }
                    CieConfig cfg = new CieConfig();
                    cfg.setName(cc.getString(cc.getColumnIndex("key")));
                    cfg.setValue(cc.getString(cc.getColumnIndex("value")));
                    cfg.setCieConfigKey(new CieConfigKey());
                    cfg.getCieConfigKey().setKey(cc.getString(cc.getColumnIndex("key")));
                    cfg.getCieConfigKey().setDefaultValue(cc.getString(cc.getColumnIndex("default_value")));
                    cfg.getCieConfigKey().setWidget(cc.getString(cc.getColumnIndex("widget")));
                    cie.getConfig().getCieConfig().add(cfg);
                }
                cc.close();

            }

            c.close();

            // MODULES
            ArrayOfString modules = new ArrayOfString();

            c = db.query(ProgressionDbHelper.MODULE, null, "cie_id=?", new String[] { String.valueOf(cie.getId()) },
                    null, null, null);
            while (c.moveToNext())
            {
                modules.getValue().add(c.getString(c.getColumnIndex("name")));
            }
            c.close();
            cie.setModules(modules);

            p.setCie(cie);

            // ROLE

            c = db.query(ProgressionDbHelper.ROLE, null, "_id=?", new String[] { String.valueOf(role.getId()) }, null,
                    null, null);

            if (c.moveToNext())
            {
                role.setLabel(c.getString(c.getColumnIndex("label")));
            }

            c.close();

            // PERMISSIONS

            ArrayOfString permissions = new ArrayOfString();
            c = db.query(ProgressionDbHelper.PERMISSION, null, "role_id=?",
                    new String[] { String.valueOf(role.getId()) }, null, null, null);
            while (c.moveToNext())
            {
                permissions.getValue().add(c.getString(c.getColumnIndex("name")));
            }

            c.close();
            role.setPermissions(permissions);

            List<EntityPermission> entityPermissions = new ArrayList<EntityPermission>();
            c = db.query(ProgressionDbHelper.ENTITY_PERMISSION, null, "role_id=?",
                    new String[] { String.valueOf(role.getId()) }, null, null, null);
            while (c.moveToNext())
            {
                EntityPermission ep = new EntityPermission();
                ep.setEntityName(c.getString(c.getColumnIndex("name")));
                ep.setCreate(c.getInt(c.getColumnIndex("createPerm")) == 1 ? true : false);
                ep.setRead(c.getInt(c.getColumnIndex("readPerm")) == 1 ? true : false);
                ep.setUpdate(c.getInt(c.getColumnIndex("updatePerm")) == 1 ? true : false);
                ep.setDelete(c.getInt(c.getColumnIndex("deletePerm")) == 1 ? true : false);
                entityPermissions.add(ep);
            }

            c.close();
            role.setEntityPermissions(entityPermissions);

            p.setRole(role);

            // MOBILE CONFIGURATION

            c = db.query(ProgressionDbHelper.MOBILE_CONF, null, null, null, null, null, null);

            if (c.moveToNext())
            {
                mc.setId(c.getLong(c.getColumnIndex("_id")));
                mc.setVersion(c.getLong(c.getColumnIndex("version")));
                mc.setConfEditPassword(c.getString(c.getColumnIndex("conf_edit_password")));
            }

            c.close();

            p.setMobileConf(mc);

            // MOBILE SETTINGS

            mc.setMobileSettings(new ArrayOfProperty());

            c = db.query(ProgressionDbHelper.MOBILE_CONF_SETTINGS, null, "mobile_conf_id=?",
                    new String[] { String.valueOf(mc.getId()) }, null, null, null);
            while (c.moveToNext())
            {
                Property mcs = new Property();
                mcs.setName(c.getString(c.getColumnIndex("name")));
                mcs.setValue(c.getString(c.getColumnIndex("value")));
                mc.getMobileSettings().getProperty().add(mcs);
            }
            c.close();

            // HUMAN RESOURCE

            if (hr != null)
            {
                c = db.query(ProgressionDbHelper.HUMAN_RESOURCE, null, "_id=?",
                        new String[] { String.valueOf(hr.getId()) }, null, null, null);
                if (c.moveToNext())
                {
                    hr.setLabel(c.getString(c.getColumnIndex("label")));
                    if (!c.isNull(c.getColumnIndex("disponibility_id")))
                    {
                        hr.setDisponibilityRef(RecordsUtils.createRecordRef(RecordType.DISPONIBILITY,
                                c.getInt(c.getColumnIndex("disponibility_id")), null));
                    }
                    if (!c.isNull(c.getColumnIndex("signature_uid")))
                    {
                        hr.setSignatureRef(new RecordRef(RecordType.HUMAN_RESOURCE_SIGNATURE, c.getString(c
                                .getColumnIndex("signature_uid")), 0));
                    }

                    if (!c.isNull(c.getColumnIndex("signature_id")))
                    {
                        long signatureId = c.getLong(c.getColumnIndex("signature_id"));
                        if (hr.getSignatureRef() == null)
                        {
                            hr.setSignatureRef(new RecordRef(RecordType.HUMAN_RESOURCE_SIGNATURE, null, signatureId));
                        }
                        else
                        {
                            hr.getSignatureRef().setId(signatureId);
                        }
                    }

                    if (!c.isNull(c.getColumnIndex("type_id")))
                    {
                        hr.setTypeRef(new RecordRef(RecordType.HUMAN_RESOURCE_TYPE, null, c.getInt(
                                c.getColumnIndex("type_id"))));
                    }
                    Cursor cj = db.query(ProgressionDbHelper.HUMAN_RESOURCE_PROP, null, "hr_id = ?",
                            new String[] { String.valueOf(hr.getId()) }, null, null, null);
                    while (cj.moveToNext())
                    {
                        if (hr.getProperties() == null)
                        {
                            hr.setProperties(new ArrayOfProperty());
                        }
                        hr.getProperties().getProperty().add(
                                new Property(cj.getString(cj.getColumnIndex("name")), cj.getString(cj
                                        .getColumnIndex("value"))));
                    }
                    cj.close();
                }
                c.close();

                if (loadAttachments)
                {
                    List<HumanResourceAttachment> atts = getHumanResourceAttachments();
                    if (atts != null)
                    {
                        for (HumanResourceAttachment a : atts)
                        {
                            if (hr.getAttachmentRefs() == null)
                            {
                                hr.setAttachmentRefs(new ArrayOfRecordRef());
                            }
                            hr.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(a));
                        }
                    }
                }
            }

            p.setHumanResource(hr);

        }

        return p;
    }

    public List<HumanResourceAttachment> getHumanResourceAttachments()
    {
        synchronized (this)
        {
            List<HumanResourceAttachment> ars = null;

            Cursor cursor = db.query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, null, null, null, null,
                    null);
            while (cursor.moveToNext())
            {
                if (ars == null)
                {
                    ars = new ArrayList<HumanResourceAttachment>();
                }
                ars.add(transformCursorToHumanResourceAttachment(cursor));
            }

            cursor.close();

            return ars;
        }
    }

    public List<String> getHumanResourceAttachmentShortFilenames()
    {
        synchronized (this)
        {
            List<String> ars = null;
            String[] columns = new String[] { "filename" };

            Cursor cursor = db.query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, columns, null, null, null, null,
                    null);
            while (cursor.moveToNext())
            {
                if (ars == null)
                {
                    ars = new ArrayList<String>();
                }
                if (!cursor.isNull(0))
                {
                    ars.add(cursor.getString(0).replace(getFilePathTemp() + "/", ""));
                }
            }

            cursor.close();

            return ars;
        }
    }

    public HumanResourceSignature getHumanResourceSignature()
    {
        HumanResourceSignature s = null;

        if (profile != null && profile.getHumanResource() != null && profile.getHumanResource().getSignatureRef() != null)
        {
            s = (HumanResourceSignature) get(profile.getHumanResource().getSignatureRef());
        }

        return s;
    }

    public List<String> getFileToKeep()
    {
        List<String> filenames = getHumanResourceAttachmentShortFilenames();

        HumanResourceSignature s = getHumanResourceSignature();

        if (s != null)
        {
            if (filenames == null)
            {
                filenames = new ArrayList<String>();
            }
            filenames.add(s.getFilename().replace(getFilePathTemp() + "/", ""));
        }

        return filenames;
    }

    public long getCurrentDisponiblityId()
    {
        synchronized (this)
        {
            long id = 0;

            Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE, new String[] { "disponibility_id" }, null, null,
                    null, null, null);

            if (c.moveToNext())
            {
                if (!c.isNull(c.getColumnIndex("disponibility_id")))
                {
                    id = c.getLong(c.getColumnIndex("disponibility_id"));
                }
            }
            c.close();

            return id;
        }
    }

    public void saveCurrentDisponibilityId(long id)
    {
        synchronized (this)
        {
            ContentValues cv = new ContentValues();
            cv.put("disponibility_id", id);

            db.update(ProgressionDbHelper.HUMAN_RESOURCE, cv, null, null);
        }
    }

    /**
     * Stores the profile with its company, role, mobile configuration and human resource, then keeps it as the
     * current profile.
     * 
     * @param profile to save
     */
    private void saveProfile(Profile profile)
    {
        ContentValues cv = new ContentValues();
        cv.put("language", profile.getLanguage());
        cv.put("cie_id", profile.getCie().getId());
        cv.put("role_id", profile.getRole().getId());
        if (profile.getHumanResource() != null)
        {
            cv.put("hr_id", profile.getHumanResource().getId());
        }
        if (profile.getUserRef() != null)
        {
            cv.put("user_id", profile.getUserRef().getId());
            cv.put("user", profile.getUserRef().getLabel());
        }

        db.insert(ProgressionDbHelper.PROFILE, null, cv);

        cv = new ContentValues();
        cv.put("name", profile.getCie().getName());
        cv.put("description", profile.getCie().getDescription());
        cv.put("domain", profile.getCie().getDomain());
        cv.put("push_url", profile.getCie().getPushUrl());
        cv.put("billing_address", profile.getCie().getBillingAddress());
        cv.put("use_specific_fields", profile.getCie().isUseSpecificField());
        cv.put("_id", profile.getCie().getId());
        String defaultLang = profile.getCie().getDefaultLang();
        if (GenericValidator.isBlankOrNull(defaultLang))
        {
            defaultLang = "fr";
        }
        cv.put("default_lang", defaultLang);

        CieConfig config = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.tx_mobile_print_offline);
        if (config != null && "true".equals(config.getValue()) && profile.getCie().getLogo() != null
                && profile.getCie().getLogo().length > 0)
        {
            String filename = String.format("%s/cie_logo.png", Utils.getTempDirectory(ctx).getAbsolutePath());

            try
            {
                FileOutputStream fos = new FileOutputStream(new File(filename));
                fos.write(profile.getCie().getLogo());
                fos.close();

                cv.put("logo_filename", filename);
            }
            catch (Exception e)
            {
                cv.putNull("logo_filename");
            }
        }

        db.insert(ProgressionDbHelper.CIE, null, cv);

        if (profile.getCie().getConfig() != null)
        {
            for (CieConfig cieCfg : profile.getCie().getConfig().getCieConfig())
            {
                cv = new ContentValues();
                cv.put("cie_id", profile.getCie().getId());
                cv.put("key", cieCfg.getName());
                cv.put("value", cieCfg.getValue());
                cv.put("default_value", cieCfg.getCieConfigKey().getDefaultValue());
                cv.put("widget", cieCfg.getCieConfigKey().getWidget());
                db.insert(ProgressionDbHelper.CIE_CONFIG, null, cv);
            }
        }

        for (String m : profile.getCie().getModules().getValue())
        {
            cv = new ContentValues();
            cv.put("cie_id", profile.getCie().getId());
            cv.put("name", m);
            db.insert(ProgressionDbHelper.MODULE, null, cv);
        }

        cv = new ContentValues();
        cv.put("label", profile.getRole().getLabel());
        cv.put("_id", profile.getRole().getId());

        db.insert(ProgressionDbHelper.ROLE, null, cv);

        for (String p : profile.getRole().getPermissions().getValue())
        {
            cv = new ContentValues();
            cv.put("role_id", profile.getRole().getId());
            cv.put("name", p);
            db.insert(ProgressionDbHelper.PERMISSION, null, cv);
        }

        if (profile.getRole().getEntityPermissions() != null)
        {
            for (EntityPermission ep : profile.getRole().getEntityPermissions())
            {
                cv = new ContentValues();
                cv.put("role_id", profile.getRole().getId());
                cv.put("name", ep.getEntityName());
                cv.put("createPerm", ep.isCreate());
                cv.put("updatePerm", ep.isUpdate());
                cv.put("deletePerm", ep.isDelete());
                cv.put("readPerm", ep.isRead());
                db.insert(ProgressionDbHelper.ENTITY_PERMISSION, null, cv);
            }
        }

        if (profile.getMobileConf() != null)
        {
            cv = new ContentValues();
            cv.put("version", profile.getMobileConf().getVersion());
            cv.put("conf_edit_password", profile.getMobileConf().getConfEditPassword());
            long mcid = db.insert(ProgressionDbHelper.MOBILE_CONF, null, cv);

            for (Property mcs : profile.getMobileConf().getMobileSettings().getProperty())
            {
                cv = new ContentValues();
                cv.put("mobile_conf_id", mcid);
                cv.put("name", mcs.getName());
                cv.put("value", (String) mcs.getValue());
                db.insert(ProgressionDbHelper.MOBILE_CONF_SETTINGS, null, cv);
            }
        }

        saveHumanResource(profile.getHumanResource());

        ProgressionDao.profile = profile;
    }

    private void saveHumanResource(HumanResource hr)
    {
        // Human Resource
        if (hr == null)
            return;

        synchronized (this)
        {
            ContentValues cv = new ContentValues(3);
            cv.put("label", hr.getLabel());
            cv.put("_id", hr.getId());
            if (hr.getDisponibilityRef() != null)
            {
                cv.put("disponibility_id", hr.getDisponibilityRef().getId());
            }
            if (hr.getTypeRef() != null)
            {
                cv.put("type_id", hr.getTypeRef().getId());
            }
            else
            {
                cv.putNull("type_id");
            }
            if (hr.getSignatureRef() != null)
            {
                cv.put("signature_uid", hr.getSignatureRef().getUID());
                cv.put("signature_id", hr.getSignatureRef().getId());
            }
            else
            {
                cv.putNull("signature_uid");
                cv.putNull("signature_id");
            }
            db.insert(ProgressionDbHelper.HUMAN_RESOURCE, null, cv);

            if (hr.getProperties() != null)
            {
                for (Property p : hr.getProperties().getProperty())
                {
                    cv = new ContentValues(3);
                    cv.put("hr_id", hr.getId());
                    cv.put("name", p.getName());
                    cv.put("value", String.valueOf(p.getValue()));
                    db.insert(ProgressionDbHelper.HUMAN_RESOURCE_PROP, null, cv);
                }
            }
        }
    }

    private void deleteTaskType(TaskType task)
    {
        synchronized (this)
        {
            try
            {
                db.execSQL("delete from " + ProgressionDbHelper.TASK_TYPE_PROP_DEF + " where property_group_id in "
                        + "(select _id from " + ProgressionDbHelper.TASK_TYPE_PROP_GROUP + " where task_type_id = ?)",
                        new Object[] { String.valueOf(task.getId()) });

                db.delete(ProgressionDbHelper.PROP_CONF, "task_type_id = ?",
                        new String[] { String.valueOf(task.getId()) });
                db.delete(ProgressionDbHelper.PROP_CONF_MANDATORY, "task_type_id = ?",
                        new String[] { String.valueOf(task.getId()) });
                db.delete(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, "task_type_id = ?",
                        new String[] { String.valueOf(task.getId()) });
                db.delete(ProgressionDbHelper.TASK_PRIORITY, "task_type_id = ?",
                        new String[] { String.valueOf(task.getId()) });
                db.delete(ProgressionDbHelper.TASK_TYPE, "_id = ?", new String[] { String.valueOf(task.getId()) });
            }
            catch (Exception e)
            {
                log.error("Error delete : " + (task != null ? task.getLabel() : ""));
            }
        }
    }

    private void saveTaskType(TaskType taskType) {
        if (get(taskType.getRecordType(), taskType.getId()) != null) {
            deleteTaskType(taskType);
        }
        ContentValues cvs = new ContentValues();
        cvs.put("label", taskType.getLabel());
        if (taskType.getIcon() != null) {
            cvs.put("icon", taskType.getIcon());
        }
        cvs.put("code_prefix", taskType.getCodePrefix());
        cvs.put("workflow_id", taskType.getWorkflowRef().getId());
        cvs.put("mobile_allow_create",
                taskType.isMobileAllowCreate());
        cvs.put("quantity_confirm", taskType.isQuantityConfirm());
        cvs.put("product_billing", taskType.isProductBilling());
        cvs.put("default_type", taskType.isDefaultType());
        cvs.put("default_item_type_id",
                taskType.getTaskItemTypeRef() != null ? taskType.getTaskItemTypeRef().getId() : 0L);
        cvs.put("properties_display_order", taskType.getPropertiesDisplayOrder());
        cvs.put("offline_template", taskType.getOfflineTemplate());
        cvs.put("offline_template_css", taskType.getOfflineTemplateCss());
        cvs.put("offline_template_preprocessor", taskType.getOfflineTemplatePreprocessor());
        cvs.put("show_priority", taskType.isShowPriority());
        cvs.put("show_group", taskType.isShowGroup());
        cvs.put("show_primary_tag", taskType.isShowPrimaryTag());
        cvs.put("show_secondary_tags", taskType.isShowSecondaryTags());
        cvs.put("show_summary", taskType.isShowSummary());
        cvs.put("show_description", taskType.isShowDescription());
        if (taskType.getRemoved() != null) {
            cvs.put("removed", taskType.getRemoved().getTime());
        } else {
            cvs.putNull("removed");
        }
        cvs.put("_id", taskType.getId());
        db.insert(ProgressionDbHelper.TASK_TYPE, null, cvs);
        ContentValues cvs2;
        for (Record r : taskType.getPriorities().getRecord()) {
            TaskPriority taskPriority = (TaskPriority) r;
            cvs2 = new ContentValues(3);
            cvs2.put("_id", taskPriority.getId());
            cvs2.put("task_type_id", taskType.getId());
            cvs2.put("idx", taskPriority.getIndex());
            cvs2.put("label", taskPriority.getLabel());
            cvs2.put("color", taskPriority.getColor());
            cvs2.put("alert", taskPriority.isAlert());
            db.insert(ProgressionDbHelper.TASK_PRIORITY, null, cvs2);
        }
        long tmpPropGroupId;
        int forIndex = 0;
        for (Record r : taskType.getPropertyGroups().getRecord()) {
            PropertyGroup pg = (PropertyGroup) r;
            cvs2 = new ContentValues();
            cvs2.put("idx", forIndex++);
            cvs2.put("name", pg.getName());
            cvs2.put("label", pg.getLabel());
            cvs2.put("task_type_id", taskType.getId());
            cvs2.put("entity_name", pg.getEntityName());
            cvs2.put("entity_type_id", pg.getEntityTypeId());
            cvs2.put("entity_prop_group_name", pg.getEntityPropGroupName());
            cvs2.put("visibility", pg.getVisibility().ordinal());
            tmpPropGroupId = db.insert(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, cvs2);

            int propDefForIndex = 0;
            for (Record prd : pg.getPropertyDefinitions().getRecord()) {
                propDefForIndex++;
                savePropertyDefinition(propDefForIndex, (PropertyDefinition) prd, tmpPropGroupId, RecordType.TASK_TYPE, taskType);
            }

        }
        if (taskType.getContextPropertyConfigurations() != null) {
            for (Property property : taskType.getContextPropertyConfigurations().getProperty()) {
                // Only the "mobile" context is stored
                if (!property.getName().equals("mobile"))
                    continue;

                PropertyConfigurations pcs = (PropertyConfigurations) property.getValue();
                if (pcs.getPropertyConfigurations() != null && !pcs.getPropertyConfigurations().getProperty().isEmpty()) {
                    for (Property propConf : pcs.getPropertyConfigurations().getProperty()) {
                        cvs2 = new ContentValues();
                        cvs2.put("task_type_id", taskType.getId());
                        cvs2.put("property_name", propConf.getName());
                        cvs2.put("mandatory", ((PropertyConfiguration) propConf.getValue()).isMandatory());
                        cvs2.put("default_value", ((PropertyConfiguration) propConf.getValue()).getDefaultValue());
                        cvs2.put("default_value_entity_id", ((PropertyConfiguration) propConf.getValue()).getDefaultValueEntityId());
                        cvs2.put("visible", ((PropertyConfiguration) propConf.getValue()).isVisible());
                        db.insert(ProgressionDbHelper.PROP_CONF, null, cvs2);

                        if (((PropertyConfiguration) propConf.getValue()).getMandatoryInLogicIds() != null) {
                            for (Integer integer : ((PropertyConfiguration) propConf.getValue()).getMandatoryInLogicIds().getValue()) {
                                cvs2 = new ContentValues();
                                cvs2.put("task_type_id", taskType.getId());
                                cvs2.put("property_name", propConf.getName());
                                cvs2.put("logic_id", integer);
                                db.insert(ProgressionDbHelper.PROP_CONF_MANDATORY, null, cvs2);
                            }
                        }
                    }
                }
            }
        }

    }

    private void saveWorkflow(Workflow workflow) {
        ContentValues cvs = new ContentValues();
        cvs.put("label", workflow.getLabel());
        cvs.put("start_transition_id", workflow
                .getStartTransitionRef().getId());
        cvs.put("_id", workflow.getId());
        db.insert(ProgressionDbHelper.WORKFLOW, null, cvs);
        for (Record record : workflow.getSteps().getRecord()) {
            WorkflowStep step = (WorkflowStep) record;
            cvs.clear();
            cvs.put("_id", step.getId());
            cvs.put("workflow_id", workflow.getId());
            cvs.put("action_label", step.getActionLabel());
            cvs.put("status_label", step.getStatusLabel());
            cvs.put("logic_id", step.getLogicId());
            cvs.put("synchronous", step.isSynchronous());
            cvs.put("auto_progress_on_scan", step.isAutoProgressOnScan());
            cvs.put("color", step.getColor());
            cvs.put("hidding_step_property_name", step.getHiddingStepPropertyName());
            db.insert(ProgressionDbHelper.WORKFLOW_STEP, null, cvs);

            for (Record r : step.getTransitions().getRecord()) {
                WorkflowTransition transition = (WorkflowTransition) r;
                cvs.clear();
                cvs.put("_id", transition.getId());
                cvs.put("from_step_id",
                        transition.getFromStepRef().getId());
                cvs.put("to_step_id", transition
                        .getToStepRef().getId());
                cvs.put("user_can_transition",
                        transition.isUserCanTransition());
                db.insert(ProgressionDbHelper.WORKFLOW_TRANSITION, null, cvs);
            }
        }
    }

    private void saveType(Type type) {
        RecordType typeRecordType = type.getRecordType();
        ContentValues cvs = new ContentValues();
        cvs.put("label", type.getLabel());
        cvs.put("_id", type.getId());
        cvs.put("mobile_allow_create", type.isMobileAllowCreate());
        db.insert(typeRecordType.toString(), null, cvs);
        ContentValues cvs2;
        long tmpPropGroupId;
        int forIndex = 0;
        for (Record r : type.getPropertyGroups().getRecord()) {
            PropertyGroup pg = (PropertyGroup) r;
            cvs2 = new ContentValues();
            cvs2.put("idx", forIndex++);
            cvs2.put("name", pg.getName());
            cvs2.put("label", pg.getLabel());
            cvs2.put(
                    type.getRecordType().toString().toLowerCase(Locale.FRENCH)
                            + "_id", type.getId());
            cvs2.put("entity_name", pg.getEntityName());
            cvs2.put("entity_type_id", pg.getEntityTypeId());
            cvs2.put("entity_prop_group_name", pg.getEntityPropGroupName());
            cvs2.put("visibility", pg.getVisibility().ordinal());
            tmpPropGroupId = db.insert(typeRecordType.toString() + "_"
                    + RecordType.PROPERTY_GROUP.toString(), null, cvs2);

            int propDefForIndex = 0;
            for (Record prd : pg.getPropertyDefinitions().getRecord()) {
                propDefForIndex++;
                savePropertyDefinition(propDefForIndex, (PropertyDefinition) prd, tmpPropGroupId, typeRecordType, type);
            }
        }

        if (type.getContextPropertyConfigurations() != null) {
            for (Property property : type.getContextPropertyConfigurations().getProperty()) {
                // Only the "mobile" context is stored
                if (!property.getName().equals("mobile"))
                    continue;

                PropertyConfigurations pcs = (PropertyConfigurations) property.getValue();
                if (pcs.getPropertyConfigurations() != null) {
                    for (Property propConf : pcs.getPropertyConfigurations().getProperty()) {
                        cvs2 = new ContentValues();
                        cvs2.put(typeRecordType.toString().toLowerCase(
                                Locale.FRENCH)
                                + "_id", type.getId());
                        cvs2.put("property_name", propConf.getName());
                        cvs2.put("mandatory", ((PropertyConfiguration) propConf.getValue()).isMandatory());
                        cvs2.put("default_value", ((PropertyConfiguration) propConf.getValue()).getDefaultValue());
                        cvs2.put("default_value_entity_id", ((PropertyConfiguration) propConf.getValue()).getDefaultValueEntityId());
                        cvs2.put("visible", ((PropertyConfiguration) propConf.getValue()).isVisible());
                        db.insert(typeRecordType.toString() + "_"
                                + RecordType.PROPERTY_CONFIGURATION.toString(), null, cvs2);

                        if (((PropertyConfiguration) propConf.getValue()).getMandatoryInLogicIds() != null) {
                            for (Integer integer : ((PropertyConfiguration) propConf.getValue()).getMandatoryInLogicIds().getValue()) {
                                cvs2 = new ContentValues();
                                cvs2.put(typeRecordType.toString().toLowerCase(Locale.FRENCH) + "_id", type.getId());
                                cvs2.put("property_name", propConf.getName());
                                cvs2.put("logic_id", integer);
                                db.insert(typeRecordType.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString() + "_LOGIC_ID", null, cvs2);
                            }
                        }
                    }
                }
            }
        }

    }

    private void savePropertyDefinition(int idx, PropertyDefinition pd, long tmpPropGroupId, RecordType typeRecordType, Type type) {
        ContentValues cvs;
        cvs = new ContentValues();
        cvs.put("idx", idx);
        cvs.put("name", pd.getName());
        cvs.put("label", pd.getLabel());
        cvs.put("property_group_id", tmpPropGroupId);
        cvs.put("widget", pd.getWidget());
        cvs.put("visibility", pd.getVisibility().ordinal());
        if (pd.getOptionsListRef() != null) {
            cvs.put("property_options_list_id", pd
                    .getOptionsListRef().getId());
        }
        if (pd.getLocalizableOptionsListRef() != null) {
            cvs.put("localizable_property_options_list_id", pd
                    .getLocalizableOptionsListRef().getId());
        }
        cvs.put("historable", pd.getHistorable());
        cvs.put("entityName", pd.getEntityName());
        cvs.put(String.format("%s_id", typeRecordType.toString()).toLowerCase(Locale.FRENCH), type.getId());

        if (typeRecordType == RecordType.TASK_TYPE) {
            db.insert(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null, cvs);
        } else {
            db.insert(typeRecordType.toString() + "_"
                    + RecordType.PROPERTY_DEFINITION.toString(), null, cvs);
        }
    }

    private void saveTaxConfig(TaxConfig config) {
        ContentValues cvs = new ContentValues();
        cvs.put("label", config.getLabel());
        cvs.put("is_default", config.isDefaultConfig());
        if (config.getRemoved() != null) {
            cvs.put("removed", config.getRemoved().getTime());
        } else {
            cvs.putNull("removed");
        }
        cvs.put("_id", config.getId());
        cvs.put("exception", config.isException());
        cvs.put("externalId", config.getExternalId());

        db.insert(ProgressionDbHelper.TAX_CONFIG, null, cvs);

        if (config.getTaxes() != null) {
            for (Record r : config.getTaxes().getRecord()) {
                Tax tax = (Tax) r;
                saveTax(tax);

                Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG_TAXES, null,
                        "tax_config_id = ? and tax_id = ?",
                        new String[]{String.valueOf(config.getId()), String.valueOf(tax.getId())},
                        null,
                        null,
                        null);
                boolean hasInserted = cursor.getCount() > 0;
                cursor.close();

                // Link the tax to the configuration only once
                if (!hasInserted) {
                    cvs = new ContentValues(2);
                    cvs.put("tax_config_id", config.getId());
                    cvs.put("tax_id", tax.getId());
                    db.insert(ProgressionDbHelper.TAX_CONFIG_TAXES, null, cvs);
                }
            }
        }
    }

    private void saveTax(Tax tax) {
        if (!isRecordExists(RecordType.TAX, tax.getId())) {
            ContentValues cvs = new ContentValues();
            cvs.put("label", tax.getLabel());
            cvs.put("percent", tax.getPercent());
            cvs.put("taxable", tax.getTaxable());
            cvs.put("externalId", tax.getExternalId());
            if (tax.getRemoved() != null) {
                cvs.put("removed", tax.getRemoved().getTime());
            } else {
                cvs.putNull("removed");
            }
            cvs.put("_id", tax.getId());
            db.insert(ProgressionDbHelper.TAX, null, cvs);
        } else {
            log.warn("Tax #" + tax.getId() + " already exists");
        }
    }

    public Tax getTax(long id) {
        synchronized (this) {
            Cursor cursor = db.query(
                    ProgressionDbHelper.TAX,
                    null,
                    "_id=?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null);

            Tax tax = null;
            if (cursor.getCount() > 0) {
                tax = new Tax();
                cursor.moveToNext();
                tax.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                tax.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                tax.setPercent(cursor.getFloat(cursor.getColumnIndex("percent")));
                tax.setTaxable(cursor.getInt(cursor.getColumnIndex("taxable")) == 1);
                tax.setTaxNumber(cursor.getString(cursor.getColumnIndex("taxNumber")));
                tax.setExternalId(cursor.getString(cursor.getColumnIndex("externalId")));
                long removedFlag = cursor.getLong(cursor.getColumnIndex("removed"));
                if (removedFlag > 0) {
                    tax.setRemoved(new Date(removedFlag));
                }
            }

            cursor.close();
            return tax;
        }
    }

    public TaxConfig getTaxConfig(long id) {
        return getTaxConfig("_id=?", new String[] { String.valueOf(id) });
    }

    public TaxConfig getTaxConfig(String where, String[] params) {
        synchronized (this) {
            Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG,
                    null,
                    where,
                    params,
                    null,
                    null,
                    "label");
            try {
                if (cursor.moveToNext()) {
                    return transformCursorToTaxConfig(cursor);
                }
                return null;
            }finally {
                cursor.close();
            }

        }
    }

    public List<TaxConfig> getTaxConfigs(String where, String[] params) {
        synchronized (this) {
            List<TaxConfig> configs = new ArrayList<TaxConfig>();

            StringBuilder wherebuilder = new StringBuilder();
            wherebuilder.append("removed is null");
            if (where != null && !GenericValidator.isBlankOrNull(where)) {
                if (wherebuilder.length() > 0)
                    wherebuilder.append(" AND ");
                wherebuilder.append(where);
            }

            Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG,
                    null,
                    wherebuilder.toString(),
                    params,
                    null,
                    null,
                    "label");
            if (cursor.getCount() == 0) {
                cursor.close();
                return configs;
            }

            while (cursor.moveToNext()) {
                configs.add(transformCursorToTaxConfig(cursor));
            }

            cursor.close();
            return configs;
        }
    }

    public TaxConfig getDefaultTaxConfig() {
        synchronized (this) {
            Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG,
                    null,
                    "removed is null and is_default = 1",
                    null,
                    null,
                    null, null);
            try {
                if (cursor.moveToNext()) {
                    return transformCursorToTaxConfig(cursor);
                }
                return null;
            }finally {
                cursor.close();
            }
        }
    }

    private TaxConfig transformCursorToTaxConfig(Cursor cursor) {
        TaxConfig taxConfig = new TaxConfig();
        taxConfig.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        taxConfig.setLabel(cursor
                .getString(cursor.getColumnIndex("label")));
        taxConfig.setDefaultConfig(cursor.getInt(cursor.getColumnIndex("is_default")) == 1);
        taxConfig.setException(cursor.getInt(cursor.getColumnIndex("exception")) == 1);
        taxConfig.setExternalId(cursor.getString(cursor.getColumnIndex("externalId")));
        long removedFlag = cursor.getLong(cursor.getColumnIndex("removed"));
        if (removedFlag > 0) {
            taxConfig.setRemoved(new Date(removedFlag));
        }

        Cursor taxConfigTaxes = db.query(ProgressionDbHelper.TAX_CONFIG_TAXES,
                null,
                "tax_config_id=?",
                new String[]{String.valueOf(taxConfig.getId())},
                null,
                null,
                null);
        while (taxConfigTaxes.moveToNext()) {
            if (taxConfig.getTaxes() == null) {
                taxConfig.setTaxes(new ArrayOfRecord());
            }
            taxConfig.getTaxes().getRecord()
                    .add(getTax(taxConfigTaxes.getLong(taxConfigTaxes.getColumnIndex("tax_id"))));
        }
        taxConfigTaxes.close();
        return taxConfig;
    }

    public Product getProduct(long id) {
        List<Product> products = getProducts(id, 1);
        if (!products.isEmpty()) {
            return products.get(0);
        }

        return null;
    }

    public List<Product> getProducts() {
        synchronized (this) {
            return getProducts(0L, 0);
        }

    }

	/**
	 * Recherche l'id d'un produit en fonction d'un code barre et d'un tarif. Cherche d'abord sur le code, puis sur le
	 * libellé ou la description, puis sur les propriétés du produit.
	 * 
	 * @param barcode code barre ou libel du produit
	 * @param productPriceListRef tarif pour lequel on recherche
	 * @return ID du produit associé au code ou 0 si aucun n'est trouvé
	 */
	public long getProductIdFromBarcode(String barcode, RecordRef productPriceListRef) {
		long result = 0;

		synchronized (this) {
			barcode = barcode.toLowerCase(Locale.FRENCH);

			Cursor c = null;
			ProductPriceList productPriceList = null;

			if (productPriceListRef != null && productPriceListRef.getId() > 0) {
				productPriceList = (ProductPriceList) get(productPriceListRef);
			}

			if (productPriceList == null) {
				c = db.rawQuery("SELECT p._id FROM PRODUCT p WHERE p.removed IS NULL AND lower(p.code) = ? LIMIT 1;", new String[] { barcode, });

				if (c.getCount() == 0) {
					c.close();

					c =
							db.rawQuery(
									"SELECT p._id from product p WHERE p.removed IS NULL AND (lower(p.label) = ? OR lower(p.description) = ?) LIMIT 1;",
									new String[] { barcode, barcode, });
				}

				if (c.getCount() == 0) {
					c.close();

					c =
							db.rawQuery(
									"SELECT p._id FROM product AS p LEFT JOIN product_properties AS props ON p._id = props.product_id WHERE p.removed IS NULL AND props.value = ? LIMIT 1;",
									new String[] { barcode, });
				}
			} else {
				c =
						db.rawQuery(
								"select p._id from "
										+ ProgressionDbHelper.PRODUCT
										+ " as p "
										+ (productPriceList.isExclusive() ? "" : "left ")
										+ "join "
										+ ProgressionDbHelper.PRICE
										+ " as pp on p._id = pp.product_id and pp.product_price_list_id = ? WHERE p.removed IS NULL AND lower(p.code) = ? LIMIT 1;",
								new String[] { String.valueOf(productPriceListRef.getId()), barcode, });

				if (c.getCount() == 0) {
					c.close();

					c =
							db.rawQuery(
									"select p._id from "
											+ ProgressionDbHelper.PRODUCT
											+ " as p "
											+ (productPriceList.isExclusive() ? "" : "left ")
											+ "join "
											+ ProgressionDbHelper.PRICE
											+ " as pp on p._id = pp.product_id and pp.product_price_list_id = ? WHERE p.removed IS NULL AND (lower(p.label) = ? or lower(p.description) = ?) LIMIT 1;",
									new String[] { String.valueOf(productPriceListRef.getId()), barcode, barcode, });
				}

				if (c.getCount() == 0) {
					c.close();

					c =
							db.rawQuery(
									"select p._id from "
											+ ProgressionDbHelper.PRODUCT
											+ " as p "
											+ (productPriceList.isExclusive() ? "" : "left ")
											+ "join "
											+ ProgressionDbHelper.PRICE
											+ " as pp on p._id = pp.product_id and pp.product_price_list_id = ? LEFT JOIN product_properties as props ON p._id = props.product_id WHERE p.removed IS NULL AND props.value = ? LIMIT 1;",
									new String[] { String.valueOf(productPriceListRef.getId()), barcode, });
				}
			}

			if (c != null) {
				if (c.moveToNext()) {
					result = c.getLong(c.getColumnIndex("_id"));
				}
				c.close();
			}
		}

		return result;
	}

	/**
	 * Retourne les références des produits liés manquants.
	 * 
	 * @return les références des produits liés manquants
	 */
	public List<RecordRef> getMissingRelatedProducts() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			String query =
				"SELECT product_id FROM " + ProgressionDbHelper.PRODUCT_RELATED + " WHERE product_id > 0 AND product_id NOT IN (SELECT _id FROM "
				+ ProgressionDbHelper.PRODUCT + ");";

			c = db.rawQuery(query, null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.PRODUCT, c.getInt(c.getColumnIndex("product_id")), null));
			}

			c.close();

			return result;
		}
	}

	/**
	 * Retrieve all missing product types based on all loaded products.
	 * 
	 * @return all missing product types based on all loaded products
	 */
	public List<RecordRef> getMissingProductTypes() {
		synchronized (this) {
			List<RecordRef> productTypes = new ArrayList<RecordRef>();

			Cursor cursor = null;

			StringBuilder query = new StringBuilder();

			query.append("SELECT distinct product_type_id FROM ");
			query.append(ProgressionDbHelper.PRODUCT);
			query.append(" WHERE product_type_id > 0 AND product_type_id NOT IN (SELECT _id FROM ");
			query.append(ProgressionDbHelper.PRODUCT_TYPE);
			query.append(");");

			cursor = db.rawQuery(query.toString(), null);

			while (cursor.moveToNext()) {
				RecordRef productTypeRef = RecordsUtils.createRecordRef(RecordType.PRODUCT_TYPE, cursor.getInt(cursor.getColumnIndex("product_type_id")), null);
				productTypes.add(productTypeRef);
			}

			cursor.close();

			return productTypes;
		}
	}

	/**
	 * Retourne les références des produits manquants dans les items des tâches.
	 * 
	 * @return les références des produits manquants dans les items des tâches.
	 */
	public List<RecordRef> getMissingProducts() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			c =
					db.rawQuery("SELECT distinct product_id FROM " + RecordType.TASK.toString() + "_ITEMS WHERE product_id > 0 AND product_id IS NOT NULL AND product_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.PRODUCT
							+ ");", null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.PRODUCT, c.getInt(c.getColumnIndex("product_id")), null));
			}

			c.close();

			return result;
		}
	}

	/**
	 * Retourne les tarifs manquants.
	 * 
	 * @return les tarifs manquants.
	 */
	public List<RecordRef> getMissingProductPriceLists() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			c =
					db.rawQuery("SELECT distinct product_price_list_id FROM " + RecordType.TASK.toString() + " WHERE product_price_list_id  != 0  AND product_price_list_id IS NOT NULL AND product_price_list_id NOT IN (SELECT _id FROM "
							+ ProgressionDbHelper.PRODUCT_PRICE_LIST + ");",
							null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.PRODUCT_PRICE_LIST, c.getInt(c.getColumnIndex("product_price_list_id")), null));
			}

			c.close();

			return result;
		}

	}

	/**
	 * Récupère les produits référencés par les activités qui manquent en base
	 * 
	 * @return liste de produits manquants
	 */
	public List<RecordRef> getMissingProductsForActivities() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			c =
					db.rawQuery("SELECT distinct product_id FROM " + RecordType.ACTIVITY.toString() + " WHERE product_id > 0 AND product_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.PRODUCT + ");", null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.PRODUCT, c.getInt(c.getColumnIndex("product_id")), null));
			}

			c.close();

			return result;
		}
	}

	public List<RecordRef> getMissingTaxConfig() {
		List<RecordRef> result = new ArrayList<RecordRef>();

		synchronized (this) {
			Cursor c =
					db.rawQuery("SELECT DISTINCT tax_config_id FROM "
							+ ProgressionDbHelper.PRODUCT_CATEGORY
							+ " WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM "
							+ ProgressionDbHelper.TAX_CONFIG + ") " + "UNION SELECT DISTINCT tax_config_id FROM " + ProgressionDbHelper.PRODUCT
							+ " WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.TAX_CONFIG + ") "
							+ "UNION SELECT DISTINCT tax_config_id FROM TASK_ITEMS WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM "
							+ ProgressionDbHelper.TAX_CONFIG + ") "
							+ "UNION SELECT DISTINCT tax_config_id FROM TASK WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM "
							+ ProgressionDbHelper.TAX_CONFIG + ") ", null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.TAX_CONFIG, c.getInt(c.getColumnIndex("tax_config_id")), null));
			}

			c.close();
		}

		return result;
	}

	public List<RecordRef> getMissingTaxes() {
		List<RecordRef> result = new ArrayList<RecordRef>();

		synchronized (this) {
			String query =
					"select tax_id from task_item_list_tax_amount where tax_id is not null " + "and tax_id > 0 and tax_id not in ( " + "select _id from tax);";

			Cursor c = db.rawQuery(query, null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.TAX, c.getInt(c.getColumnIndex("tax_id")), null));
			}

			c.close();
		}

		return result;
	}

	/**
	 * Retourne les références des catégories parentes manquantes pour les catégories de produits.
	 * 
	 * @return les références des catégories parentes manquantes pour les catégories de produits.
	 */
	public List<RecordRef> getMissingProductCategoriesInProductCategories() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			c =
					db.rawQuery(
							"SELECT DISTINCT parent_product_category_id FROM PRODUCT_CATEGORY WHERE parent_product_category_id IS NOT NULL"
									+ " AND parent_product_category_id > 0 AND parent_product_category_id NOT IN (SELECT _id FROM PRODUCT_CATEGORY)",
							null);

			while (c.moveToNext()) {
				result.add(new RecordRef(RecordType.PRODUCT_CATEGORY, null, c.getLong(c.getColumnIndex("parent_product_category_id"))));
			}

			c.close();

			return result;
		}
	}

	/**
	 * Retourne les références des catégories de produits utilisées pour les produits mais qui ne sont pas en base.
	 * 
	 * @return les références des catégories de produits manquantes pour les produits
	 */
	public List<RecordRef> getMissingProductCategoriesInProducts() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			String query =
					"SELECT DISTINCT p.product_category_id FROM product as p WHERE product_category_id  != 0  AND product_category_id IS NOT NULL"
							+ " and product_category_id NOT IN (SELECT _id FROM PRODUCT_CATEGORY)";

			c = db.rawQuery(query, null);

			while (c.moveToNext()) {
				result.add(new RecordRef(RecordType.PRODUCT_CATEGORY, null, c.getLong(c.getColumnIndex("product_category_id"))));
			}

			c.close();

			return result;
		}
	}

	/**
	 * Retourne la catégorie de produits demandée
	 * 
	 * @param productCategoryId id de la catégorie
	 * @return la catégorie
	 */
	private ProductCategory getProductCategory(long productCategoryId) {
		ProductCategory result = null;

		Cursor c = null;

		c =
				db.query(ProgressionDbHelper.PRODUCT_CATEGORY, null, "_id = ?", new String[] { String.valueOf(productCategoryId) },
						null, null, null);

		if (c.moveToNext()) {
			result = transformCursorToProductCategory(c);
		}

		c.close();

		return result;
	}

	/**
	 * Retourne les références des images utilisées pour les produits mais qui ne sont pas en base.
	 * 
	 * @return les références des images manquantes pour les produits
	 */
	public List<RecordRef> getMissingProductImages() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			String query = "SELECT DISTINCT image_id FROM product WHERE image_id != 0  AND image_id IS NOT NULL" + " AND image_id NOT IN (SELECT _id FROM PRODUCT_IMAGE)";

			c = db.rawQuery(query, null);

			while (c.moveToNext()) {
				result.add(new RecordRef(RecordType.PRODUCT_IMAGE, null, c.getLong(c.getColumnIndex("image_id"))));
			}

			c.close();

			return result;
		}
	}

	/**
	 * Enregistre une categorie de produits dans la base, en remplaçant la version existante.
	 * 
	 * @param pc categorie de produits à enregistrer
	 */
	public void saveProductCategory(ProductCategory pc) {
		synchronized (this) {
			ContentValues cv = new ContentValues(3);

			cv.put("_id", pc.getId());
			cv.put("label", pc.getLabel());

			if (pc.getProductCategoryParentRef() == null) {
				cv.putNull("parent_product_category_id");
			} else {
				cv.put("parent_product_category_id", pc.getProductCategoryParentRef().getId());
			}

			if (pc.getRemoved() == null) {
				cv.putNull("removed");
			} else {
				cv.put("removed", pc.getRemoved().getTime());
			}

			if (pc.getTaxConfigRef() != null) {
				cv.put("tax_config_id", pc.getTaxConfigRef().getId());
				cv.put("tax_config_label", pc.getTaxConfigRef().getLabel());
			} else {
				cv.putNull("tax_config_id");
				cv.putNull("tax_config_label");
			}

			db.delete(ProgressionDbHelper.PRODUCT_CATEGORY, "_id = ?", new String[] { String.valueOf(pc.getId()) });

			db.insert(ProgressionDbHelper.PRODUCT_CATEGORY, null, cv);
		}
	}

	/**
	 * Retourne la liste des categories de produits contenues dans productCategoryParent, si celle-ci est nulle, retourne les categories de produits sans parent.
	 * 
	 * @param includeRemoved indique si les catégories supprimées doivent aussi être retournées
	 * @param productCategoryParent la catégorie parente pour laquelle il faut retourner les sous-catégories
	 * @return liste des categories de produits, ou null si aucune n'est trouvée
	 */
	public List<ProductCategory> getProductCategories(boolean includeRemoved, ProductCategory productCategoryParent) {
		synchronized (this) {
			List<ProductCategory> result = null;

			Cursor c = null;

			StringBuilder where = new StringBuilder();

			if (!includeRemoved) {
				where.append("removed is null ");
			}

			String[] whereArgs = null;

			if (productCategoryParent != null) {
				if (where.length() > 0) {
					where.append(" AND ");
				}

				where.append("parent_product_category_id = ?");
				whereArgs = new String[] { String.valueOf(productCategoryParent.getId()), };
			} else {
				if (where.length() > 0) {
					where.append(" AND ");
				}

				where.append("parent_product_category_id is null");
			}

			c = db.query(ProgressionDbHelper.PRODUCT_CATEGORY, null, where.toString(), whereArgs, null, null, "lower(label)");

			while (c.moveToNext()) {
				if (result == null) {
					result = new ArrayList<ProductCategory>(c.getCount());
				}

				ProductCategory pc = transformCursorToProductCategory(c);

				result.add(pc);
			}

			c.close();

			return result;
		}
	}

	public void fillProductCategoryIds(List<Long> result, long parentId) {
		synchronized (this) {
			Cursor c = null;
			c =
					db.query(true, ProgressionDbHelper.PRODUCT_CATEGORY, null, "parent_product_category_id = ?",
							new String[] { String.valueOf(parentId) }, null, null, null, null);

			Long tmpId;
			while (c.moveToNext()) {
				tmpId = c.getLong(c.getColumnIndex("_id"));

				if (!result.contains(tmpId)) {
					result.add(tmpId);
					fillProductCategoryIds(result, tmpId);
				}
			}

			c.close();
		}
	}

	/**
	 * Recherche les produits en fonction du texte, du tarif et de la catégorie.
	 * 
	 * @param searchText texte à rechercher
	 * @param productPriceListRef tarif à appliquer
	 * @param productCategory catégorie de produits à rechercher
	 * @param searchLimit limite appliquée à la recherche
	 * @return liste des produits correspondant aux critères en entrée
	 */
	public List<Product> searchProducts(String searchText, RecordRef productPriceListRef, ProductCategory productCategory, SearchLimit searchLimit) {
		log.info("searchProducts : text = \"" + searchText + "\", productPriceListRef = " + (productPriceListRef != null ? productPriceListRef.toString() : "null") + ", productCategory = "
				+ (productCategory != null ? productCategory.getLabel() : "null"));

		synchronized (this) {
			List<Long> productCategoryIds = new ArrayList<Long>();

			if (productCategory != null) {
				productCategoryIds.add(productCategory.getId());
				this.fillProductCategoryIds(productCategoryIds, productCategory.getId());
			}

			// gère les recherches sur tous les mots, en rajoutant un * à la
			// fin de chaque
			List<String> searchTextList = Utils.split(Utils.replaceAccents(searchText), ' ');

			StringBuilder ftsSearchBuilder = new StringBuilder();
			for (String searchTextElt : searchTextList) {
				ftsSearchBuilder.append('"');
				searchTextElt = searchTextElt.replaceAll("\"", "");
				searchTextElt = searchTextElt.replaceAll("-", " ");
				ftsSearchBuilder.append(searchTextElt);
				ftsSearchBuilder.append("*\" ");
			}

			String likeTextContains = String.format("%%%s%%", Utils.replaceAccents(searchText));

			String ftsSearch = ftsSearchBuilder.toString();

			String[] sqlArgs = null;

			List<Product> result = new ArrayList<Product>();
			ProductPriceList productPriceList = null;

			if (productPriceListRef != null) {
				productPriceList = getProductPriceList(productPriceListRef.getId());
			}

			String limit = searchLimit.toSQLString();

			Cursor c = null;
			StringBuilder sqlBuilder;

			if (productPriceList == null) {
				sqlBuilder = new StringBuilder();

				sqlBuilder.append("select ");
				sqlBuilder.append(" p.* ");
				sqlBuilder.append("from PRODUCT p ");
				sqlBuilder.append("where p.removed is null ");
				sqlBuilder.append(" " + "AND (" + "p._id in (SELECT docid FROM product_fts WHERE product_fts MATCH ?) OR ? = '' " + "OR legacy_search like ? " + ") ");

				if (productCategory != null) {
					sqlBuilder.append(" AND product_category_id in (");
					sqlBuilder.append(makePlaceholders(productCategoryIds.size()));
					sqlBuilder.append(") ");
				}

				sqlBuilder.append("order by lower(label) ");
				sqlBuilder.append(limit);
				sqlBuilder.append(';');

				List<String> sqlArgsList = new ArrayList<String>();

				String[] firstSqlArgs = { ftsSearch, ftsSearch, likeTextContains, };

				sqlArgsList.addAll(Arrays.asList(firstSqlArgs));

				for (Long eltId : productCategoryIds) {
					sqlArgsList.add(String.valueOf(eltId));
				}

				sqlArgs = sqlArgsList.toArray(new String[sqlArgsList.size()]);

				c = db.rawQuery(sqlBuilder.toString(), sqlArgs);
			} else {
				List<String> sqlArgsList = new ArrayList<String>();

				String[] firstSqlArgs = { String.valueOf(productPriceListRef.getId()), ftsSearch, ftsSearch, likeTextContains, };

				sqlArgsList.addAll(Arrays.asList(firstSqlArgs));

				for (Long eltId : productCategoryIds) {
					sqlArgsList.add(String.valueOf(eltId));
				}

				sqlArgs = sqlArgsList.toArray(new String[sqlArgsList.size()]);

				// on crée la chaine sql
				sqlBuilder = new StringBuilder();

				sqlBuilder.append("select p.*, ifnull(pp.price, p.price) as realPrice ");

				sqlBuilder.append("from ");
				sqlBuilder.append(ProgressionDbHelper.PRODUCT).append(" as p ");
				sqlBuilder.append(productPriceList.isExclusive() ? "" : "left ");
				sqlBuilder.append("join ");
				sqlBuilder.append(ProgressionDbHelper.PRICE);
				sqlBuilder.append(" as pp on p._id = pp.product_id and pp.product_price_list_id = ? ");
				sqlBuilder.append("WHERE p.removed IS NULL and  ");

				sqlBuilder.append("(p._id in " + "(SELECT docid FROM product_fts WHERE product_fts MATCH ?) OR ? = ''" + "OR legacy_search like ? " + ") ");

				// on positionne les conditions sur les catégories
				if (productCategory != null) {
					sqlBuilder.append(" AND product_category_id in (");
					sqlBuilder.append(makePlaceholders(productCategoryIds.size()));
					sqlBuilder.append(") ");
				}

				sqlBuilder.append("order by lower(label) ");
				sqlBuilder.append(limit);
				sqlBuilder.append(";");

				c = db.rawQuery(sqlBuilder.toString(), sqlArgs);
			}

			if (c != null) {
				if (c.getCount() == 0) {
					c.close();
					return result;
				}

				while (c.moveToNext()) {
					Product product = transformCursorToProduct(c);

					if (productPriceList != null) {
						product.setActualPrice(new BigDecimal(String.valueOf(c.getDouble(c.getColumnIndex("realPrice")))));
					} else {
						product.setActualPrice(product.getPrice());
					}

					result.add(product);
				}
				c.close();
			}

			return result;
		}
	}

	/**
	 * Recherche les enregistrements (ressources, clients ou noeuds).
	 * 
	 * @param searchText texte à rechercher
	 * @param conditions conditions supplémentaires de la clause WHERE
	 * @param recordType type des enregistrements recherchés
	 * @param localizedSearch recherche par position, peut être nulle
	 * @param limit nombre maximal de résultats
	 * @return liste des enregistrements correspondant aux critères en entrée
	 */
	public List<Record> searchRecords(String searchText, String conditions, RecordType recordType, LocalizedSearch localizedSearch, int limit) {
		String searchTextSQL = searchText;
		if (!GenericValidator.isBlankOrNull(searchTextSQL)) {
			searchTextSQL = "%" + Utils.replaceAccents(searchText) + "%";
		}

		StringBuilder sqlBuilder = new StringBuilder().append("SELECT DISTINCT ");

		String recordTypeName = recordType.toString().toUpperCase();
		sqlBuilder.append(recordTypeName).append(".* FROM ").append(recordType.toString());

		if (!GenericValidator.isBlankOrNull(searchTextSQL)) {
			sqlBuilder.append(" LEFT JOIN ").append(recordTypeName).append("_PROPERTIES as prop ON ").append(recordTypeName).append("._id =  prop.internal_")
					.append(recordTypeName.toLowerCase(Locale.FRENCH)).append("_id ");
		}

		String localizedSearchWhereClause = null;

		if (localizedSearch != null) {
			localizedSearchWhereClause = localizedSearch.getPositionWhereClause();
		}

		// filtre sur les conditions eventuelles
		if (!GenericValidator.isBlankOrNull(conditions)) {
			sqlBuilder.append(" WHERE ").append(conditions);

			if (!GenericValidator.isBlankOrNull(localizedSearchWhereClause)) {
				sqlBuilder.append(" AND ").append(localizedSearchWhereClause);
			}
		} else if (!GenericValidator.isBlankOrNull(localizedSearchWhereClause)) {
			sqlBuilder.append(" WHERE ").append(localizedSearchWhereClause);
		}

		sqlBuilder.append(" order by lower(label_search) limit " + limit + ";");

		List<Record> result = new ArrayList<Record>();

		String[] args = null;

		if (!GenericValidator.isBlankOrNull(searchTextSQL)) {
			int nb = 2;

			if (recordType == RecordType.CLIENT || recordType == RecordType.NODE) {
				nb += EntitySearchActivity.LOCAL_ADDRESS_FIELDS.length;
			}

			List<Object> tmpArgs = new ArrayList<Object>();

			for (int i = 0; i < nb; i++) {
				tmpArgs.add(searchTextSQL);
			}

			args = new String[nb];
			tmpArgs.toArray(args);
		}

		log.info("searchRecords : " + sqlBuilder.toString());

		Cursor c = db.rawQuery(sqlBuilder.toString(), args);

		if (c != null) {
			if (c.getCount() == 0) {
				c.close();

				return result;
			}

			while (c.moveToNext()) {
				switch (recordType) {
				case RESOURCE:
					result.add(transformCursorToResource(c));
					break;

				case CLIENT:
					result.add(transformCursorToClient(c));
					break;

				case NODE:
					result.add(transformCursorToNode(c));
					break;

				default:
					break;
				}
			}

			c.close();
		}

		return result;
	}

    public BigDecimal getProductPrice(Product product, RecordRef listRef) {
        synchronized(this) {
            BigDecimal price = null;

            if (listRef != null) {
                Cursor c = db.query(ProgressionDbHelper.PRICE, new String[]{"price"}, "product_id =? and product_price_list_id = ?", new String[]{String.valueOf(product.getId()), String.valueOf(listRef.getId())}, null, null, null);
                if (c.moveToNext()) {
                    price = Utils.newBigDecimal(c.getDouble(c.getColumnIndex("price")));
                    c.close();
                    return price;
                }
                c.close();
            }
            return product.getPrice();
        }
    }

    public List<Product> getProducts(long productId, int count) {
        synchronized(this) {
            List<Product> list = new ArrayList<Product>();

            Cursor c = db.query(ProgressionDbHelper.PRODUCT, null, productId == 0 ? null : "_id=?", productId != 0 ? new String[]{String.valueOf(productId)} : null, null, null, null);
            if (c.getCount() == 0) {
                c.close();
                return list;
            }

            int i = 0;
            while (c.moveToNext()) {
                i++;
                list.add(transformCursorToProduct(c));
                if (count > 0) {
                    if (i == count) {
                        break;
                    }
                }
            }
            c.close();

            return list;
        }
    }

    public ArrayOfLong listProductIds(SearchLimit sl) {
        List<Long> list = new ArrayList<Long>(sl.getCount());

        String query = "SELECT _id FROM " + ProgressionDbHelper.PRODUCT + " ORDER BY _id " + sl.toSQLString();
        Cursor c = db.rawQuery(query, null);
        while(c.moveToNext()) {
            list.add(c.getLong(c.getColumnIndex("_id")));
        }
        c.close();

        return new ArrayOfLong(list);
    }

    private ProductPriceList getProductPriceList(String label, boolean removed) {
        String whereClause = GenericValidator.isBlankOrNull(label) ? null : "label like ?";
        if (!removed) {
            if (whereClause == null) {
                whereClause = "removed is null";
            } else {
                whereClause += " and removed is null";
            }
        }
        Cursor c = db.query(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, whereClause, GenericValidator.isBlankOrNull(label) ? null : new String[]{"%" + label + "%"}, null, null, "label");
        try {
            List<ProductPriceList> list = transformCursorToProductPriceList(c, 0);
            return list.isEmpty() ? null : list.get(0);
        } finally {
            c.close();
        }
    }
    
    private ProductPriceList getProductPriceList(long id) {
    	List<ProductPriceList> pplist = getProductPriceLists(id, 1, true);
    	return (!pplist.isEmpty()) ? pplist.get(0) : null;
    }

    public List<ProductPriceList> getProductPriceLists() {
    	synchronized (this) {
    		return getProductPriceLists(0, 0, false);
    	}
    }

    public List<ProductPriceList> getProductPriceLists(long id, int count, boolean removed) {
        synchronized (this) {
            String whereClause = id == 0 ? null : "_id=?";
            if (!removed) {
                if (whereClause == null) {
                    whereClause = "removed is null";
                } else {
                    whereClause += " and removed is null";
                }
            }
            Cursor c = db.query(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, whereClause, id != 0 ? new String[]{String.valueOf(id)} : null, null, null, "label");
            return transformCursorToProductPriceList(c, count);
        }
    }

    public ProductImage getProductImage(Long id) {
    	synchronized(this) {
    		
    		if(id == null)
    			return null;

    		Cursor c = db.query(ProgressionDbHelper.PRODUCT_IMAGE, null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
    		try {
    			if (c.moveToNext()) {
    				return transformCursorToProductImage(c);
    			}
    			return null;
    		} finally {
    			c.close();
    		}
    	}
    }
    
    public List<ProductPriceList> getProductPriceListsForSpinner() {
		Cursor c = db.query(ProgressionDbHelper.PRODUCT_PRICE_LIST, new String[] {"_id", "label"}, "", null, null, null, "label");
		List<ProductPriceList> ppls = new ArrayList<ProductPriceList>();
		ProductPriceList ppl;
		long internalPPLId;
		String label;
		while (c.moveToNext()) {
			internalPPLId = c.getLong(c.getColumnIndex("_id"));
			if (internalPPLId > 0L) {
				label = c.getString(c.getColumnIndex("label"));
				ppl = new ProductPriceList();
				ppl.setId(internalPPLId);
				ppl.setLabel(label);
				ppls.add(ppl);
			}
		 }
		c.close();
		return ppls;
    }
    
    public RecordRef getCurrentUserRef() {
    	Profile profile = this.getProfile(false);
    	return (profile != null && profile.getUserRef() != null) ? profile.getUserRef() : null;
    }
    
    public long getCurrentUserId() {
    	RecordRef currentUserRef = this.getCurrentUserRef();
		return (currentUserRef != null) ? currentUserRef.getId() : 0;
    }

    public boolean hasPermission(Permission permission) {
        Profile profile = getProfile(false);
        if ( profile == null) {
            return false;
        }
        List<String> permissions = profile.getRole().getPermissions().getValue();

        return permissions !=null && permissions.contains(permission.toString()) ;
    }

    public boolean hasEntityPermission(String entityName, CRUDPermission crudPermission) {
        Profile profile = getProfile(false);

        if ( profile == null) {
            return false;
        }
        List<EntityPermission> entityPermissionList = profile.getRole().getEntityPermissions();

        if(entityPermissionList != null) {
            for(EntityPermission entityPermission : entityPermissionList) {
                if(entityPermission.getEntityName().equalsIgnoreCase(entityName)) {
                    if(crudPermission.toString().equalsIgnoreCase("create")) {
                        return entityPermission.isCreate();
                    }
                    if(crudPermission.toString().equalsIgnoreCase("read")) {
                        return entityPermission.isRead();
                    }
                    if(crudPermission.toString().equalsIgnoreCase("update")) {
                        return entityPermission.isUpdate();
                    }
                    if(crudPermission.toString().equalsIgnoreCase("delete")) {
                        return entityPermission.isDelete();
                    }
                    return false;
                }
            }
        }
        return false;
    }

    public boolean isCieHasModule(String moduleName) {
        Profile profile = getProfile(false);

        if (profile != null && profile.getCie() != null && profile.getCie().getModules() != null) {
            List<String> cieModules = profile.getCie().getModules().getValue();

            for (int i = 0, size = cieModules.size(); i < size; i++) {
                if (cieModules.get(i).equalsIgnoreCase(moduleName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasModuleAcomba() {
        List<String> acombaModules = Arrays.asList("acomba", "acombax", "acombaAsync");
        Profile profile = getProfile(false);
        if (profile != null && profile.getCie() != null && profile.getCie().getModules() != null) {
            for (String module : profile.getCie().getModules().getValue()) {
                if (acombaModules.contains(module)) {
                    return true;
                }

            }
        }

        return false;
    }

    public boolean hasModuleSage50() {
        Profile profile = getProfile(false);
        return profile != null && profile.getCie() != null && profile.getCie().getModules() != null && profile.getCie().getModules().getValue().contains("simplyacc");
    }

    public boolean isCieUseSpecificField() {
        Profile profile = getProfile(false);
        return profile != null && profile.getCie() != null ? profile.getCie().isUseSpecificField() : false;
    }

    /**
     *  saves a list of commands into the database and wakes up the sync service
     */
    public void queueCommands(Context context,ProgressionServiceConnection serviceConnection,List<CommandEntry> commandEntryList) {
        for(CommandEntry commandEntry : commandEntryList){
            log.info("queueCommandEntry "+ commandEntry.getCommand().getClass().getSimpleName());
            saveCommandEntry(commandEntry);
        }
        if(serviceConnection!=null)
            serviceConnection.wakeUpSync(context);
    }

    /**
     *  saves the command into the database with an optional tag
     */
    public void queueCommand(Context context,ProgressionServiceConnection serviceConnection,ICommand command, String tag, boolean wakeUpSync) {
        queueCommand(context, serviceConnection, new CommandEntry(new Date(System.currentTimeMillis()), command, tag != null ? Collections.singletonList(tag) : null),wakeUpSync);
    }

    /**
     *  saves the command into the database with its tags
     */
    public void queueCommand(Context context,ProgressionServiceConnection serviceConnection,ICommand command, List<String> tagList, boolean wakeUpSync) {
        queueCommand(context, serviceConnection, new CommandEntry(new Date(System.currentTimeMillis()), command, tagList),wakeUpSync);
    }

    /**
     *  saves the command entry into the database and optionally wakes up the sync service
     */
    public void queueCommand(Context context,ProgressionServiceConnection serviceConnection,CommandEntry commandEntry, boolean wakeUpSync) {
        log.info("queueCommand "+commandEntry.getCommand().getClass().getSimpleName());
        saveCommandEntry(commandEntry);
        if(serviceConnection!=null && wakeUpSync)
            serviceConnection.wakeUpSync(context);
    }

    public boolean isAllItemsConfirmed(RecordRef taskRef) {
        synchronized (this) {
            boolean isConfirmed;
            long id = getInternalId(taskRef);

            //Get the ID of the ItemList
            id = getInternalTaskItemListId("internal_task_id=?", new String[]{String.valueOf(id)});

            Cursor c = db.query(RecordType.TASK.toString()+"_ITEMS", null, "internal_task_item_list_id=? AND quantity_confirmed < quantity", new String[]{String.valueOf(id)}, null, null, null);
            isConfirmed = c.getCount() == 0;
            c.close();
            return isConfirmed;
        }
    }

    public String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    public String getDbFilename() {
        return db.getPath();
    }

    public void vacuum() {
        synchronized(this) {
            db.execSQL("vacuum");
        }
    }

    // ********** APP_META **********
    public String getPreference(ProgressionPreference prop, String defaultValue) {
        return getPreference(prop.toString(), defaultValue);
    }

    public String getPreference(String prop, String defaultValue) {
        synchronized(this) {
            String value = defaultValue;
            Cursor c = db.query("APP_META", null, "name=?", new String[]{prop.toString()}, null, null, null);
            if (c.moveToNext()) {
                value = c.getString(c.getColumnIndex("value"));
            }
            c.close();
            return value;
        }
    }

    public void savePreference(ProgressionPreference prop, String value) {
        savePreference(prop.toString(), value);
    }

    public void savePreference(String prop, String value) {
        synchronized(this) {
            Cursor c = db.query("APP_META", null, "name=?", new String[]{prop.toString()}, null, null, null);
            boolean exists = c.moveToNext();
            c.close();

            ContentValues cv = new ContentValues();
            cv.put("value", value);
            if (!exists) {
                cv.put("name", prop.toString());
                db.insert("APP_META", null, cv);
            } else {
                db.update("APP_META", cv, "name=?", new String[]{prop.toString()});
            }
        }
    }

    // ********** TASK **********
    public List<String> getTaskCodesMissingMandatoryItems(List<String> uids, int logicId) {
        synchronized (this) {
            String sql = makePlaceholders(uids.size());
            List<String> allParameters = new ArrayList<String>(uids.size()+1);
            allParameters.add(String.valueOf(logicId));
            allParameters.addAll(uids);
            String[] parameters = allParameters.toArray(new String[allParameters.size()]);

            Cursor c = db.rawQuery("SELECT code FROM task AS t WHERE t.task_type_id IN (SELECT task_type_id FROM property_configuration_logic_id WHERE logic_id = ? AND property_name = '__ITEM__') AND t.uid in ("+sql+") " +
                    "AND NOT EXISTS (SELECT 1 FROM task_item_list AS list  JOIN task_items AS items ON items.internal_task_item_list_id = list._id WHERE list.internal_task_id = t._id) ", parameters);

            List<String> codes = new ArrayList<String>();
            while (c.moveToNext()) {
                codes.add(c.getString(c.getColumnIndex("code")));
            }
            c.close();

            return codes;
        }
    }

    public List<String> getTaskCodesMissingMandatoryAttachments(List<String> uids, int logicId) {
        synchronized (this) {
            String sql = makePlaceholders(uids.size());
            List<String> allParameters = new ArrayList<String>(uids.size()+1);
            allParameters.add(String.valueOf(logicId));
            allParameters.addAll(uids);
            String[] parameters = allParameters.toArray(new String[allParameters.size()]);

            Cursor c = db.rawQuery("SELECT code FROM task AS t WHERE t.task_type_id IN (SELECT task_type_id FROM property_configuration_logic_id WHERE logic_id = ? AND property_name = '__ATTACHMENT__') AND t.uid in ("+sql+") " +
                            "AND NOT EXISTS (SELECT 1 FROM task_attachment AS attachment WHERE attachment.task_uid = t.uid) ", parameters);

            List<String> codes = new ArrayList<String>();
            while (c.moveToNext()) {
                codes.add(c.getString(c.getColumnIndex("code")));
            }
            c.close();

            return codes;
        }
    }

    public ArrayOfRecordRef getMissingEntityPropGroup(ArrayOfRecordRef missingRef, Task task) {
        synchronized(this) {
            Cursor cPropGroups = db.query(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, "task_type_id = ? AND entity_name in ('CLIENT','NODE')", new String[]{String.valueOf(task.getTypeRef().getId())}, null, null, null);
            while (cPropGroups.moveToNext()) {
                String groupName = cPropGroups.getString(cPropGroups.getColumnIndex("name"));
                String entityName = cPropGroups.getString(cPropGroups.getColumnIndex("entity_name"));
                String entityId = String.valueOf(RecordsUtils.getPropertyValue(task, groupName + ".id"));
                if (!GenericValidator.isBlankOrNull(entityId)) {
                    long i = 0;
                    try {
                        i = Long.parseLong(entityId);
                    } catch (NumberFormatException nfe) {
                        log.warn("Cannot read entityId " + i + " " + nfe.toString());
                        continue;
                    }
                    RecordRef ref = RecordsUtils.createRecordRef(RecordType.valueOf(entityName.toUpperCase()), i, null);
                    if (!isRecordExists(ref.getType(), ref.getId()) && !missingRef.getRecordRef().contains(ref)) {
                        missingRef.getRecordRef().add(ref);
                    }
                }
            }
            cPropGroups.close();
            return missingRef;
        }
    }

    public boolean getReloadStaticDataFlag(){
        return getPreference(ProgressionPreference.RELOAD_STATIC.toString(), "").equals("1");
    }

    public boolean isCreationSynchronous(TaskType type) {
    	synchronized (this) {
    		String sql = "SELECT _id FROM " + ProgressionDbHelper.WORKFLOW_STEP + " WHERE workflow_id = ? " +
			" " +
			"AND logic_id in (0, 100, 200) " +
			" " +
			"AND synchronous = 1";
    		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(type.getWorkflowRef().getId())});

    		boolean synchronous = c.getCount() >0;
    		c.close();

    		return synchronous;
    	}
    }

    /**
     * Returns a List of Task UIDs that are associated with the record, 
     * only for CLIENT NODE TASKITEM RESOURCE
     * 
     * @param record
     */
    public List<String> findRelatedTasksUid(Record record) {
    	return findRelatedTasksUid(RecordsUtils.createRecordRef(record));
    }
    
    public List<String> findRelatedTasksUid(RecordRef ref) {
    	synchronized (this) {
    		Cursor c;
    		List<String> uids = new ArrayList<String>();
    		// cases are record type ordinals
    		switch (ref.getType().ordinal()) {
    		case 5:
    			c = db.rawQuery("select task.uid as task_uid from task where client_uid = ?", new String[] {ref.getUID()});
    			while (c.moveToNext()) {
    				uids.add(c.getString(c.getColumnIndex("task_uid")));
    			}
    			c.close();
    			break;
    		case 32:
    			c = db.rawQuery("select task.uid as task_uid from task where node_uid = ?", new String[] {ref.getUID()});
    			while (c.moveToNext()) {
    				uids.add(c.getString(c.getColumnIndex("task_uid")));
    			}
    			c.close();
    			break;
    		case 66:
    			c = db.rawQuery("select task.uid as task_uid from task join task_item_list on task_item_list.internal_task_id = task._id join task_items on task_items.internal_task_item_list_id = task_item_list._id where task_items.uid = ?", new String[]{ref.getUID()});
    			while (c.moveToNext()) {
    				uids.add(c.getString(c.getColumnIndex("task_uid")));
    			}
    			c.close();
    			break;
    		case 56:
    			c = db.rawQuery("select task.uid as task_uid from task_resources join task on task._id = task_resources.internal_task_id join resource on task_resources.internal_resource_id = resource._id where resource.uid = ?", new String[] {ref.getUID()});
    			while (c.moveToNext()) {
    				uids.add(c.getString(c.getColumnIndex("task_uid")));
    			}
    			c.close();
    			break;
    		}
    		return uids;
    	}
	}
	    
    /**
     * Updates the existing time entry
     * @param record TimeEntry record
     */
    public void updateExistingTimeEntry(Record record) {
		TimeEntry entry = (TimeEntry) record;		
		if (!(entry.getTaskRef() == null || get(entry.getTaskRef()) == null)) {
			saveRecord(record);
		}
	}
	
	public void saveTimeEntry(TimeEntry entry) {
		synchronized (this) {
			String table = ProgressionDbHelper.TIME_ENTRY;
		
			ContentValues cv = new ContentValues();
			
			cv.put("uid", entry.getUID());
			
			if (entry.getCreated() != null) {
				cv.put("created", entry.getCreated().getTime());
			}
			
			if (entry.getActivityRef() != null) {
				cv.put("activity_id", entry.getActivityRef().getId());
			} else {
				cv.putNull("activity_id");
			}
			
			if (entry.getHumanResourceRef() != null) {
				cv.put("human_resource_id", entry.getHumanResourceRef().getId());
				cv.put("human_resource_label", entry.getHumanResourceRef().getLabel());
			} else {
				cv.putNull("human_resource_id");
				cv.putNull("human_resource_label");
			}
			
			if (entry.getTaskRef() != null) {
				cv.put("task_uid", entry.getTaskRef().getUID());
			} else {
				cv.putNull("task_uid");
			}
			
			if (entry.getTaskStateRef() != null) {
				if (!"".equals(entry.getTaskStateRef().getUID())) {
					cv.put("task_state_uid", entry.getTaskStateRef().getUID());
				}
				if (entry.getTaskStateRef().getId() > 0) {
					cv.put("task_state_id", entry.getTaskStateRef().getId());
				}
			} else {
				cv.putNull("task_state_id");
				cv.putNull("task_state_uid");
			}
			
			cv.put("duration", entry.getDuration());
			
			if (entry.getSourceStart() != null) {
				cv.put("source_start", entry.getSourceStart().getTime());
			} else {
				cv.putNull("source_start");
			}
			
			if (entry.getSourceEnd() != null) {
				cv.put("source_end", entry.getSourceEnd().getTime());
			} else {
				cv.putNull("source_end");
			}
			
			if (entry.getStart() != null) {
				cv.put("start", entry.getStart().getTime());
			} else {
				cv.putNull("start");
			}
			
			if (entry.getEnd() != null) {
				cv.put("end", entry.getEnd().getTime());
			} else {
				cv.putNull("end");
			}
			
			if (entry.getItemRef() != null) {
				cv.put("item_uid", entry.getItemRef().getUID());
			} else {
				cv.putNull("item_uid");
			}
			
			if (entry.getCreatorRef() != null) {
				cv.put("creator_user_id", entry.getCreatorRef().getId());
			} else {
				cv.putNull("creator_user_id");
			}

			cv.put("comment", entry.getComment());
			
			if (db.update(table, cv, "uid=?", new String[] {entry.getUID()}) == 0) {
				db.insert(table, null, cv);
			}
		}
	}

	public void updateTimeEntryField(RecordRef recordRef, RecordField field) {
		synchronized (this) {
			String[] whereArgs = new String[]{String.valueOf(getInternalId(recordRef))};
			String columnName = field.getName();

			if(GenericValidator.isBlankOrNull(field.getName()))
				throw new IllegalArgumentException("Field name mandatory !!!");

			String table = recordRef.getType().toString();
			ContentValues values = new ContentValues(1);

			if(field.getType() == RecordFieldType.FIELD){
				columnName = field.getName();

				// references are stored through their own columns
				if("taskStateRef".equalsIgnoreCase(field.getName())){
					columnName = "task_state_id";
					if(field.getValue() != null) values.put("task_state_id", ((RecordRef) field.getValue()).getId());
					else values.putNull("task_state_id");
				}

				if("itemRef".equalsIgnoreCase(field.getName())){
					columnName = "item_uid";
					if(field.getValue() != null) values.put("item_uid", ((RecordRef) field.getValue()).getUID());
					else values.putNull("item_uid");
				}
			}

			if(field.getType() != RecordFieldType.FIELD || !field.getName().endsWith("Ref")){
				if(field.getValue() instanceof Date) values.put(columnName, ((Date) field.getValue()).getTime());
				if(field.getValue() instanceof String) values.put(columnName, (String) field.getValue());
				if(field.getValue() instanceof Byte) values.put(columnName, (Byte) field.getValue());
				if(field.getValue() instanceof Short) values.put(columnName, (Short) field.getValue());
				if(field.getValue() instanceof Integer) values.put(columnName, (Integer) field.getValue());
				if(field.getValue() instanceof Long) values.put(columnName, (Long) field.getValue());
				if(field.getValue() instanceof Float) values.put(columnName, (Float) field.getValue());
				if(field.getValue() instanceof Double) values.put(columnName, (Double) field.getValue());
				if(field.getValue() instanceof Boolean) values.put(columnName, (Boolean) field.getValue());
				if(field.getValue() instanceof byte[]) values.put(columnName, (byte[]) field.getValue());
			}

			db.update(table, values, "_id=?", whereArgs);
		}
	}

	public int removeTimeEntry(String timeEntryId) {
		return db.delete(ProgressionDbHelper.TIME_ENTRY, "uid=?", new String[]{timeEntryId});
	}
	
	public TimeEntry getTimeEntry(String timeEntryId) {
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY, null, "uid=?", new String[]{timeEntryId}, null, null, null);
			if(cursor.moveToNext()){
				TimeEntry te = transformCursorToTimeEntry(cursor);
			
				cursor.close();
				return te;
			}else{
				cursor.close();
				return null;
			}
		}
	}

	public TimeEntry getTimeEntryForItem(String uid) {

			synchronized (this) {
				TimeEntry timeEntry = null;

				Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY, null, "item_uid = ?", new String[]{uid}, null, null, null);
				if (cursor.moveToNext()) {
					timeEntry = transformCursorToTimeEntry(cursor);
				}

				cursor.close();
				return timeEntry;
			}
	}

	public List<TimeEntry> getTimeEntriesForTask(String taskId){
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY, null, "task_uid=?", new String[]{taskId}, null, null, null);
			List<TimeEntry> tes = null;

			while(cursor.moveToNext()){
				if(tes == null) tes = new ArrayList<TimeEntry>(cursor.getCount());
				TimeEntry te = transformCursorToTimeEntry(cursor);
				tes.add(te);
			}

			cursor.close();
			return tes;
		}
	}

	/**
	 * Find a TimeEntry for the specified task that is in progress for the user.
	 */
	public TimeEntry getTimeEntryInProgress(Task task) {

		synchronized (this) {
			TimeEntry timeEntry = null;

			if(this.getProfile(false).getHumanResource() == null) {
				this.getProfile(true);
			}

			Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY,
					null,
					"task_uid = ? AND human_resource_id = ? AND end IS NULL AND (task_state_id IS NOT NULL OR task_state_uid IS NOT NULL)",
					new String[] { task.getUID(), String.valueOf(this.getProfile(false).getHumanResource().getId()) },
					null, null, "created DESC");
			if (cursor.moveToNext()) {
				timeEntry = transformCursorToTimeEntry(cursor);
			}

			cursor.close();
			return timeEntry;
		}
	
	}
	
	public void saveModuleConfig(ModuleConfig moduleConfig){
		synchronized (this) {
			ContentValues values = new ContentValues(3);
			values.put("_id", moduleConfig.getId());
			values.put("module_name", moduleConfig.getModuleName());
			values.put("enabled", moduleConfig.isEnabled());

			ModuleConfig tmp = this.getModuleConfig(moduleConfig.getModuleName());
			if(tmp != null){
				if(!tmp.getId().equals(moduleConfig.getId()))
					db.delete(ProgressionDbHelper.MODULE_CONFIG, "module_name = ?", new String[]{moduleConfig.getModuleName()});
			}

			int updated = db.update(ProgressionDbHelper.MODULE_CONFIG, values, "_id = ?", new String[]{String.valueOf(moduleConfig.getId())});
			if(updated == 0) db.insert(ProgressionDbHelper.MODULE_CONFIG, null, values);

			db.delete(ProgressionDbHelper.MODULE_CONFIG_META, "module_config_id = ?", new String[]{String.valueOf(moduleConfig.getId())});
			db.delete(ProgressionDbHelper.MODULE_CONFIG_PROP, "module_config_id = ?", new String[]{String.valueOf(moduleConfig.getId())});

			if(moduleConfig.getMetas() != null){
				for (Property propery : moduleConfig.getMetas().getProperty()) {
					values = new ContentValues(3);
					values.put("module_config_id", moduleConfig.getId());
					values.put("name", propery.getName());
					values.put("value", String.valueOf(propery.getValue()));

					db.insert(ProgressionDbHelper.MODULE_CONFIG_META, null, values);
				}
			}

			if(moduleConfig.getProperties() != null){
				for (Property propery : moduleConfig.getProperties().getProperty()) {
					values = new ContentValues(3);
					values.put("module_config_id", moduleConfig.getId());
					values.put("name", propery.getName());
					values.put("value", String.valueOf(propery.getValue()));

					db.insert(ProgressionDbHelper.MODULE_CONFIG_PROP, null, values);
				}
			}
		}
	}
	
	public ModuleConfig getModuleConfig(String moduleName){
		synchronized (this) {
			ModuleConfig ret = null;

			Cursor cursor = db.query(ProgressionDbHelper.MODULE_CONFIG, null, "module_name = ?", new String[]{moduleName}, null, null, null);
			if(cursor.moveToNext()){
				ret = new ModuleConfig();
				ret.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				ret.setModuleName(cursor.getString(cursor.getColumnIndex("module_name")));
				ret.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1 ? true : false);

				Cursor metaCursor = db.query(ProgressionDbHelper.MODULE_CONFIG_META, null, "module_config_id = ?", new String[]{String.valueOf(ret.getId())}, null, null, null);
				while(metaCursor.moveToNext()){
					if(ret.getMetas() == null) ret.setMetas(new ArrayOfProperty());
					ret.getMetas().getProperty().add(new Property(metaCursor.getString(metaCursor.getColumnIndex("name")), metaCursor.getString(metaCursor.getColumnIndex("value"))));
				}
				metaCursor.close();

				Cursor propCursor = db.query(ProgressionDbHelper.MODULE_CONFIG_PROP, null, "module_config_id = ?", new String[]{String.valueOf(ret.getId())}, null, null, null);
				while(propCursor.moveToNext()){
					if(ret.getProperties() == null) ret.setProperties(new ArrayOfProperty());
					ret.getProperties().getProperty().add(new Property(propCursor.getString(propCursor.getColumnIndex("name")), propCursor.getString(propCursor.getColumnIndex("value"))));
				}
				propCursor.close();
			}
			cursor.close();

			return ret;
		}
	}
	
	public void saveActivity(Activity activity){
		
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("_id", activity.getId());
			values.put("logic_id", activity.getLogicId());
			values.put("billable", activity.isBillable());
			if(activity.getProductRef() != null) values.put("product_id", activity.getProductRef().getId());
			else values.putNull("product_id");
			if(activity.getRemoved() != null) values.put("removed", activity.getRemoved().getTime());
			else values.putNull("removed");
			values.put("label", activity.getLabel());
			values.put("color", activity.getColor());
	
			db.insert(ProgressionDbHelper.ACTIVITY, null, values);
		}
	}
	
	public Activity getActivityForLogicId(int logicId){
		
		Activity ret = null;
		
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, "removed is null AND logic_id = ?", new String[]{String.valueOf(logicId)}, null, null, null);
			if(cursor.moveToNext()){
				ret = transformCursorToActivity(cursor);
			}
			cursor.close();
		}
		
		return ret;
	}
	
	public Activity getActivity(long activityId){
		
		Activity ret = null;
		
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, "_id=?", new String[]{String.valueOf(activityId)}, null, null, null);
			if(cursor.moveToNext()) ret = transformCursorToActivity(cursor);
			cursor.close();
		}
		
		return ret;
	}
	
	public List<Activity> getActivities(boolean excludeDeleted){
		
		List<Activity> ret = null;
		
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, excludeDeleted ? "removed is null" : null, null, null, null, null);
			while(cursor.moveToNext()){
				if(ret == null) ret = new ArrayList<Activity>();
				ret.add(transformCursorToActivity(cursor));
			}
			cursor.close();
		}
		
		return ret;
	}

	private Address transformCursorToAddress(Cursor cursor, String prefix){

		Address address = null;

		// prefix manipulation
		if(!GenericValidator.isBlankOrNull(prefix))
			prefix = prefix + "_";
		else
			prefix = "";

		for (String property : ADDRESS_FIELDS) {
			if(cursor.getColumnIndex(prefix + property) != -1) {
				String value = cursor.getString(cursor.getColumnIndex(prefix + property));

				if(!GenericValidator.isBlankOrNull(value)) {
					if(address == null) address = new Address();

					address.setPropertyValue(property, value);
				}
			}
		}

		// if coordinates filled
		if (!cursor.isNull(cursor.getColumnIndex(prefix + "latitude")) && !cursor.isNull(cursor.getColumnIndex(prefix + "longitude"))) {
			if(address == null) address = new Address();

			address.setPosition(new Position());
			address.getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex(prefix + "latitude")));
			address.getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex(prefix + "longitude")));
		}

		return address;

	}

	private Resource transformCursorToResource(Cursor cursor){

		Resource resource = new Resource();
		long internalId = cursor.getLong(cursor.getColumnIndex("_id"));

		resource.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		resource.setId(cursor.getLong(cursor.getColumnIndex("resource_id")));
		resource.setLabel(cursor.getString(cursor.getColumnIndex("label")));

		if(!cursor.isNull(cursor.getColumnIndex("removed")))
			resource.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));

		// resource type ref
		resource.setTypeRef(RecordsUtils.createRecordRef(RecordType.RESOURCE_TYPE, cursor.getLong(cursor.getColumnIndex("resource_type_id")), null));
		ResourceType resourceType = (ResourceType) this.get(resource.getTypeRef());
		if(resourceType != null) resource.getTypeRef().setLabel(resourceType.getLabel());

		// client ref
		if (!cursor.isNull(cursor.getColumnIndex("client_label"))) {
			resource.setClientRef(RecordsUtils.createRecordRef(RecordType.CLIENT, cursor.getLong(cursor.getColumnIndex("client_id")), null, cursor.getString(cursor.getColumnIndex("client_label"))));
		}

		// node ref
		if (!cursor.isNull(cursor.getColumnIndex("node_label"))) {
			resource.setNodeRef(RecordsUtils.createRecordRef(RecordType.NODE, cursor.getLong(cursor.getColumnIndex("node_id")), null, cursor.getString(cursor.getColumnIndex("node_label"))));
		}

		// hr ref
		if (!cursor.isNull(cursor.getColumnIndex("hr_label"))) {
			resource.setHumanResourceRef(RecordsUtils.createRecordRef(RecordType.HUMAN_RESOURCE, cursor.getLong(cursor.getColumnIndex("hr_id")), null, cursor.getString(cursor.getColumnIndex("hr_label"))));
		}

		resource.setProperties(new ArrayOfProperty());
		Cursor propertyCursor = db.query(RecordType.RESOURCE + "_PROPERTIES", null, "internal_resource_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
		while(propertyCursor.moveToNext()){
			Property property = new Property();
			property.setName(propertyCursor.getString(propertyCursor.getColumnIndex("name")));
			property.setValue(propertyCursor.getString(propertyCursor.getColumnIndex("value")));

			resource.getProperties().getProperty().add(property);
		}
		propertyCursor.close();

		return resource;
	}

	private Client transformCursorToClient(Cursor cursor){
		Client client = new Client();
		long internalId = cursor.getLong(cursor.getColumnIndex("_id"));

		client.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		client.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
		client.setLabel(cursor.getString(cursor.getColumnIndex("label")));
		client.setTypeRef(RecordsUtils.createRecordRef(RecordType.CLIENT_TYPE, cursor.getLong(cursor.getColumnIndex("client_type_id")), null));

		if(!cursor.isNull(cursor.getColumnIndex("product_price_list_id")))
			client.setProductPriceListRef(RecordsUtils.createRecordRef((ProductPriceList) this.get(RecordType.PRODUCT_PRICE_LIST, Long.valueOf(cursor.getLong(cursor.getColumnIndex("product_price_list_id"))))));

		if(!cursor.isNull(cursor.getColumnIndex("tax_config_id")))
			client.setTaxConfigRef(RecordsUtils.createRecordRef((TaxConfig) this.get(RecordType.TAX_CONFIG, Long.valueOf(cursor.getLong(cursor.getColumnIndex("tax_config_id"))))));

		if(!cursor.isNull(cursor.getColumnIndex("lang")))
			client.setLang(cursor.getString(cursor.getColumnIndex("lang")));

		if(!cursor.isNull(cursor.getColumnIndex("removed")))
			client.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));

		if(!cursor.isNull(cursor.getColumnIndex("rebate")))
			client.setRebate(cursor.getFloat(cursor.getColumnIndex("rebate")));

		client.setAddress(new Address());
		client.getAddress().setAddress(cursor.getString(cursor.getColumnIndex("address")));
		client.getAddress().setApp(cursor.getString(cursor.getColumnIndex("app")));
		client.getAddress().setCity(cursor.getString(cursor.getColumnIndex("city")));
		client.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
		client.getAddress().setCountry(cursor.getString(cursor.getColumnIndex("country")));
		client.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
		client.getAddress().setPhone(cursor.getString(cursor.getColumnIndex("phone")));
		client.getAddress().setFax(cursor.getString(cursor.getColumnIndex("fax")));
		client.getAddress().setEmail(cursor.getString(cursor.getColumnIndex("email")));

		client.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1 ? true : false);
		if (!cursor.isNull(cursor.getColumnIndex("latitude")) && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

			client.getAddress().setPosition(new Position(latitude, longitude));
		}

		if(!cursor.isNull(cursor.getColumnIndex("primary_contact_id"))){
			client.setPrimaryContactRef(new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id"))));

			if(!cursor.isNull(cursor.getColumnIndex("primary_contact_label"))){
				client.getPrimaryContactRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_contact_label")));
			}
		}

		client.setProperties(new ArrayOfProperty());
		Cursor propertyCursor = db.query(RecordType.CLIENT + "_PROPERTIES", null, "internal_client_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
		while(propertyCursor.moveToNext()){
			Property property = new Property();
			property.setName(propertyCursor.getString(propertyCursor.getColumnIndex("name")));
			property.setValue(propertyCursor.getString(propertyCursor.getColumnIndex("value")));

			client.getProperties().getProperty().add(property);
		}
		propertyCursor.close();

		propertyCursor = db.query(RecordType.CLIENT.toString() + "_METAS", null, "internal_client_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
		while(propertyCursor.moveToNext()){
			Property property = new Property();
			property.setName(propertyCursor.getString(propertyCursor.getColumnIndex("name")));
			property.setValue(propertyCursor.getString(propertyCursor.getColumnIndex("value")));

			if(client.getMetas() == null)
				client.setMetas(new ArrayOfProperty());

			client.getMetas().getProperty().add(property);
		}
		propertyCursor.close();

		return client;
	}

    private Node transformCursorToNode(Cursor cursor) {
        final Node node = new Node();

        final long internalId = cursor.getLong(cursor.getColumnIndex("_id"));

        node.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        node.setId(cursor.getLong(cursor.getColumnIndex("node_id")));
        node.setLabel(cursor.getString(cursor.getColumnIndex("label")));

        // Type ref
        node.setTypeRef(RecordsUtils.createRecordRef(RecordType.NODE_TYPE,
                cursor.getLong(cursor.getColumnIndex("node_type_id")), null));

        // Client ref
        RecordRef clientRef = null;
        if (!cursor.isNull(cursor.getColumnIndex("client_id"))) {
            clientRef = new RecordRef();
            clientRef.setType(RecordType.CLIENT);
            clientRef.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("client_uid"))) {
            if (clientRef == null) {
                clientRef = new RecordRef();
            }
            clientRef.setUID(cursor.getString(cursor.getColumnIndex("client_uid")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("client_label"))) {
            if (clientRef == null) {
                clientRef = new RecordRef();
            }
            clientRef.setLabel(cursor.getString(cursor.getColumnIndex("client_label")));
        }

        node.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1);

        if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
            node.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
        }

        node.setClientRef(clientRef);

        // Address
        node.setAddress(new Address());
        node.getAddress().setAddress(cursor.getString(cursor.getColumnIndex("address")));
        node.getAddress().setApp(cursor.getString(cursor.getColumnIndex("app")));
        node.getAddress().setCity(cursor.getString(cursor.getColumnIndex("city")));
        node.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
        node.getAddress().setCountry(cursor.getString(cursor.getColumnIndex("country")));
        node.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
        node.getAddress().setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        node.getAddress().setFax(cursor.getString(cursor.getColumnIndex("fax")));
        node.getAddress().setEmail(cursor.getString(cursor.getColumnIndex("email")));

        if (!cursor.isNull(cursor.getColumnIndex("latitude")) && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
            final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

            node.getAddress().setPosition(new Position(latitude, longitude));
        }

        // Primary contact ref
        if (!cursor.isNull(cursor.getColumnIndex("primary_contact_id"))) {
            node.setPrimaryContactRef(new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id"))));

            if (!cursor.isNull(cursor.getColumnIndex("primary_contact_label"))) {
                node.getPrimaryContactRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_contact_label")));
            }
        }

        // Properties
        node.setProperties(new ArrayOfProperty());
        String query = RecordType.NODE + "_PROPERTIES";
        Cursor cursorProperties = db.query(query, null, "internal_node_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
        while (cursorProperties.moveToNext()) {
            final Property property = new Property();

            property.setName(cursorProperties.getString(cursorProperties.getColumnIndex("name")));
            property.setValue(cursorProperties.getString(cursorProperties.getColumnIndex("value")));

            node.getProperties().getProperty().add(property);
        }
        cursorProperties.close();

        // Metas
        Cursor cursorMetas = db.query(RecordType.NODE.toString() + "_METAS", null, "internal_node_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
        while (cursorMetas.moveToNext()) {
            final Property meta = new Property();
            meta.setName(cursorMetas.getString(cursorMetas.getColumnIndex("name")));
            meta.setValue(cursorMetas.getString(cursorMetas.getColumnIndex("value")));

            if (node.getMetas() == null) {
                node.setMetas(new ArrayOfProperty());
            }

            node.getMetas().getProperty().add(meta);
        }
        cursorMetas.close();

        return node;
    }

    private Task transformCursorToTask(Cursor cursor) {
        return transformCursorToTask(cursor, true);
    }

    private Task transformCursorToTask(Cursor cursor, boolean fetchDetails) {
        if (cursor.moveToNext()) {
            final Task task = new Task();

            final long internalId = cursor.getLong(cursor.getColumnIndex("_id"));

            task.setId(cursor.getLong(cursor.getColumnIndex("task_id")));
            task.setCode(cursor.getString(cursor.getColumnIndex("code")));
            task.setSummary(cursor.getString(cursor.getColumnIndex("summary")));
            task.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            task.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            task.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1);

            long openedTime = cursor.getLong(cursor.getColumnIndex("opened"));
            if (openedTime > 0) {
                task.setOpened(new Date(openedTime));
            }
            task.setLang(cursor.getString(cursor.getColumnIndex("lang")));

            // Priority ref
            task.setPriorityRef(RecordsUtils.createRecordRef(RecordType.TASK_PRIORITY,
                    cursor.getLong(cursor.getColumnIndex("priority_id")), null));
            if (!cursor.isNull(cursor.getColumnIndex("priority_label"))) {
                task.getPriorityRef().setLabel(cursor.getString(cursor.getColumnIndex("priority_label")));
            }

            // Type ref
            task.setTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_TYPE,
                    cursor.getLong(cursor.getColumnIndex("task_type_id")), null));
            task.getTypeRef().setLabel(cursor.getString(cursor.getColumnIndex("task_type_label")));

            task.setHumanResourceRef(RecordsUtils.createRecordRef(RecordType.HUMAN_RESOURCE,
                    cursor.getLong(cursor.getColumnIndex("hr_id")), null));

            if (!cursor.isNull(cursor.getColumnIndex("hr_label"))) {
                task.getHumanResourceRef().setLabel(cursor.getString(cursor.getColumnIndex("hr_label")));
            }

            if (!cursor.isNull(cursor.getColumnIndex("idx"))) {
                task.setIndex((int) cursor.getLong(cursor.getColumnIndex("idx")));
            }

            if (!cursor.isNull(cursor.getColumnIndex("primary_tag_id"))) {
                task.setPrimaryTagRef(RecordsUtils.createRecordRef(RecordType.TAG,
                        cursor.getLong(cursor.getColumnIndex("primary_tag_id")), null));

                if (!cursor.isNull(cursor.getColumnIndex("primary_tag_label"))) {
                    task.getPrimaryTagRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_tag_label")));
                }
            }

            // Client ref and address
            if (!cursor.isNull(cursor.getColumnIndex("client_id")) || !cursor.isNull(cursor.getColumnIndex("client_uid"))) {
                final RecordRef clientRef = new RecordRef();
                clientRef.setType(RecordType.CLIENT);

                if (!cursor.isNull(cursor.getColumnIndex("client_uid"))) {
                    clientRef.setUID(cursor.getString(cursor.getColumnIndex("client_uid")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("client_id"))) {
                    clientRef.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("client"))) {
                    clientRef.setLabel(cursor.getString(cursor.getColumnIndex("client")));
                }

                task.setClientRef(clientRef);

                task.setClientAddress(new Address());
                task.getClientAddress().setAddress(cursor.getString(cursor.getColumnIndex("client_address")));
                task.getClientAddress().setApp(cursor.getString(cursor.getColumnIndex("client_app")));
                task.getClientAddress().setCity(cursor.getString(cursor.getColumnIndex("client_city")));
                task.getClientAddress().setProvince(cursor.getString(cursor.getColumnIndex("client_province")));
                task.getClientAddress().setCountry(cursor.getString(cursor.getColumnIndex("client_country")));
                task.getClientAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("client_postal_code")));
                task.getClientAddress().setPhone(cursor.getString(cursor.getColumnIndex("client_phone")));
                task.getClientAddress().setFax(cursor.getString(cursor.getColumnIndex("client_fax")));
                task.getClientAddress().setEmail(cursor.getString(cursor.getColumnIndex("client_email")));

                if (!cursor.isNull(cursor.getColumnIndex("client_latitude"))) {
                    task.getClientAddress().setPosition(new Position());
                    task.getClientAddress().getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex("client_latitude")));
                    task.getClientAddress().getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex("client_longitude")));
                }
            }

            if (!cursor.isNull(cursor.getColumnIndex("node_id")) || !cursor.isNull(cursor.getColumnIndex("node_uid"))) {
                final RecordRef nodeRef = new RecordRef();
                nodeRef.setType(RecordType.NODE);

                if (!cursor.isNull(cursor.getColumnIndex("node_uid"))) {
                    nodeRef.setUID(cursor.getString(cursor.getColumnIndex("node_uid")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("node_id"))) {
                    nodeRef.setId(cursor.getLong(cursor.getColumnIndex("node_id")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("node"))) {
                    nodeRef.setLabel(cursor.getString(cursor.getColumnIndex("node")));
                }

                task.setNodeRef(nodeRef);

                task.setNodeAddress(new Address());
                task.getNodeAddress().setAddress(cursor.getString(cursor.getColumnIndex("node_address")));
                task.getNodeAddress().setApp(cursor.getString(cursor.getColumnIndex("node_app")));
                task.getNodeAddress().setCity(cursor.getString(cursor.getColumnIndex("node_city")));
                task.getNodeAddress().setProvince(cursor.getString(cursor.getColumnIndex("node_province")));
                task.getNodeAddress().setCountry(cursor.getString(cursor.getColumnIndex("node_country")));
                task.getNodeAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("node_postal_code")));
                task.getNodeAddress().setPhone(cursor.getString(cursor.getColumnIndex("node_phone")));
                task.getNodeAddress().setFax(cursor.getString(cursor.getColumnIndex("node_fax")));
                task.getNodeAddress().setEmail(cursor.getString(cursor.getColumnIndex("node_email")));

                if (!cursor.isNull(cursor.getColumnIndex("node_latitude"))) {
                    task.getNodeAddress().setPosition(new Position());
                    task.getNodeAddress().getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex("node_latitude")));
                    task.getNodeAddress().getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex("node_longitude")));
                }
            }

            if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
                task.setTaxConfigRef(RecordsUtils.createRecordRef(RecordType.TAX_CONFIG,
                        cursor.getLong(cursor.getColumnIndex("tax_config_id")), null));
                task.getTaxConfigRef().setLabel(cursor.getString(cursor.getColumnIndex("tax_config_label")));
            }

            if (!cursor.isNull(cursor.getColumnIndex("product_price_list_id"))) {
                task.setProductPriceListRef(RecordsUtils.createRecordRef(RecordType.PRODUCT_PRICE_LIST,
                        cursor.getLong(cursor.getColumnIndex("product_price_list_id")), null));
                task.getProductPriceListRef().setLabel(cursor.getString(cursor.getColumnIndex("product_price_list_label")));
            }

            // Signature ref
            if (!cursor.isNull(cursor.getColumnIndex("signature_uid"))) {
                task.setSignatureRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, cursor.getString(cursor.getColumnIndex("signature_uid"))));
            }

            if (!cursor.isNull(cursor.getColumnIndex("signature_id"))) {
                if (task.getSignatureRef() == null) {
                    task.setSignatureRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, cursor.getLong(cursor.getColumnIndex("signature_id")), null));
                } else {
                    task.getSignatureRef().setId(cursor.getLong(cursor.getColumnIndex("signature_id")));
                }
            }

            if (!cursor.isNull(cursor.getColumnIndex("signature_hr_uid"))) {
                task.setSignatureHRRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, cursor.getString(cursor.getColumnIndex("signature_hr_uid"))));
            }

            if (!cursor.isNull(cursor.getColumnIndex("signature_other_uid"))) {
                task.setSignatureOtherRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, cursor.getString(cursor.getColumnIndex("signature_other_uid"))));
            }

            task.setSignatureText(cursor.getString(cursor.getColumnIndex("signature_text")));
            task.setSignatureOtherText(cursor.getString(cursor.getColumnIndex("signature_other_text")));

            if (!cursor.isNull(cursor.getColumnIndex("rv"))) {
                task.setRv(new Date(cursor.getLong(cursor.getColumnIndex("rv"))));
            }

            task.setCurrentState(new TaskState());
            task.getCurrentState().setId(cursor.getLong(cursor.getColumnIndex("current_state_id")));

            final long currentStepId = cursor.getLong(cursor.getColumnIndex("current_state_step_id"));

            // If the workflow step is known locally, the ref and its status label are taken from it
            WorkflowStep workflowStep = getWorkflowStep(currentStepId);

            if (workflowStep != null) {
                task.getCurrentState().setWorkflowStepRef(RecordsUtils.createRecordRef(workflowStep));
                task.getCurrentState().getWorkflowStepRef().setLabel(workflowStep.getStatusLabel());
            } else {
                // If not, we fill the step's ref according to the step's ID we have.
                task.getCurrentState().setWorkflowStepRef(RecordsUtils.createRecordRef(RecordType.WORKFLOW_STEP,
                        currentStepId, null));
            }

            task.getCurrentState().setDatetime(new Date(cursor.getLong(cursor.getColumnIndex("current_state_timestamp"))));

            task.setUID(cursor.getString(cursor.getColumnIndex("uid")));

            // Task properties
            task.setProperties(new ArrayOfProperty());
            String query = RecordType.TASK.toString() + "_PROPERTIES";
            Cursor cursorProperties = db.query(query, null, "internal_task_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
            while (cursorProperties.moveToNext()) {
                final Property property = new Property();

                property.setName(cursorProperties.getString(cursorProperties.getColumnIndex("name")));
                property.setValue(cursorProperties.getString(cursorProperties.getColumnIndex("value")));

                task.getProperties().getProperty().add(property);
            }
            cursorProperties.close();

            // Task metas
            if (fetchDetails) {
                task.setMetas(new ArrayOfProperty());
                Cursor cursorMetas = db.query(RecordType.TASK.toString() + "_METAS", null, "internal_task_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
                while (cursorMetas.moveToNext()) {
                    final Property meta = new Property();
                    meta.setName(cursorMetas.getString(cursorMetas.getColumnIndex("name")));
                    meta.setValue(cursorMetas.getString(cursorMetas.getColumnIndex("value")));

                    task.getMetas().getProperty().add(meta);
                }
                cursorMetas.close();
            }

            if (fetchDetails) {
                final List<TaskAttachment> taskAttachments = getTaskAttachments(task.getUID());
                if (taskAttachments != null) {
                    for (TaskAttachment taskAttachment : taskAttachments) {
                        if (task.getAttachmentRefs() == null) {
                            task.setAttachmentRefs(new ArrayOfRecordRef());
                        }

                        RecordRef recordRef = RecordsUtils.createRecordRef(taskAttachment);
                        task.getAttachmentRefs().getRecordRef().add(recordRef);
                    }
                }

                final List<TaskComment> taskComments = getTaskComments(task.getUID());
                if (taskComments != null) {
                    for (TaskComment taskComment : taskComments) {
                        if (task.getTaskCommentRefs() == null) {
                            task.setTaskCommentRefs(new ArrayOfRecordRef());
                        }

                        RecordRef recordRef = RecordsUtils.createRecordRef(taskComment);
                        task.getTaskCommentRefs().getRecordRef().add(recordRef);
                    }
                }

                // Assigned To
                final ArrayOfRecordRef taskResourcesRefs = new ArrayOfRecordRef(new ArrayList<RecordRef>(getTaskResourcesRefs(internalId).values()));
                if (!taskResourcesRefs.getRecordRef().isEmpty()) {
                    task.setResourceRefs(taskResourcesRefs);
                }

                final List<TimeEntry> timeEntries = getTimeEntriesForTask(task.getUID());
                if (timeEntries != null && !timeEntries.isEmpty()) {
                    task.setTimeEntries(new ArrayOfRecord());

                    task.getTimeEntries().setRecord(timeEntries);
                }
            }
            if (fetchDetails) {
                Cursor cursorHelpers = db.query(ProgressionDbHelper.TASK_HELPERS, null, "task_uid=?",
                        new String[]{task.getUID()}, null, null, null);
                while (cursorHelpers.moveToNext()) {
                    if (task.getHelpersRefs() == null) {
                        task.setHelpersRefs(new ArrayOfRecordRef(cursorHelpers.getCount()));
                    }

                    task.getHelpersRefs().getRecordRef().add(new RecordRef(RecordType.HUMAN_RESOURCE,
                            null,
                            cursorHelpers.getLong(cursorHelpers.getColumnIndex("hr_id")),
                            cursorHelpers.getString(cursorHelpers.getColumnIndex("hr_label"))));
                }
                cursorHelpers.close();
            }

            return task;
        }

        cursor.close();

        return null;
    }

    private WorkflowStep transformCursorToWorkflowStep(Cursor cursor) {
        WorkflowStep workflowStep = null;

        if (cursor.moveToNext()) {
            workflowStep = new WorkflowStep();
            workflowStep.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            workflowStep.setActionLabel(cursor.getString(cursor.getColumnIndex("action_label")));
            workflowStep.setStatusLabel(cursor.getString(cursor.getColumnIndex("status_label")));
            workflowStep.setHiddingStepPropertyName(cursor.getString(cursor.getColumnIndex("hidding_step_property_name")));
            workflowStep.setLogicId(cursor.getInt(cursor.getColumnIndex("logic_id")));
            workflowStep.setColor(cursor.getString(cursor.getColumnIndex("color")));
            workflowStep.setSynchronous(cursor.getInt(cursor.getColumnIndex("synchronous")) == 1);
            workflowStep.setAutoProgressOnScan(cursor.getInt(cursor.getColumnIndex("auto_progress_on_scan")) == 1);
        }

        if (workflowStep != null) {
            // We fill the workflow transitions, keeping only those the user can make
            workflowStep.setTransitions(new ArrayOfRecord());
            Cursor c = db.rawQuery("select wt.* from " + ProgressionDbHelper.WORKFLOW_TRANSITION + " wt left join " + ProgressionDbHelper.WORKFLOW_STEP + " ws on ws._id = wt.to_step_id " +
                    "where wt.from_step_id = ? and wt.user_can_transition = 1 " +
                    "order by logic_id;", new String[]{String.valueOf(workflowStep.getId())});
            while (c.moveToNext()) {
                final WorkflowTransition workflowTransition = transformCursorToWorkflowTransition(c);

                workflowStep.getTransitions().getRecord().add(workflowTransition);
            }
            c.close();
        }

        return workflowStep;
    }

    private WorkflowTransition transformCursorToWorkflowTransition(Cursor cursor) {
        final WorkflowTransition workflowTransition = new WorkflowTransition();
        workflowTransition.setId(cursor.getLong(cursor.getColumnIndex("_id")));

        // From
        workflowTransition.setFromStepRef(new RecordRef());
        workflowTransition.getFromStepRef().setType(RecordType.WORKFLOW_STEP);
        workflowTransition.getFromStepRef().setId(cursor.getLong(cursor.getColumnIndex("from_step_id")));

        // To
        workflowTransition.setToStepRef(new RecordRef());
        workflowTransition.getToStepRef().setType(RecordType.WORKFLOW_STEP);
        workflowTransition.getToStepRef().setId(cursor.getLong(cursor.getColumnIndex("to_step_id")));

        workflowTransition.setUserCanTransition(cursor.getInt(cursor.getColumnIndex("user_can_transition")) == 1);

        return workflowTransition;
    }

	private TaskAttachment transformCursorToTaskAttachment(final Cursor cursor) {
		final TaskAttachment taskAttachment = new TaskAttachment();

		int columnIndex = cursor.getColumnIndex("uid");

		if (!cursor.isNull(columnIndex)) {
			taskAttachment.setUID(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("id");

		if (!cursor.isNull(columnIndex)) {
			taskAttachment.setId(new Long(cursor.getLong(columnIndex)));
		}

		else {
			taskAttachment.setId(new Long(0));
		}

		columnIndex = cursor.getColumnIndex("filename");
		taskAttachment.setFilename(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("name");
		taskAttachment.setName(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("size");
		taskAttachment.setSize(cursor.getLong(columnIndex));
		columnIndex = cursor.getColumnIndex("content_type");
		taskAttachment.setContentType(cursor.getString(columnIndex));

		return taskAttachment;
	}

	private TaskComment transformCursorToTaskComment(final Cursor cursor) {
		final TaskComment taskComment = new TaskComment();

		int columnIndex = cursor.getColumnIndex("uid");

		if (!cursor.isNull(columnIndex)) {
			taskComment.setUID(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("id");

		if (!cursor.isNull(columnIndex)) {
			taskComment.setId(new Long(cursor.getLong(columnIndex)));
		}

		else {
			taskComment.setId(new Long(0));
		}

		columnIndex = cursor.getColumnIndex("task_uid");
		taskComment.setParentRecordRef(new RecordRef(RecordType.TASK, cursor.getString(columnIndex), 0L));

		columnIndex = cursor.getColumnIndex("comment");
		taskComment.setComment(cursor.getString(columnIndex));

		columnIndex = cursor.getColumnIndex("high_priority");
		taskComment.setHighPriority(cursor.getInt(columnIndex) == 1);

		columnIndex = cursor.getColumnIndex("read_time");

		if (!cursor.isNull(columnIndex)) {
			taskComment.setReadTime(new Date(cursor.getLong(columnIndex)));
		}

		columnIndex = cursor.getColumnIndex("created");
		taskComment.setCreated(new Date(cursor.getLong(columnIndex)));

		return taskComment;
	}

	private TaskItem transformCursorToTaskItem(final Cursor cursor) {
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final TaskItem taskItem = new TaskItem();
		int columnIndex = cursor.getColumnIndex("uid");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setUID(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("task_item_id");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setId(cursor.getLong(columnIndex));
		}

		else {
			taskItem.setId(0L);
		}

		columnIndex = cursor.getColumnIndex("label");
		taskItem.setLabel(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("description");
		taskItem.setDescription(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("task_item_type_id");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE, cursor.getLong(columnIndex), null));
		}

		columnIndex = cursor.getColumnIndex("product_id");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setProductRef(RecordsUtils.createRecordRef(RecordType.PRODUCT, cursor.getLong(columnIndex), null));
		}

		columnIndex = cursor.getColumnIndex("created");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setCreated(new Date(cursor.getLong(columnIndex)));
		}

		columnIndex = cursor.getColumnIndex("updated");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setUpdated(new Date(cursor.getLong(columnIndex)));
		}

		columnIndex = cursor.getColumnIndex("price");
		taskItem.setPrice(Utils.newBigDecimal(cursor.getDouble(columnIndex)));
		columnIndex = cursor.getColumnIndex("quantity");
		taskItem.setQuantity(cursor.getFloat(columnIndex));
		columnIndex = cursor.getColumnIndex("quantity_confirmed");
		taskItem.setQuantityConfirmed(cursor.getFloat(columnIndex));
		columnIndex = cursor.getColumnIndex("rebate");
		taskItem.setRebate(cursor.getFloat(columnIndex));
		columnIndex = cursor.getColumnIndex("taxable");
		taskItem.setTaxable(cursor.getInt(columnIndex) == 1);
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("tax_config_id"))) {
			taskItem.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG, null, cursor.getLong(columnIndex), cursor.getString(cursor.getColumnIndex("tax_config_label"))));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("total"))) {
			taskItem.setTotal(Utils.newBigDecimal(cursor.getDouble(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("creator_user_id"))) {
			taskItem.setCreatorRef(new RecordRef(RecordType.USER, null, cursor.getLong(columnIndex)));
			taskItem.getCreatorRef().setLabel(cursor.getString(cursor.getColumnIndex("creator_user")));
		}

		if (taskItem.getUID() != null) {
			Cursor c2 = this.db.query(RecordType.TASK.toString() + "_ITEMS_RELATED", null, "parent_item_uid=?", new String[]{taskItem.getUID()}, null, null, null);

			while (c2.moveToNext()) {
				if (taskItem.getRelatedItems() == null) {
					taskItem.setRelatedItems(new ArrayOfRecordRef());
				}

				taskItem.getRelatedItems().getRecordRef().add(RecordsUtils.createRecordRef(RecordType.TASK_ITEM, null, c2.getString(c2.getColumnIndex("uid"))));
			}

			c2.close();
		}

		Cursor c2 = this.db.query(RecordType.TASK.toString() + "_ITEMS_PROPERTIES", null, "internal_task_item_id=?", new String[]{String.valueOf(id)}, null, null, null);

		while (c2.moveToNext()) {
			if (taskItem.getProperties() == null) {
				taskItem.setProperties(new ArrayOfProperty());
			}

			final Property property = new Property();
			property.setName(c2.getString(c2.getColumnIndex("name")));
			property.setValue(c2.getString(c2.getColumnIndex("value")));
			taskItem.getProperties().getProperty().add(property);
		}

		c2.close();
		c2 = this.db.query(RecordType.TASK.toString() + "_ITEMS_METAS", null, "internal_task_item_id=?", new String[]{String.valueOf(id)}, null, null, null);

		while (c2.moveToNext()) {
			if (taskItem.getMetas() == null) {
				taskItem.setMetas(new ArrayOfProperty());
			}

			final Property property = new Property();
			property.setName(c2.getString(c2.getColumnIndex("name")));
			property.setValue(c2.getString(c2.getColumnIndex("value")));
			taskItem.getMetas().getProperty().add(property);
		}

		c2.close();

		return taskItem;
	}

	private Activity transformCursorToActivity(final Cursor cursor) {
		int columnIndex = -1;

		final Activity activity = new Activity();
		activity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		activity.setLogicId(cursor.getLong(cursor.getColumnIndex("logic_id")));
		columnIndex = cursor.getColumnIndex("billable");
		activity.setBillable(cursor.getInt(columnIndex) == 1);
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("product_id"))) {
			activity.setProductRef(new RecordRef(RecordType.PRODUCT, null, cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("removed"))) {
			activity.setRemoved(new Date(cursor.getLong(columnIndex)));
		}
		columnIndex = cursor.getColumnIndex("label");
		activity.setLabel(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("color");
		activity.setColor(cursor.getString(columnIndex));

		return activity;
	}

	private TimeEntry transformCursorToTimeEntry(final Cursor cursor) {
		int columnIndex = -1;

		final TimeEntry timeEntry = new TimeEntry();
		timeEntry.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("created"))) {
			timeEntry.setCreated(new Date(cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("creator_user_id"))) {
			timeEntry.setCreatorRef(new RecordRef(RecordType.USER, null, cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("activity_id"))) {
			timeEntry.setActivityRef(new RecordRef(RecordType.ACTIVITY, null, cursor.getLong(columnIndex)));
			Activity activity = (Activity) get(timeEntry.getActivityRef());
			if (activity != null) {
				timeEntry.getActivityRef().setLabel(activity.getLabel());
			}
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("human_resource_id"))) {
			timeEntry.setHumanResourceRef(new RecordRef(RecordType.HUMAN_RESOURCE, null, cursor.getLong(columnIndex)));
			if (!cursor.isNull(cursor.getColumnIndex("human_resource_label"))) {
				timeEntry.getHumanResourceRef().setLabel(cursor.getString(cursor.getColumnIndex("human_resource_label")));
			}
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("task_uid"))) {
			timeEntry.setTaskRef(new RecordRef(RecordType.TASK, cursor.getString(columnIndex), 0L));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("task_state_id"))) {
			timeEntry.setTaskStateRef(new RecordRef(RecordType.TASK_STATE, null, cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("task_state_uid"))) {
			if (timeEntry.getTaskStateRef() == null) {
				timeEntry.setTaskStateRef(new RecordRef(RecordType.TASK_STATE, cursor.getString(columnIndex), 0L));
			}

			else {
				timeEntry.getTaskStateRef().setUID(cursor.getString(columnIndex));
			}
		}
		timeEntry.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("source_start"))) {
			timeEntry.setSourceStart(new Date(cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("source_end"))) {
			timeEntry.setSourceEnd(new Date(cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("start"))) {
			timeEntry.setStart(new Date(cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("end"))) {
			timeEntry.setEnd(new Date(cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("item_uid"))) {
			timeEntry.setItemRef(new RecordRef(RecordType.TASK_ITEM, cursor.getString(columnIndex), 0L));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("comment"))) {
			timeEntry.setComment(cursor.getString(columnIndex));
		}

		return timeEntry;
	}

	private List<ProductPriceList> transformCursorToProductPriceList(final Cursor cursor, int limit) {
		List<ProductPriceList> productPriceLists = new ArrayList<ProductPriceList>();

		if (cursor.getCount() == 0) {
			cursor.close();
			return productPriceLists;
		}

		int i = 0;

		while (cursor.moveToNext()) {
			i++;
			final ProductPriceList productPriceList = new ProductPriceList();
			productPriceList.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			productPriceList.setLabel(cursor.getString(cursor.getColumnIndex("label")));
			productPriceList.setExclusive(cursor.getInt(cursor.getColumnIndex("exclusive")) == 1);
			long timeInMillis = cursor.getLong(cursor.getColumnIndex("removed"));

			if (timeInMillis > 0L) {
				productPriceList.setRemoved(new Date(timeInMillis));
			}
			productPriceLists.add(productPriceList);

			if ((limit > 0) && (i == limit)) {
				break;
			}
		}
		cursor.close();

		return productPriceLists;
	}

	private CommandEntry transformCursorToCommandEntry(final Cursor cursor)
			throws ParseException, IOException, ClassNotFoundException
	{
		final CommandEntry commandEntry = new CommandEntry();
		commandEntry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		commandEntry.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));

		if (!GenericValidator.isBlankOrNull(cursor.getString(cursor.getColumnIndex("name")))) {
			Class<?> commandClass = Class.forName(String.format("cc.diffusion.progression.android.command.mobile.%s", cursor.getString(cursor.getColumnIndex("name"))));
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Property.class, new PropertyAdapter());
			gsonBuilder.registerTypeAdapter(RecordField.class, new RecordFieldAdapter());
			gsonBuilder.registerTypeAdapter(Record.class, new RecordAdapter<Record>());
			gsonBuilder.registerTypeAdapter(UpdateRecordFieldCommand.class, new UpdateRecordFieldCommandAdapter());
			gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
				@Override
				public Date deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
					try {
						return JSON_DATE_FORMAT.parse(json.getAsString());
					} catch (ParseException e1) {
						try {
							return JSON_FALLBACK_DATE_FORMAT.parse(json.getAsString());
						} catch (ParseException e2) {
							throw new JsonParseException(e2);
						}
					}
				}
			});

			Gson gson = gsonBuilder.create();
			commandEntry.setCommand((ICommand) gson.fromJson(cursor.getString(cursor.getColumnIndex("command_json")).trim().trim(), commandClass));
		}
		else {
			return null;
		}

		commandEntry.setError(cursor.getString(cursor.getColumnIndex("error")));
		Cursor cursorTasksUid = db.query(true, "COMMAND_TASKS", null, "cmd_id = ?", new String[] {String.valueOf(commandEntry.getId())}, null, null, null, null);
		while (cursorTasksUid.moveToNext()) {
			if (commandEntry.getTasksUid() == null) {
				commandEntry.setTasksUid(new ArrayList<String>());
			}
			commandEntry.getTasksUid().add(cursorTasksUid.getString(cursorTasksUid.getColumnIndex("task_uid")));
		}
		cursorTasksUid.close();

		return commandEntry;
	}

	private TaskType transformCursorToTaskType(Cursor c, boolean getListsId) {
		TaskType taskType = null;
		if (c.moveToNext()) {
			taskType = new TaskType();

			taskType.setId(c.getLong(c.getColumnIndex("_id")));
			
			if (!c.isNull(c.getColumnIndex("icon"))) {
				taskType.setIcon(c.getString(c.getColumnIndex("icon")));
			}
			
			taskType.setCodePrefix(c.getString(c.getColumnIndex("code_prefix")));
			taskType.setLabel(c.getString(c.getColumnIndex("label")));
			taskType.setWorkflowRef(new RecordRef());
			taskType.getWorkflowRef().setType(RecordType.WORKFLOW);
			taskType.getWorkflowRef().setId(c.getLong(c.getColumnIndex("workflow_id")));
			taskType.setMobileAllowCreate(c.getInt(c.getColumnIndex("mobile_allow_create")) == 1);
			taskType.setQuantityConfirm(c.getInt(c.getColumnIndex("quantity_confirm")) == 1);
			taskType.setProductBilling(c.getInt(c.getColumnIndex("product_billing")) == 1);
			taskType.setDefaultType(c.getInt(c.getColumnIndex("default_type")) == 1);
			taskType.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE, c.getInt(c.getColumnIndex("default_item_type_id")), null));

			if (!c.isNull(c.getColumnIndex("properties_display_order"))) {
				taskType.setPropertiesDisplayOrder(c.getString(c.getColumnIndex("properties_display_order")));
			}
			else {
				// default value
				taskType.setPropertiesDisplayOrder("vertical");
			}
			
			taskType.setOfflineTemplate(c.getString(c.getColumnIndex("offline_template")));
			taskType.setOfflineTemplateCss(c.getString(c.getColumnIndex("offline_template_css")));
			taskType.setOfflineTemplatePreprocessor(c.getString(c.getColumnIndex("offline_template_preprocessor")));
			long removed = c.getLong(c.getColumnIndex("removed"));
			if (removed > 0) {
				taskType.setRemoved(new Date(removed));
			}
			
			taskType.setShowPriority(c.getInt(c.getColumnIndex("show_priority")) == 1);
			taskType.setShowGroup(c.getInt(c.getColumnIndex("show_group")) == 1);
			taskType.setShowPrimaryTag(c.getInt(c.getColumnIndex("show_primary_tag")) == 1);
			taskType.setShowSecondaryTags(c.getInt(c.getColumnIndex("show_secondary_tags")) == 1);
			taskType.setShowSummary(c.getInt(c.getColumnIndex("show_summary")) == 1);
			taskType.setShowDescription(c.getInt(c.getColumnIndex("show_description")) == 1);
		}

		if (getListsId && taskType != null) {
			{
				taskType.setPriorities(new ArrayOfRecord());
				List<TaskPriority> listTpt = getTaskPriorityQuery("task_type_id=?", new String[] {String.valueOf(taskType.getId())});
				taskType.getPriorities().setRecord(listTpt);
			}
			{
				PropertyGroup propGroup;
				PropertyDefinition propDef;
				taskType.setPropertyGroups(new ArrayOfRecord());
				Cursor queryPropertyGroup = db.query(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, "task_type_id=?", new String[] { String.valueOf(taskType.getId()) }, null, null, "idx");
				while (queryPropertyGroup.moveToNext()) {
					propGroup = new PropertyGroup();
					propGroup.setId(queryPropertyGroup.getLong(queryPropertyGroup.getColumnIndex("_id")));
					propGroup.setLabel(queryPropertyGroup.getString(queryPropertyGroup.getColumnIndex("label")));
					propGroup.setName(queryPropertyGroup.getString(queryPropertyGroup.getColumnIndex("name")));
					propGroup.setEntityName(queryPropertyGroup.getString(queryPropertyGroup.getColumnIndex("entity_name")));
					propGroup.setEntityTypeId(queryPropertyGroup.getLong(queryPropertyGroup.getColumnIndex("entity_type_id")));
					propGroup.setEntityPropGroupName(queryPropertyGroup.getString(queryPropertyGroup.getColumnIndex("entity_prop_group_name")));
					propGroup.setVisibility(Visibility.values()[queryPropertyGroup.getInt(queryPropertyGroup.getColumnIndex("visibility"))]);
					taskType.getPropertyGroups().getRecord().add(propGroup);
				}
				queryPropertyGroup.close();
				for (Record r : taskType.getPropertyGroups().getRecord()) {
					propGroup = (PropertyGroup) r;
					propGroup.setPropertyDefinitions(new ArrayOfRecord());
					Cursor queryPropertyDefinition = db.query(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null, "property_group_id=?", new String[] { String.valueOf(propGroup.getId()) }, null, null, "idx");
					while (queryPropertyDefinition.moveToNext()) {
						propDef = transformCursorToPropertyDefinition(queryPropertyDefinition);
						if (queryPropertyDefinition.getLong(queryPropertyDefinition.getColumnIndex("property_options_list_id")) > 0) {
							propDef.setOptionsListRef(RecordsUtils.createRecordRef(RecordType.PROPERTY_OPTIONS_LIST, queryPropertyDefinition.getLong(queryPropertyDefinition.getColumnIndex("property_options_list_id")), null));
						}
						if (queryPropertyDefinition.getLong(queryPropertyDefinition.getColumnIndex("localizable_property_options_list_id")) > 0) {
							propDef.setLocalizableOptionsListRef(RecordsUtils.createRecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, queryPropertyDefinition.getLong(queryPropertyDefinition.getColumnIndex("localizable_property_options_list_id")), null));
						}
						propGroup.getPropertyDefinitions().getRecord().add(propDef);
					}
					queryPropertyDefinition.close();
				}
			}
			{
				Property property;
				PropertyConfigurations propertyConfigurationsMobile;
				PropertyConfiguration propertyConfiguration;
				{
					Cursor queryPropConfCadre = db.query(ProgressionDbHelper.PROP_CONF, null, "task_type_id=?", new String[] { String.valueOf(taskType.getId()) }, null, null, "property_name");
					if (queryPropConfCadre.getCount() > 0) {
						taskType.setContextPropertyConfigurations(new ArrayOfProperty());
						property = new Property();
						property.setName("mobile");
						taskType.getContextPropertyConfigurations().getProperty().add(property);
						
						propertyConfigurationsMobile = new PropertyConfigurations();
						property.setValue(propertyConfigurationsMobile);
						propertyConfigurationsMobile.setPropertyConfigurations(new ArrayOfProperty());
						
						while (queryPropConfCadre.moveToNext()) {
							property = new Property();
							property.setName(queryPropConfCadre.getString(queryPropConfCadre.getColumnIndex("property_name")));
							propertyConfiguration = new PropertyConfiguration();
							
							propertyConfiguration.setDefaultValue(queryPropConfCadre.getString(queryPropConfCadre.getColumnIndex("default_value")));
							propertyConfiguration.setDefaultValueEntityId(queryPropConfCadre.getLong(queryPropConfCadre.getColumnIndex("default_value_entity_id")));
							propertyConfiguration.setMandatory(queryPropConfCadre.getInt(queryPropConfCadre.getColumnIndex("mandatory")) == 1);
							propertyConfiguration.setVisible(queryPropConfCadre.getInt(queryPropConfCadre.getColumnIndex("visible")) == 1);
							
							Cursor queryMandatory = db.query(ProgressionDbHelper.PROP_CONF_MANDATORY, null, "task_type_id=? and property_name=?", new String[] { String.valueOf(taskType.getId()), property.getName() }, null, null, null);
							if (queryMandatory.getCount() > 0) {
								propertyConfiguration.setMandatoryInLogicIds(new ArrayOfInt());
								while (queryMandatory.moveToNext()) {
									propertyConfiguration.getMandatoryInLogicIds().getValue().add(queryMandatory.getInt(queryMandatory.getColumnIndex("logic_id")));
								}
							}
							queryMandatory.close();
							
							property.setValue(propertyConfiguration);
							propertyConfigurationsMobile.getPropertyConfigurations().getProperty().add(property);
						}
					}
					queryPropConfCadre.close();
				}
			}
		}
		return taskType;
	}

	private Type transformCursorToType(Cursor c, RecordType rt) {
		Type type = null;
		if (rt == RecordType.TASK_ITEM_TYPE) {
			type = new TaskItemType();
		} else if (rt == RecordType.RESOURCE_TYPE) {
			type = new ResourceType();
		} else if (rt == RecordType.CLIENT_TYPE) {
			type = new ClientType();
		} else if (rt == RecordType.NODE_TYPE) {
			type = new NodeType();
		} else if (rt == RecordType.PRODUCT_TYPE) {
			type = new ProductType();
		} else if (rt == RecordType.HUMAN_RESOURCE_TYPE) {
			type = new HumanResourceType();
		}

		else {
			throw new UnsupportedOperationException("Type non support\u00e9 " + rt.toString());
		}

		{
			type.setId(c.getLong(c.getColumnIndex("_id")));
			type.setLabel(c.getString(c.getColumnIndex("label")));
			type.setMobileAllowCreate(c.getInt(c.getColumnIndex("mobile_allow_create")) == 1);
		}
		{
			PropertyGroup propGroup;
			PropertyDefinition propDef;
			Cursor query;
			type.setPropertyGroups(new ArrayOfRecord());
			query = db.query(rt.toString() + "_" + RecordType.PROPERTY_GROUP.toString(), null, rt.toString().toLowerCase(Locale.FRENCH) + "_id=?", new String[] { String.valueOf(type.getId()) }, null, null, "idx");
			while (query.moveToNext()) {
				propGroup = new PropertyGroup();
				propGroup.setId(query.getLong(query.getColumnIndex("_id")));
				propGroup.setLabel(query.getString(query.getColumnIndex("label")));
				propGroup.setName(query.getString(query.getColumnIndex("name")));
				propGroup.setEntityName(query.getString(query.getColumnIndex("entity_name")));
				propGroup.setEntityTypeId(query.getLong(query.getColumnIndex("entity_type_id")));
				propGroup.setEntityPropGroupName(query.getString(query.getColumnIndex("entity_prop_group_name")));
				propGroup.setVisibility(Visibility.values()[query.getInt(query.getColumnIndex("visibility"))]);
				type.getPropertyGroups().getRecord().add(propGroup);
			}
			query.close();
			for (Record r : type.getPropertyGroups().getRecord()) {
				propGroup = (PropertyGroup) r;
				propGroup.setPropertyDefinitions(new ArrayOfRecord());
				query = db.query(rt.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString(), null, "property_group_id=?", new String[] { String.valueOf(propGroup.getId()) }, null, null, "idx");
				while (query.moveToNext()) {
					propDef = transformCursorToPropertyDefinition(query);
					propDef.setOptionsListRef(RecordsUtils.createRecordRef(RecordType.PROPERTY_OPTIONS_LIST, query.getLong(query.getColumnIndex("property_options_list_id")), null));
					propDef.setLocalizableOptionsListRef(RecordsUtils.createRecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, query.getLong(query.getColumnIndex("localizable_property_options_list_id")), null));
					propGroup.getPropertyDefinitions().getRecord().add(propDef);
				}
				query.close();
			}
		}
		if (rt == RecordType.TASK_ITEM_TYPE) {
			Property property;
			PropertyConfigurations propertyConfigurationsMobile;
			PropertyConfiguration propertyConfiguration;
			{
				Cursor query;
				query = db.query(rt.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString(), null, rt.toString().toLowerCase(Locale.FRENCH) + "_id=?", new String[] { String.valueOf(type.getId()) }, null, null, "property_name");
				if (query.getCount() > 0) {
					type.setContextPropertyConfigurations(new ArrayOfProperty());
					property = new Property();
					property.setName("mobile");
					type.getContextPropertyConfigurations().getProperty().add(property);
					
					propertyConfigurationsMobile = new PropertyConfigurations();
					property.setValue(propertyConfigurationsMobile);
					propertyConfigurationsMobile.setPropertyConfigurations(new ArrayOfProperty());
					
					while (query.moveToNext()) {
						property = new Property();
						property.setName(query.getString(query.getColumnIndex("property_name")));
						propertyConfiguration = new PropertyConfiguration();
						
						propertyConfiguration.setDefaultValue(query.getString(query.getColumnIndex("default_value")));
						propertyConfiguration.setDefaultValueEntityId(query.getLong(query.getColumnIndex("default_value_entity_id")));
						propertyConfiguration.setMandatory(query.getInt(query.getColumnIndex("mandatory")) == 1);
						propertyConfiguration.setVisible(query.getInt(query.getColumnIndex("visible")) == 1);
						
						Cursor queryMandatory = db.query(rt.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString() + "_LOGIC_ID", null, rt.toString().toLowerCase(Locale.FRENCH) + "_id=? and property_name=?", new String[] { String.valueOf(type.getId()), property.getName() }, null, null, null);
						if (queryMandatory.getCount() > 0) {
							propertyConfiguration.setMandatoryInLogicIds(new ArrayOfInt());
							while (queryMandatory.moveToNext()) {
								propertyConfiguration.getMandatoryInLogicIds().getValue().add(queryMandatory.getInt(queryMandatory.getColumnIndex("logic_id")));
							}
						}
						queryMandatory.close();
						
						property.setValue(propertyConfiguration);
						propertyConfigurationsMobile.getPropertyConfigurations().getProperty().add(property);
					}
				}
				query.close();
			}
		}
		return type;
	}

	private PropertyDefinition transformCursorToPropertyDefinition(Cursor c) {
		PropertyDefinition propDef = new PropertyDefinition();
		propDef.setId(c.getLong(c.getColumnIndex("_id")));
		propDef.setLabel(c.getString(c.getColumnIndex("label")));
		propDef.setName(c.getString(c.getColumnIndex("name")));
		propDef.setIndex(c.getInt(c.getColumnIndex("idx")));
		propDef.setWidget(c.getString(c.getColumnIndex("widget")));
		propDef.setEntityName(c.getString(c.getColumnIndex("entityName")));
		if (!c.isNull(c.getColumnIndex("historable"))) {
			propDef.setHistorable(c.getInt(c.getColumnIndex("historable")) == 1);
		}
		propDef.setVisibility(Visibility.values()[c.getInt(c.getColumnIndex("visibility"))]);

		if (!c.isNull(c.getColumnIndex("localizable_property_options_list_id"))) {
			propDef.setLocalizableOptionsListRef(new RecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, null, c.getLong(c.getColumnIndex("localizable_property_options_list_id"))));
		}

		return propDef;
	}

	private ProductCategory transformCursorToProductCategory(Cursor c) {
		ProductCategory productCategory = new ProductCategory();

		productCategory.setId(c.getLong(c.getColumnIndex("_id")));
		productCategory.setLabel(c.getString(c.getColumnIndex("label")));
		if (!c.isNull(c.getColumnIndex("parent_product_category_id"))) {
			productCategory.setProductCategoryParentRef(new RecordRef(RecordType.PRODUCT_CATEGORY, null, c.getLong(c.getColumnIndex("parent_product_category_id"))));
		}
		if (!c.isNull(c.getColumnIndex("removed"))) {
			productCategory.setRemoved(new Date(c.getLong(c.getColumnIndex("removed"))));
		}
		if (!c.isNull(c.getColumnIndex("tax_config_id"))) {
			productCategory.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG, null, c.getLong(c.getColumnIndex("tax_config_id")), c.getString(c.getColumnIndex("tax_config_label"))));
		}

		return productCategory;
	}

	private Contact transformCursorToContact(Cursor cursor) {
		Contact contact = new Contact();
		contact.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		contact.setLabel(cursor.getString(cursor.getColumnIndex("label")));
		contact.setCell(cursor.getString(cursor.getColumnIndex("cell")));
		contact.setContactFunction(cursor.getString(cursor.getColumnIndex("function")));

		contact.setAddress(new Address());
		contact.getAddress().setAddress(cursor.getString(cursor.getColumnIndex("address")));
		contact.getAddress().setApp(cursor.getString(cursor.getColumnIndex("app")));
		contact.getAddress().setCity(cursor.getString(cursor.getColumnIndex("city")));
		contact.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
		contact.getAddress().setCountry(cursor.getString(cursor.getColumnIndex("country")));
		contact.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
		contact.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
		contact.getAddress().setPhone(cursor.getString(cursor.getColumnIndex("phone")));
		contact.getAddress().setEmail(cursor.getString(cursor.getColumnIndex("email")));
		contact.getAddress().setFax(cursor.getString(cursor.getColumnIndex("fax")));
		if (!cursor.isNull(cursor.getColumnIndex("latitude")) && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
			contact.getAddress().setPosition(new Position(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude"))));
		}
		if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
			contact.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
		}

		return contact;
	}

    private Product transformCursorToProduct(final Cursor cursor) {

        final Product product = new Product();
        product.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        product.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE,
                cursor.getLong(cursor.getColumnIndex("task_item_type_id")), null));
        if (!cursor.isNull(cursor.getColumnIndex("product_type_id"))) {
            product.setTypeRef(RecordsUtils.createRecordRef(RecordType.PRODUCT_TYPE,
                    cursor.getLong(cursor.getColumnIndex("product_type_id")), null));
        }
        product.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        product.setCode(cursor.getString(cursor.getColumnIndex("code")));
        product.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        product.setPrice(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("price"))));
        product.setTaxable(cursor.getInt(cursor.getColumnIndex("taxable")) == 1);
        if (!cursor.isNull(cursor.getColumnIndex("image_id"))) {
            product.setProductImageRef(new RecordRef(RecordType.PRODUCT_IMAGE, null,
                    cursor.getLong(cursor.getColumnIndex("image_id"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("product_category_id"))) {
            product.setProductCategoryRef(new RecordRef(RecordType.PRODUCT_CATEGORY, null,
                    cursor.getLong(cursor.getColumnIndex("product_category_id"))));
        }
        final long removed = cursor.getLong(cursor.getColumnIndex("removed"));
        if (removed > 0) {
            product.setRemoved(new Date(removed));
        }

        if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
            product.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG,
                    null,
                    cursor.getLong(cursor.getColumnIndex("tax_config_id")),
                    cursor.getString(cursor.getColumnIndex("tax_config_label"))));
        }

        final Cursor relatedCursor = db.query(ProgressionDbHelper.PRODUCT_RELATED, null,
                "parent_product_id=?", new String[]{String.valueOf(product.getId())}, null, null, null);
        product.setRelatedProducts(new ArrayOfRecord());
        while (relatedCursor.moveToNext()) {
            final RelatedProduct relatedProduct = new RelatedProduct();
            relatedProduct.setRelatedProductRef(RecordsUtils.createRecordRef(RecordType.PRODUCT,
                    relatedCursor.getLong(relatedCursor.getColumnIndex("product_id")), null));
            relatedProduct.setQuantity(relatedCursor.getFloat(relatedCursor.getColumnIndex("quantity")));
            product.getRelatedProducts().getRecord().add(relatedProduct);
        }
        relatedCursor.close();
        final Cursor propertiesCursor = db.query(RecordType.PRODUCT + "_PROPERTIES", null,
                "product_id=?", new String[]{String.valueOf(product.getId())}, null, null, null);
        while (propertiesCursor.moveToNext()) {
            if (product.getProperties() == null) {
                product.setProperties(new ArrayOfProperty());
            }
            product.getProperties().getProperty().add(new Property(propertiesCursor.getString(propertiesCursor.getColumnIndex("name")),
                    propertiesCursor.getString(propertiesCursor.getColumnIndex("value"))));
        }
        propertiesCursor.close();

        return product;

    }

    private ProductImage transformCursorToProductImage(final Cursor cursor) {

        final ProductImage productImage = new ProductImage();
        productImage.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        productImage.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
        productImage.setName(cursor.getString(cursor.getColumnIndex("name")));
        productImage.setSize(cursor.getLong(cursor.getColumnIndex("size")));
        productImage.setContentType(cursor.getString(cursor.getColumnIndex("content_type")));

        return productImage;

    }

    public void deleteProductImageFilesOrphans() {
        final Cursor cursor = db.rawQuery("select product_image._id, filename from product_image left join product on product.image_id = product_image._id where product._id is null", null);
        final List<Long> deletedIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            final String filePath = cursor.getString(cursor.getColumnIndex("filename"));
            final File file = new File(filePath);
            log.info("delete file " + filePath);
            file.delete();
            deletedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        for (Long id : deletedIds) {
            db.delete(ProgressionDbHelper.PRODUCT_IMAGE, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    public void removeHumanResourceSignatureFile() {
        final String hrSignatureFilePath = String.format("%s/my_signature", getFilePathTemp());
        final File hrSignatureFile = new File(hrSignatureFilePath);
        if (hrSignatureFile.exists()) {
            hrSignatureFile.delete();
        }
    }

    public String getFilePathTemp() {
        return Utils.getTempDirectory(ctx).getAbsolutePath();
    }

    public float getClientRebate(Task task) {
        if (task.getClientRef() == null) {
            return 0f;
        }
        final Client client = (Client) get(task.getClientRef());
        if (client != null && null != client.getRebate()) {
            return client.getRebate();
        }
        return 0f;
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

	/**
	 * Saves the payment of a task; it is kept as JSON, the way the command queue sends it
	 * 
	 * @param payment
	 *            payment to save
	 * @param taskUid
	 *            parent task uid, or null to keep the stored one
	 */
	public void savePayment(Payment payment, String taskUid) {
		synchronized (this) {
			ContentValues cv = new ContentValues();
			cv.put("uid", payment.getUID());
			if (taskUid != null)
				cv.put("task_uid", taskUid);
			cv.put("payment_json", getPaymentGson().toJson(payment));
			if (db.update(ProgressionDbHelper.PAYMENT, cv, "uid=?", new String[] { payment.getUID() }) == 0) {
				db.insert(ProgressionDbHelper.PAYMENT, null, cv);
			}
		}
	}

	public Payment getPayment(String paymentUid) {
		synchronized (this) {
			Payment payment = null;
			Cursor c = db.query(ProgressionDbHelper.PAYMENT, null, "uid=?", new String[] { paymentUid }, null, null, null);
			if (c.moveToNext()) {
				payment = getPaymentGson().fromJson(c.getString(c.getColumnIndex("payment_json")), Payment.class);
			}
			c.close();
			return payment;
		}
	}

	public void savePaymentReceiptHtml(String paymentUid, String html) {
		synchronized (this) {
			ContentValues cv = new ContentValues();
			cv.put("receipt_html", html);
			db.update(ProgressionDbHelper.PAYMENT, cv, "uid=?", new String[] { paymentUid });
		}
	}

	private Gson getPaymentGson() {
		return new GsonBuilder().registerTypeAdapter(Property.class, new PropertyAdapter()).create();
	}

	private void savePaymentMode(PaymentMode mode) {
		ContentValues v = new ContentValues();
		v.put("_id", mode.getId());
		v.put("name", mode.getName());
		v.put("label", mode.getLabel());
		v.put("active", mode.isActive());
		db.replace(ProgressionDbHelper.PAYMENT_MODE, null, v);
	}

	public PaymentMode getPaymentModeByName(String name) {
		List<PaymentMode> modes = getPaymentModeQuery("name=?", new String[] { name });
		return modes.isEmpty() ? null : modes.get(0);
	}

	/**
	 * @param currentModeRef
	 *            mode of the payment being edited, listed even when no longer active
	 * @return the active payment modes, sorted by label
	 */
	public List<PaymentMode> getActivePaymentModes(RecordRef currentModeRef) {
		return getPaymentModeQuery("active=1 or _id=?", new String[] { String.valueOf(currentModeRef != null ? currentModeRef.getId() : 0) });
	}

	private List<PaymentMode> getPaymentModeQuery(String selection, String[] selectionArgs) {
		synchronized (this) {
			List<PaymentMode> modes = new ArrayList<PaymentMode>();
			Cursor c = db.query(ProgressionDbHelper.PAYMENT_MODE, null, selection, selectionArgs, null, null, "label");
			while (c.moveToNext()) {
				PaymentMode mode = new PaymentMode();
				mode.setId(c.getLong(c.getColumnIndex("_id")));
				mode.setName(c.getString(c.getColumnIndex("name")));
				mode.setLabel(c.getString(c.getColumnIndex("label")));
				mode.setActive(c.getInt(c.getColumnIndex("active")) == 1);
				modes.add(mode);
			}
			c.close();
			return modes;
		}
	}
}
