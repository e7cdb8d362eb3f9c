package cc.diffusion.progression.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.service.SyncMode;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.disponibility.Disponibility;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.ProductPrice;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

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
}
