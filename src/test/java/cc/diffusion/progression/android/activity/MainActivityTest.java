/*
 * Tests the Change password and Logout items of the options menu shared by ProgressionActivity
 * screens, always after logging in through AppHost. changePassword fires the menu item directly,
 * fills the dialog's three fields and presses save. error reads the inline message under a field
 * only while that message is visible. Outcomes are checked on both sides: toasts and dialog state
 * on the device, and the stored password or session in the stub server store.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.server.stub.StubStore.User;

@RunWith(ProgressionTestRunner.class)
public class MainActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private User tech() {
        return host.server.getStore().getUser(AppHost.USER);
    }

    /** Opens Change password from the screen's menu and fills the dialog's three fields. */
    private static Dialog changePassword(ProgressionActivity screen, String actual, String newPassword, String confirm) {
        // The handler is called with a RoboMenuItem carrying the item id, without going through an
        // inflated menu.
        screen.onOptionsItemSelected(new RoboMenuItem(ProgressionActivity.MENU_CHANGE_PASSWORD));
        // Relies on the change-password dialog being the newest dialog right after the menu call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.actualPassword)).setText(actual);
        ((EditText) dialog.findViewById(R.id.newPassword)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText(confirm);
        dialog.findViewById(R.id.saveButton).performClick();
        // The dialog is returned whether or not it closed, so callers can inspect its field errors
        // and whether it is still showing.
        return dialog;
    }

    private static String error(Dialog dialog, int label) {
        TextView view = dialog.findViewById(label);
        // A hidden label counts as no error and gives null, even if it still holds text from an
        // earlier attempt.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Change password from the menu sends the new password; the server takes it. */
    @Test
    public void changePasswordFromMenu() {
        MainActivity main = host.login();
        Dialog dialog = changePassword(main, AppHost.PASSWORD, "new456", "new456");
        // The dialog closes only when the server accepts, so the wait doubles as the success
        // signal.
        AppHost.waitFor(() -> !dialog.isShowing());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.successPassword)));
        assertEquals("new456", tech().getPassword());
    }

    /** Rules: empty fields and a confirmation that differs are shown in the dialog and nothing is sent. */
    @Test
    public void changePasswordChecksFieldsFirst() {
        MainActivity main = host.login();
        // Current and confirmation are empty while the new password is filled, so only those two
        // fields must show the empty-field warning.
        Dialog dialog = changePassword(main, "", "new456", "");
        assertEquals(main.getString(R.string.emptyFieldWarning), error(dialog, R.id.actualPasswordError));
        assertNull(error(dialog, R.id.newPasswordError));
        assertEquals(main.getString(R.string.emptyFieldWarning), error(dialog, R.id.confirmPasswordError));

        ((EditText) dialog.findViewById(R.id.actualPassword)).setText(AppHost.PASSWORD);
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText("new457");
        // Second try: the current password is filled, clearing its error, and "new457" differs
        // from "new456", so the confirmation shows the mismatch message instead.
        dialog.findViewById(R.id.saveButton).performClick();
        assertNull(error(dialog, R.id.actualPasswordError));
        assertEquals(main.getString(R.string.matchPassword), error(dialog, R.id.confirmPasswordError));
        // Gives queued work a chance to run before the checks, so any request wrongly sent would
        // show up as a changed password on the server.
        AppHost.waitFor(() -> true);
        assertTrue(dialog.isShowing());
        assertEquals(AppHost.PASSWORD, tech().getPassword());
    }

    /** Server refusal: a wrong current password is shown under that field and the dialog stays open. */
    @Test
    public void wrongCurrentPasswordIsShownUnderIt() {
        MainActivity main = host.login();
        Dialog dialog = changePassword(main, "nope", "new456", "new456");
        // The refusal comes back from the server later, so the test waits for the label under the
        // current password to appear.
        AppHost.waitFor(() -> error(dialog, R.id.actualPasswordError) != null);
        assertEquals(main.getString(R.string.InvalidPasswordException), error(dialog, R.id.actualPasswordError));
        assertTrue(dialog.isShowing());
        assertEquals(AppHost.PASSWORD, tech().getPassword());
    }

    /** Logout from the menu, once confirmed, ends the session on the server and returns to the login screen. */
    @Test
    public void logoutFromMenu() {
        MainActivity main = host.login();
        // The session id stored at login must be a live session on the server before logout.
        String session = Utils.getPreference(main, ProgressionPreference.UID);
        assertNotNull(host.server.getStore().sessionUser(session));
        main.onOptionsItemSelected(new RoboMenuItem(ProgressionActivity.MENU_LOGOUT));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirmLogout), shadowOf(confirm).getMessage().toString());
        // Pressing the positive button is the confirmation that starts the logout.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(main::isFinishing);
        assertNull(host.server.getStore().sessionUser(session));
        assertNull(Utils.getPreference(main, ProgressionPreference.UID, null));
        // The started screens must be MainActivity and then LoginActivity, in that order.
        AppHost.next(MainActivity.class);
        AppHost.next(LoginActivity.class);
    }

    /** Warning: with changes still in the outbox (made offline), Logout says so before asking. */
    @Test
    public void logoutWarnsWhenOutboxNotEmpty() {
        MainActivity main = host.login();
        ProgressionDao dao = ProgressionDao.getInstance(main);
        // The task must be synced locally before the network is cut, or it could not be opened
        // offline.
        AppHost.waitFor(() -> dao.getTaskUid("SC000001") != null);
        // With no active network info the device counts as offline, so the app must keep commands
        // in the outbox instead of sending them.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // As the assertion below shows, opening the task offline is enough to leave a command
        // waiting.
        TaskActivity task = AppHost.openTask(main, "SC000001");
        task.onOptionsItemSelected(new RoboMenuItem(ProgressionActivity.MENU_LOGOUT));
        // The warning comes first, then a newline, then the usual logout question, all in one
        // message.
        assertEquals(main.getString(R.string.commandsWaiting) + "\n" + main.getString(R.string.confirmLogout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
