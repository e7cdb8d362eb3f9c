/*
 * Robolectric tests of the task screen's workflow progress. Each test first changes the server
 * store (task type, current step, synchronous flag or quantity confirmation) and only then logs
 * in, so the login sync carries the change to the device. It then opens a task and picks a
 * transition through progress. Assertions read the status label on screen and the task's workflow
 * step id in the server store. Those ids are polled with AppHost.waitFor because sends complete
 * off the test thread. The helpers are public static and take the host, activity or view as
 * arguments.
 */
package cc.diffusion.progression.android.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.MandatoryFieldsActivity;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

@RunWith(ProgressionTestRunner.class)
public class TaskActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Presses the progress button and the transition with this action label in the dialog. */
    public static void progress(TaskActivity activity, String action) {
        // Opens the transition dialog; the latest dialog shown is taken to be the one this click
        // opened.
        activity.findViewById(R.id.progressBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup list = dialog.findViewById(R.id.list);
        // Scans the list rows for a label button whose text equals the action; rows without a
        // label are skipped, and contentEquals compares the CharSequence directly.
        for (int i = 0; i < list.getChildCount(); i++) {
            Button label = list.getChildAt(i).findViewById(R.id.label);
            if (label != null && action.contentEquals(label.getText())) {
                label.performClick();
                return;
            }
        }
        // Reached when the current step offers no such transition, for example Complete at
        // Dispatched.
        throw new AssertionError("no transition " + action);
    }

    /** Progress a task to the next workflow step; the server's store holds the new step and the screen shows it. */
    @Test
    public void progressSendsTheNewStep() {
        TaskActivity activity = AppHost.openTask(host.login(), "SC000001");
        progress(activity, "On my way");
        // The label changes on screen at once, while the server copy below is polled.
        assertEquals("En route", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
        Task stored = (Task) host.server.getStore().get(RecordType.TASK, 1L);
        // "On my way" leads to step 12, shown as En route; the wait ends when the server's task
        // points at that step.
        AppHost.waitFor(() -> stored.getCurrentState().getWorkflowStepRef().getId() == 12L);
    }

    /** Gives a task of the server the Inspection type, whose workflow steps have mandatory items, fields, photo and signature. */
    public static void inspection(AppHost host, long taskId) {
        Task task = (Task) host.server.getStore().get(RecordType.TASK, taskId);
        // refOf builds a reference to task type 2, the Inspection type; this must run before login
        // for the device to receive it.
        task.setTypeRef(host.server.getStore().refOf(host.server.getStore().get(RecordType.TASK_TYPE, 2L)));
    }

    /** Puts a task of the server at a workflow step. */
    public static void atStep(AppHost host, long taskId, long stepId) {
        Task task = (Task) host.server.getStore().get(RecordType.TASK, taskId);
        // Same pattern as inspection: the step reference is replaced in the server store, so it
        // takes effect only for a later login.
        task.getCurrentState().setWorkflowStepRef(host.server.getStore().refOf(host.server.getStore().get(RecordType.WORKFLOW_STEP, stepId)));
    }

    /** Hands the result the called screen finished with back to its caller. */
    public static void returnResult(Activity caller, Activity called) {
        // The called screen's own launch intent is passed as the request, with the result code and
        // data read from its shadow.
        deliverResult(caller, called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    /** Delivers the result of a screen started for result to its caller, which is paused meanwhile and resumed after, as on a device. */
    public static void deliverResult(Activity caller, Intent request, int resultCode, Intent data) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing before and resuming after receiveResult reproduces the caller's lifecycle while
        // a result comes back.
        instrumentation.callActivityOnPause(caller);
        shadowOf(caller).receiveResult(request, resultCode, data);
        instrumentation.callActivityOnResume(caller);
    }

    /** Rule: a field mandatory for the step stops the transition until filled in MandatoryFieldsActivity; a blank one is refused. */
    @Test
    public void mandatoryFieldIsAskedBeforeProgress() {
        // Task 3 gets the Inspection type, whose Start transition requires the Work done field.
        inspection(host, 3);
        TaskActivity activity = AppHost.openTask(host.login(), "SC000003");
        progress(activity, "Start");
        MandatoryFieldsActivity fields = AppHost.next(MandatoryFieldsActivity.class);
        // Saving with the field still empty shows a toast naming "Work done", and the fields
        // screen stays open.
        fields.findViewById(R.id.fab).performClick();
        assertTrue(ShadowToast.showedToast(fields.getString(R.string.fieldMandatory, "Work done")));
        assertFalse(fields.isFinishing());

        // The first text field in the property group is taken to be Work done.
        EditText done = firstEditText(fields.findViewById(R.id.propGroupView));
        done.setText("Lift checked");
        fields.findViewById(R.id.fab).performClick();
        // Handing back the result lets the transition finish: step 13, In progress, with the value
        // stored on the task as checklist.done.
        returnResult(activity, fields);
        assertEquals("In progress", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
        Task stored = (Task) host.server.getStore().get(RecordType.TASK, 3L);
        AppHost.waitFor(() -> stored.getCurrentState().getWorkflowStepRef().getId() == 13L);
        assertEquals("Lift checked", RecordsUtils.getPropertyValue(stored, "checklist.done"));
    }

    /** Rule: items mandatory for the step and none on the task: the progress stops and the item list opens. */
    @Test
    public void mandatoryItemsStopTheProgress() {
        inspection(host, 3);
        TaskActivity activity = AppHost.openTask(host.login(), "SC000003");
        // Task 3 starts at Dispatched (step 11) and has no items, so the Inspection type's item
        // rule blocks "On my way".
        progress(activity, "On my way");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.itemMandatory) + ".", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so the item list has been started when
        // next looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.next(TaskItemListActivity.class);
        assertEquals("Dispatched", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
        // The server still holds step 11: the refused transition sent nothing.
        assertEquals(11L, (long) ((Task) host.server.getStore().get(RecordType.TASK, 3L)).getCurrentState().getWorkflowStepRef().getId());
    }

    /** Rule: a synchronous step is refused without network, and sent to the server once the network is back. */
    @Test
    public void synchronousStepNeedsTheNetwork() {
        ((WorkflowStep) host.server.getStore().get(RecordType.WORKFLOW_STEP, 12L)).setSynchronous(true);
        TaskActivity activity = AppHost.openTask(host.login(), "SC000002");
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The online network info is kept before it is cleared, so it can be restored later; a
        // null active network reads as offline.
        NetworkInfo online = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        progress(activity, "On my way");
        assertEquals(activity.getString(R.string.progressNoNetwork),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Offline, the synchronous step is refused and the label stays at Dispatched.
        assertEquals("Dispatched", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());

        network.setActiveNetworkInfo(online);
        progress(activity, "On my way");
        Task stored = (Task) host.server.getStore().get(RecordType.TASK, 2L);
        // One wait covers both the server step and the screen label, so neither is read before it
        // has changed.
        AppHost.waitFor(() -> stored.getCurrentState().getWorkflowStepRef().getId() == 12L
                && "En route".contentEquals(((TextView) activity.findViewById(R.id.txtStatus)).getText()));
    }

    /** Rule: completing a task whose item quantities are not all confirmed asks first; "no" keeps the step, "yes" completes it. */
    @Test
    public void unconfirmedQuantitiesAreAskedOnCompletion() {
        ((TaskType) host.server.getStore().get(RecordType.TASK_TYPE, 1L)).setQuantityConfirm(true);
        // Task 1 is put at step 13 before login, so the Complete transition is offered.
        atStep(host, 1, 13);
        TaskActivity activity = AppHost.openTask(host.login(), "SC000001");
        progress(activity, "Complete");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.progressItemConfirm), shadowOf(ask).getMessage().toString());
        // "No" closes the question and keeps the task In progress.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("In progress", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());

        progress(activity, "Complete");
        // "Yes" completes: the task screen finishes and the server's task moves to step 14.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Task stored = (Task) host.server.getStore().get(RecordType.TASK, 1L);
        AppHost.waitFor(() -> stored.getCurrentState().getWorkflowStepRef().getId() == 14L);
    }

    /** The first text field in a view tree. */
    public static EditText firstEditText(View view) {
        // Depth-first search in child order; a non-group view ends the loop at once through the
        // instanceof test, and the method returns null when the tree holds no EditText.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
