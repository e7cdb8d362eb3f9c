/*
 * Keeps a mobile client's local database in step with a Hessian web service: it logs in, loads
 * static reference data, and repeatedly sends queued commands and pulls tasks and the records they
 * reference. A SyncThread loops until stopped. Each round it runs the pending commands from the
 * DAO outbox, then calls doSync to page in tasks, drop tasks the server no longer lists and fetch
 * missing related records. Between rounds it waits on its own monitor until the once-a-minute
 * TIME_TICK receiver, fireSyncTasks or wakeUpSync notifies it. UI callers, the receiver and the
 * thread share the running, canceled, syncThread and lastSync fields. Bulk loads such as
 * loadEntity, loadProductInfo or reloadDatabase call stopSyncThread first and restart the thread
 * with startSyncThread when done. Fetched typed records go through static helpers that split
 * requests into batches and store each record's type and options lists before the record itself.
 */
package cc.diffusion.progression.android.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.activity.tasks.TasksGroupByActivity;
import cc.diffusion.progression.android.command.mobile.AcknowledgeTasksCommand;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.LoginCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.dao.ProgressionDbHelper;
import cc.diffusion.progression.android.gson.ws.mobile.PropertyAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordFieldAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.UpdateRecordFieldCommandAdapter;
import cc.diffusion.progression.android.intelcom.Progression;
import cc.diffusion.progression.android.utils.IPAddressValidator;
import cc.diffusion.progression.android.utils.LineProcessor;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.message.EchoRequest;
import cc.diffusion.progression.ws.mobile.message.FaultType;
import cc.diffusion.progression.ws.mobile.message.GetMyProfileRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyProfileResponse;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksCommentsRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksResponse;
import cc.diffusion.progression.ws.mobile.message.GetProductPricesRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordsResponse;
import cc.diffusion.progression.ws.mobile.message.LoginRequest;
import cc.diffusion.progression.ws.mobile.message.LoginResponse;
import cc.diffusion.progression.ws.mobile.message.LogoutRequest;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchProductsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.client.HessianRuntimeException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;


import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Clients bind locally through ProgressionServiceBinder and get this instance, so every
 * IProgressionService method runs on the caller's thread. Methods that do network work either
 * start their own Thread or expect to be called off the UI thread.
 */
public class ProgressionService extends Service implements IProgressionService {

    private static final Logger LOG = Logger.getLogger(ProgressionService.class);

    /**
     * Batch size when fetching records during synchronization
     */
    public static final int BATCH_SIZE = 200;

    /**
     * Batch size when fetching records on transaction details
     */
    public static final int TX_BATCH_SIZE = 50;

    /**
     * Each notification mode posts under its own id, so a new post replaces the earlier one of the
     * same mode and cancelNotification can target one mode.
     */
    private static final int NOTIFICATION_ID_NEW_TASK = 1;
    private static final int NOTIFICATION_ID_DELETE_TASK = 2;

    /**
     * Web service URL Path
     */
    private static final String URL = "/server/hessian/mobile/ProgressionWebService";

    /**
     * Default TimeOut for login Hessian Call
     */
    private static final long DEFAULT_TIMEOUT = 60000;

    /**
     * Hessian proxy for the web service. getWebService() builds it lazily from the stored server
     * and protocol, login and logout rebuild it, and onDestroy sets it to null.
     */
    private ProgressionPortType webService;

    /**
     * Current SyncThread
     */
    private SyncThread syncThread;

    /**
     * Indicates whether the current synchronization has been canceled.
     */
    private volatile boolean canceled;

    /**
     * Indicate if a sync thread is running or not
     */
    private volatile boolean running;

    /**
     * Broadcast receiver that checks for elapsed time before next synchronization
     */
    private BroadcastReceiver receiverTimeTick;

    /**
     * Hessian proxy factory
     */
    private HessianProxyFactory proxyFactory;

    /**
     * date of the last synchronization
     */
    private long lastSync;

    /**
     * time to wait for the next synchronization
     */
    private long waitTime;

    /**
     * date of the last database vacuum
     */
    private long lastVacuum;

    /**
     * Counts of new and removed tasks since the user last cleared them. They keep growing across
     * non-forced syncs and are reset by a forced sync, cancelNotification and logout. doSync posts
     * a notification only when a count is positive and differs from its value before that sync.
     * Example: 2 pending, then a later sync finds 1 more new task, so the notification shows 3.
     */
    private int newTasksNotificationCount = 0;
    private int tasksDeletedNotificationCount = 0;
    private Notification notification;
    /**
     * UID of the last task counted as new. notify opens this task directly when exactly one new
     * task is pending, and the field is cleared once a multi-task notification is posted or the
     * notification is cancelled.
     */
    private String notificationTxUid;

    /**
     * Binder used by clients.
     */
    private final IBinder binder = new ProgressionServiceBinder();

    /**
     * Returns the same binder to every client. The binder hands back this service instance itself,
     * so bound clients share the service's state.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Builds the notification channel that notify uses on API 26 and later. The id doubles as name
     * and description, and it ends in -alert for the alert variant. Lights use the app colour and
     * badges are off.
     */
    private void createChannel(String id, int importance) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(id, id, importance);
            channel.setDescription(id);
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.plive));
            channel.setShowBadge(false);

            // Only the IMPORTANCE_MAX channel, which is the alert channel, gets the vibration
            // pattern, and only when the vibrate preference is on or unset. The pattern is off 100
            // ms, on 200 ms, off 100 ms, on 500 ms.
            if (importance > NotificationManager.IMPORTANCE_HIGH && Utils.getSharedPreferenceBoolean(ProgressionService.this, ProgressionPreference.NOTIFICATION_VIBRATE, true)) {
                long[] vibrationPattern = {100, 200, 100, 500};
                channel.setVibrationPattern(vibrationPattern);
            }

            // A custom sound from preferences is attached with notification-sonification
            // attributes. With no custom sound the channel keeps the platform default.
            Uri customSoundUri = getSound();
            if (customSoundUri != null) {
                AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
                audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                channel.setSound(customSoundUri, audioAttributes.build());
            }
            // Android keeps the sound and vibration settings of a channel that already exists
            // under this id, so re-creating it does not apply newer preference values to it.
            notificationManager.createNotificationChannel(channel);
        } else {
            LOG.error("NotificationManager ==> null !! ");
        }
    }

    /**
     * Runs once when the service is created. The service returns START_STICKY, so the system may
     * recreate it and run this again.
     */
    @Override
    public void onCreate() {
		super.onCreate();

        // The Hessian proxy uses version 1 requests and replies, unchunked POST bodies, a 60
        // second read timeout, and accepts objects that are not Serializable.
        proxyFactory = new HessianProxyFactory();
        proxyFactory.getSerializerFactory().setAllowNonSerializable(true);
        proxyFactory.setHessian2Request(false);
        proxyFactory.setHessian2Reply(false);
        proxyFactory.setChunkedPost(false);
        proxyFactory.setReadTimeout(DEFAULT_TIMEOUT);

        canceled = false;

        // A stored UID means the user is logged in, so the sync thread starts right away.
        // Otherwise it waits for login and loadInitialData to start it.
        String currentUid = getCurrentUid();
        if (!GenericValidator.isBlankOrNull(currentUid)) {
            // User authenticated, start the synchronization
            setupTimeTickReceiver();
            startSyncThread(false);
        }
    }

    /**
     * Setup the TIME_TICK receiver that allows to check the time elapsed between two synchronisations
     */
    private void setupTimeTickReceiver() {
        // ACTION_TIME_TICK arrives once a minute, so the interval between syncs is checked with
        // one-minute precision.
        IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        receiverTimeTick = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // waitTime stays 0 until the first tick, so it is computed lazily from the
                // profile's sync settings.
                if (waitTime == 0) {
                    waitTime = getWaitTime();
                }
                // Example: waitTime is 15 minutes and lastSync was at 10:00. The tick at 10:16
                // passes the test, lastSync becomes 10:16 and the thread is woken. The tick at
                // 10:05 does nothing.
                if (lastSync + waitTime < System.currentTimeMillis()) {
                    LOG.info("timeTick syncThread.notify");
                    lastSync = System.currentTimeMillis();
                    if (syncThread != null) {
                        // notify() must be called while holding the thread's monitor, the same one
                        // SyncThread.run waits on. Otherwise the call throws.
                        synchronized (syncThread) {
                            try {
                                LOG.info("timeTick syncThread.notify in synchronize");
                                syncThread.notify();
                                LOG.info("timeTick syncThread notified");
                            } catch (Exception e) {
                                LOG.error("syncThread.notify " + e.toString());
                            }
                        }
                        // The interval is recomputed after each wake-up, so a move between the
                        // active and quiet ranges takes effect at the next tick.
                        waitTime = getWaitTime();
                    }
                }
            }
        };
        // From API 33 a dynamically registered receiver must declare whether it is exported, so
        // the flag is passed there. Older levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverTimeTick, timeTickFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiverTimeTick, timeTickFilter);
        }
    }

    /**
     * Stops the sync loop and unregisters the tick receiver through stopSyncThread before the
     * service goes away, then releases the proxy factory and web service.
     */
    @Override
    public void onDestroy() {
		LOG.info("progressionService destroy!");
        // stopSyncThread sets running to false and wakes the thread so that it leaves its loop.
        stopSyncThread();
        while (running) {
            try {
                wait(1);
            } catch (Exception e) {
                // NO-OP
            }
        }
        super.onDestroy();
        proxyFactory = null;
        webService = null;
    }

    /**
     * Starts the login on a new thread and reports through the AsyncJob. A null proxy is reported
     * at once on the caller's thread. Each failure path finalizes the job with an error message
     * and blanks the stored UID, so onCreate will not start syncing.
     */
    @Override
    public void login(final LoginCommand loginCommand, final AsyncJob job) {
        LOG.info("** Starting login ..");
        // The connection status is reset to 0 before the attempt and set to 1 only after all
        // session data has been saved.
        SyncStatus.getInstance(this).setConnectionStatusId(0);
        // The protocol depends on whether the server is an IP address or a host name, and is saved
        // once the reset has cleared the old preferences.
        final String protocol = getProtocol(loginCommand.getServer());
        webService = getWebService(loginCommand.getServer(), protocol);

        if (webService == null) {
            job.finalize(null, getString(R.string.errorWebService));
        } else {
            // show progress dialog and login in same thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    job.showDialog("Cleaning up");
                    // Logging in wipes the local database and the "Progression" shared preferences
                    // first. That is why the protocol is saved only after this call.
                    resetDatabase();
                    Utils.savePreference(ProgressionService.this, ProgressionPreference.PROTOCOL, protocol);

                    final Credentials credentials = getCredentialsFromLoginCommand(loginCommand);
                    final LoginRequest loginRequest = new LoginRequest();
                    loginRequest.setCredentials(credentials);
                    try {
                        job.showDialog("Sending login request");
                        LoginResponse loginResponse;
                        try {
                            // The debug flag returned by the server can switch logging to DEBUG
                            // even on a production server. See reconfigureLogLevel.
                            loginResponse = webService.login(loginRequest);
                            reconfigureLogLevel(loginResponse.isDebugMode());
                        } catch (HessianRuntimeException e) {
                            LOG.error("Erreur SSL " + e.toString());
                            throw e;
                        }
                        job.putExtraData("response", loginResponse);

                        // A response without a session id is turned into a login failure. The
                        // generic catch below reports it and clears the UID.
                        if (loginResponse.getCredentials().getSessionID() == null) {
                            throw new RuntimeException(ProgressionService.this.getString(R.string.loginFailed));
                        }

                        credentials.setSessionID(loginResponse.getCredentials().getSessionID());

                        // set current user session id
                        Utils.savePreference(ProgressionService.this, ProgressionPreference.SERVER, loginCommand.getServer());
                        // LOG_DEBUG is then overwritten with true for non-production servers and
                        // false otherwise, and logging is reconfigured from that value.
                        Utils.savePreference(ProgressionService.this, ProgressionPreference.LOG_DEBUG, String.valueOf(!((Progression) getApplication()).isProductionServer()));
                        ((Progression) ProgressionService.this.getApplication()).reconfigureLog();
                        // The session id is stored as the UID. getCurrentCredentials reads it for
                        // every later request, and onCreate checks it to decide whether to sync.
                        Utils.savePreference(ProgressionService.this, ProgressionPreference.UID, loginResponse.getCredentials().getSessionID());
                        Utils.savePreference(ProgressionService.this, ProgressionPreference.USERNAME, loginResponse.getCredentials().getUsername());
                        Utils.savePreference(ProgressionService.this, ProgressionPreference.DEVICE_ID, loginResponse.getCredentials().getDeviceID());
                        // The app version code goes into the DAO preferences, not the shared
                        // preferences, so it lives in the freshly reset database.
                        getDAO().savePreference(ProgressionPreference.VERSION_CODE, String.valueOf(Utils.getVersionCode(ProgressionService.this)));

                        SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(1);
                        job.finalize(null, null);
                    } catch (HessianRuntimeException e) {
                        LOG.error("An error occured calling WEB service", e);
                        job.finalize(null, getString(R.string.errorWebService));
                        Utils.savePreference(ProgressionService.this, ProgressionPreference.UID, "");
                    } catch (ProgressionWebServiceFault e) {
                        LOG.error("An error occured calling WEB service", e);
                        String msg = getString(R.string.loginFailed);
                        if (!GenericValidator.isBlankOrNull(e.getMessage())) {
                            String[] msgSplit = StringUtils.split(e.getMessage(), ':');
                            String exception = msgSplit[0].trim();
                            switch (exception) {
                                case "PermissionException":
                                    msg = getString(R.string.loginPermissionException);
                                    break;
                                case "CieAccountExpiredException":
                                    msg = getString(R.string.loginCieAccountExpiredException);
                                    break;
                                case "UserLockedException":
                                    msg = getString(R.string.loginUserLockedException);
                                    break;
                                default:
                                    break;
                            }
                        }
                        job.finalize(null, msg);
                        Utils.savePreference(ProgressionService.this, ProgressionPreference.UID, "");
                    } catch (Exception e) {
                        LOG.error("An error occured calling WEB service", e);
                        job.finalize(null, e.getMessage());
                        Utils.savePreference(ProgressionService.this, ProgressionPreference.UID, "");
                    }
                }
            }).start();
        }
    }

    public static String getProtocol(final String server) {
        // IP addresses are reached over http, server names over https
        return !IPAddressValidator.isIPAddress(server) ? "https" : "http";
    }

    /**
     * Reloads only the profile, task types and offline print files on the caller's thread. On
     * success loadInitialData restarts the sync thread. On failure it is restarted here, after the
     * job has already been finalized with the error.
     */
    @Override
    public void reloadPrintOfflineTemplate(final AsyncJob job) {
        stopSyncThread();
        try {
            loadInitialData(job, false, true);
        } catch (Exception e) {
            LOG.error("Exception while reloading static data " + e.toString());
            startSyncThread(false);
        }
    }

    /**
     * Loads initial static data like client types, task types, disponibilities, workflows, etc.
     *
     * @param job
     * @param reloadOnly
     * @param onlyPrintTemplate
     * @throws Exception
     */
    private void loadInitialData(final AsyncJob job, final boolean reloadOnly, final boolean onlyPrintTemplate) throws Exception {
        try {
            // The profile is fetched and stored first. It decides whether offline print files are
            // needed, and it must exist before getWaitTime can read its sync settings.
            Profile profile = syncProfile();

            // The filtered query keeps only records whose removed column is null. It is used for
            // task types, disponibilities and the product and timesheet lists, while the other
            // types are loaded with an empty query.
            final SyncMode mode = SyncMode.FULL;
            final String query = "removed IS NULL";

            syncEntities(job, RecordType.TASK_TYPE, mode, query, null);
            if (Utils.isOfflinePrint(profile)) {
                getStaticOfflinePrintFiles(job);
            }

            // The full load brings in every type of reference data. The print-template-only path
            // stops after task types and print files.
            if (!onlyPrintTemplate) {
                syncEntities(job, RecordType.DISPONIBILITY, mode, query, null);
                syncEntities(job, RecordType.CLIENT_TYPE, SyncMode.FULL, StringUtils.EMPTY, null);
                syncEntities(job, RecordType.NODE_TYPE, SyncMode.FULL, StringUtils.EMPTY, null);
                syncEntities(job, RecordType.PROPERTY_OPTIONS_LIST, SyncMode.FULL, StringUtils.EMPTY, null);
                syncEntities(job, RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, SyncMode.FULL, StringUtils.EMPTY, null);
                // The product delta timestamp used by doSync is set before the product reference
                // data loads, so the sync thread's later quick syncs start from this moment.
                if (getDAO().isCieHasModule("product")) {
                    getDAO().savePreference(ProgressionPreference.LAST_PRODUCT_SYNC_IN_SYNC_THREAD, String.valueOf(System.currentTimeMillis()));
                    syncEntities(job, RecordType.TASK_ITEM_TYPE, mode, StringUtils.EMPTY, null);
                    syncEntities(job, RecordType.TAX_CONFIG, mode, query, null);
                    syncEntities(job, RecordType.PRODUCT_TYPE, SyncMode.FULL, StringUtils.EMPTY, null);
                    syncEntities(job, RecordType.PRODUCT_PRICE_LIST, mode, query, null);
                    syncEntities(job, RecordType.PRODUCT_CATEGORY, mode, query, null);
                }
                if (getDAO().isCieHasModule("material")) {
                    syncEntities(job, RecordType.RESOURCE_TYPE, SyncMode.FULL, StringUtils.EMPTY, null);
                }
                syncEntities(job, RecordType.WORKFLOW, SyncMode.FULL, StringUtils.EMPTY, null);
                syncEntities(job, RecordType.PAYMENT_MODE, SyncMode.QUICK, StringUtils.EMPTY, null);
                // Module configurations are removed and then fetched one by one, only for modules
                // the company has, so configurations of modules no longer active disappear.
                getDAO().removeAll(RecordType.MODULECONFIG);

                if (getDAO().isCieHasModule("timesheet")) {
                    getRecord(new RecordRef(RecordType.MODULECONFIG, null, 0L, "timesheet"));
                    syncEntities(job, RecordType.ACTIVITY, mode, query, null);
                    ArrayOfRecordRef recordRefs = new ArrayOfRecordRef();
                    // Products referenced by activities but absent locally are fetched in a single
                    // request after the activities load.
                    recordRefs.getRecordRef().addAll(getDAO().getMissingProductsForActivities());
                    if (!recordRefs.getRecordRef().isEmpty()) {
                        getRecords(recordRefs);
                    }
                }
                getModuleConfig("acomba");
                getModuleConfig("acombax");
                getModuleConfig("acombaAsync");
            }
        } catch (Exception e) {
            // The error is reported to the job and rethrown. The sync thread is then not started
            // here; callers restart it in their catch blocks.
            LOG.error("An error occured calling WEB service", e);
            job.finalize(null, e.toString());
            throw e;
        }
        // The session id is passed back to the caller as job extra "uid" before the success
        // finalize.
        job.putExtraData("uid", getCurrentCredentials().getSessionID());
        job.finalize(null, null);

        // reloadOnly becomes the first round's force flag. lastSync is set to now so the tick
        // receiver does not trigger a second sync right after this one.
        startSyncThread(reloadOnly);
        lastSync = System.currentTimeMillis();
        if (!onlyPrintTemplate) {
            SyncUpdater.updateSyncDates(this);
        }
    }

    /**
     * Get the module configuration.
     *
     * @param module module configuration name.
     * @throws ProgressionWebServiceFault
     */
    private void getModuleConfig(String module) throws ProgressionWebServiceFault {
        // Fetches the configuration record only when the company has that module, using a
        // reference that carries the module name.
        if (getDAO().isCieHasModule(module)) {
            getRecord(new RecordRef(RecordType.MODULECONFIG, null, 0L, module));
        }
    }

    /**
     * Clears local traces of the session and ends it on the server. Files are deleted and
     * notifications cleared even if the web service proxy cannot be built; the sync thread is
     * stopped and the UID cleared only when it can.
     */
    @Override
    public void logout() {

        LOG.info("logout invoked with " + getDAO().getCommandEntriesCount(null) + " commands left in outbox");

        // The proxy is rebuilt from stored preferences, with http as the default protocol, because
        // the cached one may be null after a restart.
        webService = getWebService(Utils.getPreference(this, ProgressionPreference.SERVER), Utils.getPreference(this, ProgressionPreference.PROTOCOL, "http"));

        this.newTasksNotificationCount = 0;
        this.notificationTxUid = null;
        this.tasksDeletedNotificationCount = 0;

        // Delete any file no longer required from the SD Card
        Utils.deleteTempFiles(this, false, null);

        // Task attachment files listed in the database are deleted one by one. Null names are
        // skipped and each delete failure is ignored, so one bad file does not stop the rest.
        List<String> filenameList = getDAO().getTaskAttachmentsFilename();
        if (filenameList != null) {
            for (String filename : filenameList) {
                if (filename != null) {
                    try {
                        File taskAttachFile = new File(filename);
                        LOG.info("delete file " + filename);
                        taskAttachFile.delete();
                    } catch (Exception ee) {
						// no-op
                    }
                }
            }
        }

        deleteProductImages();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification posted by this app, both the new-task one and the
        // deleted-task one.
        nm.cancelAll();

        if (webService == null) {
            return;
        }

        // The sync thread is stopped before the server logout so it cannot send requests with a
        // session that is about to end.
        stopAllServices();

        Credentials credentials = getCurrentCredentials();
        String sessionUid = credentials.getSessionID();

        // The server logout is sent only when a session id is stored. After manageInvalidSession
        // has cleared it, the request is skipped. A failure is only logged, and the local logout
        // goes on.
        if (!GenericValidator.isBlankOrNull(sessionUid)) {
            // Logout server side
            final LogoutRequest logoutRequest = new LogoutRequest();
            logoutRequest.setCredentials(credentials);
            try {
                webService.logout(logoutRequest);
            } catch (Exception e) {
                LOG.warn("Unable to logout properly from server: " + e.getMessage(), e);
            }
        }
        // A null UID makes getCurrentUid return null, so onCreate will not restart syncing.
        Utils.savePreference(this, ProgressionPreference.UID, null);

        // The GPS service is stopped and the foreground state dropped, removing the foreground
        // notification as well.
        stopService(new Intent(this, GpsService.class));
        stopForeground(true);
    }

    private void stopAllServices() {
        stopSyncThread();
    }

    /**
     * Deletes the product image files recorded in the database. Null entries are skipped and
     * delete errors ignored, the same way as for task attachments.
     */
    private void deleteProductImages() {
        List<String> filenameList = getDAO().getProductImagesFilename();
        if (filenameList != null) {
            for (String filename : filenameList) {
                if (filename != null) {
                    try {
                        File taskAttachFile = new File(filename);
                        LOG.info("delete file " + filename);
                        taskAttachFile.delete();
                    } catch (Exception ee) {
						// no-op
                    }
                }
            }
        }
    }

    /**
     * Returns null when no UID was ever saved, an empty string after a failed login, and null
     * again after logout. Callers test the result with isBlankOrNull.
     */
    @Override
    public String getCurrentUid() {
        return Utils.getPreference(this, ProgressionPreference.UID, null);
    }

    /**
     * Replaces the stored profile and human resource types with the server's copy, then fetches
     * the human resource's type and attachments. The signature record is fetched when the
     * MY_SIGNATURE setting is "true" or offline print is enabled. Without a signature reference
     * the stored signature file is removed. A web-service fault is wrapped in a RuntimeException.
     */
    private Profile syncProfile() {
        final ProgressionPortType webService = getWebService();
        final GetMyProfileRequest req = new GetMyProfileRequest();
        req.setCredentials(getCurrentCredentials());
        Profile profile = null;
        try {
            GetMyProfileResponse resp = webService.getMyProfile(req);
            // Both tables are cleared before the save, so only one profile is stored at a time.
            getDAO().removeAll(RecordType.HUMAN_RESOURCE_TYPE);
            getDAO().removeAll(RecordType.PROFILE);

            getDAO().saveRecord(resp.getProfile());

            profile = resp.getProfile();
            if (profile != null && profile.getHumanResource() != null) {
                getRecord(profile.getHumanResource().getTypeRef());
                if (profile.getHumanResource().getAttachmentRefs() != null) {
                    getRecords(profile.getHumanResource().getAttachmentRefs());
                }
                if ("true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(profile, MobileSetting.MY_SIGNATURE))
                        || Utils.isOfflinePrint(profile)) {
                    if (profile.getHumanResource().getSignatureRef() != null) {
                        getRecord(profile.getHumanResource().getSignatureRef());
                    } else {
                        getDAO().removeHumanResourceSignatureFile();
                    }
                }
            }
        } catch (ProgressionWebServiceFault e) {
            LOG.error("Unable to get the profile", e);
            throw new RuntimeException(e);
        }
        return profile;
    }

    /**
     * Loads products, price lists and categories on a background thread while the sync thread is
     * stopped. The block holds the service monitor, so it cannot overlap with other loads that
     * lock the same monitor.
     */
    @Override
    public void loadProductInfo(final AsyncJob job) {
        job.showDialog(null);
        stopSyncThread();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (ProgressionService.this) {
                        SyncMode mode;
                        String query;
                        ArrayOfProperty parameters = null;
                        // With a stored product sync time the load asks only for records removed
                        // or updated since that time, minus 5 minutes. Without one it clears the
                        // table and loads every non-removed product.
                        Date lastSync = getLastSyncFromPreference(ProgressionPreference.LAST_PRODUCT_SYNC);
                        if (lastSync != null) {
                            mode = SyncMode.QUICK;
                            query = "removed > :lastSync OR updated > :lastSync";
                            parameters = new ArrayOfProperty();
                            parameters.getProperty().add(new Property("lastSync", lastSync));
                        } else {
                            mode = SyncMode.FULL;
                            query = "removed IS NULL";
                        }
                        // The timestamp is taken before the fetch and saved only after everything
                        // succeeds. Changes made on the server during the load are then picked up
                        // by the next quick sync.
                        final long timestamp = System.currentTimeMillis();
                        syncEntities(job, RecordType.PRODUCT, mode, query, parameters);
                        // The user may cancel during the product pages. Rows saved up to that
                        // point stay, LAST_PRODUCT_SYNC is not updated, and the sync thread
                        // restarts.
                        if (job.isCancel()) {
                            // Abort current task
                            job.finalize(null, null);
                            startSyncThread(false);
                            return;
                        }

                        long duration = (System.currentTimeMillis() - timestamp) / 1000;
                        LOG.debug("Product sync completed in " + duration + " seconds");
                        // Once products are done, the job can no longer be cancelled, so price
                        // lists, categories and missing related records always complete together
                        // with the product pages.
                        job.setCancelable(false);
                        syncEntities(job, RecordType.PRODUCT_PRICE_LIST, mode, query, parameters);
                        syncEntities(job, RecordType.PRODUCT_CATEGORY, mode, query, parameters);
                        getMissingRelatedData(RecordType.PRODUCT);
                        getDAO().savePreference(ProgressionPreference.LAST_PRODUCT_SYNC, String.valueOf(timestamp));
                    }
                } catch (Exception e) {
                    LOG.error("An error occured calling WEB service", e);
                    job.finalize(null, e.getMessage());
                }
                job.finalize(getString(R.string.loadCompleted), null);
                startSyncThread(false);
            }
        }).start();
    }

    /**
     * Get all records of the parameter chunked into batch of size TX_BATCH_SIZE.
     *
     * @param recordRefs Record to fetch
     * @throws ProgressionWebServiceFault
     */
    protected void getMissingRecords(final List<RecordRef> recordRefs) throws ProgressionWebServiceFault {
        // An empty list sends no request. A non-empty list is fetched in TX_BATCH_SIZE chunks, and
        // each record is saved with its type handling.
        if (!recordRefs.isEmpty()) {
            ArrayOfRecordRef arrayOfRecordRef = new ArrayOfRecordRef(recordRefs);
            getRecords(getWebService(), getCurrentCredentials(), getDAO(), arrayOfRecordRef, true);
        }
    }

    /**
     * Fetches one price list and its prices on a background thread while the sync thread is
     * stopped, then restarts the thread.
     */
    @Override
    public void loadProductPriceList(final RecordRef recordRef, final AsyncJob job) {
        job.showDialog(null);
        stopSyncThread();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (ProgressionService.this) {
                        getProductPriceList(webService, getCurrentCredentials(), getDAO(), recordRef);
                    }
                } catch (Exception e) {
                    job.finalize(null, e.getMessage());
                }
                job.finalize(getString(R.string.loadCompleted), null);
                startSyncThread(false);
            }
        }).start();
    }

    /**
     * Get ProductPriceList from server.
     *
     * @param webService WebService
     * @param credentials Credentials
     * @param dao ProgressionDao
     * @param recordRef Record Reference
     * @throws ProgressionWebServiceFault
     */
    private static void getProductPriceList(ProgressionPortType webService, Credentials credentials, ProgressionDao dao, RecordRef recordRef) throws ProgressionWebServiceFault {
        // Get the PriceList record
        getRecords(webService, credentials, dao, new ArrayOfRecordRef(Collections.singletonList(recordRef)), true);

        // Product ids are read from the local database 100 at a time, and the server returns the
        // prices for each page of ids.
        int offset = 0;

        final GetProductPricesRequest req = new GetProductPricesRequest();
        req.setCredentials(credentials);
        req.setProductPriceListRef(recordRef);

        ArrayOfRecord recs;
        do {
            LOG.info("getRecords : " + req.toString());
            req.setProductIds(dao.listProductIds(new SearchLimit(offset, 100)));
            GetRecordsResponse resp = webService.getProductPrices(req);
            // A null response or record list ends the loop. Prices already saved from earlier
            // pages are kept.
            if (resp == null || resp.getRecords() == null) {
                return;
            }
            // Example: 230 local products give pages of 100, 100 and 30 prices. The 30-record page
            // ends the loop. With exactly 200 products a third request with an empty id page
            // returns 0 records and ends it.
            recs = resp.getRecords();
            dao.saveRecords(resp.getRecords().getRecord());
            offset += recs.getRecord().size();
        } while (recs.getRecord().size() >= 100 && !recs.getRecord().isEmpty());
    }

    /**
     * PRODUCT is routed to loadProductInfo, which also handles price lists and categories. Other
     * types get a full reload on a background thread while the sync thread is stopped.
     */
    @Override
    public void loadEntity(final RecordType type, final AsyncJob job) {
        if (type == RecordType.PRODUCT) {
			// Product is loaded with the product price list and product category
            loadProductInfo(job);
            return;
        }
        job.showDialog(null);
        stopSyncThread();
        job.changeRecordType(type);

        // For clients, nodes and resources every local row is marked removed before the full sync.
        // Rows the server still returns are saved again, and the rest stay marked.
        if (type == RecordType.CLIENT || type == RecordType.NODE || type == RecordType.RESOURCE) {
            // First set all elements as removed and then invoke a syncEntities
            getDAO().setAllRemoved(type);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (ProgressionService.this) {
                        // The filtered query brings back only records the server has not removed.
                        syncEntities(job, type, SyncMode.FULL, "removed IS NULL", null);
                    }
                } catch (Exception e) {
                    LOG.error("An error occured calling WEB service", e);
                    job.finalize(null, e.getMessage());
                }
                job.finalize(getString(R.string.loadCompleted), null);
                startSyncThread(false);
            }
        }).start();
    }

    // Test communication with task server
    @Override
    public String echo(String text) {
        final EchoRequest request = new EchoRequest();
        request.setCredentials(getCurrentCredentials());
        request.setInputString(text);
        // Sends the text to the server and returns its echoed output. On any error it returns the
        // exception's simple class name and message instead of throwing, so callers can show the
        // result directly.
        try {
            return getWebService().echo(request).getOutputString();
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /**
     * Stops syncing, drops and recreates the local database, and clears every entry in the
     * "Progression" shared preferences, including the UID.
     */
    @Override
    public void resetDatabase() {

        stopSyncThread();

        // Drop and create database
        getDAO().reset();

        // Delete all preferences
        SharedPreferences preference = getSharedPreferences("Progression", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the cleared preferences are in place before the caller
        // continues, for example before login saves the protocol.
        SharedPreferences.Editor e = preference.edit();
        e.clear();
        e.commit();
    }

    /**
     * Runs a full loadInitialData on a background thread with reloadOnly true. That call already
     * starts the sync thread, so the startSyncThread(true) after it returns at once because
     * running is set.
     */
    @Override
    public void reloadDatabase(final AsyncJob job) {
        job.showDialog(getString(R.string.loading));
        stopSyncThread();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadInitialData(job, true, false);
                    // Clearing RELOAD_STATIC records that the static data has been reloaded.
                    getDAO().savePreference(ProgressionPreference.RELOAD_STATIC, StringUtils.EMPTY);
                    startSyncThread(true);
                } catch (Exception e) {
                    LOG.error("error " + e.toString());
                    startSyncThread(false);
                }
            }
        }).start();
    }

    /**
     * With no thread, a new one is started with the given force flag. Otherwise canceled is
     * cleared, force is set for the next round, and the waiting thread is notified. Setting
     * lastSync to now keeps the tick receiver from firing another sync straight afterwards.
     */
    @Override
    public void fireSyncTasks(boolean force) {
        if (syncThread == null) {
            startSyncThread(force);
        } else {
            canceled = false;
            syncThread.force = force;
            lastSync = System.currentTimeMillis();
            wakeUpSync();
        }
    }

    /**
     * Only sets the canceled flag. The command loop and doSync check it between steps, so the
     * current request still completes. The thread clears the flag again before it waits.
     */
    @Override
    public void cancelSync() {
        if (syncThread == null) {
            return;
        }
        if (running) {
            synchronized (ProgressionService.this) {
                // interrupt the processing
                canceled = true;
            }
        }
    }

    /**
     * background thread that process commands
     */
    private final class SyncThread extends Thread {

        /**
         * When true, the next doSync asks for tasks already sent and refetches clients and nodes
         * that exist locally. It is reset to false only after a successful round.
         */
        public boolean force = false;
        /**
         * Set by stopSyncThread or by this thread itself. It is read across threads, so it is
         * volatile.
         */
        public volatile boolean stopped = false;

        /**
         * Each pass runs sync when the network is available, then either loops at once or waits on
         * the current syncThread's monitor. The loop ends when stopped is set or this thread is no
         * longer the service's syncThread.
         */
        @Override
        public void run() {
            ProgressionService ps = ProgressionService.this;

            Credentials credentials = ps.getCurrentCredentials();
            // A missing session is only logged. Requests then fail with a fault, and an
            // INVALID_SESSION fault leads to manageInvalidSession.
            if (credentials == null || GenericValidator.isBlankOrNull(credentials.getSessionID())) {
                LOG.warn("User not logged in, cannot start SyncThread.");
            }

            // Task UIDs whose commands failed with an exception during this wait cycle. Later
            // commands and incoming server copies for those tasks are skipped until the list is
            // cleared before the next wait.
            ArrayList<String> errorsUid = new ArrayList<>();
            LOG.info("SyncThread started !!");
            while (!stopped) {
                // Each Thread gets a distinct default name, so comparing names tells whether
                // stopSyncThread or a restart has replaced this thread. A replaced thread exits
                // here instead of running a second sync loop.
                if (syncThread == null || !SyncThread.this.getName().equals(syncThread.getName())) {
                    this.stopped = true;
                    LOG.warn("Stopping the sync thread: " + this.getName());
                    return;
                }
                // Without network the connection status becomes 2 and the thread goes straight to
                // waiting.
                boolean isNetworkAvailable = ProgressionActivity.isNetworkAvailable(ProgressionService.this, false, R.string.noNetwork, null);
                while (isNetworkAvailable) {
                    sync(ps, credentials, errorsUid);
                    break;
                }

                if (!isNetworkAvailable) {
                    SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(2);
                }

                // The thread waits when the sync was canceled, when there is no network, or when
                // it is still current, not stopped and hasNextCommandEntry reports nothing more.
                // Otherwise it loops straight into another round to process commands queued
                // meanwhile.
                if (canceled || !isNetworkAvailable || !(stopped || getDAO().hasNextCommandEntry(errorsUid) || syncThread == null)) {
                    // all pending commands are executed, it is now time to wait
                    ProgressionService.this.canceled = false;
                    errorsUid.clear();
                    if (syncThread != null) {
                        SyncThread thread = syncThread;
                        synchronized (thread) {
                            try {
                                LOG.info("SyncThread wait!");
                                // syncThread is checked again inside the lock because
                                // stopSyncThread may have set it to null between the two reads.
                                // Waiting on a thread already replaced would keep this one
                                // blocked.
                                if (syncThread != null) {
                                    syncThread.wait();
                                }
                                LOG.info("SyncThread wait! completed .. ");
                            } catch (InterruptedException e) {
                                // notifyAll call
                            }
                        }
                    }
                }
            }
            LOG.info("SyncThread terminated: " + this.getName());
        }

        /**
         * execute the pending commands and launch the synchronization.
         *
         * @param ps service
         * @param credentials task credentials
         */
        private void sync(final ProgressionService ps, final Credentials credentials, final ArrayList<String> tasksUidError) {
            // Sends the queued commands first, then calls doSync and broadcasts the result. A
            // command that throws a general exception stays queued with its error text and blocks
            // its tasks for the rest of the cycle. Other web-service faults drop the command.
            // Invalid-session and request-limit faults abort the whole round.
            try {
                // Commands are read in batches, and the outer loop asks for more until
                // hasNextCommandEntry, given the error list, reports none.
                while (getDAO().hasNextCommandEntry(tasksUidError)) {
                    for (final CommandEntry entry : getDAO().getCommandEntries(null, tasksUidError)) {
                        if (stopped) {
                            break;
                        }
                        // The command is logged as JSON with byte arrays shown only by size. See
                        // commandToJsonForLogging.
                        LOG.info("Processing command " + commandToJsonForLogging(entry.getCommand()));

                        // Commands tied to a task whose earlier command failed are skipped in this
                        // round, so per-task commands do not run out of order.
                        if (isRelatedTasksInError(entry, tasksUidError)) {
                            LOG.warn("Skipping command related tasksUidError");
                            continue;
                        }

                        try {
                            // interrupt the execution as soon as possible
                            if (ProgressionService.this.canceled) {
                                LOG.info("sync canceled");
                                final Intent intent = new Intent();
                                intent.setAction("android.intent.action.SYNC");
                                intent.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
                                intent.putExtra("canceled", true);
                                intent.putExtra("errorsUid", tasksUidError);
                                ProgressionService.this.sendBroadcast(intent);
                                return;
                            }

                            // The outbox count is refreshed before each command, so the server
                            // sees how many commands are still pending.
                            credentials.setOutbox(getDAO().getCommandEntriesCount(null));
                            // A successful command's returned intents are broadcast before its
                            // entry is removed from the outbox.
                            final Intent[] intents = entry.getCommand().execute(getDAO(), getWebService(), credentials);
                            LOG.info("Execute success : " + entry.getCommand().getClass().getSimpleName());
                            if (intents != null) {
                                for (int idx = 0; idx < intents.length; idx++) {
                                    ProgressionService.this.sendBroadcast(intents[idx]);
                                }
                            }
                            getDAO().removeCommandEntry(entry.getId());
                        } catch (ProgressionWebServiceFault e3) {
                            // An invalid session is rethrown at once. The outer handler logs the
                            // user out, and the remaining commands stay queued.
                            if (e3.getFaultInfo().getType() == FaultType.INVALID_SESSION) {
                                SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(3);
                                throw e3;
                            }
                            if (e3.getFaultInfo().getType() == FaultType.REQUEST_LIMIT) {
                                // WARNING
                                throw e3;
                            }
                            // Any other web-service fault is treated as final for that command: it
                            // is logged and removed from the outbox so it is not retried.
                            SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(0);
                            LOG.warn("An unknown error occured running command " + entry.getCommand().toString() + ": " + e3.getMessage(), e3);
                            getDAO().removeCommandEntry(entry.getId());
                        } catch (Exception e2) {
                            // Other exceptions, such as network errors, keep the command for a
                            // later retry with its error text saved. Its task UIDs are added to
                            // the error list.
                            if (entry.getTasksUid() != null) {
                                tasksUidError.addAll(entry.getTasksUid());
                            }
                            entry.setError(e2.toString() + " : " + e2.getMessage());
                            getDAO().saveCommandEntry(entry);
                            String message = "An error occured during communication with the server " + e2.toString() + " : " + e2.getMessage() + " retry in " + (getWaitTime() / 1000) + " seconds";
                            SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(4);
                            LOG.error(message, e2);
                        }
                    }
                }

                // doSync runs after the commands so the server already reflects local changes
                // before tasks are pulled.
                LOG.info("******  Starting " + (force ? "force " : "") + "synchronisation ...");
                doSync(force, tasksUidError);

                // Status 1 is set when no task failed during this cycle, 4 otherwise.
                SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(tasksUidError.isEmpty() ? 1 : 4);

                Intent intent = new Intent();
                intent.setAction("android.intent.action.SYNC");
                intent.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
                intent.putExtra("force", force);
                intent.putExtra("errorsUid", tasksUidError);

                // The completion broadcast carries the force flag, the error UIDs, and
                // canceled=true if the user cancelled during doSync.
                if (ProgressionService.this.canceled) {
                    LOG.info("sync canceled");
                    intent.putExtra("canceled", true);
                }

                ProgressionService.this.sendBroadcast(intent);

                if (force) {
                    LOG.info("******  forced sync completed");
                } else {
                    LOG.info("******  not forced sync completed");
                }
                force = false;
            } catch (ProgressionWebServiceFault e) {
                // An invalid session clears the UID, broadcasts a logout and runs logout(), which
                // stops this thread through stopSyncThread.
                if (e.getFaultInfo().getType() == FaultType.INVALID_SESSION) {
                    SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(3);
                    manageInvalidSession();
                    return;
                }
                // On a request-limit fault the current thread pauses 10 seconds on its monitor
                // before looping again. A thread that has already been replaced marks itself
                // stopped.
                if (e.getFaultInfo().getType() == FaultType.REQUEST_LIMIT) {
                    // WARNING
                    if (syncThread != null && SyncThread.this.getName().equals(syncThread.getName())) {
						// Wait a little bit before the next attempt
                        LOG.warn("A REQUEST_LIMIT error occured on the main thread " + this.getName() +
                                ". The application should be restarted ...");
                        if (syncThread != null) {
                            SyncThread thread = syncThread;
                            synchronized (thread) {
                                try {
                                    LOG.info("SyncThread wait!");
                                    if (syncThread != null) {
                                        syncThread.wait(10000); // 10s
                                    }
                                } catch (InterruptedException e2) {
                                    // no-op
                                }
                            }
                        }
                    } else {
                        this.stopped = true; // stop the current thread
                        LOG.warn("A REQUEST_LIMIT error occured. Stopping the current thread: " + this.getName());
                    }
                } else {
                    // Other faults set status 2. A SYNC broadcast with the error text is sent only
                    // for forced syncs, which are the ones a user asked for.
                    String message = "An unknown error occured during sync: " + e.getMessage() + " retry in " + (getWaitTime() / 1000) + " seconds";
                    LOG.error(message, e);
                    SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(2);

                    if (force) {
                        final Intent intent = new Intent();
                        intent.setAction("android.intent.action.SYNC");
                        intent.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
                        intent.putExtra("error", message);
                        intent.putExtra("errorsUid", tasksUidError);
                        ProgressionService.this.sendBroadcast(intent);
                    }
                }
            } catch (Exception e) {
                // Non-fault errors are handled the same way, and the thread then pauses 10 seconds
                // so that a persistent failure does not loop without a pause.
                String message = "An error occured during communication with the server " + e + " retry in " + (getWaitTime() / 1000) + " seconds";
                SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(2);
                LOG.error(message, e);

                if (force) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.SYNC");
                    intent.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
                    intent.putExtra("error", message);
                    intent.putExtra("errorsUid", tasksUidError);
                    ProgressionService.this.sendBroadcast(intent);
                }

                // wait some time
                if (syncThread != null) {
                    // The wait uses the syncThread read just above, so a wake-up from wakeUpSync
                    // or stopSyncThread ends the pause early. With no syncThread left, the thread
                    // stops.
                    SyncThread thread = syncThread;
                    synchronized (thread) {
                        try {
                            LOG.info("SyncThread wait!");
                            syncThread.wait(10000); // 10s
                        } catch (InterruptedException e1) {
                            // no-op
                        }
                    }
                } else {
                    stopped = true;
                }
            }
        }
    }

    /* Return true if the command currently execute in tasksUidError interrupt process */
    private boolean isRelatedTasksInError(CommandEntry entry, List<String> tasksUidError) {
        // Returns true when any of the entry's task UIDs is in the error list. Entries with no
        // task UIDs are never skipped.
        if (entry.getTasksUid() == null) {
            return false;
        }

        for (String taskUid : entry.getTasksUid()) {
            if (tasksUidError.contains(taskUid)) {
                return true;
            }
        }
        return false;
    }

    // convert icmd object to Json for logging
    private String commandToJsonForLogging(ICommand c) {
        // Builds a new Gson each call with the app's adapters for properties, record fields,
        // records and field-update commands, and prefixes the command's simple class name.
        final String json;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Property.class, new PropertyAdapter());
        gsonBuilder.registerTypeAdapter(RecordField.class, new RecordFieldAdapter());
        gsonBuilder.registerTypeAdapter(Record.class, new RecordAdapter<>());
        gsonBuilder.registerTypeAdapter(UpdateRecordFieldCommand.class, new UpdateRecordFieldCommandAdapter());

        // Use custom serializer
        JsonSerializer<byte[]> byteSerializer = new JsonSerializer<byte[]>() {
            @Override
            public JsonElement serialize(final byte[] src, final Type typeOfSrc,
                                         final JsonSerializationContext context) {
                // Byte arrays are written as their length, for example "size : 2048", or "size :
                // null", so file contents never reach the log.
                Object sz = src != null ? src.length : "null";
                return new JsonPrimitive("size : " + sz);
            }
        };
        gsonBuilder.registerTypeAdapter(byte[].class, byteSerializer);
        Gson gson = gsonBuilder.create();
        json = gson.toJson(c);
        return c.getClass().getSimpleName() + ": " + json;
    }

    /**
     * Runs the command immediately on the caller's thread with fresh credentials and broadcasts
     * the intents it returns. Exceptions go to the caller, and nothing is queued here.
     */
    @Override
    public void runCommand(final ICommand c) throws Exception {
        final Credentials credentials = getCurrentCredentials();

        LOG.info("Execute : " + commandToJsonForLogging(c));

        final Intent[] intents = c.execute(getDAO(), webService, credentials);
        if (intents != null) {
            for (int idx = 0; idx < intents.length; idx++) {
                ProgressionService.this.sendBroadcast(intents[idx]);
            }
        }
    }

    /**
     * Runs the commands in list order with one set of credentials, broadcasting each command's
     * intents. The first exception stops the loop, and the remaining commands are not run.
     */
    @Override
    public void runCommands(final List<ICommand> commands) throws Exception {
        final Credentials credentials = getCurrentCredentials();

        for (ICommand c : commands) {
            LOG.info("Execute : " + commandToJsonForLogging(c));
            final Intent[] intents = c.execute(getDAO(), webService, credentials);
            if (intents != null) {
                for (int idx = 0; idx < intents.length; idx++) {
                    ProgressionService.this.sendBroadcast(intents[idx]);
                }
            }
        }
    }

    /**
     * Builds new credentials on each call from the stored UID, the client version and the current
     * outbox count, so every request reports the latest number of queued commands.
     */
    private Credentials getCurrentCredentials() {
        final String uid = getCurrentUid();

        Credentials cr = new Credentials();
        cr.setSessionID(uid);
        cr.setClientVersion(Utils.getClientVersion(this));
        cr.setOutbox(getDAO().getCommandEntriesCount(null));

        return cr;
    }

    /**
     * Fetches the records with this service's proxy, credentials and DAO, splitting the request
     * into TX_BATCH_SIZE chunks.
     */
    @Override
    public ArrayOfRecord getRecords(final ArrayOfRecordRef arrayOfRecordRef, boolean forceUpdate) throws ProgressionWebServiceFault {
        return getRecords(getWebService(), getCurrentCredentials(), getDAO(), arrayOfRecordRef, forceUpdate);
    }

    /**
     * Get records from server.
     *
     * @param webService WebService
     * @param credentials Credentials
     * @param dao ProgressionDao
     * @param arrayOfRecordRef List of Record to fetch
     * @param forceUpdate save the fetched records into the database if true
     * @return List of record
     * @throws ProgressionWebServiceFault
     */
    public static ArrayOfRecord getRecords(ProgressionPortType webService, Credentials credentials, ProgressionDao dao, final ArrayOfRecordRef arrayOfRecordRef, boolean forceUpdate) throws ProgressionWebServiceFault {
        // Null or empty input returns an empty result without calling the server, so callers can
        // pass lists that may be empty.
        if (arrayOfRecordRef == null || arrayOfRecordRef.getRecordRef().isEmpty()) {
            return new ArrayOfRecord();
        }
        List<Record> records = new ArrayList<>();
        int i = 0;
        // Example: 120 refs give slices [0,50), [50,100) and [100,120), three requests in all.
        // toIndex is capped at the list size, so the last slice may be short.
        while (i < arrayOfRecordRef.getRecordRef().size()) {
            // chunk recordRef temporary in a new object
            int toIndex = (i + TX_BATCH_SIZE <= arrayOfRecordRef.getRecordRef().size() ? (i + TX_BATCH_SIZE) : arrayOfRecordRef.getRecordRef().size());
            ArrayOfRecordRef tempArrayOfRecordRef = new ArrayOfRecordRef(arrayOfRecordRef.getRecordRef().subList(i, toIndex));
            i += TX_BATCH_SIZE;

            final GetRecordsRequest req = new GetRecordsRequest();
            req.setCredentials(credentials);
            req.setRecordRefs(tempArrayOfRecordRef);
            LOG.info("getRecords : " + req.toString());
            final ArrayOfRecord recs = webService.getRecords(req).getRecords();

            // With forceUpdate, typed records go through saveTypedRecord, which stores their type
            // and options lists first. Other records are saved directly. Without it nothing is
            // saved and the records are only returned.
            if (forceUpdate) {
                for (Record r : recs.getRecord()) {
                    if (r instanceof TypedRecord) {
                        saveTypedRecord(dao, webService, credentials, (TypedRecord) r);
                    } else {
                        dao.saveRecord(r);
                    }
                }
            }
            records.addAll(recs.getRecord());
        }
        return new ArrayOfRecord(records);
    }

    /**
     * Fetches and saves one record on the thread Utils.run uses, then posts the callback, or the
     * exception callback with the exception, to the activity's UI thread. Either callback may be
     * null and is then skipped.
     */
    @Override
    public void getRecord(final Activity activity, final RecordRef recordRef, final Runnable callback, final ExceptionRunnable exceptionCallback) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                try {
                    getRecord(recordRef);
                    if (callback != null) {
                        activity.runOnUiThread(callback);
                    }
                } catch (final Exception e) {
                    if (exceptionCallback != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exceptionCallback.run(e);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Get one record from server.
     *
     * @param recordRef recordRef
     * @return Record required
     * @throws ProgressionWebServiceFault
     */
    private Record getRecord(final RecordRef recordRef) throws ProgressionWebServiceFault {
        // Fetches one record in a single request and saves it directly, without the type handling
        // that the batch fetch applies to typed records. Faults propagate to the caller.
        final GetRecordRequest req = new GetRecordRequest();
        req.setCredentials(getCurrentCredentials());
        req.setRecordRef(recordRef);
        final Record record = getWebService().getRecord(req).getRecord();
        getDAO().saveRecord(record);
        return record;
    }

    /**
     * Get all record from server.
     *
     * @param arrayOfRecordRef List of record
     * @return List of Record retrieve from server
     */
    private ArrayOfRecord getRecords(final ArrayOfRecordRef arrayOfRecordRef) {
        // Sends all refs in one unchunked request and saves the result. Errors are logged and null
        // is returned, so callers that continue after it do not stop on a failed fetch.
        final GetRecordsRequest req = new GetRecordsRequest();
        req.setCredentials(getCurrentCredentials());
        req.setRecordRefs(arrayOfRecordRef);
        ArrayOfRecord arrayOfRecord = null;
        try {
            arrayOfRecord = getWebService().getRecords(req).getRecords();
            getDAO().saveRecords(arrayOfRecord.getRecord());
        } catch (Exception e) {
            LOG.error("Problem getting records", e);
        }
        return arrayOfRecord;
    }

    /**
     * Get record list from server and put it into database.
     *
     * @param job AsyncJob
     * @param recordType RecordType to fetch
     * @param mode SyncMode
     * @param query clause
     * @param parameters ArrayOfProperty
     * @throws ProgressionWebServiceFault
     */
    private void syncEntities(final AsyncJob job, final RecordType recordType, final SyncMode mode, final String query, final ArrayOfProperty parameters) throws ProgressionWebServiceFault {
        // Pages through a server search for one record type and saves each page. In FULL mode the
        // local rows of that type are removed first. For products, price lists, task types,
        // clients, nodes and resources removeAll gets true; for the other types it gets false.
        if (job != null) {
            job.changeRecordType(recordType);
        }
        if (mode == SyncMode.FULL) {
			if (recordType == RecordType.PRODUCT || recordType == RecordType.PRODUCT_PRICE_LIST
					|| recordType == RecordType.TASK_TYPE || recordType == RecordType.CLIENT
					|| recordType == RecordType.NODE || recordType == RecordType.RESOURCE) {
                getDAO().removeAll(recordType, true);
            } else {
                getDAO().removeAll(recordType, false);
            }
        }
        final SearchRecordsRequest req = new SearchRecordsRequest();
        // fetchTotal makes the first response include the total count, which drives the progress
        // updates.
        req.setFetchTotal(true);
        req.setCredentials(getCurrentCredentials());
        // Set SearchLimit
        final SearchLimit limit = new SearchLimit();
        limit.setCount(BATCH_SIZE);
        limit.setOffset(0);
        req.setLimit(limit);

        req.setRecordType(recordType);
        // Set Query
        req.setQuery(query);
        // Set Parameter
        req.setParameters(parameters);

        Long total = null;
        List<Record> recs;
        int offset = 0;

        // The same request object is reused, and only the limit offset advances between pages.
        do {
            final SearchRecordsResponse resp = getWebService().searchRecords(req);
            // the total is taken from the first response
            recs = resp.getRecords().getRecord();
            if (total == null) {
                total = resp.getTotal();
            }
            getDAO().saveRecords(recordType, mode, recs);
            // On cancel the pages saved so far stay in the database and the remaining pages are
            // skipped.
            if (job != null && job.isCancel()) {
                // Do not synchronise all data if sync schedule cancel
                return;
            }

            // Example: 450 matching records give pages of 200, 200 and 50, with progress at
            // 200/450 and 400/450. The 50-record page ends the loop. At exactly 400 a third
            // request returns 0 and ends it.
            limit.setOffset(limit.getOffset() + BATCH_SIZE);
            offset += recs.size();

            if (offset < total) {
                if (job != null) {
                    job.updateProgress(offset, total);
                }
            }
        } while (recs.size() == BATCH_SIZE);
    }

    /**
     * Builds the URL from the protocol, "://", the server and the fixed service path, then creates
     * the Hessian proxy with this service's class loader. Failures are logged and return null,
     * which login reports as a web-service error.
     */
    private ProgressionPortType getWebService(String server, String protocol) {
        final String webServiceUrl = String.format("%s://%s%s", protocol, server, URL);

        LOG.info("webServiceUrl = " + webServiceUrl);

        try {
            return (ProgressionPortType) proxyFactory.create(ProgressionPortType.class, webServiceUrl, getClassLoader());
        } catch (Exception e) {
            LOG.error("Unable to create Hessian Proxy", e);
        }
        return null;
    }

    /**
     * Returns the cached proxy, or builds and caches one from the stored server and protocol,
     * defaulting to http.
     */
    @Override
    public ProgressionPortType getWebService() {
        if (webService != null) {
            return webService;
        }
        return (webService = getWebService(Utils.getPreference(this, ProgressionPreference.SERVER), Utils.getPreference(this, ProgressionPreference.PROTOCOL, "http")));
    }

    /**
     * Run synchronization thread
     */
    @Override
    public void wakeUpSync() {
        // Wakes the waiting sync thread for an immediate round. The notify runs through Utils.run
        // so the caller does not block on the thread's monitor, and canceled is cleared so the
        // round is not aborted at its first check.
        if (syncThread == null) {
            return;
        }

        LOG.info("wakeUpSync starts ....");
        Utils.run(new Runnable() {
            @Override
            public void run() {
                synchronized (syncThread) {
                    LOG.info("wakeUpSync notify");
                    syncThread.notify();
                    ProgressionService.this.canceled = false;
                    LOG.info("wakeUpSync notified");
                }
            }
        });
    }

    /**
     * fire sync thread.
     *
     * @param force synchronise when everything is already sync.
     */
    private void startSyncThread(final boolean force) {

        // The tick receiver is registered here when missing because stopSyncThread unregisters it.
        if (receiverTimeTick == null) {
            setupTimeTickReceiver();
        }

        // The running flag keeps a second call from starting another thread. stopSyncThread clears
        // it.
        if (running) {
            return;
        }
        running = true;
        // An existing thread is kept, and only canceled is cleared. A new thread gets the force
        // flag and starts its first round at once.
        if (syncThread == null) {
            syncThread = new SyncThread();
            syncThread.force = force;
            this.canceled = false;
            syncThread.start();

        } else {
            this.canceled = false;
        }
    }

    /**
     * stop synchronization thread.
     */
    private void stopSyncThread() {
        // Clears running, unregisters the tick receiver, and detaches and wakes the thread. The
        // thread sees stopped or a null syncThread and exits after its current step, so the stop
        // does not wait for the thread to finish.
        LOG.warn("stopSyncThread");
        if (running) {
            synchronized (ProgressionService.this) {
                // interrupt the processing
                running = false;
            }
        }
        if (receiverTimeTick != null) {
            try {
                unregisterReceiver(receiverTimeTick);
            } catch (Exception e) {
                LOG.error("Problem unregistering broadcast receiver", e);
            }
        }
        this.receiverTimeTick = null;
        // Resetting lastSync to 0 means the next tick after a restart passes the interval test at
        // once.
        lastSync = 0;
        SyncThread thread = syncThread;
        // syncThread is set to null before notifyAll so the woken thread's identity check fails
        // and it leaves its loop.
        syncThread = null;
        if (thread != null) {
            thread.stopped = true;
            synchronized (thread) {
                thread.notifyAll();
            }
        }
    }

    /**
     * execute synchronization.
     *
     * @param force
     * @throws ProgressionWebServiceFault
     */
    private void doSync(final boolean force, final ArrayList<String> tasksUidError) throws ProgressionWebServiceFault {

        // Pulls the user's tasks and brings local data in line. The steps are: page in new tasks,
        // list all task refs, save tasks and collect their clients and nodes, acknowledge receipt,
        // delete local tasks the server no longer lists, fetch tasks missing locally, fetch
        // related records and comments, run a product delta, vacuum, and notify. canceled is
        // checked between steps.
        final ProgressionPortType webService = getWebService();

        ArrayOfRecordRef tempArrayOfRecordRef = new ArrayOfRecordRef();

        // Forced syncs also ask for tasks already sent to this device. Helper tasks are included
        // when the SYNC_TASK_HELPERS setting is "true".
        final GetMyTasksRequest reqTask = new GetMyTasksRequest();
        reqTask.setCredentials(getCurrentCredentials());
        reqTask.setIncludeAlreadySentTasks(force);
        // Set Limit
        final SearchLimit limit = new SearchLimit();
        limit.setCount(TX_BATCH_SIZE);
        reqTask.setLimit(limit);
        reqTask.setIncludeHelperTasks("true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(getDAO().getProfile(false), MobileSetting.SYNC_TASK_HELPERS)));
        List<Record> tasks = new ArrayList<>();

        // Pages of TX_BATCH_SIZE tasks are requested, and the offset advances by the number
        // received. A page with fewer than 50 tasks, or no list, ends the paging.
        while (!canceled) {
            // getMyTasks
            LOG.info("getMyTasks");
            final GetMyTasksResponse respTask = webService.getMyTasks(reqTask);
            reconfigureLogLevel(respTask.isDebugMode());

            List<Record> tasksList = respTask.getTasks().getRecord();
            if (tasksList != null) {
                limit.setOffset(limit.getOffset() + tasksList.size());
                for (Record t : tasksList) {
                    // Server copies of tasks whose queued commands failed are skipped, so they do
                    // not overwrite local changes that have not reached the server.
                    if (!tasksUidError.contains(t.getUID())) {
                        tasks.add(t);
                    }
                }
            }
            // Stop paging once a page is not full
            if (tasksList == null || tasksList.size() != limit.getCount()) {
                break;
            }
        }

        // The same request is reused without a limit and with sent tasks included, so
        // getMyTaskRefs returns references to every task the user should hold.
        reqTask.setIncludeAlreadySentTasks(true);
        // To get all not opened tasks
        reqTask.setLimit(null);

        LOG.info("getMyTaskRefs");

        // recheck if canceled
        if (canceled) {
            LOG.info("sync canceled");
            return;
        }

        List<RecordRef> taskRefList = webService.getMyTaskRefs(reqTask).getTaskRefs().getRecordRef();
        String[] lstOld;
        List<RecordRef> missingTasks;
        boolean alert = false;
        // Alert notifications also need the POPUP_ENABLED setting to be "true".
        boolean popupEnabled = RecordsUtils.getMobileSettingValue(this, MobileSetting.POPUP_ENABLED).equalsIgnoreCase("true");

        // Remember previous notifications count
        final int previousNewTasksNotificationCount = this.newTasksNotificationCount;
        final int previousTasksDeletedNotificationCount = this.tasksDeletedNotificationCount;
        // A forced sync restarts both counts from zero, so its notification shows only what this
        // sync found.
        if (force) {
            this.newTasksNotificationCount = 0;
            this.tasksDeletedNotificationCount = 0;
        }

        if (!tasks.isEmpty()) {
            for (Record recs : tasks) {
                Task t = (Task) recs;

                // recheck if canceled
                if (canceled) {
                    LOG.info("sync canceled");
                    return;
                }

                LOG.info("Saving task: " + t.getCode());
                // innerSaveTask fetches the task's missing type, products, price list and other
                // references before saving it, so the task rows can point to stored records.
                innerSaveTask(webService, getCurrentCredentials(), getDAO(), t);

                // Client and node refs are collected without duplicates and fetched in one batch
                // after all tasks are saved. Refs already stored locally are skipped unless the
                // sync is forced.
                if (t.getClientRef() != null
                        && (force || !getDAO().isRecordExists(t.getClientRef()))
                        && !tempArrayOfRecordRef.getRecordRef().contains(t.getClientRef())) {
                    tempArrayOfRecordRef.getRecordRef().add(t.getClientRef());
                }

                if (t.getNodeRef() != null
                        && (force || !getDAO().isRecordExists(t.getNodeRef()))
                        && !tempArrayOfRecordRef.getRecordRef().contains(t.getNodeRef())) {
                    tempArrayOfRecordRef.getRecordRef().add(t.getNodeRef());
                }

                // Unless the company uses specific fields, getMissingEntityPropGroup adds further
                // refs for this task to the same batch.
                if (!getDAO().isCieUseSpecificField()) {
                    getDAO().getMissingEntityPropGroup(tempArrayOfRecordRef, t);
                }

                // Tasks not yet opened count as new. The alert flag is set when popups are enabled
                // and the task's priority is marked as alert.
                if (isTaskNeedNotify(t)) {
                    newTasksNotificationCount++;
                    notificationTxUid = t.getUID();
                    TaskPriority priority = (TaskPriority) getDAO().get(t.getPriorityRef());
                    if (popupEnabled && priority.isAlert()) {
                        alert = true;
                    }
                }
            }

            // Acknowledge received tasks
            ArrayOfRecordRef tasksRefs = new ArrayOfRecordRef();
            ArrayList<String> uids = new ArrayList<>();
            for (Record task : tasks) {
                tasksRefs.getRecordRef().add(RecordsUtils.createRecordRef(task));
                uids.add(task.getUID());
            }

            // recheck if canceled
            if (canceled) {
                LOG.info("sync canceled");
                return;
            }

            // All received tasks are acknowledged in one command. If the immediate run fails, the
            // command is queued with the task UIDs and sent later by the command loop.
            AcknowledgeTasksCommand command = new AcknowledgeTasksCommand(tasksRefs, AcknowledgeType.RECEIVED);
            try {
                runCommand(command);
                LOG.info("Acknowledged " + tasksRefs.getRecordRef().size() + " tasks");
            } catch (Exception e) {
                LOG.warn("AcknowledgeTasksCommand failed: " + e.toString());
                getDAO().queueCommand(ProgressionService.this, null, command, uids, true);
            }

        }

        // recheck if canceled
        if (canceled) {
            LOG.info("sync canceled");
            return;
        }

        // removeDeletedTasks
        lstOld = getDAO().getAllTaskUids();
        // Each local task UID is looked up in the server's ref list, which costs local × server
        // comparisons. Tasks missing from that list are candidates for deletion.
        for (String uid : lstOld) {
            boolean exist = false;
            for (RecordRef recordRef : taskRefList) {
                if (recordRef.getUID().equals(uid)) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                Task task = getDAO().getTaskByUID(uid);
                // Deletion depends on the task's current workflow step. Below logic id 600 the
                // task is removed and counted. At 600 or above it is removed without counting, and
                // only once a day has passed since the state's time. Example: a state at 10:00
                // Monday with step 700 is kept until 10:00 Tuesday.
                if (task.getId() != null && task.getId() > 0) {
                    if (task.getCurrentState() != null) {
                        WorkflowStep step = (WorkflowStep) getDAO().get(task.getCurrentState().getWorkflowStepRef());
                        Calendar modified = Calendar.getInstance();
                        modified.setTimeInMillis(task.getCurrentState().getDatetime().getTime());
                        modified.add(Calendar.DAY_OF_MONTH, 1);
                        if (step != null && (step.getLogicId() < 600 || !Calendar.getInstance().before(modified))) {
                            if (step.getLogicId() < 600) {
                                tasksDeletedNotificationCount++;
                            }

                            getDAO().removeTask(task);

                            Intent intent = new Intent();
                            intent.setAction("cc.diffusion.progression.android.ACTION_DELETE");
                            intent.addCategory("cc.diffusion.progression.android.OTHER");
                            intent.putExtra("txUID", uid);
                            ProgressionService.this.sendBroadcast(intent);
                        }
                    } else {
                        // A task without a current state is always removed and counted. Each
                        // removal broadcasts ACTION_DELETE with the task UID, so open screens can
                        // react.
                        tasksDeletedNotificationCount++;
                        getDAO().removeTask(task);

                        Intent intent = new Intent();
                        intent.setAction("cc.diffusion.progression.android.ACTION_DELETE");
                        intent.addCategory("cc.diffusion.progression.android.OTHER");
                        intent.putExtra("txUID", uid);
                        ProgressionService.this.sendBroadcast(intent);
                    }
                }
            }
        }

        // process missing tasks
        missingTasks = new ArrayList<>();
        // Refs the server lists but the database lacks are collected. Tasks saved in the first
        // step already exist, so they are not fetched again here.
        for (RecordRef ref : taskRefList) {
            if (!getDAO().isRecordExists(ref)) {
                missingTasks.add(ref);
            }
        }

        if (!missingTasks.isEmpty()) {
            LOG.info("getRecords " + missingTasks.size() + " missingTasks");

            // recheck if canceled
            if (canceled) {
                LOG.info("sync canceled");
                return;
            }

            // The missing tasks are fetched without saving, then each goes through innerSaveTask
            // and the same client, node and notification handling as the first step.
            tasks = getRecords(webService, getCurrentCredentials(), getDAO(), new ArrayOfRecordRef(missingTasks), false).getRecord();
            Date now = new Date();
            for (Record recs : tasks) {
                Task t = (Task) recs;

                // recheck if canceled
                if (canceled) {
                    LOG.info("sync canceled");
                    return;
                }

                LOG.info("Saving task: " + t.getCode());
                innerSaveTask(webService, getCurrentCredentials(), getDAO(), t);

                if (t.getClientRef() != null
                        && (force || !getDAO().isRecordExists(t.getClientRef()))
                        && !tempArrayOfRecordRef.getRecordRef().contains(t.getClientRef())) {
                    tempArrayOfRecordRef.getRecordRef().add(t.getClientRef());
                }

                if (t.getNodeRef() != null
                        && (force || !getDAO().isRecordExists(t.getNodeRef()))
                        && !tempArrayOfRecordRef.getRecordRef().contains(t.getNodeRef())) {
                    tempArrayOfRecordRef.getRecordRef().add(t.getNodeRef());
                }

                if (!getDAO().isCieUseSpecificField()) {
                    getDAO().getMissingEntityPropGroup(tempArrayOfRecordRef, t);
                }

                if (isTaskNeedNotify(t)) {
                    newTasksNotificationCount++;
                    notificationTxUid = t.getUID();
                    TaskPriority priority = (TaskPriority) getDAO().get(t.getPriorityRef());
                    if (popupEnabled && priority.isAlert()) {
                        alert = true;
                    }
                }

                // Each task fetched this way is acknowledged on its own. A failed acknowledgement
                // is queued for the command loop.
                final AcknowledgeTasksCommand c = new AcknowledgeTasksCommand(t, AcknowledgeType.RECEIVED);
                try {
                    runCommand(c);
                } catch (Exception e) {
                    getDAO().queueCommand(ProgressionService.this, null, c, t.getUID(), true);
                }

                // A task with no sent date gets one set to this sync's time, and a failed update
                // is queued the same way.
                if (t.getSent() == null) {
                    final UpdateRecordFieldCommand cmd = new UpdateRecordFieldCommand("sent", RecordFieldType.FIELD, RecordsUtils.createRecordRef(t), now);
                    try {
                        runCommand(cmd);
                    } catch (Exception e) {
                        getDAO().queueCommand(ProgressionService.this, null, cmd, t.getUID(), true);
                    }
                }


            }

        }

        // The collected clients, nodes and property groups are fetched and saved. On a forced sync
        // the primary contacts of the fetched addressed records are queued for the next fetch.
        if (!tempArrayOfRecordRef.getRecordRef().isEmpty()) {
            final ArrayOfRecord fetched = getRecords(webService, getCurrentCredentials(), getDAO(), tempArrayOfRecordRef, true);
            tempArrayOfRecordRef.getRecordRef().clear();
            if (force) {
                // Also fetch the primary contacts of the fetched clients and nodes
                for (Record r : fetched.getRecord()) {
                    if (r instanceof AddressedRecord) {
                        AddressedRecord addressedRecord = (AddressedRecord) r;
                        if (addressedRecord.getPrimaryContactRef() != null) {
                            tempArrayOfRecordRef.getRecordRef().add(addressedRecord.getPrimaryContactRef());
                        }
                    }
                }
            }
        }

        // Contacts referenced locally but absent are added to the queue and fetched in one more
        // batch. An empty queue sends no request.
        tempArrayOfRecordRef.getRecordRef().addAll(getDAO().getMissingContacts());
        getRecords(webService, getCurrentCredentials(), getDAO(), tempArrayOfRecordRef, true);

        // Comments are refreshed only with read permission on TXComment. Local comments of tasks
        // outside steps 600–999 are deleted first, then every comment the server returns for the
        // user's tasks is saved.
        if (getDAO().hasEntityPermission("TXComment", CRUDPermission.read)) {
            // Keep only the comments of tasks whose workflow step logic id is between 600 and 999
            getDAO().getDb().delete(ProgressionDbHelper.TASK_COMMENT, "task_uid NOT IN (SELECT t.uid FROM task AS t LEFT JOIN workflow_step AS s ON t.current_state_step_id = s._id WHERE (s.logic_id between ? and ? ))", new String[]{"600", "999"});
            final GetMyTasksCommentsRequest tasksCommentsReq = new GetMyTasksCommentsRequest();
            tasksCommentsReq.setCredentials(getCurrentCredentials());
            final ArrayOfRecord comments = webService.getMyTasksComments(tasksCommentsReq).getRecords();
            if (comments != null) {
                getDAO().saveRecords(comments.getRecord());
            }
        }

        // The product delta runs through Utils.run so the rest of doSync does not wait for it. It
        // only updates product tables that already hold data.
        Utils.run(new Runnable() {

            @Override
            public void run() {
                Date lastSyncProduct = getLastSyncFromPreference(ProgressionPreference.LAST_PRODUCT_SYNC_IN_SYNC_THREAD);
                // The saved mark is set 2 minutes in the past, and getLastSyncFromPreference takes
                // another 5 minutes off when reading it. The overlap catches server changes made
                // around the time of the previous run.
                final long timestamp = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2);
                try {
                    if (lastSyncProduct != null) {
                        if (!getDAO().isTableEmpty(ProgressionDbHelper.PRODUCT)) {
                            syncEntities(null, RecordType.PRODUCT, SyncMode.QUICK, "removed >= :lastSync", new ArrayOfProperty(Collections.singletonList(new Property("lastSync", lastSyncProduct))));
                        }
                        if (!getDAO().isTableEmpty(ProgressionDbHelper.PRODUCT_PRICE_LIST)) {
                            syncEntities(null, RecordType.PRODUCT_PRICE_LIST, SyncMode.QUICK, "removed >= :lastSync", new ArrayOfProperty(Collections.singletonList(new Property("lastSync", lastSyncProduct))));
                        }
                        if (!getDAO().isTableEmpty(ProgressionDbHelper.PRODUCT_CATEGORY)) {
                            syncEntities(null, RecordType.PRODUCT_CATEGORY, SyncMode.QUICK, "removed >= :lastSync or updated >= :lastSync", new ArrayOfProperty(Collections.singletonList(new Property("lastSync", lastSyncProduct))));
                        }
                    }
                    // The mark is saved even when no earlier mark existed, so the first round
                    // after install only sets the starting point.
                    getDAO().savePreference(ProgressionPreference.LAST_PRODUCT_SYNC_IN_SYNC_THREAD, String.valueOf(timestamp));
                } catch (Exception e) {
                    LOG.error("Problem with synchronization updated product !!!", e);
                }
            }
        });

        // every hour call VACUUM to shrink the database file
        if (lastVacuum + AlarmManager.INTERVAL_HOUR < System.currentTimeMillis()) {
            LOG.debug("START Vacuum");
            getDAO().vacuum();
            lastVacuum = System.currentTimeMillis();
            LOG.debug("END Vacuum");
        }

        // A notification is posted only when a count is positive and changed during this sync, so
        // repeated syncs with nothing new do not post it again.
        if (newTasksNotificationCount > 0 && newTasksNotificationCount != previousNewTasksNotificationCount) {
            notify(NotificationMode.NEW_TASK, newTasksNotificationCount, notificationTxUid, alert);
        }
        if (tasksDeletedNotificationCount > 0 && tasksDeletedNotificationCount != previousTasksDeletedNotificationCount) {
            notify(NotificationMode.OTHER, tasksDeletedNotificationCount, alert);
        }
    }

    /**
     * A task counts as new while its opened date is null.
     */
    private boolean isTaskNeedNotify(Task task) {
        return task.getOpened() == null;
    }

    /**
     * Fetches the task's client, node and attachments, then any missing contacts, before
     * innerSaveTask. Returns what innerSaveTask returns, which is the result of the DAO task save.
     */
    public static boolean saveTask(ProgressionPortType webService, Credentials credentials, ProgressionDao dao, Task t) throws ProgressionWebServiceFault {
        ArrayOfRecordRef ref = new ArrayOfRecordRef();
        if (t.getClientRef() != null) {
            ref.getRecordRef().add(t.getClientRef());
        }
        if (t.getNodeRef() != null) {
            ref.getRecordRef().add(t.getNodeRef());
        }
        if (t.getAttachmentRefs() != null) {
            ref.getRecordRef().addAll(t.getAttachmentRefs().getRecordRef());
        }

        getRecords(webService, credentials, dao, ref, true);
        ref.getRecordRef().clear();
        ref.getRecordRef().addAll(dao.getMissingContacts());
        getRecords(webService, credentials, dao, ref, true);

        return innerSaveTask(webService, credentials, dao, t);
    }

    /**
     * Save task into database with its current state and fetch its missing related records.
     *
     * @param webService WebService
     * @param credentials Credentials
     * @param dao ProgressionDao
     * @param t Task
     * @return the result of the task save in the local database
     * @throws ProgressionWebServiceFault
     */
    private static boolean innerSaveTask(ProgressionPortType webService, Credentials credentials, ProgressionDao dao, Task t) throws ProgressionWebServiceFault {
        // Fetches everything the task refers to that is missing locally, saves the task, then
        // fills in the products, categories, taxes and activities that the saved rows now
        // reference. Each fetch uses forceUpdate, so typed records also get their types.
        boolean typeMissing = false;

        ArrayOfRecordRef ref = new ArrayOfRecordRef();

        // A missing price list is loaded in full, including all prices for the local products,
        // through getProductPriceList.
        if (t.getProductPriceListRef() != null && !dao.isRecordExists(t.getProductPriceListRef())) {
            // Get required priceList
            getProductPriceList(webService, credentials, dao, t.getProductPriceListRef());
        }

        // Product refs of task items are collected without duplicates and only when not already
        // stored.
        if (t.getTaskItemList() != null && t.getTaskItemList().getTaskItems() != null && !t.getTaskItemList().getTaskItems().getRecord().isEmpty()) {
            for (Record r : t.getTaskItemList().getTaskItems().getRecord()) {
                TaskItem i = (TaskItem) r;
                if (i != null && i.getProductRef() != null
                        && !dao.isRecordExists(i.getProductRef())
                        && !ref.getRecordRef().contains(i.getProductRef())) {
                    ref.getRecordRef().add(i.getProductRef());
                }
            }
        }

        // Fetch the task type if missing
        if (!dao.isRecordExists(t.getTypeRef())) {
            ref.getRecordRef().add(t.getTypeRef());
            typeMissing = true;
        } else {
            if (!dao.isRecordExists(t.getPriorityRef())) {
                ref.getRecordRef().add(t.getTypeRef());
            }
        }

        // Products and the task type are fetched in one request.
        if (!ref.getRecordRef().isEmpty()) {
            getRecords(webService, credentials, dao, ref, true);
        }

        // When the task type was just fetched, the options lists of its property definitions that
        // are missing locally are fetched too, so the task's properties can show their choices.
        if (typeMissing) {
            final TaskType type = (TaskType) dao.get(t.getTypeRef());
            final ArrayOfRecordRef refsToFetch = new ArrayOfRecordRef();

            PropertyGroup pg;
            if (type.getPropertyGroups() != null) {
                for (Record rgActivity : type.getPropertyGroups().getRecord()) {
                    pg = (PropertyGroup) rgActivity;
                    if (pg.getPropertyDefinitions() != null) {
                        for (Record rPropertyDefinition : pg.getPropertyDefinitions().getRecord()) {
                            PropertyDefinition propertyDefinition = (PropertyDefinition) rPropertyDefinition;
                            if (propertyDefinition.getOptionsListRef() != null && !dao.isRecordExists(propertyDefinition.getOptionsListRef())) {
                                refsToFetch.getRecordRef().add(propertyDefinition.getOptionsListRef());
                            }
                            if (propertyDefinition.getLocalizableOptionsListRef() != null && !dao.isRecordExists(propertyDefinition.getLocalizableOptionsListRef())) {
                                refsToFetch.getRecordRef().add(propertyDefinition.getLocalizableOptionsListRef());
                            }
                        }
                    }
                }
            }
            if (!refsToFetch.getRecordRef().isEmpty()) {
                // Fetch the missing options lists
                getRecords(webService, credentials, dao, refsToFetch, true);
            }
        }

        // Save resources and required products
        final ArrayOfRecordRef refsToFetch = new ArrayOfRecordRef();

        // The task's resources are fetched every time, even when they are already stored.
        if ((t.getResourceRefs() != null) && (!t.getResourceRefs().getRecordRef().isEmpty())) {
            getRecords(webService, credentials, dao, t.getResourceRefs(), true);
        }

        refsToFetch.getRecordRef().addAll(dao.getMissingRelatedProducts());

        // Time entry activities missing locally are fetched together with the related products in
        // one batch.
        if (t.getTimeEntries() != null) {
            for (Record rTimeEntry : t.getTimeEntries().getRecord()) {
                TimeEntry te = (TimeEntry) rTimeEntry;
                if (dao.get(te.getActivityRef()) == null) {
                    refsToFetch.getRecordRef().add(te.getActivityRef());
                }
            }
        }
        getRecords(webService, credentials, dao, refsToFetch, true);

        refsToFetch.getRecordRef().clear();
        // The stored state is read before saveTask overwrites the task row.
        TaskState taskOldState = dao.getTaskCurrentState(t.getUID());

        boolean taskExists = dao.saveTask(t, true);
        long currentTaskStateId = (taskOldState != null && taskOldState.getId() != null ? taskOldState.getId() : 0);
        // The state is updated when saveTask returns true, or when the incoming state id is at
        // least the stored one. With no stored state the stored id counts as 0. Example: stored
        // 12, incoming 10 and saveTask false, so the stored state is kept.
        if (taskExists || (t.getCurrentState().getId() != null && currentTaskStateId <= t.getCurrentState().getId())) {
            dao.updateTaskState(t);
        }
        // These lookups run after the task save because they find references held by the stored
        // rows.
        refsToFetch.getRecordRef().addAll(dao.getMissingProductsForActivities());
        getRecords(webService, credentials, dao, refsToFetch, true);
        refsToFetch.getRecordRef().clear();
        // Save related products
        refsToFetch.getRecordRef().addAll(dao.getMissingRelatedProducts());
        getRecords(webService, credentials, dao, refsToFetch, true);
        refsToFetch.getRecordRef().clear();
        refsToFetch.getRecordRef().addAll(dao.getMissingProductCategoriesInProducts());
        getRecords(webService, credentials, dao, refsToFetch, true);
        refsToFetch.getRecordRef().clear();

        // Each pass fetches the parents of stored categories that are missing, so a hierarchy is
        // climbed one level per pass. Example: C with parent B with parent A gives B in pass 1, A
        // in pass 2, and pass 3 finds nothing and stops.
        do {
            // Missing parent product category
            refsToFetch.getRecordRef().addAll(dao.getMissingProductCategoriesInProductCategories());
            if (refsToFetch.getRecordRef().isEmpty()) {
                break;
            } else {
                getRecords(webService, credentials, dao, refsToFetch, true);
                refsToFetch.getRecordRef().clear();
            }
        } while (true);

        // Tax configs are fetched before taxes because the missing taxes are read from the stored
        // tax configs.
        refsToFetch.getRecordRef().addAll(dao.getMissingTaxConfig());
        getRecords(webService, credentials, dao, refsToFetch, true);
        refsToFetch.getRecordRef().clear();
        refsToFetch.getRecordRef().addAll(dao.getMissingTaxes());
        getRecords(webService, credentials, dao, refsToFetch, true);

        return taskExists;
    }


    /**
     * Save TypedRecord object into database and need his type.
     *
     * @param dao ProgressionDao
     * @param webService WebService
     * @param credentials Credentials
     * @param r TypedRecord
     * @throws ProgressionWebServiceFault
     */
    public static void saveTypedRecord(ProgressionDao dao, ProgressionPortType webService, Credentials credentials, TypedRecord r) throws ProgressionWebServiceFault {
        // Ensures the record's type and related records are stored before the record itself is
        // saved.
        saveType(dao, webService, credentials, r);
        dao.saveRecord(r);
    }

    /**
     * Ensure that its type is present before saving Typed Record.
     *
     * @param dao ProgressionDao
     * @param webService WebService
     * @param credentials Credentials
     * @param r TypedRecord
     * @throws ProgressionWebServiceFault
     */
    public static void saveType(ProgressionDao dao, ProgressionPortType webService, Credentials credentials, TypedRecord r) throws ProgressionWebServiceFault {
        // Does nothing when the record has no type ref or its type is not persisted locally.
        // Otherwise a missing type is fetched, then the options lists of its property definitions
        // that are missing.
        if (r.getTypeRef() != null && dao.isRecordTypePersisted(r.getTypeRef().getType())) {
            ArrayOfRecordRef ref = new ArrayOfRecordRef();
            boolean typeMissing = false;
            // Fetch the type if missing
            if (!dao.isRecordExists(r.getTypeRef())) {
                ref.getRecordRef().add(r.getTypeRef());
                typeMissing = true;
            }

            if (!ref.getRecordRef().isEmpty()) {
                getRecords(webService, credentials, dao, ref, true);
            }

            final ArrayOfRecordRef refsToFetch = new ArrayOfRecordRef();
            if (typeMissing) {
                final cc.diffusion.progression.ws.mobile.base.Type type = (cc.diffusion.progression.ws.mobile.base.Type) dao.get(r.getTypeRef());

                PropertyGroup pg;
                if (type.getPropertyGroups() != null) {
                    for (Record rgActivity : type.getPropertyGroups().getRecord()) {
                        pg = (PropertyGroup) rgActivity;
                        if (pg.getPropertyDefinitions() != null) {
                            for (Record rPropertyDefinition : pg.getPropertyDefinitions().getRecord()) {
                                PropertyDefinition propertyDefinition = (PropertyDefinition) rPropertyDefinition;
                                if (propertyDefinition.getOptionsListRef() != null && !dao.isRecordExists(propertyDefinition.getOptionsListRef())) {
                                    refsToFetch.getRecordRef().add(propertyDefinition.getOptionsListRef());
                                }
                                if (propertyDefinition.getLocalizableOptionsListRef() != null && !dao.isRecordExists(propertyDefinition.getLocalizableOptionsListRef())) {
                                    refsToFetch.getRecordRef().add(propertyDefinition.getLocalizableOptionsListRef());
                                }
                            }
                        }
                    }
                }
            }

            // Clients also get their tax config and price list fetched when they are not stored,
            // in the same request as the options lists.
            if (r instanceof Client) {
                final Client client = (Client) r;
                if (client.getTaxConfigRef() != null) {
                    if (dao.get(client.getTaxConfigRef()) == null) {
                        refsToFetch.getRecordRef().add(client.getTaxConfigRef());
                    }
                }

                if (client.getProductPriceListRef() != null) {
                    // Save related PriceList
                    if (dao.get(client.getProductPriceListRef()) == null) {
                        refsToFetch.getRecordRef().add(client.getProductPriceListRef());
                    }
                }
            }

            if (!refsToFetch.getRecordRef().isEmpty()) {
                // Fetch the missing related records
                getRecords(webService, credentials, dao, refsToFetch, true);
            }
        }
    }

    /**
     * get service DAO
     *
     * @return service.dao
     */
    private ProgressionDao getDAO() {
        // Each call returns the DAO that ProgressionDao.getInstance supplies for this context.
        return ProgressionDao.getInstance(this);
    }

    /**
     * getService is package-private, so only code in this package can reach the service instance
     * through the binder.
     */
    public class ProgressionServiceBinder extends Binder {
        IProgressionService getService() {
            // Return this instance of LocalService so clients can call public methods
            return ProgressionService.this;
        }
    }

    /**
     * Resets the counter of the given mode and removes its notification. Any mode other than OTHER
     * counts as NEW_TASK, which also clears notificationTxUid.
     */
    @Override
    public void cancelNotification(final NotificationMode mode) {
        // Reset notification count
        if (mode == NotificationMode.OTHER) {
            this.tasksDeletedNotificationCount = 0;
        } else {
            this.newTasksNotificationCount = 0;
            this.notificationTxUid = null;
        }
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(mode == NotificationMode.NEW_TASK ? NOTIFICATION_ID_NEW_TASK : NOTIFICATION_ID_DELETE_TASK);
    }

    /**
     * Posts a notification without a task UID. It is used for deleted tasks, which open the task
     * list.
     */
    @Override
    public void notify(NotificationMode mode, int count, boolean alert) {
        this.notify(mode, count, null, alert);
    }

    /**
     * Posts or replaces the notification for one mode. A single new task opens TaskActivity for
     * that UID. Several new tasks or any deletions open the list screen chosen by
     * getNotificationIntent. Other modes return without posting.
     */
    @Override
    public void notify(NotificationMode mode, int count, String txUid, boolean alert) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final String appName = getString(R.string.appName);
        final String txGroupBy = RecordsUtils.getMobileSettingValue(this, MobileSetting.TX_GROUP_BY);
        String text;
        PendingIntent contentIntent;
        Intent i;

        if (mode == NotificationMode.NEW_TASK) {
            text = String.format(getString(R.string.notificationNewTask), count);
            // With more than one new task no single task can be opened, so notificationTxUid is
            // cleared.
            if (count == 1) {
                i = new Intent(this, TaskActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("txUID", txUid);
            } else {
                this.notificationTxUid = null;
                i = getNotificationIntent(txGroupBy);
            }
        } else if (mode == NotificationMode.OTHER) {
            text = String.format(getString(R.string.notificationDeleteTask), count);
            i = getNotificationIntent(txGroupBy);
        } else {
            // Not handled yet
            return;
        }
        // The intent is tied to this app's package so it resolves only to its own activities.
        i.setPackage("cc.diffusion.progression.android");

        // The alert channel has its own id because a channel's importance and vibration are fixed
        // once it is created.
        final String basicChannelId = getClass().getSimpleName() + "-notify";
        String channelId = (alert ? basicChannelId + "-alert" : basicChannelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(channelId, alert ? NotificationManager.IMPORTANCE_MAX : NotificationManager.IMPORTANCE_HIGH);
        }

        // API 23 and later get an immutable PendingIntent. FLAG_UPDATE_CURRENT refreshes the
        // extras, such as txUID, of an earlier intent with request code 0.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        contentIntent = PendingIntent.getActivity(this, 0, i, flag);

        // createNotification cancels every notification first, so posting one mode also removes
        // the other mode's notification.
        notification = createNotification(appName, text, contentIntent, mode, channelId);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        boolean isVibrate = Utils.getSharedPreferenceBoolean(this, ProgressionPreference.NOTIFICATION_VIBRATE, true);

        // On devices before API 26 vibration, sound and lights come from these notification
        // fields. On newer ones the channel settings apply.
        if (alert && isVibrate) {
            notification.vibrate = new long[]{
                    100, // Sleep for 100 millisecond
                    200, // Vibrate for 200 milliseconds
                    100, // Sleep for 100 millisecond
                    500};// Vibrate for 500 milliseconds
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Notification sound = " + Utils.getSharedPreference(this, ProgressionPreference.NOTIFICATION_SOUND, null));
        }

        // A custom sound preference is used as is. Otherwise the platform default sound is
        // requested.
        String CUSTOM_SOUND = Utils.getSharedPreference(this, ProgressionPreference.NOTIFICATION_SOUND, null);
        if (!GenericValidator.isBlankOrNull(CUSTOM_SOUND)) {
            notification.sound = Uri.parse(CUSTOM_SOUND);
        } else {
            notification.defaults = Notification.DEFAULT_SOUND;
        }

        // The LED blinks 500 ms on and 500 ms off, and the notification disappears once tapped.
        notification.ledARGB = 0xFF00853F;
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        notification.ledOnMS = 500; //Set led blink
        notification.ledOffMS = 500; //Set led blink

        if (LOG.isDebugEnabled()) {
            LOG.debug("createNotification : " + mode.toString() + " " + count);
        }
        try {
            notificationManager.notify(mode == NotificationMode.NEW_TASK ? NOTIFICATION_ID_NEW_TASK : NOTIFICATION_ID_DELETE_TASK, notification);
        } catch (Exception e) {
            LOG.error("Unable to send notification", e);
        }
    }

    /**
     * Returns the custom notification sound from preferences, or null when none is set, in which
     * case the channel keeps the default sound.
     */
    private Uri getSound() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Notification sound = " + Utils.getSharedPreference(this, ProgressionPreference.NOTIFICATION_SOUND, null));
        }

        String CUSTOM_SOUND = Utils.getSharedPreference(this, ProgressionPreference.NOTIFICATION_SOUND, null);
        if (!GenericValidator.isBlankOrNull(CUSTOM_SOUND)) {
            return Uri.parse(CUSTOM_SOUND);
        }

        return  null;
    }

    /**
     * Get Notification Intent depending on configuration.
     *
     * @param txGroupBy Transaction group by
     * @return Transaction Intent
     */
    protected Intent getNotificationIntent(final String txGroupBy) {
        // In calendar mode the main screen opens. With a group-by setting the grouped list opens
        // with that key. Otherwise the list of open tasks opens.
        Intent i;
        if (RecordsUtils.isTasksCalendarMode(this)) {
            i = new Intent(this, MainActivity.class);
        } else if (!GenericValidator.isBlankOrNull(txGroupBy)) {
            i = new Intent(this, TasksGroupByActivity.class);
            i.putExtra("groupBy", txGroupBy);
        } else {
            i = new Intent(this, TasksActivity.class);
            i.putExtra("closedTasks", false);
        }
        return i;
    }

    /**
     * return time in ms between 2 synchronisation depending on settings.
     *
     * @return period of time between 2 synchronisation.
     */
    private long getWaitTime() {
        // Without a stored profile the interval is 15 minutes.
        if (getDAO().getProfile(false) == null) {
            // login required
            return AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        }

        Calendar start = Utils.parseTime(RecordsUtils.getMobileSettingValue(getDAO().getProfile(false), MobileSetting.SYNC_ACTIVE_RANGE_START));
        final Calendar end = Utils.parseTime(RecordsUtils.getMobileSettingValue(getDAO().getProfile(false), MobileSetting.SYNC_ACTIVE_RANGE_END));
        // A range that crosses midnight is handled by moving the end to the next day. Example:
        // start 22:00 and end 06:00, so end becomes 06:00 the next day.
        if (start.compareTo(end) > 0) {
            end.add(Calendar.DATE, 1);
        }
        // The settings hold minutes. Example: an active setting of "5" gives 5 × 60 × 1000 =
        // 300000 ms while inside the range, and the quiet setting applies outside it.
        final long activeInterval = Long.parseLong(RecordsUtils.getMobileSettingValue(getDAO().getProfile(false), MobileSetting.SYNC_ACTIVE_INTERVAL)) * 60 * 1000;
        final long quietInterval = Long.parseLong(RecordsUtils.getMobileSettingValue(getDAO().getProfile(false), MobileSetting.SYNC_QUIET_INTERVAL)) * 60 * 1000;

        // Check if now is included in the range between the start and the end times
        return Utils.isDateInRange(start, end) ? activeInterval : quietInterval;
    }

    // Overriden to return START_STICKY
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    /**
     * Callback for exceptions.
     */
    public interface ExceptionRunnable {
        /**
         * Receives the exception from the asynchronous getRecord, run on the activity's UI thread.
         */
        public void run(Exception e);
    }

    /**
     * Clears the UID first, broadcasts ACTION_LOGOUT with category INVALID_SESSION, then runs
     * logout(). With the UID gone, logout skips the server request and performs only the local
     * cleanup.
     */
    @Override
    public void manageInvalidSession() {
        LOG.warn("Invalid session exception caught. Clearing database !");
        // Clear current uid
        Utils.savePreference(this, ProgressionPreference.UID, null);

        Intent intent = new Intent();
        intent.setAction("cc.diffusion.progression.android.ACTION_LOGOUT");
        intent.addCategory("cc.diffusion.progression.android.INVALID_SESSION");
        ProgressionService.this.sendBroadcast(intent);
        logout();
    }

    /**
     * Returns the UID of the single pending new task, or null when none or several are pending.
     */
    @Override
    public String getNotificationTxUid() {
        return this.notificationTxUid;
    }

    /**
     * Get static and offline print file by browsing print.html static file
     *
     * @param job AsyncJob
     */
    private void getStaticOfflinePrintFiles(final AsyncJob job) {
        // Downloads print.html into the static directory, collecting the script files it
        // references, then downloads each collected file into the same directory.
        job.showDialog("Init: Offline print files");

        List<String> filesToFetch = new ArrayList<>();

        Utils.getTextFileFromWeb(this, "print.html", "static/offlinePrint", Utils.getStaticDirectory(this), new StaticLineProcessor(filesToFetch));
        if (!filesToFetch.isEmpty()) {
            // fetch the referenced script files
            for (String fileToFetch : filesToFetch) {
                Utils.getTextFileFromWeb(this, fileToFetch, "static/offlinePrint", Utils.getStaticDirectory(this), null);
            }
        }
    }

    /**
     * Rewrites each line of print.html as it is stored. Script paths are turned into file URLs
     * pointing to the static directory, and their file names are collected for download.
     */
    private class StaticLineProcessor implements LineProcessor {

        List<String> filesToFetch;

        public StaticLineProcessor(List<String> filesToFetch) {
            this.filesToFetch = filesToFetch;
        }

        @Override
        public String processLine(String line) {
            // Only lines containing both "script" and "static/" are changed. Any other line is
            // returned unchanged.
            if (line.indexOf("script") > -1) {
                if (line.indexOf("static/") > -1) {
                    // Example: `<script src="/static/offlinePrint/print.js">` becomes a file URL
                    // in the static directory. Splitting on quotes gives the path as the second
                    // element, and its last segment "print.js" is added to the list.
                    line = line.replace("/static/offlinePrint/", "file://" + Utils.getStaticDirectoryName(ProgressionService.this));
                    if (line.indexOf("\"") > -1) {
                        String[] matches = line.split("\"");
                        String match = matches[1];
                        if (match.indexOf('/') > -1) {
                            filesToFetch.add(match.substring(match.lastIndexOf('/') + 1));
                        } else {
                            filesToFetch.add(match);
                        }
                    }
                }
            }
            return line;
        }
    }

    /**
     * Every mode uses the same small icon.
     */
    private int getNotificationIcon(NotificationMode mode) {
        return R.drawable.icon_silhouette;
    }

    /**
     * Clears all current notifications, then builds an auto-cancelling notification with the app
     * name as title, the given text, the tap intent and the app colour on the given channel.
     */
    private Notification createNotification(String appName, String text, PendingIntent contentIntent, NotificationMode mode, String channelId) {
        LOG.info("createNotification : " + channelId);

        // Cancel all notification
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (Exception e) {
            LOG.error(e);
        }

        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle(appName)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setSmallIcon(getNotificationIcon(mode))
                .setColor(getResources().getColor(R.color.plive))
                .setColor(getResources().getColor(R.color.plive))
                .setAutoCancel(true)
                .build();
    }

    /**
     * Search products and load it on database.
     *
     * @param search String to search by text
     * @param productCategory ProductCategory to search by category
     * @param productPriceList RecordRef of PriceList to search by price list
     * @param barcodeScanning true when the search text comes from a barcode scan
     * @param searchLimit SearchLimit
     * @return SearchRecordsResponse
     * @throws ProgressionWebServiceFault
     */
    @Override
    public SearchRecordsResponse searchProducts(String search, ProductCategory productCategory, RecordRef productPriceList, boolean barcodeScanning, SearchLimit searchLimit) throws ProgressionWebServiceFault {
        // Searches products on the server by text, category, price list and barcode flag, and
        // saves the results as a quick sync, so existing rows are updated rather than the table
        // cleared. The records they reference but that are missing locally are then fetched, and
        // the server response is returned unchanged.
        final SearchProductsRequest recordsReqFilter = new SearchProductsRequest();
        recordsReqFilter.setCredentials(getCurrentCredentials());
        recordsReqFilter.setSearchText(search);
        if (productCategory != null) {
            recordsReqFilter.setProductCategoryId(productCategory.getId());
        }
        if (productPriceList != null) {
            recordsReqFilter.setProductPriceListId(productPriceList.getId());
        }
        recordsReqFilter.setBarcodeScanning(barcodeScanning);
        recordsReqFilter.setLimit(searchLimit);
        recordsReqFilter.setTimestamp(System.currentTimeMillis());
        final SearchRecordsResponse records = getWebService().searchProducts(recordsReqFilter);
        getDAO().saveRecords(RecordType.PRODUCT, SyncMode.QUICK, records.getRecords().getRecord());
        getMissingRelatedData(RecordType.PRODUCT);
        return records;
    }


    /**
     * Get last sync of a preference and return it.
     *
     * @param sharedPreference ProgressionPreference the preference
     * @return Date the date of last sync
     */
    private Date getLastSyncFromPreference(ProgressionPreference sharedPreference) {
        // Reads a millisecond timestamp from the DAO preferences and returns it minus 5 minutes.
        // Missing or non-numeric values return null, which callers treat as never synced. Example:
        // "600000" gives a date at 300000 ms.
        Calendar lastSync = null;
        final String pref = getDAO().getPreference(sharedPreference, null);
        if (GenericValidator.isLong(pref)) {
            lastSync = Calendar.getInstance();
            lastSync.setTimeInMillis(Long.parseLong(pref));
            lastSync.add(Calendar.MINUTE, -5);
            return lastSync.getTime();
        }
        return null;
    }

    /**
     * Get all missing data that is related to a recordType.
     *
     * @param recordType RecordType
     * @throws ProgressionWebServiceFault
     */
    private void getMissingRelatedData(final RecordType recordType) throws ProgressionWebServiceFault {
        // Only PRODUCT has related data. It covers products, related products, product types,
        // price lists, categories and tax configs, each fetched in its own batched request. Any
        // other type does nothing.
        switch (recordType) {
            case PRODUCT:
                getMissingRecords(getDAO().getMissingProducts());
                getMissingRecords(getDAO().getMissingRelatedProducts());
                getMissingRecords(getDAO().getMissingProductTypes());
                getMissingRecords(getDAO().getMissingProductPriceLists());
                getMissingRecords(getDAO().getMissingProductCategoriesInProducts());
                getMissingRecords(getDAO().getMissingTaxConfig());
                break;
            default:
                break;
        }
    }

    /**
     * Reconfigure the log level.
     *
     * @param isDebug boolean
     */
    private void reconfigureLogLevel(boolean isDebug) {
        // Debug logging is on when the server asks for it or the server is not production. The
        // preference is written and logging reconfigured only when that value differs from the
        // stored one. Example: stored "false" with debug requested saves "true".
        String preference = Utils.getPreference(this, ProgressionPreference.LOG_DEBUG);
        boolean actualValue = Boolean.parseBoolean(preference), newValue = (isDebug || !((Progression) getApplication()).isProductionServer());
        if (actualValue == newValue) {
            return;
        }

        LOG.info("New log level : " + (newValue ? "DEBUG" : "INFO"));
        Utils.savePreference(this, ProgressionPreference.LOG_DEBUG, String.valueOf(newValue));
        ((Progression) getApplication()).reconfigureLog();
    }

    /**
     * Return the Credentials object based on the LoginCommand object.
     *
     * @param loginCommand LoginCommand with username and password
     * @return Credentials
     */
    private Credentials getCredentialsFromLoginCommand(LoginCommand loginCommand) {
        // Builds login credentials from the user's username and password with device id "Android"
        // and the client version. No session id is set yet; login copies it in after the response.
        final Credentials cr = new Credentials();
        cr.setUsername(loginCommand.getUsername());
        cr.setPassword(loginCommand.getPassword());
        cr.setDeviceID("Android");
        cr.setClientVersion(Utils.getClientVersion(this));
        if (LOG.isDebugEnabled()) {
            LOG.debug(cr.getClientVersion());
        }
        return cr;
    }
}
