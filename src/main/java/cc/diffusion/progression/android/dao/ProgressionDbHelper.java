package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.TaskItem;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * SQLiteOpenHelper calls onCreate when the database file is missing and onUpgrade when its stored
 * version is below DATABASE_VERSION, the first time getReadableDatabase or getWritableDatabase
 * opens it. It wraps that call in a transaction, so one failing statement in the long onUpgrade
 * rolls back the whole pass and keeps the old version number.
 */
public class ProgressionDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Tout les types de base.
	 */
	private static final String TYPE_BLOB = "BLOB";
	/**
	 * createColumnIfNeeded tests the column type with equals against TYPE_INTEGER and TYPE_REAL to
	 * pick a numeric default over a quoted one. Callers must pass these constants exactly.
	 * TYPE_BLOB and TYPE_TEXT both fall into the quoted branch, so a NOT NULL BLOB column gets
	 * DEFAULT ''.
	 */
	private static final String TYPE_INTEGER = "INTEGER";
	private static final String TYPE_REAL = "REAL";
	private static final String TYPE_TEXT = "TEXT";
	
	/**
	 * Les noms des tables.
	 */
	
	public static final String CMD = "COMMAND"; // Commandes en format JSON.
	/**
	 * Link table between command rows and tasks: task_uid names the task and cmd_id holds the _id
	 * of the row in the COMMAND table.
	 */
	public static final String CMD_TASKS = "COMMAND_TASKS"; // Ici on garde la référence avec le task_uid
	/**
	 * Most table names are the text of a RecordType constant, sometimes with a suffix. The on-disk
	 * name therefore follows that text, and the same strings are repeated in the tables array used
	 * for bulk drops and deletes.
	 */
	public static final String MOBILE_CONF = RecordType.MOBILECONF.toString();
	public static final String MOBILE_CONF_SETTINGS = MOBILE_CONF + "_SETTINGS";
	public static final String TASK_HELPERS = RecordType.TASK.toString() + "_HELPERS";
	public static final String TASK_SIGNATURE = RecordType.TASK_SIGNATURE.toString();
	public static final String TASK_COMMENT = RecordType.TASK_COMMENT.toString();
	public static final String TASK_ATTACHMENT = RecordType.TASK_ATTACHMENT.toString();
	public static final String TASK_TYPE = RecordType.TASK_TYPE.toString();
	public static final String TASK_PRIORITY = RecordType.TASK_PRIORITY.toString();
	/**
	 * Composite names join their parts with underscores. TASK_TYPE_PROP_DEF is built on
	 * TASK_TYPE_PROP_GROUP, so it carries three parts, while the other *_PROP_DEF names join only
	 * the type and PROPERTY_DEFINITION.
	 */
	public static final String TASK_TYPE_PROP_GROUP = TASK_TYPE + "_" + RecordType.PROPERTY_GROUP.toString();
	public static final String TASK_TYPE_PROP_DEF = TASK_TYPE_PROP_GROUP + "_" + RecordType.PROPERTY_DEFINITION.toString();
	public static final String PROP_OPTIONS = RecordType.PROPERTY_OPTIONS_LIST.toString();
	public static final String LOCALIZABLE_PROP_OPTIONS = RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST.toString();
	public static final String WORKFLOW = RecordType.WORKFLOW.toString();
	public static final String WORKFLOW_STEP = RecordType.WORKFLOW_STEP.toString();
	public static final String WORKFLOW_TRANSITION = RecordType.WORKFLOW_TRANSITION.toString();
	public static final String HUMAN_RESOURCE_TYPE = RecordType.HUMAN_RESOURCE_TYPE.toString();
	public static final String HUMAN_RESOURCE_TYPE_PROP_GROUP = RecordType.HUMAN_RESOURCE_TYPE.toString() + "_" + RecordType.PROPERTY_GROUP.toString();
	public static final String HUMAN_RESOURCE_TYPE_PROP_DEF = RecordType.HUMAN_RESOURCE_TYPE.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString();
	public static final String HUMAN_RESOURCE = RecordType.HUMAN_RESOURCE.toString();
	public static final String HUMAN_RESOURCE_PROP = RecordType.HUMAN_RESOURCE.toString() + "_PROPERTIES";
	public static final String HUMAN_RESOURCE_SIGNATURE = RecordType.HUMAN_RESOURCE_SIGNATURE.toString();
	public static final String HUMAN_RESOURCE_ATTACHMENT = RecordType.HUMAN_RESOURCE_ATTACHMENT.toString();
	public static final String PROP_CONF = RecordType.PROPERTY_CONFIGURATION.toString();
	/**
	 * The "_LOGIC_ID" tables hold, for each type, a property name paired with a logic_id. They sit
	 * beside the matching *_PROP_CONF table, which holds mandatory, default and visible settings.
	 */
	public static final String PROP_CONF_MANDATORY = PROP_CONF + "_LOGIC_ID";
	public static final String PRODUCT = RecordType.PRODUCT.toString();
	public static final String PRODUCT_PROPERTIES = PRODUCT + "_PROPERTIES";
	public static final String PRODUCT_FTS = RecordType.PRODUCT.toString() + "_FTS";
	public static final String PRODUCT_RELATED = RecordType.PRODUCT.toString() + "_RELATED";
	public static final String PRODUCT_CATEGORY = RecordType.PRODUCT_CATEGORY.toString();
	public static final String PRODUCT_IMAGE = RecordType.PRODUCT_IMAGE.toString();
	public static final String TASK_ITEM_TYPE = RecordType.TASK_ITEM_TYPE.toString();
	public static final String TASK_ITEM_TYPE_PROP_GROUP = RecordType.TASK_ITEM_TYPE.toString() + "_" + RecordType.PROPERTY_GROUP.toString();
	public static final String TASK_ITEM_TYPE_PROP_DEF = RecordType.TASK_ITEM_TYPE.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString();
	public static final String TASK_ITEM_TYPE_PROP_CONF = RecordType.TASK_ITEM_TYPE.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString();
	public static final String TASK_ITEM_TYPE_PROP_CONF_MANDATORY = TASK_ITEM_TYPE_PROP_CONF + "_LOGIC_ID";
	public static final String PROFILE = RecordType.PROFILE.toString();
	public static final String CIE = RecordType.CIE.toString();
	public static final String CIE_CONFIG = RecordType.CIE_CONFIG.toString();
	public static final String MODULE = RecordType.MODULE.toString();
	public static final String ROLE = RecordType.ROLE.toString();
	public static final String PERMISSION = RecordType.PERMISSION.toString();
	public static final String ENTITY_PERMISSION = RecordType.ENTITY_PERMISSION.toString();
	public static final String ACTIVITY = RecordType.ACTIVITY.toString();
	public static final String TIME_ENTRY = RecordType.TIME_ENTRY.toString();
	public static final String CONTACT = RecordType.CONTACT.toString();
	public static final String TAX_CONFIG = RecordType.TAX_CONFIG.toString();
	public static final String TAX_CONFIG_TAXES = RecordType.TAX_CONFIG.toString() + "_TAXES";
	public static final String TAX = RecordType.TAX.toString();
	public static final String PRODUCT_PRICE_LIST = RecordType.PRODUCT_PRICE_LIST.toString();
	public static final String PRICE = RecordType.PRODUCT_PRICE.toString();
	public static final String PRODUCT_TYPE = RecordType.PRODUCT_TYPE.toString();
	public static final String PRODUCT_TYPE_PROP_GROUP = RecordType.PRODUCT_TYPE.toString() + "_" + RecordType.PROPERTY_GROUP.toString();
	public static final String PRODUCT_TYPE_PROP_DEF = RecordType.PRODUCT_TYPE.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString();
	public static final String RESOURCE_TYPE = RecordType.RESOURCE_TYPE.toString();
	public static final String RESOURCE_TYPE_PROP_GROUP = RecordType.RESOURCE_TYPE.toString() + "_" + RecordType.PROPERTY_GROUP.toString();
	public static final String RESOURCE_TYPE_PROP_DEF = RecordType.RESOURCE_TYPE.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString();
	public static final String RESOURCE_TYPE_PROP_CONF = RecordType.RESOURCE_TYPE.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString();
	public static final String RESOURCE_TYPE_PROP_CONF_MANDATORY = RESOURCE_TYPE_PROP_CONF + "_LOGIC_ID";
	public static final String CLIENT = RecordType.CLIENT.toString();
	public static final String CLIENT_TYPE = RecordType.CLIENT_TYPE.toString();
	public static final String CLIENT_TYPE_PROP_GROUP = RecordType.CLIENT_TYPE.toString() + "_" + RecordType.PROPERTY_GROUP.toString();
	public static final String CLIENT_TYPE_PROP_DEF = RecordType.CLIENT_TYPE.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString();
	public static final String CLIENT_TYPE_PROP_CONF = RecordType.CLIENT_TYPE.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString();
	public static final String CLIENT_TYPE_PROP_CONF_MANDATORY = CLIENT_TYPE_PROP_CONF + "_LOGIC_ID";
	public static final String NODE_TYPE = RecordType.NODE_TYPE.toString();
	public static final String NODE_TYPE_PROP_GROUP = RecordType.NODE_TYPE.toString() + "_" + RecordType.PROPERTY_GROUP.toString();
	public static final String NODE_TYPE_PROP_DEF = RecordType.NODE_TYPE.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString();
	public static final String NODE_TYPE_PROP_CONF = RecordType.NODE_TYPE.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString();
	public static final String NODE_TYPE_PROP_CONF_MANDATORY = NODE_TYPE_PROP_CONF + "_LOGIC_ID";
	public static final String MODULE_CONFIG = RecordType.MODULECONFIG.toString();
	public static final String MODULE_CONFIG_PROP = RecordType.MODULECONFIG.toString() + "_PROPERTIES";
	public static final String MODULE_CONFIG_META = RecordType.MODULECONFIG.toString() + "_METAS";
	public static final String PAYMENT = RecordType.PAYMENT.toString();
	public static final String PAYMENT_MODE = RecordType.PAYMENT_MODE.toString();
	
	/**
	 * Kept only so on102Upgrade can obtain a ProgressionDao while migrating item totals.
	 */
	private Context context;
	
	/**
	 * Migration and drop statements are logged at info level, and the routine CREATE TABLE and
	 * ALTER TABLE statements at debug level, so a debug log shows the full schema pass.
	 */
	private static final Logger log = Logger.getLogger(ProgressionDbHelper.class);
	/**
	 * File name handed to SQLiteOpenHelper; the database lives in the app's private database
	 * directory under this name.
	 */
	private static final String DATABASE_NAME = "progression";
	/**
	 * Raising this number is what makes SQLiteOpenHelper run onUpgrade on existing installs.
	 * Without a raise, columns newly added to onUpgrade never reach devices that already have the
	 * database. The version checks inside onUpgrade compare the stored version against thresholds
	 * below this value.
	 */
	private static final int DATABASE_VERSION = 131;
	
	/**
	 ** Alias pour les clés primaires.
	 **/
	private static final String BASE_ID = "_id INTEGER primary key";
	/**
	 * BASE_ID makes _id an alias of SQLite's rowid, so rows can keep ids supplied from outside.
	 * Adding autoincrement also stops SQLite from reusing the ids of deleted rows, and it records
	 * the highest id in sqlite_sequence. Tables filled with ids from elsewhere use BASE_ID, and
	 * tables whose rows get local ids use BASE_ID_AUTO.
	 */
	private static final String BASE_ID_AUTO = BASE_ID + " autoincrement";
	
	/******************************
	 * 
	 * META
	 * 
	 ******************************/
	public static final String APP_META = "APP_META";
	
	/**
	 ** Liste des tables.
	 **/
	private final String[] tables = {
			//COMMAND
			CMD,
			CMD_TASKS,
			
			// Disponibilité
			RecordType.DISPONIBILITY.toString(),
			
			// Tasks
			RecordType.TASK.toString(),
			TASK_HELPERS,
			RecordType.TASK.toString() + "_PROPERTIES",
			RecordType.TASK.toString() + "_METAS",
			RecordType.TASK_ITEM_LIST.toString(),
			RecordType.TASK.toString() + "_ITEMS",
			RecordType.TASK.toString() + "_ITEMS_PROPERTIES",
			RecordType.TASK.toString() + "_ITEMS_METAS",
			RecordType.TASK.toString() + "_ITEM_LIST_TAX_AMOUNT",
			RecordType.TASK.toString() + "_ITEMS_RELATED",
			TASK_COMMENT,
			TASK_SIGNATURE,
			TASK_ATTACHMENT,
			RecordType.TASK.toString() + "_RESOURCES",
			RecordType.RESOURCE.toString(),
			RecordType.RESOURCE.toString() + "_PROPERTIES",
			
			// Task type
			TASK_TYPE,
			TASK_PRIORITY,
			TASK_TYPE_PROP_GROUP,
			TASK_TYPE_PROP_DEF,
			PROP_OPTIONS,
			LOCALIZABLE_PROP_OPTIONS,
			WORKFLOW,
			WORKFLOW_STEP,
			WORKFLOW_TRANSITION,
			
			// CIE, profile, etc.
			PROFILE,
			CIE,
			CIE_CONFIG,
			MODULE,
			ROLE,
			PERMISSION,
			ENTITY_PERMISSION,
			
			// Mobile conf
			MOBILE_CONF,
			MOBILE_CONF_SETTINGS,
			
			// Human resources
			HUMAN_RESOURCE,
			HUMAN_RESOURCE_PROP,
			HUMAN_RESOURCE_TYPE,
			HUMAN_RESOURCE_TYPE_PROP_GROUP,
			HUMAN_RESOURCE_TYPE_PROP_DEF,
			HUMAN_RESOURCE_SIGNATURE,
			HUMAN_RESOURCE_ATTACHMENT,
			PROP_CONF,
			PROP_CONF_MANDATORY,
			
			// Product
			PRODUCT,
			PRODUCT_PROPERTIES,
			PRODUCT_FTS,
			PRODUCT_RELATED,
			PRODUCT_PRICE_LIST,
			PRODUCT_CATEGORY,
			PRODUCT_TYPE,
			PRODUCT_TYPE_PROP_GROUP,
			PRODUCT_TYPE_PROP_DEF,
			PRODUCT_IMAGE,
			PRICE,
			
			// Task item type
			TASK_ITEM_TYPE,
			TASK_ITEM_TYPE_PROP_GROUP,
			TASK_ITEM_TYPE_PROP_DEF,
			TASK_ITEM_TYPE_PROP_CONF,
			TASK_ITEM_TYPE_PROP_CONF_MANDATORY,
			
			// Tax
			TAX_CONFIG,
			TAX_CONFIG_TAXES,
			TAX,
			
			// Resource type
			RESOURCE_TYPE,
			RESOURCE_TYPE_PROP_GROUP,
			RESOURCE_TYPE_PROP_DEF,
			RESOURCE_TYPE_PROP_CONF,
			RESOURCE_TYPE_PROP_CONF_MANDATORY,
			
			// Client
			RecordType.CLIENT.toString(),
			RecordType.CLIENT.toString() + "_PROPERTIES",
			RecordType.CLIENT.toString() + "_METAS",
			CLIENT_TYPE,
			CLIENT_TYPE_PROP_GROUP,
			CLIENT_TYPE_PROP_DEF,
			CLIENT_TYPE_PROP_CONF,
			CLIENT_TYPE_PROP_CONF_MANDATORY,
			
			// Node
			RecordType.NODE.toString(),
			RecordType.NODE.toString() + "_PROPERTIES",
			RecordType.NODE.toString() + "_METAS",
			NODE_TYPE,
			NODE_TYPE_PROP_GROUP,
			NODE_TYPE_PROP_DEF,
			NODE_TYPE_PROP_CONF,
			NODE_TYPE_PROP_CONF_MANDATORY,
			
			// Time entry
			TIME_ENTRY,
			ACTIVITY,
			
			// Module config
			MODULE_CONFIG,
			MODULE_CONFIG_META,
			MODULE_CONFIG_PROP,
			
			// Contacts
			CONTACT,
			
			// Payments
			PAYMENT,
			PAYMENT_MODE
	};
	
	/**
	 * Passing a null CursorFactory selects the default cursors. The constructor does not open the
	 * database; creation and upgrade happen lazily on the first call that opens it.
	 */
	public ProgressionDbHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		// Stored for on102Upgrade, which builds a DAO from it in the middle of a migration.
		context = ctx;
	}

	/**
	 * On délègue tout à onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// With old version 0, every block that checks oldVersion > 0 is skipped, so a new database
		// gets only the current tables and columns with none of the rename or drop steps.
		onUpgrade(db, 0, DATABASE_VERSION);
	}
	
	/**
	 * <pre>
	 * Crée ou met à niveau le schéma de la base de données :
	 * 
	 * Les tables et colonnes manquantes sont ajoutées.
	 * Les colonnes non-nullable reçoivent une valeur par défaut.
	 * Les migrations propres à chaque version sont appliquées.
	 * </pre>
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The same method serves onCreate, where oldVersion is 0, and real upgrades, so each step
		// below must be safe to run on an empty database and on one that already has the table.
		log.info("Updating database schema from version " + oldVersion + " to version " + newVersion);
		
		// Désactive les index automatiques
		db.execSQL("PRAGMA automatic_index=off;");
		
		// Stored versions 1 to 59 lose the whole APP_META table, including any name/value rows. It
		// is rebuilt right after with an autoincrement key and a NOT NULL name.
		if (oldVersion > 0 && oldVersion < 60) {
			dropTable(db, APP_META);
		}
		
		// APP_META is not in the tables array, so dropAllTables and deleteAllTables leave it and
		// its rows in place.
		createTableIfNeeded(db, APP_META, BASE_ID_AUTO);
		createColumnIfNeeded(db, APP_META, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, APP_META, "value", TYPE_TEXT, true);
		
		/*
		 * Création de la table commande
		 */
		createTableIfNeeded(db, CMD, BASE_ID_AUTO);
		// timestamp and name are NOT NULL. SQLite refuses ALTER TABLE ADD COLUMN for a NOT NULL
		// column without a non-null default, so createColumnIfNeeded supplies DEFAULT 0 and
		// DEFAULT '' here.
		createColumnIfNeeded(db, CMD, "timestamp", TYPE_INTEGER, false);
		createColumnIfNeeded(db, CMD, "name", TYPE_TEXT, false);
		// The command payload is stored as JSON text, and error stays null until something records
		// a failure for that row.
		createColumnIfNeeded(db, CMD, "command_json", TYPE_TEXT, true);
		createColumnIfNeeded(db, CMD, "error", TYPE_TEXT, true);
		
		/*
		 * Création de la table commande_task_references
		 */
		createTableIfNeeded(db, CMD_TASKS, BASE_ID_AUTO);
		// Both columns are NOT NULL, so rows added to an older table before these columns existed
		// read back as '' and 0.
		createColumnIfNeeded(db, CMD_TASKS, "task_uid", TYPE_TEXT, false);
		createColumnIfNeeded(db, CMD_TASKS, "cmd_id", TYPE_INTEGER, false);

		/*
		 * Création de la table des disponibilités.
		 */
		String tn = RecordType.DISPONIBILITY.toString();
		
		// Clé primaire manuelle
		createTableIfNeeded(db, tn, BASE_ID);
		// DISPONIBILITY uses a plain rowid key, so inserted rows keep whatever _id the caller
		// gives them.
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "icon", TYPE_TEXT, false);
		
		/*
		 * Création de la table des tasks.
		 */
		tn = RecordType.TASK.toString();
		
		// Stored versions 1 to 27 drop the task table outright, losing every local task row, and
		// the createTableIfNeeded call below rebuilds it empty.
		if (oldVersion > 0 && oldVersion < 28) {
			StringBuilder sql = new StringBuilder("DROP TABLE IF EXISTS ");
			sql.append(tn).append(";");
			log.info(sql.toString());
			db.execSQL(sql.toString());
		}

		// Version < 70 : rename la table de prix
		if (oldVersion > 0 && oldVersion < 70) {
			// Stored versions 1 to 69 rename the price table to a _BKP copy, create it fresh, then
			// copy three columns back. The rename must come first: createTableIfNeeded uses IF NOT
			// EXISTS and would otherwise keep the old table definition. For example, a row (list
			// 3, product 8, price 9.5) comes back with a new autoincrement _id and a null updated
			// column.
			StringBuilder sql = new StringBuilder("ALTER TABLE ").append(PRICE).append(" rename to ").append(PRICE).append("_BKP;");
			log.info(sql.toString());
			db.execSQL(sql.toString());
			createProductPriceTable(db);
			db.execSQL("INSERT INTO " + PRICE + " (product_price_list_id, product_id, price) select product_price_list_id, product_id, price from " + PRICE
					+ "_BKP;");
		}

		// Most task columns are nullable. The NOT NULL ones, such as task_type_id, priority_id,
		// hr_id and the current_state step and timestamp, receive DEFAULT 0 when added to an
		// existing table, and uid and code receive ''.
		createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "task_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "code", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "summary", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "description", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "duration", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "rv", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "opened", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "lang", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "task_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "task_type_label", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "priority_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "priority_label", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "current_state_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "current_state_step_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "current_state_timestamp", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "primary_tag_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "primary_tag_label", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "hr_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "hr_label", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "signature_text", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "signature_other_text", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "signature_uid", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "signature_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "signature_other_uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "signature_hr_uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "tax_config_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "tax_config_label", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "product_price_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "product_price_list_label", TYPE_TEXT, true);
		// Passing "0" takes the caller-default branch, so createColumnIfNeeded builds "ALTER TABLE
		// <task table> ADD COLUMN override_mandatory_signature INTEGER NOT NULL DEFAULT 0;". The
		// NOT NULL branch adds no DEFAULT of its own when a default is given.
		createColumnIfNeeded(db, tn, "override_mandatory_signature", TYPE_INTEGER, false, "0");
		
		// Client info
		createColumnIfNeeded(db, tn, "client", TYPE_TEXT, true);
		// Client and node details are stored as plain columns on the task row. Coordinates are
		// REAL, ids are INTEGER, and the rest are TEXT, all nullable.
		createColumnIfNeeded(db, tn, "client_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "client_uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_address", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_app", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_city", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_province", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_country", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_postal_code", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_latitude", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "client_longitude", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "client_phone", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_fax", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_email", TYPE_TEXT, true);

		// Node info
		createColumnIfNeeded(db, tn, "node", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "node_uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_address", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_app", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_city", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_province", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_country", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_postal_code", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_latitude", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "node_longitude", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "node_phone", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_fax", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_email", TYPE_TEXT, true);

		// Index sur rv
	  	createIndex(db, tn, "rv");

	  	/*
		 * Création de la table task_helpers.
		 */
	  	String taskHelpersTable = tn + "_HELPERS";
	  	// Built from tn, which still holds the task table name at this point, so the name matches
	  	// the TASK_HELPERS constant. Moving this after a later reassignment of tn would create a
	  	// table with a different name.
	  	createTableIfNeeded(db, taskHelpersTable, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, taskHelpersTable, "task_uid", TYPE_INTEGER, false); 
	  	createColumnIfNeeded(db, taskHelpersTable, "hr_label", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, taskHelpersTable, "hr_id", TYPE_TEXT, false);
	  	
		/*
		 * Création de la table des propriétés de task.
		 */
	  	String tabname = tn + "_PROPERTIES";
	  	// Task properties are name/value rows tied to a task through internal_task_id. name and
	  	// value are NOT NULL, so a value column added to an existing table gives old rows ''.
	  	createTableIfNeeded(db, tabname, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tabname, "internal_task_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tabname, "name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tabname, "value", TYPE_TEXT, false);
	  	
		/*
		 * Création de la table des métas de task.
		 */
	  	tabname = tn + "_METAS";
	  	// Same shape as the properties table but a separate table, so metas and properties with
	  	// the same name never collide.
	  	createTableIfNeeded(db, tabname, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tabname, "internal_task_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tabname, "name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tabname, "value", TYPE_TEXT, false);
	  	
	  	// Création de la liste d'items 
	  	tn = RecordType.TASK_ITEM_LIST.toString();
	  	// One item list per task through internal_task_id. The amount columns are REAL and
	  	// nullable, so a list that has never been totalled reads back null.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "internal_task_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "task_item_list_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "sub_total", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "total", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "amount_due", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "total_payments", TYPE_REAL, true);
	  	
		// Création de la table des items de tasks.
		tn = RecordType.TASK.toString() + "_ITEMS";
		
		// Stored versions 1 to 22 drop the items table, and the items properties table is dropped
		// under the same condition below, so old items and their properties go together.
		if (oldVersion > 0 && oldVersion < 23) {
			StringBuilder sql = new StringBuilder("DROP TABLE IF EXISTS ");
			sql.append(tn).append(";");
			log.info(sql.toString());
			db.execSQL(sql.toString());
		}
		
		// task_item_id and internal_task_item_list_id are NOT NULL and receive DEFAULT 0 on older
		// tables; every other item column is nullable.
		createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "task_item_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "internal_task_item_list_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "creator_user_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "creator_user", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "created", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "updated", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "task_item_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "task_item_type_label", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "product_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "description", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "price", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "quantity", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "quantity_confirmed", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "rebate", TYPE_REAL, true);
		// Nullable with a caller default, so the statement is "... taxable INTEGER DEFAULT 1;".
		// Rows that already existed when the column was added read as taxable.
		createColumnIfNeeded(db, tn, "taxable", TYPE_INTEGER, true, "1");
		createColumnIfNeeded(db, tn, "total", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "tax_config_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "tax_config_label", TYPE_TEXT, true);
		
		// Version 102 : Re-calcule le total.
		if (oldVersion > 0 && oldVersion < 102) {
			// This step reads price, quantity, rebate and taxable and writes total, so it must
			// come after the column calls above. On a schema from before version 102, running it
			// earlier could query columns that do not exist yet.
			on102Upgrade(db);
		}
		
		// Création de la table des propriétés des items de tasks.
		tabname = RecordType.TASK.toString() + "_ITEMS_PROPERTIES";
		
		if (oldVersion > 0 && oldVersion < 23) {
			StringBuilder sql = new StringBuilder("DROP TABLE IF EXISTS ");
			sql.append(tabname).append(";");
			log.info(sql.toString());
			db.execSQL(sql.toString());
		}
		
		createTableIfNeeded(db, tabname, BASE_ID_AUTO);
		// Item properties point at their list and, optionally, at one item within it;
		// internal_task_item_id is nullable while the list id is required.
		createColumnIfNeeded(db, tabname, "internal_task_item_list_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tabname, "internal_task_item_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tabname, "name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tabname, "value", TYPE_TEXT, false);
	  	
		// Création de la table des métas des items de tasks.
		tabname = RecordType.TASK.toString() + "_ITEMS_METAS";
		createTableIfNeeded(db, tabname, BASE_ID_AUTO);
		createColumnIfNeeded(db, tabname, "internal_task_item_list_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tabname, "internal_task_item_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tabname, "name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tabname, "value", TYPE_TEXT, false);
	  	
		// Création de la table de taxes sur les items d'une liste d'items de tasks.
		tabname = RecordType.TASK.toString() + "_ITEM_LIST_TAX_AMOUNT";
		// Holds one tax amount per tax_id for an item list. A NOT NULL amount added to an old
		// table defaults to 0.
		createTableIfNeeded(db, tabname, BASE_ID_AUTO);
		createColumnIfNeeded(db, tabname, "internal_task_item_list_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tabname, "tax_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tabname, "amount", TYPE_REAL, false);

		// Création de la table de relation des existences dans les items de tasks.
		tabname = RecordType.TASK.toString() + "_ITEMS_RELATED";
		// This table is keyed by a TEXT uid instead of _id. An insert with an existing uid
		// therefore fails on the primary key, unless the caller uses a conflict strategy.
		createTableIfNeeded(db, tabname, "uid " + TYPE_TEXT + " primary key");
		createColumnIfNeeded(db, tabname, "parent_item_uid", TYPE_TEXT, false);
		createColumnIfNeeded(db, tabname, "internal_task_item_list_id", TYPE_INTEGER, false);

	  	/*
		 * Signature de task.
		 */
	  	tn = TASK_SIGNATURE;
	  	// signature is a NOT NULL BLOB. Because BLOB is not one of the numeric types,
	  	// createColumnIfNeeded adds it with DEFAULT ''.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "signature", TYPE_BLOB, false);
		
	  	/*
		 * Pièces jointes de task.
		 */
	  	if (oldVersion > 0 && oldVersion < 25) {
	 		// Stored versions 1 to 24 drop the attachment table before it is recreated with the
	 		// current columns.
	 		StringBuilder sql = new StringBuilder("DROP TABLE IF EXISTS ");
	 		sql.append(TASK_ATTACHMENT).append(";");
	 		log.info(sql.toString());
	 		db.execSQL(sql.toString());
	 	}

	  	tn = TASK_ATTACHMENT;
	  	// An attachment is linked to its task by task_uid, which is NOT NULL; its size is an
	  	// INTEGER and its other details are nullable text.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "task_uid", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "filename", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "size", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "content_type", TYPE_TEXT, true);
		
	  	/*
		 * Commentaires de task.
		 */
	 	tn = TASK_COMMENT;
	 	// Comments are linked by task_uid. comment and created are NOT NULL, so on old tables they
	 	// default to '' and 0.
	 	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	 	createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "task_uid", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "comment", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "high_priority", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "read_time", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "created", TYPE_INTEGER, false);
	 	
		// Entre resources et task
	 	tn = "TASK_RESOURCES";
	 	// Join table between resources and tasks using the local _id values of both rows, so one
	 	// task can list several resources.
	 	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	 	createColumnIfNeeded(db, tn, "internal_resource_id", TYPE_INTEGER, false);
	 	createColumnIfNeeded(db, tn, "internal_task_id", TYPE_INTEGER, false);
	 	
		// Resources
	 	tn = RecordType.RESOURCE.toString();
	 	// Resource rows carry their own autoincrement _id, separate from resource_id and uid, plus
	 	// client, node and human-resource ids and labels.
	 	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	 	createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "resource_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, true);
		// Holds the label with accents replaced, for searches; the block further down fills it for
		// databases from before version 109.
		createColumnIfNeeded(db, tn, "label_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "resource_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "client_label", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "node_label", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "hr_label", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "hr_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
		
		// Resources propertiess
	 	tabname = RecordType.RESOURCE.toString() + "_PROPERTIES";
	 	// value_search is NOT NULL, so on an existing table it starts as '' until the version-109
	 	// backfill below rewrites it.
	 	createTableIfNeeded(db, tabname, BASE_ID_AUTO);
	 	createColumnIfNeeded(db, tabname, "internal_resource_id", TYPE_INTEGER, false);
	 	createColumnIfNeeded(db, tabname, "name", TYPE_TEXT, false);
	 	createColumnIfNeeded(db, tabname, "value", TYPE_TEXT, false);
		createColumnIfNeeded(db, tabname, "value_search", TYPE_TEXT, false);
		
		// Version antérieure à 109, il faut populer
		// les search fields
		if (oldVersion < 109) {
			// This check has no oldVersion > 0 guard, so it also runs on a new database, where the
			// resource tables are still empty and the loops do nothing. Each resource row gets
			// label_search = Utils.replaceAccents(label), written back by matching uid.
			Cursor cursor = db.query(RecordType.RESOURCE.toString(), null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				String uid = cursor.getString(cursor.getColumnIndex("uid"));
				String[] args = {uid};
				ContentValues content = new ContentValues(1);
				content.put("label_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("label"))));
				
				db.update(RecordType.RESOURCE.toString(), content, "uid = ?", args);
			}
			cursor.close();
			
			tabname = RecordType.RESOURCE.toString() + "_PROPERTIES";
			// Properties are matched by _id rather than uid, and each row's value_search becomes
			// Utils.replaceAccents of its value.
			cursor = db.query(tabname, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String[] args = {String.valueOf(id)};
				ContentValues content = new ContentValues(1);
				content.put("value_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("value"))));
				
				db.update(tabname, content, "_id = ?", args);
			}
			cursor.close();
		}
	 	
		// Table des types de tâche
		tn = TASK_TYPE;
	  	// Task types use a plain rowid key, so their ids are the ones supplied when rows are
	  	// inserted. workflow_id is NOT NULL and defaults to 0 on old tables.
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "icon", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "code_prefix", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "workflow_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "mobile_allow_create", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "product_billing", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "default_type", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "quantity_confirm", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "properties_display_order", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "offline_template", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "offline_template_css", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "offline_template_preprocessor", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "default_item_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "show_priority", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "show_group", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "show_primary_tag", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "show_secondary_tags", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "show_summary", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "show_description", TYPE_INTEGER, true);

		// Table des priorités de type de tâches
		tn = TASK_PRIORITY;
	  	// Priorities belong to a task type through task_type_id and are ordered by idx; alert and
	  	// color are optional.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "task_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "color", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "alert", TYPE_INTEGER, true);

		// Groupes de propriétés des types de tâche
		tn = TASK_TYPE_PROP_GROUP;
	  	// Property groups are ordered by idx within a task type. The entity_* columns are nullable
	  	// and visibility is NOT NULL.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "task_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "entity_name", TYPE_TEXT, true); 
		createColumnIfNeeded(db, tn, "entity_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entity_prop_group_name", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		
		// Définitions de propriétés des types de tâche
		tn = TASK_TYPE_PROP_DEF;
	  	// Each definition belongs to a group through property_group_id and also stores
	  	// task_type_id directly. That second column is filled for older data by the update below.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "task_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "property_group_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "widget", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "localizable_property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "historable", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entityName", TYPE_TEXT, true); 
		
		/**
		 * FIXME : On ajoute task_type_id à la table task_type_property_definition.<br/>
		 * Quand on aura une majoration majeure de la structure de bd, il semble
		 * important de se défaire de ce fait ..
		 */
		if (oldVersion > 0 && oldVersion < 54) {
			// Stored versions 1 to 53 copy task_type_id from each definition's group using a
			// correlated subquery on property_group_id. It has to come after the column is added
			// at DEFAULT 0. For example, a definition in group 12, whose task_type_id is 4, ends
			// up with 4.
			StringBuilder update = new StringBuilder("UPDATE ").append(TASK_TYPE_PROP_DEF).append(" SET task_type_id = ");
			update.append("(SELECT task_type_id FROM task_type_property_group AS pg ");
			update.append("WHERE pg._id = task_type_property_group_property_definition.property_group_id)");
			log.info(update.toString());
			db.execSQL(update.toString());
		}
		
		// Listes d'options de propriétés
		tn = PROP_OPTIONS;
	  	// Plain option lists: one row for each option of a list id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "property_options_list_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "option", TYPE_TEXT, false);

		// Listes d'options de propriétés localisables
		tn = LOCALIZABLE_PROP_OPTIONS;
		// Localizable options store a value and a label for each row of a list id.
		createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "localizable_property_options_list_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "value", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);

		// Workflow
		tn = WORKFLOW;
	  	// Workflows, steps and transitions all use plain rowid keys, so their ids are those
	  	// supplied at insert time.
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "start_transition_id", TYPE_INTEGER, false);

		// Étapes de workflow
		tn = WORKFLOW_STEP;
	  	// Steps belong to a workflow. synchronous, auto_progress_on_scan and
	  	// hidding_step_property_name are nullable, and the other columns are NOT NULL.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "workflow_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "action_label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "status_label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "logic_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "synchronous", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "auto_progress_on_scan", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "color", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "hidding_step_property_name", TYPE_TEXT, true);
		
		// Transitions de workflow
		tn = WORKFLOW_TRANSITION;
	  	// from_step_id is nullable while to_step_id is not, so a transition row can exist with no
	  	// source step.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "from_step_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "to_step_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "user_can_transition", TYPE_INTEGER, false);

		// Profile
		tn = PROFILE;
	  	// Profile rows tie a language to a cie_id and role_id, with optional hr_id, user_id and
	  	// user.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "language", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "cie_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "role_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "hr_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "user_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "user", TYPE_TEXT, true);

		// Système d'information de l'entreprise
		tn = CIE;
	  	// Company rows use a plain rowid key. name, description and default_lang are NOT NULL, so
	  	// they default to '' on old tables.
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "description", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "domain", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "push_url", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "billing_address", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "use_specific_fields", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "logo_filename", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "default_lang", TYPE_TEXT, false);
		
		// Système d'information de l'entreprise
		tn = CIE_CONFIG;
	  	// Configuration rows hold a key for a cie_id with a nullable value, plus a NOT NULL
	  	// default_value and widget.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "cie_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "key", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "value", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "default_value", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "widget", TYPE_TEXT, false);
		
		// Système d'information de l'entreprise
		tn = MODULE;
	  	// Module rows name a module for a company.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "cie_id", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		
		// Rôle
		tn = ROLE;
	  	// Roles use a plain rowid key; the version-58 step below reads the first of them.
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
	  	
		// Version 31 : recréation des tables de permissions.
		if (oldVersion > 0 && oldVersion < 31) {
			// Stored versions 1 to 30 drop both permission tables. They are recreated empty just
			// below, so earlier permission rows are gone.
			StringBuilder sql = new StringBuilder("DROP TABLE IF EXISTS ");
			sql.append(PERMISSION).append(";");
			log.info(sql.toString());
			db.execSQL(sql.toString());
			sql = new StringBuilder("DROP TABLE IF EXISTS ");
			sql.append(ENTITY_PERMISSION).append(";");
			log.info(sql.toString());
			db.execSQL(sql.toString());
		}
			  	
	  	// Permission
		/**
		 * Table des permissions : une ligne par permission
		 * et par rôle.
		 */
		tn = PERMISSION;
	  	// One row per permission name and role_id; a role has a permission when a row with that
	  	// name exists.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "role_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		
		// Version 58 : ajoute la permission show_item_price au premier rôle.
		if (oldVersion > 0 && oldVersion < 58) {
			// Stored versions 1 to 57 read ROLE without ordering and look only at the first row
			// returned. If that row's _id is positive, a single show_item_price permission is
			// inserted for it. This comes after PERMISSION's columns are ensured, so the insert
			// finds role_id and name.
			Cursor cursor = db.query(ROLE, null, null, null, null, null, null, null);
			if (cursor.moveToNext()) {
	 			long role_id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
	 			if (role_id > 0)
	 				db.execSQL("insert into " + PERMISSION + " (role_id, name) values (" + role_id + ", \"show_item_price\" )");
	 		}
	 		cursor.close();
		}
		
		// Permission
		tn = ENTITY_PERMISSION;
		// Entity permissions hold four nullable INTEGER flags for create, read, update and delete
		// per role_id and name.
		createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "role_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "createPerm", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "readPerm", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "updatePerm", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "deletePerm", TYPE_INTEGER, true);
		
		// Mobile conf
		tn = MOBILE_CONF;
	  	// Mobile configuration uses a plain rowid key; version and conf_edit_password are
	  	// optional.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "version", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "conf_edit_password", TYPE_TEXT, true);
		
		// Mobile conf settings
		tn = MOBILE_CONF_SETTINGS;
	  	// Settings are name/value rows tied to a mobile configuration through mobile_conf_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "mobile_conf_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "value", TYPE_TEXT, false);

		// Human resource
		tn = HUMAN_RESOURCE;
	  	// Human resources use a plain rowid key. label is NOT NULL, and disponibility, type and
	  	// signature references are optional.
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "disponibility_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "signature_uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "signature_id", TYPE_INTEGER, true);
		
		// Human resource properties
		tn = HUMAN_RESOURCE_PROP;
	  	// Human resource properties are name/value rows linked by hr_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
        createColumnIfNeeded(db, tn, "hr_id", TYPE_INTEGER, false);
        createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
        createColumnIfNeeded(db, tn, "value", TYPE_TEXT, false);
	  	
	  	// Human resource type
		tn = HUMAN_RESOURCE_TYPE;
	  	// Human resource types use a plain rowid key; mobile_allow_create is nullable.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "mobile_allow_create", TYPE_INTEGER, true);
		
		// Human resource type property groups
		tn = HUMAN_RESOURCE_TYPE_PROP_GROUP;
	  	// Same group layout as the other type tables, keyed to human_resource_type_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "human_resource_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "entity_name", TYPE_TEXT, true); 
		createColumnIfNeeded(db, tn, "entity_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entity_prop_group_name", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		
		// Human resource type prop defs
		tn = HUMAN_RESOURCE_TYPE_PROP_DEF;
	  	// Same definition layout as the other type tables, with both the group id and
	  	// human_resource_type_id stored on each row.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "property_group_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "human_resource_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "widget", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "localizable_property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "historable", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entityName", TYPE_TEXT, true); 
		
		// Human resource signature
		tn = HUMAN_RESOURCE_SIGNATURE;
	  	// uid, signature and filename are NOT NULL, so on older tables they default to ''.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "signature", TYPE_BLOB, false);
		createColumnIfNeeded(db, tn, "filename", TYPE_TEXT, false);
		
		// Human resource attachment
		tn = HUMAN_RESOURCE_ATTACHMENT;
	  	// Attachments carry a uid, id, names, size and content type, all nullable.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "name", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "filename", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "size", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "content_type", TYPE_TEXT, true);
		
		// Configuration des propriétés
		tn = PROP_CONF;
		// Must run before createTableIfNeeded. Stored versions 1 to 113 lose the old table, so it
		// is rebuilt with a plain rowid key and a NOT NULL visible column; after the create, the
		// drop would wipe the new table instead.
		on114Upgrade(db, oldVersion, tn);
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "task_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "property_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "mandatory", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "default_value", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "default_value_entity_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "visible", TYPE_INTEGER, false);
		
		// Special mandatories
		tn = PROP_CONF_MANDATORY;
	  	// Mandatory rules hold a logic_id for each task_type_id and property_name, all NOT NULL.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "task_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "property_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "logic_id", TYPE_INTEGER, false);
		
		// Product
		tn = PRODUCT;
	  	// Products use a plain rowid key, so _id is the id supplied at insert time. The version-76
	  	// FTS fill below reuses that _id as docid.
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "task_item_type_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "product_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "image_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "code", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "description", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "price", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "taxable", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
		// Holds accent-stripped label, code and description joined together, filled for old data
		// by the version-79 block below.
		createColumnIfNeeded(db, tn, "legacy_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "product_category_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "tax_config_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "tax_config_label", TYPE_TEXT, true);
		
		// Product properties
		tn = PRODUCT_PROPERTIES;
	  	// Product properties are name/value rows tied to product_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
        createColumnIfNeeded(db, tn, "product_id", TYPE_INTEGER, false);
        createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
        createColumnIfNeeded(db, tn, "value", TYPE_TEXT, false);
        
		// Product category
		tn = PRODUCT_CATEGORY;
	  	// Categories can nest through the nullable parent_product_category_id.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "parent_product_category_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "legacy_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "tax_config_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "tax_config_label", TYPE_TEXT, true);
		
		/**
		 * Remplissage de la colonne de product search, nécessaire
		 * seulement pour enlever les accents.
		 */
		if (oldVersion < 79) {
			// No oldVersion > 0 guard, so it also runs on a new, still empty table. For each
			// product, legacy_search becomes Utils.replaceAccents of the label, code and
			// description, joined by single spaces and written back by _id.
			Cursor cursor = db.query(PRODUCT, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				ContentValues content = new ContentValues(1);
		 		content.put("legacy_search", 
		 				Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("label"))) +
		 				" " + Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("code"))) +
		 				" "  + Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("description")))
		 				);
		 		long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		 		String where = BaseColumns._ID + " = ?";
		 		String[] whereValues = {String.valueOf(id)};
				db.update(PRODUCT, content, where, whereValues);
			}
			cursor.close();
		}
		
		// Product image
		tn = PRODUCT_IMAGE;
	  	// Images keep their bytes in a nullable BLOB data column next to name, type, size and
	  	// filename.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "content_type", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "size", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "data", TYPE_BLOB, true);
		createColumnIfNeeded(db, tn, "filename", TYPE_TEXT, true);
        
		/**
		 * Product FTS : table virtuelle de recherche plein texte.
		 */
		tabname = PRODUCT + "_FTS";
	  	// FTS4 is SQLite's full-text module. A virtual table cannot be changed by ALTER TABLE ADD
	  	// COLUMN, so its three columns are fixed here, and changing them would need the table
	  	// dropped and rebuilt.
	  	db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + tabname + " USING FTS4(label, code, description);");
	  	
		// Remplir le fts
		if (oldVersion < 76) {
			// Below version 76, one FTS row is inserted per product, with docid set to the product
			// _id so a full-text match maps back to its PRODUCT row. Values are accent-stripped
			// like legacy_search.
			Cursor cursor = db.query(PRODUCT, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				ContentValues content = new ContentValues(4);
				content.put("docid", cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
		 		content.put("label",  Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("label"))));
		 		content.put("code", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("code"))));
		 		content.put("description", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("description"))));
				db.insert(PRODUCT_FTS, null, content);
			}
			cursor.close();
		}
		
		// Produits reliés
		if (oldVersion < 36) {
			// Also runs for a new database, where IF EXISTS makes the drop harmless; below version
			// 36 any related-product rows are discarded.
			StringBuilder drop = new StringBuilder("DROP TABLE IF EXISTS ");
			drop.append(PRODUCT_RELATED).append(";");
			log.info(drop.toString());
			db.execSQL(drop.toString());
		}
		
		// Produits reliés
		tn = PRODUCT_RELATED;
	  	// Related products link a product_id to a parent_product_id with an optional REAL
	  	// quantity.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "product_id", TYPE_INTEGER, false);
        createColumnIfNeeded(db, tn, "parent_product_id", TYPE_INTEGER, false);
        createColumnIfNeeded(db, tn, "quantity", TYPE_REAL, true);
		
		// Product price list
		tn = PRODUCT_PRICE_LIST;
	  	// Price lists use a plain rowid key; exclusive is NOT NULL and defaults to 0 on older
	  	// tables.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "exclusive", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
		
		// Price
		createProductPriceTable(db);
		
		// Product type
		tn = PRODUCT_TYPE;
	  	// Product types follow the same type, group and definition layout as task, client and node
	  	// types.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "mobile_allow_create", TYPE_INTEGER, true);
		
		// Product type property groups
		tn = PRODUCT_TYPE_PROP_GROUP;
	  	// Groups are keyed to product_type_id, with the usual idx, name, label, entity and
	  	// visibility columns.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "product_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "entity_name", TYPE_TEXT, true); 
		createColumnIfNeeded(db, tn, "entity_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entity_prop_group_name", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		
		// Product type prop defs
		tn = PRODUCT_TYPE_PROP_DEF;
	  	// Definitions hold the group id and product_type_id plus widget, visibility, option-list
	  	// ids and the entityName column.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "property_group_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "product_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "widget", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "localizable_property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "historable", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entityName", TYPE_TEXT, true); 
		
		// Task item type
		tn = TASK_ITEM_TYPE;
	  	// Task item types use a plain rowid key; products point at them through task_item_type_id.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "mobile_allow_create", TYPE_INTEGER, true);
		
		// Task item type property groups
		tn = TASK_ITEM_TYPE_PROP_GROUP;
	  	// Same group layout as the other types, keyed to task_item_type_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "task_item_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "entity_name", TYPE_TEXT, true); 
		createColumnIfNeeded(db, tn, "entity_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entity_prop_group_name", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		
		// Task item type prop defs
		tn = TASK_ITEM_TYPE_PROP_DEF;
	  	// Same definition layout as the other types, keyed to task_item_type_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "property_group_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "task_item_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "widget", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "localizable_property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "historable", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entityName", TYPE_TEXT, true); 
		
		/*
		 * FIXME : On ajoute task_item_type_id à la table task_item_type_property_definition.
		 * A faire aussi pour les autres types : produits, ressources, etc..
		 * Quand on aura une majoration majeure de la structure de bd, il semble
		 * important de se défaire de ce fait ..
		 */
		if (oldVersion < 54) {
			// Same group-to-definition copy as for task types. This one has no oldVersion > 0
			// guard, so on a new database it runs against an empty table and changes nothing.
			StringBuilder update = new StringBuilder("UPDATE ").append(TASK_ITEM_TYPE_PROP_DEF).append(" SET task_item_type_id = ");
			update.append("(SELECT task_item_type_id FROM task_item_type_property_group AS pg ");
			update.append("WHERE pg._id = task_item_type_property_definition.property_group_id)");
			log.info(update.toString());
			db.execSQL(update.toString());
		}

		// Configuration des propriétés
		tn = TASK_ITEM_TYPE_PROP_CONF;
		// Dropped for stored versions 1 to 113 before the create call, as for PROP_CONF.
		on114Upgrade(db, oldVersion, tn);
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "task_item_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "property_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "mandatory", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "default_value", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "default_value_entity_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "visible", TYPE_INTEGER, false);
		
		// Special mandatories
		tn = TASK_ITEM_TYPE_PROP_CONF_MANDATORY;
	  	// Mandatory rules for task item types: logic_id for each type and property name.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "task_item_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "property_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "logic_id", TYPE_INTEGER, false);
	  	
		// Tax config
		tn = TAX_CONFIG;
	  	// Tax configurations use a plain rowid key; is_default is NOT NULL while removed,
	  	// exception and externalId are optional.
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "is_default", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "exception", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "externalId", TYPE_INTEGER, true);
		
		// Tax config
		tn = TAX_CONFIG_TAXES;
	  	// Join table between configurations and taxes, so one configuration can hold several
	  	// taxes.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "tax_config_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "tax_id", TYPE_INTEGER, false);
		
		// Tax
		tn = TAX;
	  	// percent is NOT NULL REAL and defaults to 0 when added to an older table.
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "percent", TYPE_REAL, false);
		createColumnIfNeeded(db, tn, "taxable", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "taxNumber", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "externalId", TYPE_INTEGER, true);
		
		// Version 57 : la relation taxe / configuration passe dans la
		// table TAX_CONFIG_TAXES.
		if (oldVersion > 0 && oldVersion < 57) {
			// Stored versions 1 to 56 move each tax's tax_config_id into the join table as
			// (tax_config_id, _id). For example, tax 7 in config 2 becomes the row (2, 7). This
			// needs TAX to still have that column, which older schemas do.
			String sql = "INSERT INTO " + TAX_CONFIG_TAXES + " (tax_config_id, tax_id) SELECT tax_config_id, _id FROM " + TAX;
			log.info("Execute : " + sql);
			db.execSQL(sql);
			
			try {
				// ALTER TABLE ... DROP COLUMN is only accepted by newer SQLite releases. Any
				// exception here is swallowed without logging, so the upgrade goes on and the
				// column can stay on the table.
				sql = "ALTER TABLE " + TAX + " drop column tax_config_id";
				log.info("Execute : " + sql);
				db.execSQL(sql);
			} catch (Exception e) {
				// Erreur ignorée.
			}
		}
		
		// Resource type
		tn = RESOURCE_TYPE;
	  	// Resource types use a plain rowid key; mobile_allow_create is optional.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "mobile_allow_create", TYPE_INTEGER, true);
		
		// Resource type property groups
		tn = RESOURCE_TYPE_PROP_GROUP;
	  	// Groups keyed to resource_type_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "resource_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "entity_name", TYPE_TEXT, true); 
		createColumnIfNeeded(db, tn, "entity_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entity_prop_group_name", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		
		// Resource type prop defs
		tn = RESOURCE_TYPE_PROP_DEF;
	  	// Definitions keyed to both the group and resource_type_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "property_group_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "resource_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "widget", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "localizable_property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "historable", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entityName", TYPE_TEXT, true); 
		
		/**
		 * FIXME : On ajoute resource_type_id à la table resource_type_property_group.<br/>
		 * Quand on aura une majoration majeure de la structure de bd, il semble
		 * important de se défaire de ce fait ..
		 */
		if (oldVersion > 0 && oldVersion < 54) {
			// Same group-to-definition copy for resource types, applied to stored versions 1 to
			// 53.
			StringBuilder update = new StringBuilder("UPDATE ").append(RESOURCE_TYPE_PROP_DEF).append(" SET resource_type_id = ");
			update.append("(SELECT resource_type_id FROM resource_type_property_group AS pg ");
			update.append("WHERE pg._id = resource_type_property_definition.property_group_id)");
			log.info(update.toString());
			db.execSQL(update.toString());
		}

		// Configuration des propriétés
		tn = RESOURCE_TYPE_PROP_CONF;
		// Resource type property configuration is dropped for stored versions 1 to 113 before
		// being rebuilt.
		on114Upgrade(db, oldVersion, tn);
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "resource_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "property_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "mandatory", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "default_value", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "default_value_entity_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "visible", TYPE_INTEGER, false);
		
		// Special mandatories
		tn = RESOURCE_TYPE_PROP_CONF_MANDATORY;
	  	// Mandatory rules for resource types: logic_id for each type and property name.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "resource_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "property_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "logic_id", TYPE_INTEGER, false);
	  	
	  	// Client
		tn = RecordType.CLIENT.toString();
	  	// Clients get a local autoincrement _id, separate from client_id and uid, so rows created
	  	// on the device have a key before any other id is known.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, true);
		// Each searchable text field has a *_search companion that holds the accent-stripped form,
		// filled below for databases from before version 109.
		createColumnIfNeeded(db, tn, "label_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "tax_config_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "product_price_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "lang", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "address", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "address_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "app", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "city", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "city_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "province", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "province_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "postal_code", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "postal_code_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "country", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "country_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "latitude", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "longitude", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "phone", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "phone_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "fax", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "fax_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "email", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "email_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "primary_contact_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "primary_contact_label", TYPE_TEXT, true);
		// Same NOT NULL DEFAULT 0 flag as on tasks, so existing clients start with 0.
		createColumnIfNeeded(db, tn, "override_mandatory_signature", TYPE_INTEGER, false, "0");
		createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "rebate", TYPE_INTEGER, true);
		
		// Version antérieure à 109, il faut populer
		// les search fields
		if (oldVersion < 109) {
			// Nine *_search columns are filled from their source fields with Utils.replaceAccents
			// and written back by uid. It runs after all the _search columns have been added
			// above.
			Cursor cursor = db.query(CLIENT, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				String uid = cursor.getString(cursor.getColumnIndex("uid"));
				String[] args = {uid};
				ContentValues content = new ContentValues(9);
				content.put("label_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("label"))));
				content.put("address_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("address"))));
				content.put("city_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("city"))));
				content.put("province_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("province"))));
				content.put("postal_code_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("postal_code"))));
				content.put("country_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("country"))));
				content.put("phone_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("phone"))));
				content.put("fax_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("fax"))));
				content.put("email_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("email"))));
				db.update(CLIENT, content, "uid = ?", args);
			}
			cursor.close();
		}
		
		// Client propriétés
		tn = RecordType.CLIENT.toString() + "_PROPERTIES";
	  	// Client properties link by internal_client_id; value_search is NOT NULL and starts as ''
	  	// on old tables.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	 	createColumnIfNeeded(db, tn, "internal_client_id", TYPE_INTEGER, false);
	 	createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
	 	createColumnIfNeeded(db, tn, "value", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "value_search", TYPE_TEXT, false);
		
		// Version antérieure à 109, il faut populer
		// les search fields
		if (oldVersion < 109) {
			// Uses tn, which at this point names the client properties table; rows are matched by
			// _id.
			Cursor cursor = db.query(tn, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String[] args = {String.valueOf(id)};
				ContentValues content = new ContentValues(1);
				content.put("value_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("value"))));
				
				db.update(tn, content, "_id = ?", args);
			}
			cursor.close();
		}
		
		// Client metas
		tn = RecordType.CLIENT.toString() + "_METAS";
	  	// Client metas have the same shape as the properties table but no search column.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "internal_client_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "value", TYPE_TEXT, false);
	  	
	  	// Client types
		tn = CLIENT_TYPE;
	  	// Client types use a plain rowid key.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "mobile_allow_create", TYPE_INTEGER, true);
		
		// Client type property groups
		tn = CLIENT_TYPE_PROP_GROUP;
	  	// Groups keyed to client_type_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "client_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "entity_name", TYPE_TEXT, true); 
		createColumnIfNeeded(db, tn, "entity_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entity_prop_group_name", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		
		// Client type prop defs
		tn = CLIENT_TYPE_PROP_DEF;
	  	// Definitions keyed to both the group and client_type_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "property_group_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "client_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "widget", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "localizable_property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "historable", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entityName", TYPE_TEXT, true);
		
		// Configuration des propriétés
		tn = CLIENT_TYPE_PROP_CONF;
		// Client type property configuration is dropped for stored versions 1 to 113 before being
		// rebuilt.
		on114Upgrade(db, oldVersion, tn);
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "client_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "property_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "mandatory", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "default_value", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "default_value_entity_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "visible", TYPE_INTEGER, false);
		
		// Special mandatories
		tn = CLIENT_TYPE_PROP_CONF_MANDATORY;
	  	// Mandatory rules for client types: logic_id for each type and property name.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "client_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "property_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "logic_id", TYPE_INTEGER, false);
	  	
	  	// Node
		tn = RecordType.NODE.toString();
	  	// Nodes use a local autoincrement key; node_type_id is NOT NULL, and the client link is
	  	// kept by id, uid and label.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "node_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "node_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "client_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "client_uid", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "client_label", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "label_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "address", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "address_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "app", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "city", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "city_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "province", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "province_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "postal_code", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "postal_code_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "country", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "country_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "latitude", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "longitude", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "phone", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "phone_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "fax", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "fax_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "email", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "email_search", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "primary_contact_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "primary_contact_label", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "override_mandatory_signature", TYPE_INTEGER, false, "0");
		createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
		
		// Node propriétés
		tn = RecordType.NODE.toString() + "_PROPERTIES";
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	 	createColumnIfNeeded(db, tn, "internal_node_id", TYPE_INTEGER, false);
	 	createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
	 	createColumnIfNeeded(db, tn, "value", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "value_search", TYPE_TEXT, false);
		
		// Version antérieure à 109, il faut populer
		// les search fields
		if (oldVersion < 109) {
			// Node rows are backfilled like clients, with nine accent-stripped search fields
			// matched by uid.
			Cursor cursor = db.query(RecordType.NODE.toString(), null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				String uid = cursor.getString(cursor.getColumnIndex("uid"));
				String[] args = {uid};
				ContentValues content = new ContentValues(9);
				content.put("label_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("label"))));
				content.put("address_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("address"))));
				content.put("city_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("city"))));
				content.put("province_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("province"))));
				content.put("postal_code_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("postal_code"))));
				content.put("country_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("country"))));
				content.put("phone_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("phone"))));
				content.put("fax_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("fax"))));
				content.put("email_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("email"))));
				db.update(RecordType.NODE.toString(), content, "uid = ?", args);
			}
			cursor.close();
			
			// tn is set again to the node properties table before its value_search rows are
			// rewritten by _id.
			tn = RecordType.NODE.toString() + "_PROPERTIES";
			cursor = db.query(tn, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String[] args = {String.valueOf(id)};
				ContentValues content = new ContentValues(1);
				content.put("value_search", Utils.replaceAccents(cursor.getString(cursor.getColumnIndex("value"))));
				
				db.update(tn, content, "_id = ?", args);
			}
			cursor.close();
		}
		
		// Node metas
		tn = RecordType.NODE.toString() + "_METAS";
	  	// Node metas are name/value rows linked by internal_node_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "internal_node_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "value", TYPE_TEXT, false);
	  	
	  	// Node types
		tn = NODE_TYPE;
	  	// Node types use a plain rowid key.
	  	createTableIfNeeded(db, tn, BASE_ID);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "mobile_allow_create", TYPE_INTEGER, true);
		
		// Node type property groups
		tn = NODE_TYPE_PROP_GROUP;
	  	// Groups keyed to node_type_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "node_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "entity_name", TYPE_TEXT, true); 
		createColumnIfNeeded(db, tn, "entity_type_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entity_prop_group_name", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		
		// Node type prop defs
		tn = NODE_TYPE_PROP_DEF;
	  	// Definitions keyed to both the group and node_type_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
		createColumnIfNeeded(db, tn, "property_group_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "node_type_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "idx", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "widget", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "visibility", TYPE_INTEGER, false);
		createColumnIfNeeded(db, tn, "property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "localizable_property_options_list_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "historable", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "entityName", TYPE_TEXT, true);
		
		// Configuration des propriétés
		tn = NODE_TYPE_PROP_CONF;
		// Node type property configuration is dropped for stored versions 1 to 113 before being
		// rebuilt.
		on114Upgrade(db, oldVersion, tn);
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "node_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "property_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "mandatory", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "default_value", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "default_value_entity_id", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "visible", TYPE_INTEGER, false);
		
		// Special mandatories
		tn = NODE_TYPE_PROP_CONF_MANDATORY;
	  	// Mandatory rules for node types: logic_id for each type and property name.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "node_type_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "property_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "logic_id", TYPE_INTEGER, false);
	  	
		// Contacts
		tn = CONTACT;
	  	// uid and label are NOT NULL for contacts, and the address, phone and coordinate columns
	  	// are optional.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
		createColumnIfNeeded(db, tn, "phone", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "cell", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "email", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "fax", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "address", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "app", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "city", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "province", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "country", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "postal_code", TYPE_TEXT, true);
		createColumnIfNeeded(db, tn, "latitude", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "longitude", TYPE_REAL, true);
		createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
		createColumnIfNeeded(db, tn, "function", TYPE_TEXT, true);
	  	
		/**
		 * Migration version 71 : suppression de l'ancienne table COMMAND_TEXT.
		 */
		if (newVersion == 71) {
			dropTable(db, "COMMAND_TEXT");
		}
		
		// Activity
		tn = ACTIVITY;
  	// Activities use a plain rowid key. label is NOT NULL, and billable defaults to 0 when added
  	// to an older table.
  	createTableIfNeeded(db, tn, BASE_ID);
  	createColumnIfNeeded(db, tn, "logic_id", TYPE_INTEGER, true);
  	createColumnIfNeeded(db, tn, "billable", TYPE_INTEGER, false);
  	createColumnIfNeeded(db, tn, "product_id", TYPE_INTEGER, true);
  	createColumnIfNeeded(db, tn, "removed", TYPE_INTEGER, true);
  	createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
  	// A nullable TEXT column with a caller default, so the statement ends "color TEXT DEFAULT
  	// '#FFFFFF';". Existing rows get that colour when the column is added.
  	createColumnIfNeeded(db, tn, "color", TYPE_TEXT, true, "#FFFFFF");
		
		// TimeEntry
		tn = TIME_ENTRY;
	  	// Time entries hold NOT NULL uid, human_resource_id and human_resource_label, with
	  	// optional task, state, time-range and item references.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "created", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "activity_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "human_resource_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "human_resource_label", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "task_uid", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "task_state_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "task_state_uid", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "duration", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "source_start", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "source_end", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "start", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "end", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "item_uid", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "creator_user_id", TYPE_INTEGER, true);
	  	createColumnIfNeeded(db, tn, "comment", TYPE_TEXT, true);
	  	
		// Version 105 : suppression de la colonne inactive.
		if (oldVersion > 0 && oldVersion < 105) {
			// Stored versions 1 to 104 try to drop the inactive column. Where the device's SQLite
			// rejects DROP COLUMN, the exception is ignored and the column stays.
			try {
				String sql = "ALTER TABLE " + tn + " drop column inactive";
				log.info("Execute : " + sql);
				db.execSQL(sql);
			} catch (Exception e) {
				// Erreur ignorée.
			}
		}
			
		// Module config
		tn = MODULE_CONFIG;
	  	// Module configurations hold a name and a NOT NULL enabled flag; their metas and
	  	// properties below link through module_config_id.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "module_name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "enabled", TYPE_INTEGER, false);
		
		// Module config meta
		tn = MODULE_CONFIG_META;
	  	// Module metas are name/value rows for each module configuration.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "module_config_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "value", TYPE_TEXT, false);

		// Module config property
		tn = MODULE_CONFIG_PROP;
	  	// Module properties have the same layout as the metas but live in a separate table.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "module_config_id", TYPE_INTEGER, false);
	  	createColumnIfNeeded(db, tn, "name", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "value", TYPE_TEXT, false);

		// Version 131 : paiements (le paiement est gardé en JSON) et modes de paiement.
		tn = PAYMENT;
	  	// A payment is stored whole as NOT NULL JSON text under a NOT NULL uid, with an optional
	  	// task_uid and receipt HTML.
	  	createTableIfNeeded(db, tn, BASE_ID_AUTO);
	  	createColumnIfNeeded(db, tn, "uid", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "task_uid", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "payment_json", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "receipt_html", TYPE_TEXT, true);

		tn = PAYMENT_MODE;
	  	// Payment modes use a plain rowid key; label and active are NOT NULL, while name is
	  	// optional.
	  	createTableIfNeeded(db, tn, BASE_ID);
	  	createColumnIfNeeded(db, tn, "name", TYPE_TEXT, true);
	  	createColumnIfNeeded(db, tn, "label", TYPE_TEXT, false);
	  	createColumnIfNeeded(db, tn, "active", TYPE_INTEGER, false);
	}

	/**
	 * Drops the named table only for stored versions 1 to 113; a new database (0) or one already
	 * at 114 or later is left alone. Callers run it before createTableIfNeeded so the rebuild
	 * picks up the current key and columns.
	 */
	protected void on114Upgrade(SQLiteDatabase db, int oldVersion, String tn) {
		if (oldVersion > 0 && oldVersion < 114) {
	  		dropTable(db, tn);
	  	}
	}

	/**
	 * Méthode qui crée une table si elle n'existe pas.
	 * 
	 * @param db la connection à la base de données.
	 * @param tn le nom de la table.
	 * @param keyprop la définition de la clé primaire, peut être null.
	 */
	private void createTableIfNeeded(SQLiteDatabase db, String tn, String keyprop) {
		// Every caller passes a key definition, so each table starts with one key column and gets
		// the rest from createColumnIfNeeded. For example, CMD with BASE_ID_AUTO gives "CREATE
		// TABLE IF NOT EXISTS COMMAND(_id INTEGER primary key autoincrement);".
		StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
		sql.append(tn);
		
		// IF NOT EXISTS means an existing table keeps its original key definition. Switching a
		// table between BASE_ID and BASE_ID_AUTO has an effect only if something drops the table
		// first.
		if (keyprop != null)
			sql.append("(").append(keyprop).append(")");

		sql.append(";");
		log.debug(sql.toString());
		db.execSQL(sql.toString());
	}
	
	/**
	 * Méthode qui crée une colonne si elle n'existe pas.
	 * 
	 * @param db la connection à la base de données.
	 * @param tn le nom de la table.
	 * @param cn le nom de la colonne.
	 * @param ct le type de la colonne.
	 * @param nullable colonne nullable ?
	 */
	private void createColumnIfNeeded(SQLiteDatabase db, String tn, String cn, String ct, boolean nullable) {
		// No caller default: NOT NULL columns fall back to 0 or '' and nullable ones get no
		// DEFAULT.
		createColumnIfNeeded(db, tn, cn, ct, nullable, null);
	}
	
	/**
	 * Méthode qui crée une colonne si elle n'existe pas.
	 * 
	 * @param db la connection à la base de données.
	 * @param tn le nom de la table.
	 * @param cn le nom de la colonne.
	 * @param ct le type de la colonne.
	 * @param nullable colonne nullable ?
	 * @param defaultValueIfNotNull la valeur par défaut de la colonne, peut être null.
	 */
	private void createColumnIfNeeded(SQLiteDatabase db, String tn, String cn, String ct, boolean nullable, String defaultValueIfNotNull) {
		// Existence is checked first, so repeated upgrades never try to add a column twice. For
		// example, (CMD, "timestamp", INTEGER, false) on a table without it gives "ALTER TABLE
		// COMMAND ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0;".
		if (!isColumnExists(db, tn, cn)) {
			StringBuffer sql = new StringBuffer("ALTER TABLE ").append(tn);
			sql.append(" ADD COLUMN ").append(cn).append(" ").append(ct);
			
			// SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given. Here
			// INTEGER and REAL get DEFAULT 0 and any other type gets DEFAULT '', unless the
			// caller's default is appended below.
			if (!nullable) {
				sql.append(" NOT NULL");
				if (ct.equals(TYPE_INTEGER) || ct.equals(TYPE_REAL)) {
					if (defaultValueIfNotNull == null)
						sql.append(" DEFAULT 0");
				} else {
					if (defaultValueIfNotNull == null)
						sql.append(" DEFAULT ''");
				}
			}
			
			// A caller default applies whether or not the column is nullable. INTEGER values go
			// through Long.parseLong ("1" gives DEFAULT 1), REAL values go through
			// Double.parseDouble ("2.5" gives DEFAULT 2.5), and any other type is wrapped in
			// single quotes as given.
			if (defaultValueIfNotNull != null) {
				sql.append(" DEFAULT ");
				// The type test uses equals on the constants, so a type string such as "integer"
				// in other letter case would take the quoted text branch.
				if (ct.equals(TYPE_INTEGER)) {
					try {
						sql.append(Long.parseLong(defaultValueIfNotNull));
					} catch (NumberFormatException e) {
						log.error("Mauvaise valeur par défaut " + defaultValueIfNotNull);
					}
				} else if (ct.equals(TYPE_REAL)) {
					try {
						sql.append(Double.parseDouble(defaultValueIfNotNull));
					} catch (NumberFormatException e) {
						log.error("Mauvaise valeur par défaut " + defaultValueIfNotNull);
					}
				} else {
					sql.append("'");
					sql.append(defaultValueIfNotNull);
					sql.append("'");
				}
			}
			
			// The statement runs only when the column was missing. An existing column keeps its
			// old type, nullability and default even if the arguments here differ.
			sql.append(";");
			log.debug(sql.toString());
			db.execSQL(sql.toString());
		}
	}
	
	/**
	 * Exécute un PRAGMA TABLE_INFO et vérifie si une colonne existe.
	 * 
	 * @param db la connection à la base de données.
	 * @param tn le nom de la table.
	 * @param cn le nom de la colonne.
	 * @return true si la colonne existe, sinon false.
	 */
	private boolean isColumnExists(SQLiteDatabase db, String tn, String cn) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("PRAGMA table_info(" + tn + ");", null);
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				if (cursor.getString(nameIndex).equalsIgnoreCase(cn))
					return true;
			}
		} catch (Exception e) {
			// Any exception is logged and ends in false, so the caller goes on to issue its ALTER
			// TABLE. The finally block closes the cursor, including on the early return.
			log.error("An error occured getting table info:", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return false;
	}
	
	/**
	 * Reset de la bd, plus rien n'est gardé..
	 * 
	 * @param db La base de données.
	 */
	public void dropAllTables(SQLiteDatabase db) {
		// Drops every name in the tables array, then onCreate rebuilds the full schema with old
		// version 0. APP_META is not in the array, so it keeps its table and rows.
		for (String table : tables) {
			String sql = "DROP TABLE IF EXISTS " + table + ";";
			log.debug(sql);
			db.execSQL(sql);
		}
		
		// Passing through onCreate means only the steps without an oldVersion > 0 check run, and
		// their backfills find the tables empty.
		onCreate(db);
	}
	
	/**
	 ** Supprime les données de toutes les tables.
	 * 
	 * @param db La base de données.
	 **/
	public void deleteAllTables(SQLiteDatabase db) {
		// Rows are deleted but tables, columns and indexes stay. Deleting rows does not reset the
		// autoincrement counters kept in sqlite_sequence, so new rows continue after the highest
		// id used before.
		for (String table : tables) {
			if (log.isDebugEnabled()) {
				log.debug("delete table: " + table);
			}
			
			// A null where clause deletes every row of the table, including the rows of the FTS
			// virtual table listed in the array.
			db.delete(table, null, null);
		}
	}
	
	/**
	 ** Drop table if exists.
	 * @param db : the connection to the database
	 * @param tableName : the name of the table to drop
	 */
	public void dropTable(SQLiteDatabase db, String tableName) {
		// IF EXISTS makes a missing table a no-op, so migrations can call this on databases that
		// never had the table.
		StringBuilder sql = new StringBuilder("DROP TABLE IF EXISTS ");
		sql.append(tableName).append(";");
		log.info(sql.toString());
		db.execSQL(sql.toString());
	}
	
	/**
	 ** Create index if not exists.
	 * @param db : the connection to the database
	 * @param tableName : the name of the indexed table
	 * @param colonne : the name of the indexed column
	 */
	private void createIndex(SQLiteDatabase db, String tableName, String colonne) {
		// The index name is "ux_", the table name lowercased, "_" and the column. For example,
		// COMMAND and timestamp give "ux_command_timestamp". A fixed Locale keeps the lowercasing
		// from depending on the device's default locale.
		StringBuilder sql = new StringBuilder("CREATE INDEX IF NOT EXISTS ");
		sql.append("ux_").append(tableName.toLowerCase(Locale.FRENCH));
		sql.append("_").append(colonne);
		sql.append(" on ").append(tableName);
		sql.append("(").append(colonne).append(") ");
		log.info(sql.toString());
		db.execSQL(sql.toString());
	}
	
	/**
	 * Cette méthode recalcule le total des items de commande.
	 * Le total est enregistré en double; nous perdons donc un peu
	 * de précision..
	 * 
	 * @param db
	 */
	private void on102Upgrade(SQLiteDatabase db) {
		// Walks every row of the task items table and recomputes its total in a TaskItem. Only
		// price, quantity, rebate and taxable are copied into the item before computeTotal runs.
		String tn = RecordType.TASK.toString() + "_ITEMS";
		Cursor cursor = db.query(tn, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			TaskItem item = new TaskItem();
			long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
			// price is read as a double and turned into a BigDecimal through Utils.newBigDecimal
			// before the calculation.
			item.setPrice(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("price"))));
			// quantity and rebate are read with getFloat, so REAL values stored as doubles are
			// narrowed to float precision first.
			item.setQuantity(cursor.getFloat(cursor.getColumnIndex("quantity")));
			item.setRebate(cursor.getFloat(cursor.getColumnIndex("rebate")));
			// An item counts as taxable only when the stored value is exactly 1; 0 or any other
			// number makes it non-taxable.
			item.setTaxable(cursor.getInt(cursor.getColumnIndex("taxable")) == 1);

			// On calcule
			ProgressionDao dao = ProgressionDao.getInstance(context);
			// The DAO is fetched for each row and passed to TaskItem.computeTotal, which holds the
			// arithmetic.
			item.computeTotal(dao);
			
			ContentValues content = new ContentValues(1);
			content.put("total", item.getTotal().doubleValue());
			
			String where = BaseColumns._ID + " = ?";
			String[] whereValues = {String.valueOf(id)};
			// The new total replaces the old one on the same row, matched by _id.
			db.update(tn, content, where, whereValues);
		}
		cursor.close();
	}
	
	/**
	 * Création de table.
	 * @param db
	 */
	private void createProductPriceTable(SQLiteDatabase db) {
		// Price
		createTableIfNeeded(db, PRICE, BASE_ID_AUTO);
		// Called by the version-70 rename step and again in the regular pass. Because of the IF
		// NOT EXISTS checks, a second call in the same upgrade changes nothing.
		createColumnIfNeeded(db, PRICE, "product_price_list_id", TYPE_INTEGER, false);
		createColumnIfNeeded(db, PRICE, "product_id", TYPE_INTEGER, false);
		// updated is nullable, so rows copied back by the version-70 step leave it null, while
		// product_price_list_id, product_id and price are NOT NULL.
		createColumnIfNeeded(db, PRICE, "updated", TYPE_INTEGER, true);
		createColumnIfNeeded(db, PRICE, "price", TYPE_REAL, false);		
	}
}
