/*
 * Tests the task edit screen against AppHost's stub server: creating a task from the task list,
 * editing an existing one, picking a client, the mandatory-summary rule and discarding on back.
 * Each flow types into the form, saves with the + button and hands the finished screen's result
 * back by hand. It then polls the server's store until the sync has delivered the task.
 * storedTask, returnResult and newTask are public statics that take the host or activities they
 * work on as arguments.
 */
package cc.diffusion.progression.android.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivityTest;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;

@RunWith(ProgressionTestRunner.class)
public class TaskEditActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        TasksActivityTest.grantPermissions();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The task in the server's store with this summary, or null. */
    public static Task storedTask(AppHost host, String summary) {
        // Scans every task in the store and returns the first whose summary equals the given one.
        // Tasks with a null summary simply don't match.
        for (Record r : host.server.getStore().list(RecordType.TASK)) {
            if (summary.equals(((Task) r).getSummary())) {
                return (Task) r;
            }
        }
        return null;
    }

    /** Hands the result an activity finished with to the activity that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // Takes the caller's next recorded start-for-result, so the finished activity must be the
        // one that request started. Each call consumes one entry.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        // The finished activity's result code and intent go to the caller as if the framework had
        // returned them.
        shadowOf(caller).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Logs in and opens the new-task screen from the task list's + button. */
    public static TaskEditActivity newTask(AppHost host) {
        // Logs in and syncs, then opens the task list from the main menu.
        AppHost.clickMainMenu(TasksActivityTest.loginAndSync(host), R.string.tasks);
        TasksActivity tasks = AppHost.next(TasksActivity.class);
        tasks.findViewById(R.id.fab).performClick();
        return AppHost.next(TaskEditActivity.class);
    }

    /** The task list's + button creates a task; the sync sends it and the server's store holds it; the new task opens. */
    @Test
    public void newTaskReachesTheServer() {
        AppHost.clickMainMenu(TasksActivityTest.loginAndSync(host), R.string.tasks);
        TasksActivity tasks = AppHost.next(TasksActivity.class);

        tasks.findViewById(R.id.fab).performClick();
        TaskEditActivity edit = AppHost.next(TaskEditActivity.class);
        ((EditText) edit.findViewById(R.id.txtSummary)).setText("Leaking tap");
        ((EditText) edit.findViewById(R.id.txtDescription)).setText("Kitchen sink, cold water side.");
        edit.findViewById(R.id.fab).performClick();
        // The task list gets the edit screen's result and then opens the new task's screen.
        returnResult(tasks, edit);

        TaskActivity opened = AppHost.next(TaskActivity.class);
        assertEquals("Leaking tap", opened.getTask().getSummary());
        // The task reaches the server only when the sync sends it, so the test polls.
        AppHost.waitFor(() -> storedTask(host, "Leaking tap") != null);
        Task stored = storedTask(host, "Leaking tap");
        assertEquals("Kitchen sink, cold water side.", stored.getDescription());
        assertEquals(10L, stored.getHumanResourceRef().getId());
        // The code is given by the server, not typed in the form.
        assertNotNull(stored.getCode());
        // The opened task's title changes to the server's code once the sync brings it back.
        AppHost.waitFor(() -> stored.getCode().contentEquals(opened.getTitle()));
    }

    /** Rule: with the summary mandatory for the type, saving a new task with an empty summary is refused, and nothing is sent. */
    @Test
    public void emptyMandatorySummaryIsRefused() {
        // Marks the summary mandatory. The rule sits under the "tx.summary" property, inside the
        // "mobile" context property of task type 1.
        PropertyConfiguration mandatory = new PropertyConfiguration();
        mandatory.setMandatory(true);
        PropertyConfigurations mobile = new PropertyConfigurations();
        mobile.setPropertyConfigurations(new ArrayOfProperty());
        mobile.getPropertyConfigurations().getProperty().add(new Property("tx.summary", mandatory));
        TaskType type = (TaskType) host.server.getStore().get(RecordType.TASK_TYPE, 1L);
        type.setContextPropertyConfigurations(new ArrayOfProperty());
        type.getContextPropertyConfigurations().getProperty().add(new Property("mobile", mobile));
        TaskEditActivity edit = newTask(host);
        ((EditText) edit.findViewById(R.id.txtDescription)).setText("No summary given");
        // Saving with the summary left empty must be refused.
        edit.findViewById(R.id.fab).performClick();

        // The toast names the missing field through the fieldMandatory format string.
        assertTrue(ShadowToast.showedToast(edit.getString(R.string.fieldMandatory, edit.getString(R.string.summary))));
        assertFalse(edit.isFinishing());
        // No command entries were queued, so nothing goes to the server.
        assertEquals(0, ProgressionDao.getInstance(edit).getCommandEntriesCount(null));
    }

    /** Edit: the task screen's edit button changes the summary and, through the duration picker, the duration; the server gets both. */
    @Test
    public void editedTaskReachesTheServer() {
        // Turns on the duration setting so the edit screen shows the duration picker.
        TasksActivityTest.setMobileSetting(host, MobileSetting.SHOW_DURATION.getName(), "true");
        TaskActivity task = AppHost.openTask(TasksActivityTest.loginAndSync(host), "SC000002");

        // The task screen's + button opens the edit screen for this task.
        task.findViewById(R.id.fab).performClick();
        TaskEditActivity edit = AppHost.next(TaskEditActivity.class);
        ((EditText) edit.findViewById(R.id.txtSummary)).setText("Chair pump replaced");
        edit.findViewById(R.id.durationPicker).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.hoursPicker)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.minutesPicker)).setValue(30);
        // 2 hours and 30 minutes make 150 minutes, which is the duration in milliseconds that the
        // server should receive.
        picker.findViewById(R.id.set).performClick();
        edit.findViewById(R.id.fab).performClick();

        // Saving an existing task closes the edit screen.
        assertTrue(edit.isFinishing());
        Task stored = (Task) host.server.getStore().get(RecordType.TASK, 2L);
        AppHost.waitFor(() -> "Chair pump replaced".equals(stored.getSummary()));
        assertEquals(TimeUnit.MINUTES.toMillis(150), stored.getDuration());
        // The resume lets the task screen redisplay its fields from the edited task.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(task); // back on the task
        assertEquals("Chair pump replaced", ((TextView) task.findViewById(R.id.txtSummary)).getText().toString());
    }

    /** Client look-up: the client row's search button opens the client search; the picked client goes with the new task. */
    @Test
    public void pickedClientGoesWithTheNewTask() {
        // Changed on the server's profile before newTask logs in.
        host.server.getStore().getUser(AppHost.USER).getProfile().getCie().setUseSpecificField(true);
        TaskEditActivity edit = newTask(host);

        edit.findViewById(R.id.clientLeftBtn).performClick();
        EntitySearchActivity search = AppHost.next(EntitySearchActivity.class);
        ListView results = search.findViewById(R.id.results);
        // The client search loads in the background, and three clients are expected.
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);
        // Clicks the row whose client label is "Harbor Dental", wherever it falls.
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            if ("Harbor Dental".equals(((Client) results.getAdapter().getItem(i)).getLabel())) {
                shadowOf(results).performItemClick(i);
            }
        }
        // The search's result fills the edit screen's client row.
        returnResult(edit, search);
        assertEquals("Harbor Dental", ((TextView) edit.findViewById(R.id.txtClientLabel)).getText().toString());
        ((EditText) edit.findViewById(R.id.txtSummary)).setText("Yearly check-up");
        edit.findViewById(R.id.fab).performClick();

        AppHost.waitFor(() -> storedTask(host, "Yearly check-up") != null);
        // The picked client is record 2 in the store.
        assertEquals(2L, storedTask(host, "Yearly check-up").getClientRef().getId());
    }

    /** Rule: leaving a changed new task and answering No to "save changes?" creates nothing. */
    @Test
    public void backWithoutSavingCreatesNothing() {
        TaskEditActivity edit = newTask(host);
        ((EditText) edit.findViewById(R.id.txtSummary)).setText("Never mind");

        // Back with an unsaved change asks the saveChanges question.
        edit.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.saveChanges), shadowOf(question).getMessage().toString());
        // In this dialog the neutral button is the discarding answer.
        question.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        AppHost.waitFor(edit::isFinishing);
        // The screen ends with RESULT_CANCELED, so the task list doesn't open a task.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals(0, ProgressionDao.getInstance(edit).getCommandEntriesCount(null));
        assertNull(storedTask(host, "Never mind"));
    }
}
