/*
 * Opens every activity declared in the app's manifest after a login and sync, and checks that each
 * one builds, inflates its content and is not finishing. The test first prepares data. It puts a
 * resource on task 1 on the server, logs in, waits until the local DAO holds task SC000001 and its
 * workflow step, and writes a small PNG to the cache directory. It then builds one intent per
 * screen with put, which pairs extra names with values; the batch progress screen's intent is
 * instead taken from the task list's menu. Failures are collected rather than thrown, so one run
 * reports every broken screen. The opened class names must also equal the manifest's activity
 * names exactly.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.batch.BatchMandatoryFieldsActivity;
import cc.diffusion.progression.android.activity.batch.BatchPhotoPreviewActivity;
import cc.diffusion.progression.android.activity.batch.BatchProgressActivity;
import cc.diffusion.progression.android.activity.batch.BatchTaskItemListActivity;
import cc.diffusion.progression.android.activity.equipment.EquipmentActivity;
import cc.diffusion.progression.android.activity.equipment.EquipmentEditActivity;
import cc.diffusion.progression.android.activity.equipment.EquipmentListActivity;
import cc.diffusion.progression.android.activity.equipment.EquipmentSearchActivity;
import cc.diffusion.progression.android.activity.payment.PaymentEditActivity;
import cc.diffusion.progression.android.activity.payment.PaymentTerminalActivity;
import cc.diffusion.progression.android.activity.payment.PaymentTerminalConfigActivity;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskAttachmentsActivity;
import cc.diffusion.progression.android.activity.task.TaskCommentsActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.activity.task.TaskItemEditActivity;
import cc.diffusion.progression.android.activity.task.TaskItemListActivity;
import cc.diffusion.progression.android.activity.task.TaskSignatureActivity;
import cc.diffusion.progression.android.activity.task.TaskTimesheetActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.activity.tasks.TasksCalendarActivity;
import cc.diffusion.progression.android.activity.tasks.TasksGroupByActivity;
import cc.diffusion.progression.android.activity.timeEntry.SheetTimeEntryEditActivity;
import cc.diffusion.progression.android.activity.timeEntry.TaskTimeEntryEditActivity;
import cc.diffusion.progression.android.activity.timeSheet.TimeSheetActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

@RunWith(ProgressionTestRunner.class)
public class ScreensTest {

    /**
     * Rebuilt for each test in setUp and stopped in tearDown.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Every screen of the manifest opens, logged in, with the extras its caller sends, and inflates its layout. */
    @Test
    public void everyScreenOpens() throws Exception {
        // the dispatcher has put the client's oven hood on the task
        Task onServer = (Task) host.server.getStore().get(RecordType.TASK, 1);
        // The list is copied into an ArrayList so it is mutable, unlike the fixed-size view
        // Arrays.asList returns. It is set on the server before login; the equipment screen's
        // extra below reads the first resource ref of the device's copy of this task.
        onServer.setResourceRefs(new ArrayOfRecordRef(new ArrayList<>(Arrays.asList(
                RecordsUtils.createRecordRef(host.server.getStore().get(RecordType.RESOURCE, 1))))));
        host.login();
        ProgressionDao dao = ProgressionDao.getInstance(RuntimeEnvironment.getApplication());
        // the sync saves the tasks, the static data load their workflow
        AppHost.waitFor(() -> dao.getTaskUid("SC000001") != null
                && dao.get(dao.getTaskByUID(dao.getTaskUid("SC000001")).getCurrentState().getWorkflowStepRef()) != null);
        // Both lookups are known to succeed here, because the wait above required the task and its
        // current workflow step in the DAO.
        Task task = dao.getTaskByUID(dao.getTaskUid("SC000001"));
        WorkflowStep step = (WorkflowStep) dao.get(task.getCurrentState().getWorkflowStepRef());
        // The step with logic id 500 in this task's workflow serves as toStep for the screens that
        // move a task forward.
        WorkflowStep toStep = dao.getWorkflowStepByLogicId(task, 500);
        Serializable taskType = dao.get(task.getTypeRef());
        // An ArrayList rather than a bare List, because put casts every extra value to
        // Serializable.
        ArrayList<Task> tasks = new ArrayList<>(Arrays.asList(task));
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 20 by 20 PNG, so the screens given "filePath" or "file" find an actual image
            // on disk.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the batch screen gets the task list's rows, so it is opened through the list's menu
        TasksActivity list = Robolectric.buildActivity(TasksActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TasksActivity.class).putExtra("closedTasks", false)).setup().get();
        // The batch menu acts on the list's rows, so it is clicked only once the list shows at
        // least one task.
        AppHost.waitFor(() -> ((ListView) list.findViewById(R.id.tasksList)).getCount() > 0);
        shadowOf(list).clickMenuItem(R.id.batchProgress);

        // The insertion order decides the order the screens open in. Keys are classes, so a screen
        // put twice would keep only its last intent.
        Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();
        // The menu click started the batch screen, so its intent is taken from the list's queue of
        // started activities.
        screens.put(BatchProgressActivity.class, shadowOf(list).getNextStartedActivity());
        put(screens, MainActivity.class);
        put(screens, LoginActivity.class);
        put(screens, SettingsActivity.class);
        put(screens, AddressedRecordActivity.class, "task", task, "recordRef", task.getClientRef());
        put(screens, AddressedRecordEditActivity.class, "addressedRecord", dao.get(task.getClientRef()), "recordType", RecordType.CLIENT, "task", task);
        put(screens, BTDevicePickerActivity.class);
        put(screens, ConfigActivity.class);
        put(screens, DisponibilityActivity.class);
        put(screens, EntitySearchActivity.class, "entityName", "client", "task", task, "targetEntityName", "task");
        put(screens, HumanResourceSearchActivity.class, "task", task);
        put(screens, HumanResourceSignatureActivity.class);
        put(screens, ImageViewerActivity.class, "filePath", photo.getPath(), "attachment", dao.getTaskAttachments(task.getUID()).get(0), "task", task, "logicId", step.getLogicId());
        put(screens, MandatoryFieldsActivity.class, "tasks", tasks, "toStep", toStep);
        put(screens, PhotoPreviewActivity.class, "task", task, "file", photo);
        put(screens, PrintConfigActivity.class);
        put(screens, PrintPreviewActivity.class, "task", task, "beforeSignature", false, "toStep", null, "taskSignatureType", null);
        put(screens, ProductPickerActivity.class, "task", task, "taskType", taskType, "productCategories", new ArrayList<>());
        put(screens, ReportActivity.class);
        put(screens, BatchMandatoryFieldsActivity.class, "tasks", tasks, "toStep", toStep);
        put(screens, BatchPhotoPreviewActivity.class, "tasks", tasks, "file", photo);
        put(screens, BatchTaskItemListActivity.class, "tasksUid", new ArrayList<>(Arrays.asList(task.getUID())));
        put(screens, EquipmentListActivity.class, "task", task, "currentStep", step);
        put(screens, EquipmentActivity.class, "internalResourceId", dao.getInternalId(task.getResourceRefs().getRecordRef().get(0)), "task", task);
        // A null value is still put, so the screen finds the key present but empty.
        put(screens, EquipmentEditActivity.class, "resource", null, "task", task);
        put(screens, EquipmentSearchActivity.class, "task", task);
        put(screens, PaymentEditActivity.class, "payment", new Payment(), "isNewPayment", true, "workflowStep", step, "toStep", toStep, "task", task);
        put(screens, PaymentTerminalActivity.class, "itemList", dao.getTaskItemList(task), "task", task, "toStep", toStep);
        put(screens, PaymentTerminalConfigActivity.class);
        put(screens, TaskActivity.class, "txUID", task.getUID());
        put(screens, TaskEditActivity.class, "txUID", "", "rv", Calendar.getInstance());
        put(screens, TaskAttachmentsActivity.class, "task", task, "logicId", step.getLogicId());
        put(screens, TaskCommentsActivity.class, "taskUID", task.getUID());
        put(screens, TaskItemEditActivity.class, "taskItem", dao.getTaskItemList(task).getTaskItems().getRecord().get(0), "task", task, "taskType", taskType);
        put(screens, TaskItemListActivity.class, "task", task, "taskType", taskType);
        put(screens, TaskSignatureActivity.class, "taskRefs", new ArrayList<>(Arrays.asList(RecordsUtils.createRecordRef(task))), "toStep", toStep, "signatureType", TaskSignatureType.CLIENT);
        put(screens, TaskTimesheetActivity.class, "taskUid", task.getUID());
        put(screens, TasksActivity.class, "groupBy", null, "noRv", true, "closedTasks", false);
        put(screens, TasksCalendarActivity.class, "groupBy", null, "noRv", false, "closedTasks", false);
        put(screens, TasksGroupByActivity.class, "groupBy", "priorityRef.label", "closedTasks", true);
        put(screens, SheetTimeEntryEditActivity.class, "timeEntry", null, "fromTask", false, "calendar", Calendar.getInstance());
        put(screens, TaskTimeEntryEditActivity.class, "taskUid", task.getUID(), "timeEntry", null);
        put(screens, TimeSheetActivity.class);

        List<String> failed = new ArrayList<>();
        for (Map.Entry<Class<? extends Activity>, Intent> screen : screens.entrySet()) {
            try {
                // setup() drives the activity through create, start and resume, so errors in any
                // of these land in the catch.
                Activity activity = Robolectric.buildActivity(screen.getKey(), screen.getValue()).setup().get();
                // An empty content view means no layout was inflated. isFinishing catches screens
                // that closed themselves during setup.
                if (((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 0 || activity.isFinishing()) {
                    failed.add(screen.getKey().getSimpleName() + ": not shown");
                }
            } catch (Throwable e) {
                failed.add(screen.getKey().getSimpleName() + ": " + e);
            }
        }
        Set<String> declared = new TreeSet<>();
        // GET_ACTIVITIES lists the manifest's activities. ActivityInfo.name is the fully qualified
        // class name, matching Class.getName below.
        for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            declared.add(info.name);
        }
        Set<String> opened = new TreeSet<>();
        screens.keySet().forEach(screen -> opened.add(screen.getName()));
        // Fails both ways: a manifest activity missing from the map, or a map entry the manifest
        // does not declare.
        assertEquals(declared, opened);
        // Compared with an empty list, so the failure message shows every screen's reason at once.
        assertEquals(new ArrayList<String>(), failed);
    }

    /**
     * Extras come in name and value pairs, read two at a time; put(screens, X, "task", task) adds
     * one extra named "task". An odd count throws ArrayIndexOutOfBoundsException. A name that is
     * not a String, or a value that is not Serializable, throws ClassCastException. Booleans and
     * strings also go through the Serializable overload of putExtra.
     */
    private static void put(Map<Class<? extends Activity>, Intent> screens, Class<? extends Activity> screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        }
        screens.put(screen, intent);
    }
}
