package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.intelcom.Progression;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Permission;

@RunWith(ProgressionTestRunner.class)
public class ProgressionActivityTest {

    private AppHost host;
    private GreenMail mailServer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        if (mailServer != null) {
            mailServer.stop();
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            System.clearProperty("mail.smtp.ssl.trust");
        }
        host.stop();
    }

    /**
     * Starts a mail server (SMTP over SSL) on this machine and points the app's mail setting at it. Its self-signed
     * server socket needs the JDK's TLS rather than the Conscrypt that Robolectric installs (ConscryptMode OFF).
     */
    private void startMailServer() {
        mailServer = new GreenMail(new ServerSetup(ServerSetup.PORT_SMTPS, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort());
        mailServer.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mailServer.getSmtps().getPort()));
        System.setProperty("mail.smtp.ssl.trust", "127.0.0.1");
    }

    /** From the main menu, Contact support with this description of the problem. */
    private static Dialog contactSupport(MainActivity main, String description) {
        AppHost.clickMainMenu(main, R.string.contactSupport);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.field)).setText(description);
        dialog.findViewById(R.id.okButton).performClick();
        return dialog;
    }

    /** The mails the server received for support (a development server's address); crash reports go elsewhere. */
    private List<MimeMessage> supportMails() {
        List<MimeMessage> mails = new ArrayList<>();
        try {
            for (MimeMessage mail : mailServer.getReceivedMessages()) {
                if ("dev@fieldservice.example".equals(mail.getAllRecipients()[0].toString())) {
                    mails.add(mail);
                }
            }
        } catch (MessagingException e) {
            throw new AssertionError(e);
        }
        return mails;
    }

    /** The part of a mail with this file name (null: its text body). */
    private static Part part(MimeMessage mail, String fileName) throws Exception {
        Multipart parts = (Multipart) mail.getContent();
        for (int i = 0; i < parts.getCount(); i++) {
            if (fileName == null ? parts.getBodyPart(i).getFileName() == null : fileName.equals(parts.getBodyPart(i).getFileName())) {
                return parts.getBodyPart(i);
            }
        }
        throw new AssertionError("no part " + fileName);
    }

    /** The Dispatch entry opens the server's dispatch board, for this session, in the browser. */
    @Test
    public void dispatchOpensServerBoardInBrowser() throws Exception {
        host.server.getStore().getUser(AppHost.USER).getProfile().getRole().getPermissions().getValue().add(Permission.web_dispatch.name());
        MainActivity main = host.loginResumed();
        AppHost.clickMainMenu(main, R.string.dispatch);

        Intent browser;
        do {
            browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(browser.getAction()));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals(host.address(), page.getAuthority());
        assertEquals("/web/mobile/dashboard", page.getPath());
        assertEquals(Utils.getPreference(main, ProgressionPreference.UID), page.getQueryParameter("uid"));

        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("SC000001") && html.contains("SC000004"));
        }
    }

    /**
     * A screen that resumes after login reads the app's version on the store; a newer one than the installed
     * version prompts, and OK opens the app's page in the store app. An older one prompts nothing.
     */
    @Test
    public void outOfDatePromptOpensStore() throws Exception {
        MainActivity main = host.login();
        host.installStore();
        host.server.setStoreVersion("1.5.0");
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.outOfDate).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens started before the prompt
        }
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        // an older version on the store, checked anew (the last check's time cleared): no prompt
        prompt.dismiss();
        Utils.savePreference(main, ProgressionPreference.LAST_VERSION_CHECK, "");
        host.server.setStoreVersion("1.4.0");
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildActivity(MainActivity.class).setup();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                AppHost.waitFor(() -> !thread.isAlive());
            }
        }
        assertEquals("1.4.0", ((Progression) main.getApplication()).getPlayStoreVersion());
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Contact support mails the description, the device's status and a zip of the logs and database to support. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void contactSupportMailsLogsToSupport() throws Exception {
        startMailServer();
        MainActivity main = host.login();
        contactSupport(main, "The task list is empty");

        AppHost.waitFor(() -> !supportMails().isEmpty());
        MimeMessage mail = supportMails().get(0);
        assertEquals("Northwind Field Services (1) - android - tech", mail.getSubject());
        String body = (String) part(mail, null).getContent();
        assertTrue(body, body.startsWith("Probl\u00e8me : The task list is empty") && body.contains("HR: Tom Tech"));
        boolean database = false;
        try (ZipInputStream zip = new ZipInputStream(part(mail, "progression.zip").getInputStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                database |= entry.getName().equals("progression.db");
            }
        }
        assertTrue(database);
        AppHost.waitFor(() -> main.getString(R.string.emailSent).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Rule: the description of the problem is required; without one nothing is sent. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void contactSupportNeedsDescription() {
        startMailServer();
        MainActivity main = host.login();
        Dialog description = contactSupport(main, "");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.mandatoryProblemDescription), shadowOf(alert).getMessage().toString());
        assertTrue(description.isShowing());
        assertEquals(0, supportMails().size());
    }

    /** Error path: with the mail server unreachable the user is told the mail was not sent. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void contactSupportWithMailServerDown() {
        startMailServer();
        mailServer.stop();
        MainActivity main = host.login();
        contactSupport(main, "The task list is empty");

        AppHost.waitFor(() -> main.getString(R.string.emailNotSent).equals(ShadowToast.getTextOfLatestToast()));
    }
}
