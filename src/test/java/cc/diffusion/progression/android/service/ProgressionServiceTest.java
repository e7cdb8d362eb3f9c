/*
 * Robolectric tests that drive the app's background sync against the in-process server that
 * AppHost starts, whose StubStore the tests change directly to act as the dispatcher. setUp puts
 * two sync settings of "0" into the logged-in user's mobile profile before any login, and tearDown
 * stops the host. Each test moves the sync forward by broadcasting ACTION_TIME_TICK and polling
 * with AppHost.waitFor. It then checks the outcome in the shadow NotificationManager, the local
 * ProgressionDao, the server-side Task records or the latest AlertDialog. Tests that watch
 * notifications start from loginAndSeeTasks, so the notification list is empty before the event
 * under test.
 */
package cc.diffusion.progression.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.LoginActivity;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;

@RunWith(ProgressionTestRunner.class)
public class ProgressionServiceTest {

    /**
     * Built fresh for each test in setUp; it holds the server that the store comes from and the
     * screens that login opens.
     */
    private AppHost host;
    /**
     * The server's live data. Records changed here are what the app's next sync receives, and the
     * fields the server sets show what the app sent.
     */
    private StubStore store;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        store = host.server.getStore();
        // the server's sync settings: no wait between two background syncs
        for (MobileSetting interval : new MobileSetting[] {MobileSetting.SYNC_ACTIVE_INTERVAL, MobileSetting.SYNC_QUIET_INTERVAL}) {
            // Added to the user's profile before login, so the app gets these settings from its
            // first sync.
            store.getUser(AppHost.USER).getProfile().getMobileConf().getMobileSettings().getProperty().add(new Property(interval.getName(), "0"));
        }
    }

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so the next test's AppHost starts fresh.
        host.stop();
    }

    /** The clock's minute tick: it wakes the background sync, whose wait (none here) is over. */
    private static void tick() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The condition holds at once, so nothing here is polled for. Unlike ticksUntil, this
        // sends exactly one tick, and callers then assert on its effects.
        AppHost.waitFor(() -> true);
    }

    /** Lets the clock tick until the condition holds. */
    private static void ticksUntil(BooleanSupplier condition) {
        AppHost.waitFor(() -> {
            // Another tick goes out on every poll, before the condition is checked, so a sync that
            // needs more than one wake-up still gets one.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            return condition.getAsBoolean();
        });
    }

    /** Sets the device's active network (null: none). */
    private static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read before the change and returned, so a test can go offline and later put back the
        // same network (offlineQueueIsSentOnNextSync does this).
        NetworkInfo previous = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(network);
        return previous;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Logs in, waits for the first sync (it notifies the user's three new tasks) and looks at the task list. */
    private MainActivity loginAndSeeTasks() {
        MainActivity main = host.login();
        // The first sync's notification appears before the task list is opened; waiting for it
        // keeps that first sync from notifying after the list has cleared it.
        AppHost.waitFor(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        AppHost.clickMainMenu(main, R.string.tasks);
        AppHost.next(TasksActivity.class);
        // Opening the task list takes the notifications away. After this, any notification a test
        // sees comes from a later sync.
        AppHost.waitFor(() -> shadowOf(notifications()).getAllNotifications().isEmpty());
        return main;
    }

    /** A task dispatched to the technician on the server. */
    private Task dispatch(String code) {
        // Each test expects one dispatched task per call, and the code it passes is what later
        // lookups (getTaskUid, openTask, the activity title) search for.
        Task task = new Task();
        task.setCode(code);
        task.setSummary("Check the boiler");
        task.setTypeRef(store.refOf(store.get(RecordType.TASK_TYPE, 1L)));
        task.setPriorityRef(store.refOf(store.get(RecordType.TASK_PRIORITY, 1L)));
        // Only the id (10) is set on this reference; the others come from store.refOf. Id 10 is
        // the technician whose sync must bring the task.
        task.setHumanResourceRef(new RecordRef(RecordType.HUMAN_RESOURCE, null, 10L, null));
        task.setClientRef(store.refOf(store.get(RecordType.CLIENT, 1L)));
        TaskState state = new TaskState();
        // Step 11 and the current time give the task a current state.
        state.setWorkflowStepRef(store.refOf(store.get(RecordType.WORKFLOW_STEP, 11L)));
        state.setDatetime(new Date());
        task.setCurrentState(state);
        // The tests poll fields of the returned object (getReceived, and later setPriorityRef on
        // it), so it must be the record the server keeps and updates.
        return (Task) store.add(task);
    }

    /** The background sync brings, acknowledges and notifies a newly dispatched task; the notification opens it. */
    @Test
    public void backgroundSyncBringsNewTaskAndNotifiesIt() {
        MainActivity main = loginAndSeeTasks();
        NotificationManager nm = notifications();
        Task task = dispatch("SC000009");

        // Several ticks may be needed before the sync that brings the task has run and notified
        // it.
        ticksUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertNotNull(ProgressionDao.getInstance(main).getTaskUid("SC000009"));
        // The server marks the task received once the app acknowledges it; this may land after the
        // notification, hence a separate wait.
        AppHost.waitFor(() -> task.getReceived() != null);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The content text is notificationNewTask formatted with 1, since exactly one new task
        // came in this sync.
        assertEquals(String.format(main.getString(R.string.notificationNewTask), 1), shadowOf(notification).getContentText().toString());

        // The notification's PendingIntent must open TaskActivity. Building the activity from its
        // saved intent checks that the intent carries enough to load the new task (its summary).
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TaskActivity.class.getName(), open.getComponent().getClassName());
        TaskActivity opened = Robolectric.buildActivity(TaskActivity.class, open).setup().get();
        assertEquals("Check the boiler", ((TextView) opened.findViewById(R.id.txtSummary)).getText().toString());

        // back on the task list (it takes the notification away), the next task's notification opens that task
        AppHost.clickMainMenu(main, R.string.tasks);
        AppHost.next(TasksActivity.class);
        AppHost.waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty());
        // Second round: the list is empty again, so the next notification can only come from
        // SC000010.
        dispatch("SC000010");
        ticksUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The title being SC000010 and not SC000009 shows the newest notification opens its own
        // task, not the one opened before.
        assertEquals("SC000010", Robolectric.buildActivity(TaskActivity.class, open).setup().get().getTitle().toString());
    }

    /** A task dispatched with a priority the server added after the login: the sync brings the priority with it, and the task shows it. */
    @Test
    public void backgroundSyncBringsTaskWithNewPriority() {
        MainActivity main = loginAndSeeTasks();
        TaskPriority emergency = new TaskPriority();
        emergency.setIndex(9);
        emergency.setLabel("Emergency");
        emergency.setColor("#f44336");
        // The server's Hessian handler locks the same store. Holding the lock means no sync sees
        // the new priority without the task pointing at it, or before reindex.
        synchronized (store) {
            ((TaskType) store.get(RecordType.TASK_TYPE, 1L)).getPriorities().getRecord().add(emergency);
            store.reindex();
            // This replaces the priority 1 reference that dispatch set, so the task points at the
            // priority the app has never received.
            dispatch("SC000009").setPriorityRef(store.refOf(emergency));
        }

        ticksUntil(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        TaskActivity task = AppHost.openTask(main, "SC000009");
        // The label can only show if the sync brought the new priority record along with the task.
        assertEquals("Emergency", ((TextView) task.findViewById(R.id.txtPriority)).getText().toString());
    }

    /** Offline queue: what a screen queues without network stays in the outbox and goes with the next sync. */
    @Test
    public void offlineQueueIsSentOnNextSync() {
        MainActivity main = host.login();
        ProgressionDao dao = ProgressionDao.getInstance(main);
        // SC000002 comes from the first sync; it must be local before the task screen can be
        // opened offline.
        AppHost.waitFor(() -> dao.getTaskUid("SC000002") != null);
        // The online network is kept so it can be put back unchanged.
        NetworkInfo online = setNetwork(null);
        // Opening the task is what this test expects to queue a command; the server-side record
        // checked next is that task, id 2.
        AppHost.openTask(main, "SC000002");
        Task stored = (Task) store.get(RecordType.TASK, 2L);
        // One sync attempt without a network; the queued command must survive it.
        tick();
        assertTrue(dao.hasCommandEntry(null));
        // The server has not seen the task opened, so nothing was sent.
        assertNull(stored.getOpened());

        setNetwork(online);
        // Back online, ticks go on until a sync has delivered the queued command and the server
        // has set the opened time.
        ticksUntil(() -> stored.getOpened() != null);
        // The outbox empties only after the send, which may come after the server's change, so it
        // has its own wait.
        AppHost.waitFor(() -> !dao.hasCommandEntry(null));
    }

    /** Expired session: a sync answered INVALID_SESSION ends the session and the open screen sends to the login. */
    @Test
    public void expiredSessionSendsBackToLogin() {
        MainActivity main = loginAndSeeTasks();
        // Ends on the server the session whose UID the app stored at login, so the app's next sync
        // call is refused.
        store.closeSession(Utils.getPreference(main, ProgressionPreference.UID));

        // Another dialog could be the latest one, so the message must match invalidSession as well
        // as exist.
        ticksUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.invalidSession).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The stored session UID is cleared by then; the default of null is what is read back.
        assertNull(Utils.getPreference(main, ProgressionPreference.UID, null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog cannot be cancelled, so the positive button is the only way on.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        // After the click the app goes through MainActivity and then on to LoginActivity, in that
        // order.
        AppHost.next(MainActivity.class);
        AppHost.next(LoginActivity.class);
    }
}
