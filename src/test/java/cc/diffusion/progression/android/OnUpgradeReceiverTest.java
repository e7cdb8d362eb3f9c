/*
 * Checks what the app does when it is replaced by a newer version. The user is logged in, task
 * type 1 is renamed on the stub server only, and the version code is raised; then the
 * package-replaced broadcast is sent. Both services must start, and the device's copy of the task
 * types must end up with the new label. Each test gets its own AppHost in setUp and stops it in
 * tearDown.
 */
package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.TaskType;

@RunWith(ProgressionTestRunner.class)
public class OnUpgradeReceiverTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** An upgrade restarts both services, and the next start reloads the static data (a renamed task type). */
    @Test
    public void upgradeRestartsServicesAndReloadsStaticData() {
        host.login();
        TaskType type = (TaskType) host.server.getStore().get(RecordType.TASK_TYPE, 1L);
        type.setLabel("Service call (new)");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The version code is raised in place on the package info Robolectric keeps, so the app
        // finds a higher version than the one it last ran as.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode++;

        assertEquals(List.of(ProgressionService.class.getName(), GpsService.class.getName()),
                DeviceStartReceiverTest.servicesStartedOn(Intent.ACTION_MY_PACKAGE_REPLACED));

        ProgressionDao dao = ProgressionDao.getInstance(AppHost.launch());
        AppHost.waitFor(() -> dao.getTaskTypes().stream().anyMatch(t -> "Service call (new)".equals(t.getLabel())));
    }
}
