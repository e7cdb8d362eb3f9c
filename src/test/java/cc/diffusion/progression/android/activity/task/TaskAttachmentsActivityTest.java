/*
 * Drives the task attachments screen under Robolectric against AppHost's in-process stub server.
 * Each test logs in, opens task SC000001 and reaches its attachments from the task menu. It then
 * works the grid, the dialogs and the child activities by hand, and polls the server's StubStore
 * until the change shows there. Setup edits the logged-in user's profile on the server before any
 * login, adding the "photo" module and the internal image viewer property, and grants runtime
 * permissions. Results of child activities are never delivered automatically, so each test hands
 * them back with receiveResult.
 */
package cc.diffusion.progression.android.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ImageViewerActivity;
import cc.diffusion.progression.android.activity.PhotoPreviewActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;

@RunWith(ProgressionTestRunner.class)
public class TaskAttachmentsActivityTest {

    /** Stands in for the gallery app's media store: one picture, whose file path it gives for any picked uri. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Shared across instances and tests. It must be set before the provider is queried,
         * because query reads its path with no null check.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so Robolectric can attach it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri, projection and selection are all ignored. Any picked uri therefore resolves
            // to one row whose single DATA column is the picture's absolute path, which is the
            // column the app reads a gallery pick's file path from.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // A fixed type that matches the PNG the test writes into the picture file.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The test only reads from this provider, so insert, delete and update do nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Owns the logged-in app and the stub server, and is stopped after each test.
     */
    private AppHost host;
    /**
     * The server's record store. Tests change it before login and read it to see what the app
     * sent.
     */
    private StubStore store;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        store = host.server.getStore();
        // The profile is changed on the server before any test logs in, so the app receives these
        // settings with its login.
        Profile profile = store.getUser(AppHost.USER).getProfile();
        profile.getCie().getModules().getValue().add("photo");
        profile.getMobileConf().getMobileSettings().getProperty()
                .add(new Property("progression.module.digitalPhoto.INTERNAL_IMAGE_VIEWER", "true"));
        // Granted up front so the app's permission checks pass without a request dialog
        // interrupting the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Stops the host so the next test starts from a new AppHost.
        host.stop();
    }

    private TaskAttachmentsActivity openAttachments(String code) {
        // Logs in, opens the task by its code, then goes to its attachments.
        return openAttachments(AppHost.openTask(host.login(), code));
    }

    private static TaskAttachmentsActivity openAttachments(TaskActivity task) {
        // The menu click starts the attachments screen, and AppHost.next gives back that started
        // activity.
        shadowOf(task).clickMenuItem(R.id.attachments);
        TaskAttachmentsActivity attachments = AppHost.next(TaskAttachmentsActivity.class);
        GridView grid = attachments.findViewById(R.id.grid);
        // Attachments appear after the screen starts, so this waits until the adapter is set and
        // every adapter item has a cell. Tests can then index cells directly.
        AppHost.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
        return attachments;
    }

    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.grid);
    }

    /** The attachment of the task with this name, on the server. */
    private TaskAttachment onServer(String name) {
        // Looks only at the task with record id 1. Each attachment ref is resolved through the
        // store and compared by name, and the first match is returned. It returns null when
        // nothing matches, which lets callers poll for both creation and removal.
        Task task = (Task) store.get(RecordType.TASK, 1);
        for (RecordRef ref : task.getAttachmentRefs().getRecordRef()) {
            TaskAttachment attachment = (TaskAttachment) store.find(ref);
            if (name.equals(attachment.getName())) {
                return attachment;
            }
        }
        return null;
    }

    private static void pressYes() {
        // Confirms the most recent alert dialog. Idling the main looper then runs the work the
        // click posted before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Download and open a file of the task, add a picture from the gallery, rename it, delete it in the viewer. */
    @Test
    public void manageAttachments() throws Exception {
        TaskAttachmentsActivity attachments = openAttachments("SC000001");

        // download the dispatcher's file and open it in a viewer app
        grid(attachments).getChildAt(0).performClick();
        pressYes();
        // A one-slot array lets the polling lambda keep the intent it finds, since lambdas can
        // only capture effectively final locals.
        Intent[] view = new Intent[1];
        // The download finishes before the viewer intent is sent, so the test polls for the
        // started activity instead of reading it once.
        AppHost.waitFor(() -> (view[0] = shadowOf(attachments).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/plain", view[0].getType());
        // After the download, the local DAO holds the attachment with a filename pointing at the
        // saved copy. Its bytes are read back as UTF-8 and compared with the server's text.
        TaskAttachment downloaded = ProgressionDao.getInstance(attachments).getTaskAttachments(attachments.task.getUID()).get(0);
        assertEquals("Use the back door. Filters are in the van's left drawer (16x25).",
                new String(Files.readAllBytes(new File(downloaded.getFilename()).toPath()), StandardCharsets.UTF_8));

        // add a picture from the gallery
        GalleryProvider.picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "oven.png");
        // Writes a real 64x48 RGB PNG, so the path the provider hands out names a file that exists
        // and decodes as an image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", GalleryProvider.picture);
        // Registering under MediaStore.AUTHORITY routes the app's media store queries to
        // GalleryProvider.
        Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        // The + button offers choices, and the photo choice starts an ACTION_PICK request.
        attachments.findViewById(R.id.fab).performClick();
        attachments.findViewById(R.id.photo).performClick();
        Intent pick = shadowOf(attachments).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // No gallery app runs, so the test fakes its answer. The trailing "7" is arbitrary because
        // GalleryProvider ignores the uri.
        shadowOf(attachments).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // The preview's name field comes from the path GalleryProvider returned, so it reads
        // "oven.png".
        PhotoPreviewActivity preview = AppHost.next(PhotoPreviewActivity.class);
        assertEquals("oven.png", ((EditText) preview.findViewById(R.id.name)).getText().toString());
        preview.findViewById(R.id.btnSave).performClick();
        // The preview's save result is handed back to the attachments screen, which then sends the
        // picture.
        shadowOf(attachments).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // The upload is done only when the server record exists and also carries data.
        AppHost.waitFor(() -> onServer("oven.png") != null && onServer("oven.png").getData() != null);
        assertEquals("image/png", onServer("oven.png").getContentType());
        // Two cells: the downloaded text file and the new picture.
        AppHost.waitFor(() -> grid(attachments).getChildCount() == 2);

        // rename it
        item(attachments, "oven.png").findViewById(R.id.editBtn).performClick();
        // The cell's edit button opened this rename dialog, where the new name is typed.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.field)).setText("oven hood.png");
        // Confirming sends the rename, so the test waits for the server to hold the new name.
        rename.findViewById(R.id.okButton).performClick();
        AppHost.waitFor(() -> onServer("oven hood.png") != null);

        // open it in the image viewer and delete it there
        item(attachments, "oven hood.png").performClick();
        // Clicking the picture opens ImageViewerActivity, since setUp turned the internal image
        // viewer property on.
        ImageViewerActivity viewer = AppHost.next(ImageViewerActivity.class);
        // The viewer's + button asks whether to delete, and pressYes confirms. The viewer then
        // finishes with its result.
        viewer.findViewById(R.id.fab).performClick();
        pressYes();
        assertTrue(viewer.isFinishing());
        // The viewer's result must reach the attachments screen for it to delete the picture and
        // refresh the grid.
        shadowOf(attachments).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        AppHost.waitFor(() -> onServer("oven hood.png") == null);
        // Only the downloaded text file remains.
        assertEquals(1, grid(attachments).getAdapter().getCount());
    }

    /** Rule: renaming an attachment to an empty name is refused; the name stays, here and on the server. */
    @Test
    public void renameToEmptyNameIsRefused() {
        TaskAttachmentsActivity attachments = openAttachments("SC000001");
        item(attachments, "instructions.txt").findViewById(R.id.editBtn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.field)).setText("");
        rename.findViewById(R.id.okButton).performClick();
        // Lets the dialog's posted work, including the refusal alert, run before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(attachments.getString(R.string.nameMandatory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rename dialog stays open so another name can be typed.
        assertTrue(rename.isShowing());
        // No command entry was queued for the task, so nothing will be sent to the server.
        assertFalse(ProgressionDao.getInstance(attachments).hasCommandEntry(attachments.task.getUID()));
        assertEquals("instructions.txt", ProgressionDao.getInstance(attachments).getTaskAttachments(attachments.task.getUID()).get(0).getName());
        assertNotNull(onServer("instructions.txt"));
    }

    /** Rule: a renamed attachment keeps its new name when the task is fetched again from the server. */
    @Test
    public void renameOutlivesTaskRefresh() {
        // The task screen is kept so the sync can be started from its menu later.
        TaskActivity task = AppHost.openTask(host.login(), "SC000001");
        TaskAttachmentsActivity attachments = openAttachments(task);
        item(attachments, "instructions.txt").findViewById(R.id.editBtn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.field)).setText("directions.txt");
        rename.findViewById(R.id.okButton).performClick();
        // Waits until the rename is on the server and the task has no pending command entry. The
        // sync that follows then fetches a task that already carries the new name, rather than
        // racing an unsent rename.
        AppHost.waitFor(() -> onServer("directions.txt") != null && !ProgressionDao.getInstance(task).hasCommandEntry(task.task.getUID()));

        shadowOf(task).clickMenuItem(R.id.sync);
        // The "sync completed" toast marks the end of the refetch.
        AppHost.waitFor(() -> task.getString(R.string.syncCompleted).equals(ShadowToast.getTextOfLatestToast()));
        // The attachments are reopened so the grid is rebuilt from the refreshed local data.
        GridView grid = grid(openAttachments(task));
        assertEquals("directions.txt", ((TextView) grid.getChildAt(0).findViewById(R.id.label)).getText().toString());
    }

    /** The grid cell showing the attachment with this name. */
    private static View item(Activity activity, String name) {
        GridView grid = grid(activity);
        // Only existing cells are searched. The label's CharSequence is compared with
        // contentEquals, so spans or string types don't matter.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText())) {
                return grid.getChildAt(i);
            }
        }
        // Fails the test and names the missing attachment.
        throw new AssertionError("no attachment " + name);
    }
}
