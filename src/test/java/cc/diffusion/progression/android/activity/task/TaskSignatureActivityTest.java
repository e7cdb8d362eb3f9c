/*
 * Drives the task signature screen end to end under Robolectric against a stub server. Each test
 * logs in through AppHost and opens a task. It reaches TaskSignatureActivity from the task's menu,
 * draws a stroke with sign and presses the save button. Results are checked on screen (alert
 * messages, whether the activity finishes) and in the StubStore, where the task's signature
 * references and signature record appear once the app has synced. setUp adds the signature module
 * to the test user's company before any login loads the profile; tearDown stops the host after
 * every test.
 */
package cc.diffusion.progression.android.activity.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.activity.component.DrawingPanel;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;

@RunWith(ProgressionTestRunner.class)
public class TaskSignatureActivityTest {

    /**
     * Recreated in every setUp, so no state carries over between tests.
     */
    private AppHost host;
    /**
     * The stub server's data. Tests edit it before logging in and read it afterwards to see what
     * the app sent.
     */
    private StubStore store;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        store = host.server.getStore();
        // The module is added on the server before host.login() runs in each test, so the profile
        // the app loads already contains it.
        store.getUser(AppHost.USER).getProfile().getCie().getModules().getValue().add("signature");
        // Granted up front so no runtime permission prompt interrupts the screens the tests start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Draws one stroke on the signature panel. */
    private static void sign(TaskSignatureActivity activity) {
        // Down at (20,40), move to (120,60), up at (200,30), with event times 0, 10 and 20 ms.
        // That is enough to make the panel non-empty, which the empty-signature rule checks.
        DrawingPanel panel = activity.findViewById(R.id.drawingPanel);
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 40, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 30, 0));
    }

    /** The client signs the task; the signature and the signer's name reach the server's task. */
    @Test
    public void clientSignsTask() {
        TaskActivity task = AppHost.openTask(host.login(), "SC000001");
        shadowOf(task).clickMenuItem(R.id.signature);
        TaskSignatureActivity signing = AppHost.next(TaskSignatureActivity.class);
        sign(signing);
        // Captured before saving, so the bytes stored on the server can be compared with what was
        // drawn.
        byte[] vectors = ((DrawingPanel) signing.findViewById(R.id.drawingPanel)).getVectors();
        signing.findViewById(R.id.fab).performClick();
        // The save button opens a name dialog, which is the most recently shown dialog at this
        // point.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.field)).setText("Marie Baker");
        name.findViewById(R.id.okButton).performClick();
        // The activity finishes only once a name is accepted. Its result is then handed back to
        // the task screen by hand with receiveResult.
        AppHost.waitFor(signing::isFinishing);
        shadowOf(task).receiveResult(signing.getIntent(), shadowOf(signing).getResultCode(), shadowOf(signing).getResultIntent());

        Task onServer = (Task) store.get(RecordType.TASK, 1);
        // The upload is asynchronous, so the test polls until both the signature reference and the
        // typed signer name reach the server's task.
        AppHost.waitFor(() -> onServer.getSignatureRef() != null && "Marie Baker".equals(onServer.getSignatureText()));
        TaskSignature signature = (TaskSignature) store.find(onServer.getSignatureRef());
        // The stored signature data must equal the panel's vectors byte for byte.
        assertArrayEquals(vectors, signature.getData());
        assertNotNull(task.task.getSignatureRef());
    }

    /** Rules: saving an empty panel, then a signature without the signer's name, is refused; nothing is sent. */
    @Test
    public void emptySignatureOrNameIsRefused() {
        TaskActivity task = AppHost.openTask(host.login(), "SC000001");
        shadowOf(task).clickMenuItem(R.id.signature);
        TaskSignatureActivity signing = AppHost.next(TaskSignatureActivity.class);
        // Nothing is drawn yet, so save shows the signatureEmpty alert instead of the name dialog.
        signing.findViewById(R.id.fab).performClick();
        assertEquals(signing.getString(R.string.signatureEmpty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        sign(signing);
        signing.findViewById(R.id.fab).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.field)).setText("");
        name.findViewById(R.id.okButton).performClick();
        // With a blank name the nameMandatory alert appears, while the name dialog stays open and
        // the screen does not finish.
        assertEquals(signing.getString(R.string.nameMandatory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(name.isShowing());
        assertFalse(signing.isFinishing());
        // Nothing was sent: there is no queued command for the task in the local DAO and no
        // signature reference on the server.
        assertFalse(ProgressionDao.getInstance(signing).hasCommandEntry(task.task.getUID()));
        assertNull(((Task) store.get(RecordType.TASK, 1)).getSignatureRef());
    }

    /** Rule: with the preview-before-signing setting, the technician confirms the work order, then signs without a name. */
    @Test
    public void technicianSignsAfterPreview() {
        // Added before login so the loaded profile turns on the preview step.
        store.getUser(AppHost.USER).getProfile().getMobileConf().getMobileSettings().getProperty()
                .add(new Property("progression.module.gui.GUI.SHOW_PRINT_PREVIEW_ON_SIGN", "true"));
        TaskActivity task = AppHost.openTask(host.login(), "SC000001");
        // With the setting on, the technician's signature entry first opens the print preview.
        // Confirming it and passing its result back makes the task screen start the signing
        // screen.
        shadowOf(task).clickMenuItem(R.id.signatureHR);
        PrintPreviewActivity preview = AppHost.next(PrintPreviewActivity.class);
        preview.findViewById(R.id.fab).performClick();
        shadowOf(task).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

        TaskSignatureActivity signing = AppHost.next(TaskSignatureActivity.class);
        // The HUMAN_RESOURCE type makes save finish without asking for a name, unlike the client
        // signature.
        assertEquals(TaskSignatureType.HUMAN_RESOURCE, signing.getIntent().getSerializableExtra("signatureType"));
        sign(signing);
        signing.findViewById(R.id.fab).performClick();
        AppHost.waitFor(signing::isFinishing);

        Task onServer = (Task) store.get(RecordType.TASK, 1);
        // A technician's signature lands in signatureHRRef, while the client signature reference
        // stays null.
        AppHost.waitFor(() -> onServer.getSignatureHRRef() != null);
        assertNotNull(((TaskSignature) store.find(onServer.getSignatureHRRef())).getData());
        assertNull(onServer.getSignatureRef());
    }
}
