package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.ProgressionService;

@RunWith(ProgressionTestRunner.class)
public class DeviceStartReceiverTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Sends the device-start broadcast to the app and gives the class names of the services it then started. */
    static List<String> servicesStartedOn(String action) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(action));
        AppHost.waitFor(() -> true);
        List<String> started = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    /** When the device starts, the sync service restarts, and the GPS service too for a logged-in user. */
    @Test
    public void bootRestartsServices() {
        host.login();
        assertEquals(List.of(ProgressionService.class.getName(), GpsService.class.getName()),
                servicesStartedOn(Intent.ACTION_BOOT_COMPLETED));
    }

    /** No session: at device start only the sync service starts; location is not tracked. */
    @Test
    public void bootWithoutSessionStartsOnlySyncService() {
        assertEquals(List.of(ProgressionService.class.getName()), servicesStartedOn(Intent.ACTION_BOOT_COMPLETED));
    }
}
