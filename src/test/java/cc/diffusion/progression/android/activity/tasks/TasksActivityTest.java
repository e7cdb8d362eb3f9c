package cc.diffusion.progression.android.activity.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

@RunWith(ProgressionTestRunner.class)
public class TasksActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        grantPermissions();
    }

    /** The user has granted what the screens ask for, so no permission prompt opens. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The codes a task list shows, top to bottom. */
    public static List<String> codes(ListView list) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            codes.add((String) ((HashMap<?, ?>) list.getAdapter().getItem(i)).get("label1"));
        }
        return codes;
    }

    /** Sets a mobile setting of the technician's profile on the server (before the login loads it). */
    public static void setMobileSetting(AppHost host, String name, String value) {
        host.server.getStore().getUser(AppHost.USER).getProfile().getMobileConf().getMobileSettings().getProperty()
                .add(new Property(name, value));
    }

    /** Logs in and waits for the first sync to bring the technician's tasks. */
    public static MainActivity loginAndSync(AppHost host) {
        MainActivity main = host.login();
        ProgressionDao dao = ProgressionDao.getInstance(main);
        AppHost.waitFor(() -> dao.getTaskUid("SC000003") != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main); // back on the main screen
        shadowOf(main.getApplication()).clearNextStartedActivities();
        return main;
    }

    private TasksActivity openTasks() {
        AppHost.clickMainMenu(loginAndSync(host), R.string.tasks);
        return AppHost.next(TasksActivity.class);
    }

    /** The code of the task the started TaskActivity shows. */
    private static String openedTaskCode() {
        return AppHost.next(TaskActivity.class).getTask().getCode();
    }

    /** A task state at this workflow step, from now. */
    static TaskState state(StubStore store, long stepId) {
        TaskState state = new TaskState();
        state.setWorkflowStepRef(store.refOf(store.get(RecordType.WORKFLOW_STEP, stepId)));
        state.setDatetime(new Date());
        return state;
    }

    /** The main menu's Tasks entry opens the list of my open tasks, in appointment order. */
    @Test
    public void tasksEntryListsMyOpenTasks() {
        TasksActivity tasks = openTasks();
        assertEquals(List.of("SC000001", "SC000002", "SC000003"), codes(tasks.findViewById(R.id.tasksList)));
    }

    /** Closed tasks: the Completed tasks entry lists the completed task only, and the task list no longer shows it. */
    @Test
    public void completedTasksEntryListsClosedTasksOnly() {
        StubStore store = host.server.getStore();
        ((Task) store.get(RecordType.TASK, 3L)).setCurrentState(state(store, 14L));
        MainActivity main = loginAndSync(host);

        AppHost.clickMainMenu(main, R.string.completedTasks);
        TasksActivity completed = AppHost.next(TasksActivity.class);
        assertEquals(List.of("SC000003"), codes(completed.findViewById(R.id.tasksList)));
        assertEquals(main.getString(R.string.completedTasks), completed.getTitle().toString());

        AppHost.clickMainMenu(main, R.string.tasks);
        assertEquals(List.of("SC000001", "SC000002"), codes(AppHost.next(TasksActivity.class).findViewById(R.id.tasksList)));
    }

    /** Icon layout: with the legacy icon rows on, the list shows my tasks, one of a type whose icon has no picture. */
    @Test
    public void iconLayoutListsTaskOfTypeWithUnknownIcon() {
        StubStore store = host.server.getStore();
        ((Task) store.get(RecordType.TASK, 1L)).setTypeRef(store.refOf(store.get(RecordType.TASK_TYPE, 2L))); // Inspection, icon "check"
        setMobileSetting(host, MobileSetting.TXS_ICON.getName(), "true");

        ListView list = openTasks().findViewById(R.id.tasksList);
        AppHost.waitFor(() -> true);
        assertEquals(List.of("SC000001", "SC000002", "SC000003"), codes(list));
        assertEquals(3, list.getChildCount());
    }

    /** Sort setting: sorted on the workflow step, the task furthest along comes first, then by appointment. */
    @Test
    public void tasksSortedByWorkflowStep() {
        StubStore store = host.server.getStore();
        ((Task) store.get(RecordType.TASK, 2L)).setCurrentState(state(store, 12L));
        store.getUser(AppHost.USER).getProfile().getMobileConf().getMobileSettings().getProperty()
                .removeIf(setting -> MobileSetting.TX_SORT.getName().equals(setting.getName()));
        setMobileSetting(host, MobileSetting.TX_SORT.getName(), "currentState.workflowStepRef.logicId-");
        assertEquals(List.of("SC000002", "SC000001", "SC000003"), codes(openTasks().findViewById(R.id.tasksList)));
    }

    /** Presses the list's scan button and lets the scanner app return this code. */
    private static void scan(TasksActivity tasks, String code) {
        shadowOf(tasks).clickMenuItem(R.id.scan);
        Intent scanIntent = shadowOf(tasks).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(tasks).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    /** A scanned task code opens the task, which progresses by itself to the step marked auto-progress-on-scan. */
    @Test
    public void scannedCodeOpensTaskAndAutoProgresses() {
        StubStore store = host.server.getStore();
        ((WorkflowStep) store.get(RecordType.WORKFLOW_STEP, 12L)).setAutoProgressOnScan(true);
        AppHost.installScanner();
        TasksActivity tasks = openTasks();

        scan(tasks, "SC000001");

        assertEquals("SC000001", openedTaskCode());
        Task stored = (Task) store.get(RecordType.TASK, 1L);
        AppHost.waitFor(() -> stored.getCurrentState().getWorkflowStepRef().getId() == 12L);
    }

    /** Rule: a barcode that matches no task says so and opens nothing. */
    @Test
    public void unknownBarcodeOpensNothing() {
        AppHost.installScanner();
        TasksActivity tasks = openTasks();

        scan(tasks, "NOPE-42");

        assertTrue(ShadowToast.showedToast(tasks.getString(R.string.barcodeNotFound, "NOPE-42")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The other scanners: a keyboard wedge, the Motorola DataWedge and the Sonim broadcast each open the task. */
    @Test
    public void wedgeAndScannerBroadcastsOpenTheTask() {
        TasksActivity tasks = openTasks();

        for (char c : "sc000002".toCharArray()) {
            int key = Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0') : KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
            tasks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            tasks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        tasks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("SC000002", openedTaskCode());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tasks); // back to the list
        tasks.sendBroadcast(new Intent("plive.action.scan").addCategory("plive.scan")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", "SC000003"));
        AppHost.waitFor(() -> true);
        assertEquals("SC000003", openedTaskCode());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tasks);
        tasks.sendBroadcast(new Intent("com.sonim.barcode_read").putExtra("data", " SC000001 "));
        AppHost.waitFor(() -> true);
        assertEquals("SC000001", openedTaskCode());
    }

    /** Starts the screen that the system picks for a link, as the host would on a tap. */
    @SuppressWarnings("unchecked")
    private static void openLink(String link) throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        Robolectric.buildActivity((Class<Activity>) Class.forName(target.activityInfo.name), intent).setup();
    }

    /** Links: progression://task?code= and ?id= open the task; an unknown code says it was not found. */
    @Test
    public void taskLinkOpensTaskByCodeOrId() throws Exception {
        loginAndSync(host);

        openLink("progression://task?code=SC000002");
        assertEquals("SC000002", openedTaskCode());

        openLink("progression://task?id=3");
        assertEquals("SC000003", openedTaskCode());

        openLink("progression://task?code=SC999999");
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.taskNotFound, "SC999999")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
