package cc.diffusion.progression.android.intelcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;

/** The crash report; the mail server's self-signed SSL socket needs the JDK's TLS, not Robolectric's Conscrypt. */
@RunWith(ProgressionTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProgressionTest {

    private AppHost host;
    private GreenMail mailServer;
    private Thread.UncaughtExceptionHandler previous;
    /** What the system's own crash handler received: the app hands every crash on to it. */
    private final List<Throwable> systemCrashes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        mailServer = new GreenMail(new ServerSetup(ServerSetup.PORT_SMTPS, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort());
        mailServer.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mailServer.getSmtps().getPort()));
        System.setProperty("mail.smtp.ssl.trust", "127.0.0.1");
        // the app starts on a system whose crash handler records what it gets
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> systemCrashes.add(e));
        ((Progression) RuntimeEnvironment.getApplication()).onCreate();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
        mailServer.stop();
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        System.clearProperty("mail.smtp.ssl.trust");
        host.stop();
    }

    /** The crashes with this message that the system's handler got. */
    private long systemCrashes(String message) {
        synchronized (systemCrashes) {
            return systemCrashes.stream().filter(e -> message.equals(e.getMessage())).count();
        }
    }

    /** The crash reports of this error that the mail server got (the subject names the error; DEV: an IP server). */
    private List<MimeMessage> crashMails(String message) throws Exception {
        List<MimeMessage> mails = new ArrayList<>();
        for (MimeMessage mail : mailServer.getReceivedMessages()) {
            if (("DEV - java.lang.IllegalStateException: " + message).equals(mail.getSubject())) {
                mails.add(mail);
            }
        }
        return mails;
    }

    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    /** Crash report: an uncaught error is mailed with its stack trace, then handed on to the system. */
    @Test
    public void crashIsMailedThenHandedOn() throws Exception {
        host.login();
        crash("boom");

        AppHost.waitFor(() -> systemCrashes("boom") == 1);
        MimeMessage mail = crashMails("boom").get(0);
        assertEquals("android_crash@app.example", mail.getAllRecipients()[0].toString());
        String body = (String) ((Multipart) mail.getContent()).getBodyPart(0).getContent();
        assertTrue(body, body.contains("at " + ProgressionTest.class.getName()));
    }

    /** Rule: when the store holds a newer version than the one installed, a crash is not mailed. */
    @Test
    public void crashOfOutdatedAppIsNotMailed() throws Exception {
        host.login();
        Progression app = (Progression) RuntimeEnvironment.getApplication();
        app.setActualVersion("1.4.1");
        app.setPlayStoreVersion("1.5");
        crash("boom");

        AppHost.waitFor(() -> systemCrashes("boom") == 1);
        assertEquals(0, crashMails("boom").size());
    }
}
