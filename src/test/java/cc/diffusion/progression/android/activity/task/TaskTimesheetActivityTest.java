/*
 * Exercises the task timesheet screen reached from TaskActivity's timesheet menu. New time entries
 * are made in TaskTimeEntryEditActivity by choosing an activity, picking start and end times in
 * picker dialogs and optionally choosing a human resource through HumanResourceSearchActivity.
 * Each child screen's result is passed back to its parent by hand with receiveResult. The test
 * then polls the StubStore until the synced entry, the task's helpers and a billed labour item
 * appear. setUp grants the web_timesheet permission to the user's role before login, and small
 * static helpers wrap the repeated dialog, spinner and store steps.
 */
package cc.diffusion.progression.android.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.HumanResourceSearchActivity;
import cc.diffusion.progression.android.activity.timeEntry.TaskTimeEntryEditActivity;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

@RunWith(ProgressionTestRunner.class)
public class TaskTimesheetActivityTest {

    /**
     * Recreated in every setUp and stopped in tearDown.
     */
    private AppHost host;
    /**
     * The stub server's data, read after syncs to check what the app sent.
     */
    private StubStore store;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        store = host.server.getStore();
        Profile profile = store.getUser(AppHost.USER).getProfile();
        // Added to the role on the server before login, so the profile the app loads carries it.
        profile.getRole().getPermissions().getValue().add("web_timesheet");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Opens a new entry from the timesheet's button. The main looper is idled so work the edit
     * screen posted while starting has run before the caller reads its views.
     */
    private TaskTimeEntryEditActivity newTimeEntry(TaskTimesheetActivity timesheet) {
        timesheet.findViewById(R.id.fab).performClick();
        TaskTimeEntryEditActivity edit = AppHost.next(TaskTimeEntryEditActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    /** Opens the date-time picker of a button, sets the time of day and presses Set. */
    private static void pickTime(TaskTimeEntryEditActivity edit, int button, int hour, int minute) {
        edit.findViewById(button).performClick();
        // The picker is the most recently shown dialog. Only hour and minute are set, so the date
        // part stays as the dialog preset it, which the end-before-start test expects to be today.
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        picker.findViewById(R.id.set).performClick();
    }

    /**
     * Selects the first spinner item whose label matches and idles the looper so the selection
     * listener runs. Throws AssertionError naming the label when no item matches, so a missing
     * activity fails the test clearly.
     */
    private static void selectActivity(TaskTimeEntryEditActivity edit, String label) {
        Spinner activities = edit.findViewById(R.id.activity);
        for (int i = 0; i < activities.getAdapter().getCount(); i++) {
            if (label.equals(((Activity) activities.getAdapter().getItem(i)).getLabel())) {
                activities.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no activity " + label);
    }

    /** A helper's 1h30 of work is entered on the task, the helper joins the task, and the time is billed as an item. */
    @Test
    public void enterAndBillTime() {
        TaskActivity task = AppHost.openTask(host.login(), "SC000001");
        shadowOf(task).clickMenuItem(R.id.timesheet);
        TaskTimesheetActivity timesheet = AppHost.next(TaskTimesheetActivity.class);
        TaskTimeEntryEditActivity edit = newTimeEntry(timesheet);

        selectActivity(edit, "Work");
        pickTime(edit, R.id.start, 8, 0);
        pickTime(edit, R.id.end, 9, 30);
        // Start 8:00 and end 9:30 give 90 minutes, shown as 1h30.
        assertEquals("1h30", ((TextView) edit.findViewById(R.id.duration)).getText().toString());

        // the helper, found on the server
        edit.findViewById(R.id.searchHR).performClick();
        HumanResourceSearchActivity search = AppHost.next(HumanResourceSearchActivity.class);
        ((ToggleButton) search.findViewById(R.id.searchButton)).performClick();
        ListView results = search.findViewById(R.id.results);
        // The search runs asynchronously, so the test waits for two results and then picks the one
        // at position 1.
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        shadowOf(results).performItemClick(1);
        // The search result is passed back to the edit screen by hand, which fills the HR field.
        shadowOf(edit).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("Olga Other", ((TextView) edit.findViewById(R.id.hr)).getText().toString());

        edit.findViewById(R.id.fab).performClick();
        // Saving returns the entry to the timesheet, whose table then has rows.
        shadowOf(timesheet).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TableLayout list = timesheet.findViewById(R.id.list);
        assertTrue(list.getChildCount() > 0);

        Task onServer = (Task) store.get(RecordType.TASK, 1);
        // Sync is asynchronous: wait for exactly one entry on the server task and a helpers list.
        AppHost.waitFor(() -> onServer.getTimeEntries().getRecord().size() == 1 && onServer.getHelpersRefs() != null);
        TimeEntry entry = (TimeEntry) onServer.getTimeEntries().getRecord().get(0);
        // The entry belongs to human resource 11, the one picked in the search. 90 minutes is 90 ×
        // 60000 = 5,400,000 ms, and the same resource becomes the task's first helper.
        assertEquals(11, entry.getHumanResourceRef().getId());
        assertEquals(90 * 60000L, entry.getDuration());
        assertEquals(11, onServer.getHelpersRefs().getRecordRef().get(0).getId());

        // bill the time: one hour and a half of labour on the task's items
        shadowOf(timesheet).clickMenuItem(R.id.bill);
        // Billing asks for confirmation first. After confirming, the looper is idled and the test
        // waits for both the labour item and the entry's itemRef, which links the time entry to
        // the billed item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.waitFor(() -> labour(onServer) != null && ((TimeEntry) store.getByUid(entry.getUID())).getItemRef() != null);
        // The quantity is in hours, so 90 minutes gives 1.5, compared with a tolerance because it
        // is a float.
        assertEquals(1.5f, labour(onServer).getQuantity(), 0.001);
        assertNotNull(store.find(((TimeEntry) store.getByUid(entry.getUID())).getItemRef()));
    }

    /** Rules: billing a task without time entries is refused; an end before the start is refused and not kept. */
    @Test
    public void billWithoutEntriesAndEndBeforeStartAreRefused() {
        TaskActivity task = AppHost.openTask(host.login(), "SC000002");
        shadowOf(task).clickMenuItem(R.id.timesheet);
        TaskTimesheetActivity timesheet = AppHost.next(TaskTimesheetActivity.class);
        shadowOf(timesheet).clickMenuItem(R.id.bill);
        // This task has no time entries, so billing is refused with the noTimeEntriesToBill alert.
        assertEquals(timesheet.getString(R.string.noTimeEntriesToBill), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        TaskTimeEntryEditActivity edit = newTimeEntry(timesheet);
        pickTime(edit, R.id.start, 10, 0);
        pickTime(edit, R.id.end, 9, 0);
        // An end of 9:00 before the 10:00 start is rejected: the picker stays open, a toast names
        // the start and the end button stays empty.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The expected start is rebuilt as today at 10:00. Seconds do not matter because the
        // yyyy-MM-dd HH:mm pattern stops at minutes.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        assertEquals(MessageFormat.format(edit.getString(R.string.endDateInvalid), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(start.getTime())),
                ShadowToast.getTextOfLatestToast());
        assertEquals("", ((Button) edit.findViewById(R.id.end)).getText().toString());
    }

    /**
     * Returns the first task item labelled Labour (hour), or null before billing has synced, so
     * waitFor can poll on it.
     */
    private static TaskItem labour(Task task) {
        List<Record> items = task.getTaskItemList().getTaskItems().getRecord();
        for (Record r : items) {
            if ("Labour (hour)".equals(((TaskItem) r).getLabel())) {
                return (TaskItem) r;
            }
        }
        return null;
    }
}
