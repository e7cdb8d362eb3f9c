package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import cc.diffusion.progression.android.activity.LoginActivity;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.component.ComboBox;
import cc.diffusion.progression.android.activity.component.MenuEntry;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.server.stub.ProgressionStubServer;

/** The host's part in the tests: the stand-in server, starting the app's screens, and waiting on its threads. */
public final class AppHost {

    public static final String USER = "tech";
    public static final String PASSWORD = "tech123";

    private static final String STORE_HOST = "play.google.com";
    private static final String STORE_SERVER = "progression.test.storeServer";

    public final ProgressionStubServer server;

    /** The services the app started that the host runs (see runServices), by class name. */
    private final Map<String, ServiceConnection> services = new HashMap<>();

    private final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

    public AppHost() throws IOException {
        server = ProgressionStubServer.start(0);
        // the DAO is a static singleton that the sandbox keeps from one test to the next: open a new one on this test's
        // application (holding its lock, so that no thread left from a test before reopens the old database)
        synchronized (ProgressionDao.class) {
            try {
                Field instance = ProgressionDao.class.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            ProgressionDao.getInstance(RuntimeEnvironment.getApplication());
        }
        // FileProvider keeps the roots it read (under this test's files directory) in a static cache the sandbox keeps too
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String address() {
        return "127.0.0.1:" + server.getPort();
    }

    /**
     * As on a device with the app store: its app is installed, and the JVM's https requests for the store's host reach
     * this test's server, which stands in for the store's pages. The JVM takes one URL handler factory only, so it is
     * set once and reads the server's address from a system property; it hands the other protocols and hosts back to
     * the JVM.
     */
    public void installStore() throws IOException {
        if (System.getProperty(STORE_SERVER) == null) {
            URL jvmHttps = new URL("https://" + STORE_HOST + "/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return STORE_HOST.equals(url.getHost())
                            ? new URL("http://" + System.getProperty(STORE_SERVER) + url.getFile()).openConnection()
                            : new URL(jvmHttps, url.toString()).openConnection();
                }
            });
        }
        System.setProperty(STORE_SERVER, address());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.nonLocalizedLabel = "Play Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    public void stop() {
        for (ServiceConnection connection : services.values()) {
            RuntimeEnvironment.getApplication().unbindService(connection);
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // the sandbox outlives the test: destroy the app's sync service, as the system would, to end its sync thread
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            if (connection instanceof ProgressionServiceConnection && ((ProgressionServiceConnection) connection).getProgressionService() != null) {
                ((ProgressionService) ((ProgressionServiceConnection) connection).getProgressionService()).onDestroy();
            }
        }
        // and let the app's worker threads of this test end, so that none posts to the next test's main looper
        long end = System.currentTimeMillis() + 10000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            while (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-") && thread.isAlive()
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    thread.join(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * Does with the services the app stopped and started since the last call what the system does (Robolectric only
     * records them): a stopped one is let go, a started one is created and kept running (the host binds to it), so the
     * app's own connections that bind without creating reach it.
     */
    public void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceConnection connection = services.remove(intent.getComponent().getClassName());
            if (connection != null) {
                app.unbindService(connection);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!services.containsKey(intent.getComponent().getClassName())) {
                ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                services.put(intent.getComponent().getClassName(), connection);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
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
        // the screens' runtime-permission requests (posted, so in any order) are no screens of the app
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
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

    /**
     * Logs in as {@link #login()} does, then brings the main screen back to the front as the system does when the login
     * screen closes: it resumes, rebuilds its menu for the new profile and starts its services, which the host runs.
     */
    public MainActivity loginResumed() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        LoginActivity login = typeLogin(next(LoginActivity.class), USER, PASSWORD);
        waitFor(login::isFinishing);
        main.resume();
        runServices();
        return main.get();
    }

    /** Clicks the main screen's menu entry with this label (an R.string id); fails when the menu has none. */
    public static void clickMainMenu(MainActivity main, int label) {
        ListView list = main.findViewById(R.id.menuList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuEntry) list.getAdapter().getItem(i)).getStringId() == label) {
                list.getAdapter().getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError("no menu entry " + main.getString(label));
    }

    /** From the main screen: opens the task list and clicks the task with this code once the list shows it. */
    public static TaskActivity openTask(MainActivity main, String code) {
        clickMainMenu(main, R.string.tasks);
        TasksActivity tasks = next(TasksActivity.class);
        ListView list = tasks.findViewById(R.id.tasksList);
        ProgressionDao dao = ProgressionDao.getInstance(main);
        int[] position = {-1};
        waitFor(() -> {
            String uid = dao.getTaskUid(code);
            for (int i = 0; uid != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (uid.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("uid"))) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        shadowOf(list).performItemClick(position[0]);
        return next(TaskActivity.class);
    }

    /** Creates and resumes the activity a screen started last for a result (its permission requests skipped), checking its class. */
    public static <T extends Activity> T nextForResult(Activity caller, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        while (started != null && started.intent.getComponent() == null) {
            started = shadowOf(caller).getNextStartedActivityForResult();
        }
        assertNotNull("no activity started", started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    public static void returnResult(Activity caller, Activity called) {
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    /** Makes the barcode scanner app known to the device, as an installed app that answers the scan intent. */
    public static void installScanner() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    /** Collects what the printer receives on its Bluetooth socket (Robolectric's shadow socket) until the stream ends. */
    public static ByteArrayOutputStream receive(BluetoothSocket socket) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        InputStream in = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = in.read()) != -1; ) {
                    synchronized (received) {
                        received.write(b);
                    }
                }
            } catch (IOException e) {
                // the writer closed its end
            }
        });
        reader.setDaemon(true);
        reader.start();
        return received;
    }

    public static byte[] bytes(ByteArrayOutputStream out) {
        synchronized (out) {
            return out.toByteArray();
        }
    }
}
