/*
 * Exercises progressing several tasks at once, checked against the in-process server held by
 * AppHost. openBatch logs in, opens the task list and waits until every requested task code is
 * shown before opening the batch screen from its menu. check and progress then tick rows and
 * choose a transition by its label, and stepOf reads the resulting workflow step straight from the
 * server store. Tests that need inspection forms, steps or settings change the server store before
 * calling openBatch. Each test then follows the screens the chosen transition brings up and waits
 * for the server to reflect the change.
 */
package cc.diffusion.progression.android.activity.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.PhotoPreviewActivityTest;
import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.activity.task.TaskActivityTest;
import cc.diffusion.progression.android.activity.task.TaskSignatureActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskType;

@RunWith(ProgressionTestRunner.class)
public class BatchProgressActivityTest {

    /**
     * Created for each test; its server store supplies the test data and is also where the results
     * are checked.
     */
    private AppHost host;

    /** The task list the batch screen was opened from. */
    private TasksActivity tasks;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Granted up front so the camera, notification, storage and location steps that these
        // flows reach find the permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs in, opens the task list once it shows these tasks, and its batch progress screen. */
    private BatchProgressActivity openBatch(String... codes) {
        MainActivity main = host.login();
        AppHost.clickMainMenu(main, R.string.tasks);
        tasks = AppHost.next(TasksActivity.class);
        ProgressionDao dao = ProgressionDao.getInstance(main);
        // The list fills asynchronously, so this polls instead of asserting. Each code is mapped
        // to its uid through the DAO and must resolve to a row index of 0 or more. A code the DAO
        // does not know gives a null uid and row returns -1, so the condition stays false.
        AppHost.waitFor(() -> Arrays.stream(codes).allMatch(code -> row((ListView) tasks.findViewById(R.id.tasksList), dao.getTaskUid(code)) >= 0));
        shadowOf(tasks).clickMenuItem(R.id.batchProgress);
        return AppHost.next(BatchProgressActivity.class);
    }

    /**
     * Scans the adapter rows, each a map with a uid key. It returns -1 for a null uid, a missing
     * adapter or no match; for example, the uid of the second of three rows gives 1.
     */
    private static int row(ListView list, String uid) {
        for (int i = 0; uid != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (uid.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("uid"))) {
                return i;
            }
        }
        return -1;
    }

    /** Checks the tasks with these codes in the batch list. */
    private static void check(BatchProgressActivity batch, String... codes) {
        ListView list = batch.findViewById(R.id.tasksList);
        for (String code : codes) {
            // The checkbox is taken from a row view built by the adapter for that index and
            // clicked. This relies on openBatch having waited until each code is listed.
            int i = row(list, ProgressionDao.getInstance(batch).getTaskUid(code));
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.check_box)).performClick();
        }
    }

    /** Presses the progress button and the transition with this action label. */
    private static void progress(BatchProgressActivity batch, String action) {
        // The floating button opens the transition dialog. Items are matched by their exact text,
        // so the label passed must equal the transition's label, as in "On my way".
        batch.findViewById(R.id.fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (action.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // Reached only when no item matched, so a missing or renamed transition fails here instead
        // of clicking another one.
        throw new AssertionError("no transition " + action);
    }

    private long stepOf(long taskId) {
        // Reads the current workflow step id of the task held by the server, so a test sees only
        // what has reached the server.
        return ((Task) host.server.getStore().get(RecordType.TASK, taskId)).getCurrentState().getWorkflowStepRef().getId();
    }

    /** Check two tasks in the batch screen and progress them together; the server holds the new step of both, the task list shows it. */
    @Test
    public void checkedTasksProgressTogether() {
        BatchProgressActivity batch = openBatch("SC000002", "SC000003");
        check(batch, "SC000002", "SC000003");
        progress(batch, "On my way");
        // The batch screen reports RESULT_OK, and returnResult hands that result back to the task
        // list so it can refresh its rows.
        assertEquals(Activity.RESULT_OK, shadowOf(batch).getResultCode());
        TaskActivityTest.returnResult(tasks, batch);
        ListView list = tasks.findViewById(R.id.tasksList);
        ProgressionDao dao = ProgressionDao.getInstance(tasks);
        for (String code : new String[] {"SC000002", "SC000003"}) {
            // Both rows show the new state label, "En route", as soon as the result is returned,
            // without waiting for the server.
            assertEquals("En route", ((Map<?, ?>) list.getAdapter().getItem(row(list, dao.getTaskUid(code)))).get("task_state_label"));
        }
        // The server update arrives asynchronously, hence the wait. Tasks 2 and 3 reach step 12,
        // while task 1, never checked, stays at 11.
        AppHost.waitFor(() -> stepOf(2) == 12L && stepOf(3) == 12L);
        assertEquals(11L, stepOf(1));
    }

    /** Rule: progressing with no task checked says so. */
    @Test
    public void noTaskChecked() {
        BatchProgressActivity batch = openBatch("SC000002");
        // No row is checked, so pressing the button must show the noTaskSelected toast.
        batch.findViewById(R.id.fab).performClick();
        assertTrue(ShadowToast.showedToast(batch.getString(R.string.noTaskSelected)));
    }

    /** Rule: a field mandatory for the step is asked once for all the checked tasks (BatchMandatoryFieldsActivity) before they progress. */
    @Test
    public void mandatoryFieldIsFilledForAllTasks() {
        // Sets up the inspection data on tasks 2 and 3 before login; per the rule above, Start
        // then needs the mandatory field and opens BatchMandatoryFieldsActivity.
        TaskActivityTest.inspection(host, 2);
        TaskActivityTest.inspection(host, 3);
        BatchProgressActivity batch = openBatch("SC000002", "SC000003");
        check(batch, "SC000002", "SC000003");
        progress(batch, "Start");
        BatchMandatoryFieldsActivity fields = AppHost.next(BatchMandatoryFieldsActivity.class);
        // One form serves both tasks: the value typed once is expected in the checklist.done
        // property of each task on the server.
        EditText done = TaskActivityTest.firstEditText(fields.findViewById(R.id.propGroupView));
        done.setText("Checked");
        fields.findViewById(R.id.fab).performClick();
        TaskActivityTest.returnResult(batch, fields);
        AppHost.waitFor(() -> stepOf(2) == 13L && stepOf(3) == 13L);
        for (long id : new long[] {2, 3}) {
            assertEquals("Checked", RecordsUtils.getPropertyValue(host.server.getStore().get(RecordType.TASK, id), "checklist.done"));
        }
    }

    /**
     * Rules: completing tasks whose step needs a photo and a signature takes one photo for all of them
     * (BatchPhotoPreviewActivity), shows their print preview to confirm (PrintPreviewActivity with the tasks), then
     * asks one signature for all (TaskSignatureActivity); nothing progresses before the signature.
     */
    @Test
    public void photoAndSignatureForAllTasks() throws Exception {
        // The camera feature is switched on, and atStep puts both tasks at step 13, where Complete
        // needs a photo and a signature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (long id : new long[] {2, 3}) {
            TaskActivityTest.inspection(host, id);
            TaskActivityTest.atStep(host, id, 13);
        }
        // Adds the print-preview-on-sign setting to the user's mobile settings on the server
        // before login, so PrintPreviewActivity appears in the flow.
        host.server.getStore().getUser(AppHost.USER).getProfile().getMobileConf().getMobileSettings().getProperty()
                .add(new Property(MobileSetting.SHOW_PRINT_PREVIEW_ON_SIGN.getName(), "true"));
        BatchProgressActivity batch = openBatch("SC000002", "SC000003");
        check(batch, "SC000002", "SC000003");
        progress(batch, "Complete");
        PhotoPreviewActivityTest.takePicture(batch);
        BatchPhotoPreviewActivity photo = AppHost.next(BatchPhotoPreviewActivity.class);
        photo.findViewById(R.id.btnSave).performClick();
        TaskActivityTest.returnResult(batch, photo);

        PrintPreviewActivity preview = AppHost.next(PrintPreviewActivity.class);
        // The preview receives both tasks in its tasks extra, and the signature screen receives
        // both in taskRefs, so one preview and one signature serve the whole batch.
        assertEquals(2, ((List<?>) preview.getIntent().getSerializableExtra("tasks")).size());
        preview.findViewById(R.id.fab).performClick();
        TaskActivityTest.returnResult(batch, preview);
        TaskSignatureActivity signature = AppHost.next(TaskSignatureActivity.class);
        List<?> taskRefs = (List<?>) signature.getIntent().getSerializableExtra("taskRefs");
        assertEquals(2, taskRefs.size());

        Task task2 = (Task) host.server.getStore().get(RecordType.TASK, 2L);
        Task task3 = (Task) host.server.getStore().get(RecordType.TASK, 3L);
        // Waits until both tasks have attachments on the server. Both must still be at step 13,
        // because nothing progresses before the signature.
        AppHost.waitFor(() -> task2.getAttachmentRefs() != null && task3.getAttachmentRefs() != null);
        assertEquals(13L, stepOf(2));
        assertEquals(13L, stepOf(3));
    }

    /** Rule: completing tasks with unconfirmed quantities, the user confirms them in BatchTaskItemListActivity; the server gets the quantities and the step. */
    @Test
    public void quantitiesAreConfirmedBeforeCompleting() {
        ((TaskType) host.server.getStore().get(RecordType.TASK_TYPE, 1L)).setQuantityConfirm(true);
        // Task type 1 requires quantity confirmation and task 1 is put at step 13, so Complete
        // first asks about the item quantities.
        TaskActivityTest.atStep(host, 1, 13);
        BatchProgressActivity batch = openBatch("SC000001");
        check(batch, "SC000001");
        progress(batch, "Complete");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(batch.getString(R.string.batchProgressItemConfirm), shadowOf(ask).getMessage().toString());
        // The negative button leads to BatchTaskItemListActivity. Idling the main looper runs the
        // queued click handling before the next activity is looked up.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BatchTaskItemListActivity items = AppHost.next(BatchTaskItemListActivity.class);
        // Two taps on increaseQty of the first item give the confirmed quantity of 2 that is
        // asserted below.
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) items.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.increaseQty).performClick();
        }
        items.findViewById(R.id.fab).performClick();
        TaskActivityTest.returnResult(batch, items);
        // Task 1 moves from step 13 to 14 once the confirmed quantities are sent with the
        // completion.
        AppHost.waitFor(() -> stepOf(1) == 14L);
        Task task = (Task) host.server.getStore().get(RecordType.TASK, 1L);
        assertEquals(2f, ((TaskItem) task.getTaskItemList().getTaskItems().getRecord().get(0)).getQuantityConfirmed(), 0f);
    }
}
