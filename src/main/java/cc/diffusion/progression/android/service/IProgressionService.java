/*
 * Declares the operations the Progression service offers other components. These cover record
 * lookup and product search against the web service, command execution, sync control,
 * notifications, database reloads, login and session handling. Background loads report through an
 * AsyncJob rather than a return value. The string constants give fixed names under one package
 * prefix for actions and categories exchanged between the service and its callers.
 */
package cc.diffusion.progression.android.service;

import android.app.Activity;

import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.LoginCommand;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;

import java.util.List;

public interface IProgressionService {

    public static final String LOAD = "cc.diffusion.progression.android.LOAD";
    public static final String LOAD_STATUS = "cc.diffusion.progression.android.LOAD_STATUS";
    public static final String EDIT = "cc.diffusion.progression.android.EDIT";
    public static final String UPDATE = "cc.diffusion.progression.android.UPDATE";
    /**
     * Here, at DELETE and at ACTION_DELETE_TASK, field names and values differ: CREATE_TASK holds
     * a value ending in CREATE, and DELETE one ending in OTHER. Matching happens on the string
     * values, not the field names.
     */
    public static final String CREATE_TASK = "cc.diffusion.progression.android.CREATE";
    public static final String CLOSE_LOGIN =
            "cc.diffusion.progression.android.CLOSE_LOGIN";
    public static final String ACTION_WAIT = "cc.diffusion.progression.android.ACTION_WAIT";
    public static final String DELETE = "cc.diffusion.progression.android.OTHER";
    public static final String NEW_TASK_ID = "cc.diffusion.progression.android.NEW_TASK_ID";
    public static final String STATUS = "cc.diffusion.progression.android.STATUS";
    public static final String INVALID_SESSION =
            "cc.diffusion.progression.android.INVALID_SESSION";
    public static final String SEARCH_RESULTS =
            "cc.diffusion.progression.android.SEARCH_RESULTS";

    /**
     * This value differs from CLOSE_LOGIN by its ACTION_ prefix, so the two name separate actions.
     */
    public static final String ACTION_CLOSE_LOGIN = "cc.diffusion.progression.android.ACTION_CLOSE_LOGIN";

    public static final String ACTION_LOAD_RAW_DATA = "cc.diffusion.progression.android.ACTION_LOAD_RAW_DATA";
    public static final String ACTION_LOAD_STATIC_DATA = "cc.diffusion.progression.android.ACTION_LOAD_STATIC_DATA";
    public static final String ACTION_LOAD_PRODUCT_PRICE_LIST = "cc.diffusion.progression.android.ACTION_LOAD_PRODUCT_PRICE_LIST";
    public static final String ACTION_SYNC_STATUS = "cc.diffusion.progression.android.ACTION_SYNC_STATUS";

    public static final String ACTION_CREATE_TASK = "cc.diffusion.progression.android.ACTION_CREATE_TASK";
    public static final String ACTION_EDIT_RESOURCE = "cc.diffusion.progression.android.ACTION_EDIT_RESOURCE";
    public static final String ACTION_EDIT_NODE = "cc.diffusion.progression.android.ACTION_EDIT_NODE";
    public static final String ACTION_EDIT_CLIENT = "cc.diffusion.progression.android.ACTION_EDIT_CLIENT";
    public static final String ACTION_DELETE_TASK = "cc.diffusion.progression.android.ACTION_DELETE";
    public static final String ACTION_LOGOUT = "cc.diffusion.progression.android.ACTION_LOGOUT";

    public static final String ACTION_UPDATE_TIME_ENTRY = "cc.diffusion.progression.android.ACTION_UPDATE_TIME_ENTRY";

    public static final String CATEGORY_SYNC = "cc.diffusion.progression.android.CATEGORY_SYNC";
    public static final String CATEGORY_UPDATE_SYNC_STATUS = "cc.diffusion.progression.android.CATEGORY_UPDATE_SYNC_STATUS";

    /**
     * Takes a Runnable to run before the lookup and a ProgressionService.ExceptionRunnable to run
     * after it. It returns nothing, so any result must reach the caller through those callbacks.
     */
    void getRecord(Activity activity, RecordRef ref, Runnable runBefore, ProgressionService.ExceptionRunnable runAfter);

    /**
     * Unlike getRecord, this returns its response directly and reports web service errors as
     * ProgressionWebServiceFault.
     */
    SearchRecordsResponse searchProducts(String s, ProductCategory cat, RecordRef clientRef, boolean loadTotalQuantityOnSite, SearchLimit limit) throws ProgressionWebServiceFault;

    void runCommand(ICommand cmd) throws Exception;

    String getCurrentUid();

    ProgressionPortType getWebService();

    void fireSyncTasks(boolean bool);

    /**
     * One of two notify overloads; this one also takes a task string.
     */
    void notify(NotificationMode mode, int id, String task, boolean play);

    void cancelNotification(NotificationMode mode);

    void resetDatabase();

    void logout();

    void wakeUpSync();

    String getNotificationTxUid();

    void notify(NotificationMode mode, int i, boolean b);

    ArrayOfRecord getRecords(ArrayOfRecordRef r, boolean b) throws ProgressionWebServiceFault;

    void loadEntity(RecordType recordType, AsyncJob asyncJob) throws ProgressionWebServiceFault;

    void cancelSync();

    void runCommands(List<ICommand> queuedCommands) throws Exception;

    /**
     * Like loadEntity and the load and reload methods below, login reports through an AsyncJob
     * instead of returning data.
     */
    void login(LoginCommand loginCommand, AsyncJob asyncJob);

    void manageInvalidSession();

    void loadProductInfo(AsyncJob asyncJob);

    void loadProductPriceList(RecordRef clientRef, AsyncJob asyncJob);

    void reloadDatabase(AsyncJob asyncJob);

    void reloadPrintOfflineTemplate(AsyncJob asyncJob);

    String echo(String s);

}
