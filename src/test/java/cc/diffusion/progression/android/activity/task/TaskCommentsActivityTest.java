/*
 * Checks how task comments reach the technician and how reading them is acknowledged, against
 * AppHost's stub server. Comments are placed in the server's store before login. The app's sync
 * pulls them in, and the tests read the same comment objects back to see whether a read time was
 * set. waitForSync orders each step after the app's sync thread has sent its outbox and gone idle.
 */
package cc.diffusion.progression.android.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskComment;

@RunWith(ProgressionTestRunner.class)
public class TaskCommentsActivityTest {

    private AppHost host;
    /**
     * The server's record store. Comments added here are the same objects the tests later inspect.
     */
    private StubStore store;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        store = host.server.getStore();
        // Granted before login so the app's permission checks pass without prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Dispatch writes a comment on a task (on the server). */
    private TaskComment comment(long taskId, String text, boolean highPriority) {
        // Builds a comment whose parent is the task with this record id. Adding it to the store
        // makes the server hand it to the app, and the returned instance is the one whose read
        // time the tests check.
        TaskComment comment = new TaskComment();
        comment.setComment(text);
        comment.setUser("dispatch");
        comment.setHighPriority(highPriority);
        comment.setParentRecordRef(new RecordRef(RecordType.TASK, null, taskId));
        store.add(comment);
        return comment;
    }

    /**
     * Waits until the app's sync thread has sent its outbox and ended the sync that follows (it then waits for work):
     * that sync refreshes the open tasks' comments in the local database from the server, deleting them first.
     */
    private static void waitForSync(ProgressionDao dao) {
        AppHost.waitFor(() -> {
            // Sync threads are found by their class name's "ProgressionService$SyncThread" suffix
            // among all live threads.
            List<Thread> sync = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getClass().getName().endsWith("ProgressionService$SyncThread")).collect(Collectors.toList());
            // Done only when the outbox is empty and at least one sync thread exists with all of
            // them WAITING. Requiring a thread stops the check from passing before sync has
            // started.
            return dao.getCommandEntriesCount(null) == 0 && !sync.isEmpty() && sync.stream().allMatch(t -> t.getState() == Thread.State.WAITING);
        });
    }

    private static void pressOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button of the most recent alert dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
    }

    /** The priority comment pops up on the task, the list shows the others; reading each acknowledges it on the server. */
    @Test
    public void readingCommentsAcknowledgesThem() {
        // A high-priority comment on task 1, added before login so the first sync brings it in.
        TaskComment priority = comment(1, "Gate code is 4321", true);
        // Comment 1 is already in the store and is not high priority, so it serves as the ordinary
        // comment.
        TaskComment plain = (TaskComment) store.get(RecordType.TASK_COMMENT, 1);
        MainActivity main = host.login();
        ProgressionDao dao = ProgressionDao.getInstance(main);
        // The comments must be in the local database before the task opens, or the popup would
        // have nothing to show.
        waitForSync(dao);
        TaskActivity task = AppHost.openTask(main, "SC000001");

        // Opening the task shows the priority comment as an alert, titled with the priorityComment
        // string.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gate code is 4321", shadowOf(popup).getMessage().toString());
        assertEquals(task.getString(R.string.priorityComment), shadowOf(popup).getTitle().toString());
        pressOk();
        // Closing the popup queues an acknowledgement. After the next sync, the server's comment
        // has a read time.
        waitForSync(dao);
        assertNotNull(priority.getReadTime());

        shadowOf(task).clickMenuItem(R.id.comments);
        TaskCommentsActivity comments = AppHost.next(TaskCommentsActivity.class);
        ListView list = comments.findViewById(R.id.list);
        // Both comments are listed: the priority one and the plain one.
        assertEquals(2, list.getAdapter().getCount());
        // Row order isn't fixed, so the plain comment's row is found by its text.
        int position = ((TaskComment) list.getAdapter().getItem(0)).getComment().equals(plain.getComment()) ? 0 : 1;
        assertNull(plain.getReadTime());
        // Clicking the row opens the comment, and pressOk closes it, which acknowledges it.
        shadowOf(list).performItemClick(position);
        pressOk();
        waitForSync(dao);
        assertNotNull(plain.getReadTime());
    }

    /** Rule: a helper closes the priority comment of another technician's task; no acknowledgement reaches the server. */
    @Test
    public void helperReadsWithoutAcknowledging() {
        // Makes human resource 10 a helper on task 4. The list is copied into an ArrayList so it
        // stays modifiable, unlike the one List.of returns.
        Task other = (Task) store.get(RecordType.TASK, 4);
        other.setHelpersRefs(new ArrayOfRecordRef(new ArrayList<>(List.of(new RecordRef(RecordType.HUMAN_RESOURCE, null, 10)))));
        TaskComment priority = comment(4, "Bring the long ladder", true);
        MainActivity main = host.login();
        ProgressionDao dao = ProgressionDao.getInstance(main);
        waitForSync(dao);
        AppHost.openTask(main, "SC000004");

        AlertDialog popup = null;
        // Other dialogs may be open too, so every shown dialog is searched for the alert with this
        // text. String.valueOf keeps a null message from failing the comparison.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "Bring the long ladder".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                popup = (AlertDialog) dialog;
            }
        }
        assertNotNull(popup);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);

        waitForSync(dao);
        // The task was reported as opened, but the comment's read time is still unset.
        assertNotNull(other.getOpened());
        assertNull(priority.getReadTime());
    }
}
