/*
 * Covers the login flow end to end. It checks launching with and without a session, typing
 * credentials on the login screen, and the landing screen a profile setting selects. It also
 * covers the on-screen check of a blank user name, a server refusal, and the expired-password
 * prompt that must be answered before static data loads. Session state is read through the UID
 * preference. The stub server store both shapes the test user before login and records password
 * and session changes afterwards. Each test builds a fresh AppHost in setUp and stops it in
 * tearDown.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.server.stub.StubStore.User;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;

@RunWith(ProgressionTestRunner.class)
public class LoginActivityTest {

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
        // The stub store's record of the test user: tests change it before login to shape the
        // server's answers and read it afterwards to see what the app sent.
        return host.server.getStore().getUser(AppHost.USER);
    }

    private static String uid() {
        // Yields null when no session id is stored, which the tests take as "no session".
        return Utils.getPreference(RuntimeEnvironment.getApplication(), ProgressionPreference.UID, null);
    }

    /** Started with no session, the launcher opens the login screen. */
    @Test
    public void launchWithoutSessionOpensLogin() {
        AppHost.launch();
        LoginActivity login = AppHost.next(LoginActivity.class);
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
        assertTrue(login.findViewById(R.id.username).isShown());
    }

    /** Session gate: once logged in, the launcher stays on the main menu. */
    @Test
    public void launchWithSessionStaysOnMainMenu() {
        host.login();
        // Drops the activities started while logging in, so the loop below only sees what the
        // launch itself starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity main = AppHost.launch();
        // Drains every started intent; one with no explicit component compares as null and so
        // never matches the login screen's class name.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(LoginActivity.class.getName(), started.getComponent() == null ? null : started.getComponent().getClassName());
        }
        // A non-empty menu list shows the main menu was actually built rather than left blank.
        assertTrue(((ListView) main.findViewById(R.id.menuList)).getCount() > 0);
    }

    /** Typed server 127.0.0.1:port, user and password land on the task list with the synced tasks. */
    @Test
    public void loginLandsOnTaskListWithServerTasks() {
        tech().getProfile().getMobileConf().getMobileSettings().getProperty()
                .add(new Property(MobileSetting.ALT_ENTRY_SCREEN.getName(), "GUI.TxListScreen"));
        MainActivity main = host.login();
        TasksActivity list = AppHost.next(TasksActivity.class);
        ProgressionDao dao = ProgressionDao.getInstance(main);
        assertEquals("Tom Tech", dao.getCurrentHumanResource().getLabel());
        // The server typed on the login screen is kept as a preference and must equal the host's
        // address.
        assertEquals(host.address(), Utils.getPreference(main, ProgressionPreference.SERVER));
        ListView tasks = list.findViewById(R.id.tasksList);
        // The list fills after the sync, so the test waits until it holds the three tasks the
        // server sends. SC000001 must then be known locally and SC000004 must not.
        AppHost.waitFor(() -> tasks.getCount() == 3);
        assertNotNull(dao.getTaskUid("SC000001"));
        assertNull(dao.getTaskUid("SC000004"));
    }

    /** A wrong password shows the app's login error and opens no session. */
    @Test
    public void wrongPasswordShowsLoginError() {
        AppHost.launch();
        LoginActivity login = host.typeLogin(AppHost.next(LoginActivity.class), AppHost.USER, "wrong");
        // (the progress dialog is an AlertDialog too)
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && login.getString(R.string.loginFailed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(login.isFinishing());
        // The default is an empty string rather than null so isEmpty works whether the preference
        // was never written or was cleared.
        assertTrue(Utils.getPreference(login, ProgressionPreference.UID, "").isEmpty());
    }

    /** Required field: a blank user name is refused on the screen, before any call to the server. */
    @Test
    public void blankUserNameIsRefused() {
        AppHost.launch();
        LoginActivity login = host.typeLogin(AppHost.next(LoginActivity.class), "", AppHost.PASSWORD);
        assertEquals(String.format(login.getString(R.string.fieldMandatory), login.getString(R.string.username)),
                ShadowToast.getTextOfLatestToast());
        // The refusal happens on the screen: no session id is stored and the login button stays
        // enabled so the user can retry.
        assertNull(uid());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
    }

    /** Expired password: the change-password prompt sends the new password, then the static data loads. */
    @Test
    public void expiredPasswordIsChangedBeforeLoading() {
        tech().setPasswordExpired(true);
        AppHost.launch();
        LoginActivity login = host.typeLogin(AppHost.next(LoginActivity.class), AppHost.USER, AppHost.PASSWORD);
        // Waits for the dialog that has a new-password field, telling the prompt apart from any
        // progress dialog shown before it.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.newPassword) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // While the prompt is open the profile is still absent, so static data has not loaded yet.
        assertNull(ProgressionDao.getInstance(login).getProfile(false));
        ((EditText) prompt.findViewById(R.id.actualPassword)).setText(AppHost.PASSWORD);
        ((EditText) prompt.findViewById(R.id.newPassword)).setText("new456");
        ((EditText) prompt.findViewById(R.id.confirmPassword)).setText("new456");
        prompt.findViewById(R.id.saveButton).performClick();
        // The login screen finishes only once the new password is accepted and loading has run.
        AppHost.waitFor(login::isFinishing);
        assertEquals("new456", tech().getPassword());
        // The server now holds the new password and has cleared the expired flag.
        assertFalse(tech().isPasswordExpired());
        assertNotNull(ProgressionDao.getInstance(login).getCurrentHumanResource());
    }

    /** Expired password: cancelling the prompt on the login screen logs out. */
    @Test
    public void cancellingExpiredPasswordPromptLogsOut() {
        tech().setPasswordExpired(true);
        AppHost.launch();
        LoginActivity login = host.typeLogin(AppHost.next(LoginActivity.class), AppHost.USER, AppHost.PASSWORD);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton) != null);
        // The session id is read while the prompt is up: the login itself already opened a session
        // on the server despite the expired password.
        String session = uid();
        assertNotNull(host.server.getStore().sessionUser(session));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        // Checked straight after the click with no wait, so cancelling must end the server session
        // and clear the stored id right away.
        assertNull(host.server.getStore().sessionUser(session));
        assertNull(uid());
        // The user stays on the login screen.
        assertFalse(login.isFinishing());
    }
}
