/*
 * Exercises taking a photo from a task. The task's photo menu item starts a capture intent, and
 * takePicture plays the camera by writing a small JPEG into the intent's output URI and answering
 * OK. The preview screen then names and saves the picture, and its result is handed back to the
 * task, which opens the attachments while the upload reaches the server. attachmentsOf reads the
 * stub store to find the attachment records a task references. setUp grants camera, notification,
 * storage and location permissions and declares a camera feature before any test opens a task.
 * TaskActivityTest helpers deliver activity results and set up workflow fixtures.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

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
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskActivityTest;
import cc.diffusion.progression.android.activity.task.TaskAttachmentsActivity;
import cc.diffusion.progression.android.activity.task.TaskSignatureActivity;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

@RunWith(ProgressionTestRunner.class)
public class PhotoPreviewActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The camera app: takes the picture into the place the capture intent names and returns OK to the caller. */
    public static void takePicture(Activity caller) throws IOException {
        // Takes the next activity started for a result, which must be the capture request.
        Intent capture = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The picture has to be written to the URI the caller named, since the camera answers with
        // no data of its own.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An all-black 64 by 48 image; the checks only look at name, content type and a non-zero
        // length.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // through the file descriptor the provider opens (closing the provider's stream needs reflection the JDK denies)
        try (OutputStream out = new FileOutputStream(caller.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor())) {
            ImageIO.write(image, "jpg", out);
        }
        // OK with null data: the only thing the camera hands back is the file.
        TaskActivityTest.deliverResult(caller, capture, Activity.RESULT_OK, null);
    }

    /** The attachments of a task on the server. */
    private List<Record> attachmentsOf(long taskId) {
        // Lists every attachment on the server and keeps those whose id appears among the task's
        // references; a task with no references gives an empty list.
        Task task = (Task) host.server.getStore().get(RecordType.TASK, taskId);
        return host.server.getStore().list(RecordType.TASK_ATTACHMENT).stream()
                .filter(a -> task.getAttachmentRefs() != null && task.getAttachmentRefs().getRecordRef().stream()
                        .anyMatch(ref -> ref.getId() == a.getId()))
                .collect(Collectors.toList());
    }

    /** Take a photo from the task, name it in the preview; it is uploaded to the task and the attachments open. */
    @Test
    public void photoIsNamedAndUploaded() throws IOException {
        // The server lookups below use id 2 for SC000002.
        TaskActivity task = AppHost.openTask(host.login(), "SC000002");
        shadowOf(task).clickMenuItem(R.id.photo);
        takePicture(task);
        PhotoPreviewActivity preview = AppHost.next(PhotoPreviewActivity.class);
        ((EditText) preview.findViewById(R.id.name)).setText("Pump label.jpg");
        preview.findViewById(R.id.btnSave).performClick();
        // Hands the preview's result back to the task, which then opens the attachments screen.
        TaskActivityTest.returnResult(task, preview);
        AppHost.next(TaskAttachmentsActivity.class);
        // The upload is asynchronous, so the test waits until the server task references an
        // attachment.
        AppHost.waitFor(() -> !attachmentsOf(2).isEmpty());
        TaskAttachment uploaded = (TaskAttachment) attachmentsOf(2).get(0);
        assertEquals("Pump label.jpg", uploaded.getName());
        assertEquals("image/jpeg", uploaded.getContentType());
        // The stored attachment keeps the typed name, is typed as a JPEG and carries the picture's
        // bytes.
        assertTrue(uploaded.getData().length > 0);
    }

    /** Rule: a camera that returns no picture gives the photo problem message and the file picker, not the preview. */
    @Test
    public void missingPictureIsReported() {
        TaskActivity task = AppHost.openTask(host.login(), "SC000002");
        shadowOf(task).clickMenuItem(R.id.photo);
        Intent capture = shadowOf(task).getNextStartedActivityForResult().intent;
        // OK is delivered without anything written to the output URI, so the task finds no
        // picture.
        TaskActivityTest.deliverResult(task, capture, Activity.RESULT_OK, null);
        assertTrue(ShadowToast.showedToast(task.getString(R.string.photoProblem)));
        // Instead of the preview, a dialog titled with the choose-file string offers the file
        // picker.
        assertEquals(task.getString(R.string.chooseFile), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // the last screen started is still the camera
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    /** Rules: a blank name is refused; "save and new" reopens the camera; cancelling it opens the attachments with the saved photo sent. */
    @Test
    public void saveAndTakeAnother() throws IOException {
        TaskActivity task = AppHost.openTask(host.login(), "SC000002");
        shadowOf(task).clickMenuItem(R.id.photo);
        takePicture(task);
        PhotoPreviewActivity preview = AppHost.next(PhotoPreviewActivity.class);
        EditText name = preview.findViewById(R.id.name);
        // The suggested name is the image string followed by "_01.jpg" for the first photo.
        assertEquals(preview.getString(R.string.image) + "_01.jpg", name.getText().toString());
        name.setText("");
        preview.findViewById(R.id.btnSaveNew).performClick();
        assertEquals(preview.getString(R.string.nameMandatory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A blank name is refused by a message dialog and the preview stays open.
        assertFalse(preview.isFinishing());

        name.setText("Before.jpg");
        preview.findViewById(R.id.btnSaveNew).performClick();
        TaskActivityTest.returnResult(task, preview);
        // Save and new makes the task start the capture again.
        Intent again = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, again.getAction());
        // Cancelling the new capture ends the round: the attachments open and only the one saved
        // photo reaches the server.
        TaskActivityTest.deliverResult(task, again, Activity.RESULT_CANCELED, null);
        AppHost.next(TaskAttachmentsActivity.class);
        AppHost.waitFor(() -> attachmentsOf(2).size() == 1);
        assertEquals("Before.jpg", ((TaskAttachment) attachmentsOf(2).get(0)).getName());
    }

    /** Rule, with the step's photo and signature checks: completing a task whose step needs a photo opens the camera; once the photo is saved the progress goes on to the mandatory signature. */
    @Test
    public void mandatoryPhotoBeforeCompleting() throws IOException {
        // Fixtures from TaskActivityTest put task 3 into the state this rule needs, at step 13,
        // the step the last assertion expects to be unchanged.
        TaskActivityTest.inspection(host, 3);
        TaskActivityTest.atStep(host, 3, 13);
        TaskActivity task = AppHost.openTask(host.login(), "SC000003");
        TaskActivityTest.progress(task, "Complete");
        // Asking to complete first shows the mandatory-photo toast, and the camera is started for
        // that photo.
        assertTrue(ShadowToast.showedToast(task.getString(R.string.mandatoryPhoto)));
        takePicture(task);
        PhotoPreviewActivity preview = AppHost.next(PhotoPreviewActivity.class);
        preview.findViewById(R.id.btnSave).performClick();
        TaskActivityTest.returnResult(task, preview);

        TaskSignatureActivity signature = AppHost.next(TaskSignatureActivity.class);
        // After the photo, the signature screen opens for the target step, carried as the "toStep"
        // extra with logic id 600.
        assertEquals(600, ((WorkflowStep) signature.getIntent().getSerializableExtra("toStep")).getLogicId());
        AppHost.waitFor(() -> attachmentsOf(3).size() == 1);
        // The photo alone does not advance the task: on the server it is still at step 13 while
        // the signature is pending.
        assertEquals(13L, (long) ((Task) host.server.getStore().get(RecordType.TASK, 3L)).getCurrentState().getWorkflowStepRef().getId());
    }
}
