package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cc.diffusion.progression.android.activity.LoginActivity;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.component.ComboBox;
import cc.diffusion.progression.server.stub.ProgressionStubServer;

/** The host's part in the tests: the stand-in server, starting the app's screens, and waiting on its threads. */
public final class AppHost {

    public static final String USER = "tech";
    public static final String PASSWORD = "tech123";

    public final ProgressionStubServer server;

    public AppHost() throws IOException {
        server = ProgressionStubServer.start(0);
    }

    public String address() {
        return "127.0.0.1:" + server.getPort();
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; the app's background threads post their results to it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher. */
    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Creates and resumes the activity that the app started last, checking its class. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the server, user and password on the login screen and presses the login button. */
    public LoginActivity typeLogin(LoginActivity login, String user, String password) {
        ((ComboBox) login.findViewById(R.id.server)).setText(address());
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Starts the app and logs in as the server's technician; returns the main screen once the login screen closed. */
    public MainActivity login() {
        MainActivity main = launch();
        LoginActivity login = typeLogin(next(LoginActivity.class), USER, PASSWORD);
        waitFor(login::isFinishing);
        return main;
    }
}
