/*
 * Exercises the Manage screen and the main menu's copy-database entry against the stub server. The
 * tests cover the static-data reload, the retry offer when the server is down, the Restart GPS
 * button that appears only when the company tracks, and the database copy. Helpers open Manage
 * through the main menu and find its buttons by label in the screen's table rows. Tracking tests
 * add mobile settings to the user's profile, grant fine location and enable the GPS provider
 * before logging in.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.disponibility.Disponibility;

@RunWith(ProgressionTestRunner.class)
public class ConfigActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens Manage from the main menu. */
    private static ConfigActivity manage(MainActivity main) {
        AppHost.clickMainMenu(main, R.string.manage);
        return AppHost.next(ConfigActivity.class);
    }

    /** The screen's button with this label. */
    private static Button button(ConfigActivity screen, int label) {
        // Each table row holds one button, and the first whose text equals the label's string is
        // returned. Null means the screen offers no such action, which the GPS test relies on.
        TableLayout list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = ((TableRow) list.getChildAt(i)).findViewById(R.id.button);
            if (button.getText().toString().equals(screen.getString(label))) {
                return button;
            }
        }
        return null;
    }

    private static String message(ConfigActivity screen) {
        // This is the view the reload writes its completion text or its "ERROR: " line to.
        return ((TextView) screen.findViewById(R.id.message)).getText().toString();
    }

    /** Reloading the static data brings what changed on the server (a new availability status) to the device. */
    @Test
    public void reloadStaticDataBringsServerChanges() {
        MainActivity main = host.loginResumed();
        Disponibility training = new Disponibility();
        training.setLabel("Training");
        training.setIcon("status_light_blue");
        // The new status is added only on the server, so the device can show it only after the
        // reload.
        host.server.getStore().add(training);

        ConfigActivity screen = manage(main);
        button(screen, R.string.reloadStaticData).performClick();
        AppHost.waitFor(() -> screen.getString(R.string.loadCompleted).equals(message(screen)));

        AppHost.clickMainMenu(main, R.string.availability);
        ListView list = AppHost.next(DisponibilityActivity.class).getListView();
        // The four rows include the Training status added above.
        assertEquals(4, list.getCount());
    }

    /** Error path: with the server unreachable the reload shows the error and offers to retry. */
    @Test
    public void reloadWithServerDownOffersRetry() {
        ConfigActivity screen = manage(host.loginResumed());
        // The server is stopped after the screen opens, so only the reload meets the outage.
        host.server.stop();
        button(screen, R.string.reloadStaticData).performClick();

        AppHost.waitFor(() -> message(screen).startsWith("ERROR: "));
        // The retry offer is the latest alert dialog, with the load error as its message and Retry
        // on its positive button.
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.errorLoad), shadowOf(retry).getMessage().toString());
        assertEquals(screen.getString(R.string.retry), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /** Rule: a company that does not track its technicians gets no Restart GPS button. */
    @Test
    public void noRestartGpsWhenCompanyDoesNotTrack() {
        ConfigActivity screen = manage(host.loginResumed());
        // The reload button is checked first, so that null for Restart GPS means that one button
        // is absent, not that the list is empty.
        assertTrue(button(screen, R.string.reloadStaticData) != null);
        assertEquals(null, button(screen, R.string.restartGps));
    }

    /** Restart GPS restarts the tracking service; its next fix reaches the server. */
    @Test
    public void restartGpsResumesTracking() {
        List<Property> settings = host.server.getStore().getUser(AppHost.USER).getProfile().getMobileConf().getMobileSettings().getProperty();
        // These three settings, with fine location granted and the GPS provider on, are what this
        // test gives the app to turn tracking on.
        settings.add(new Property(MobileSetting.GPS_OFF.getName(), "false"));
        settings.add(new Property(MobileSetting.GPS_ACTIVE_RANGE_START.getName(), "00:00"));
        settings.add(new Property(MobileSetting.GPS_ACTIVE_RANGE_END.getName(), "00:00"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        AppHost.clickMainMenu(host.loginResumed(), R.string.manage);
        // The screen is built with its own controller from the started intent, rather than through
        // next(), so the test can pause, stop and destroy it at the end.
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ConfigActivity screen = controller.get();
        button(screen, R.string.restartGps).performClick();
        host.runServices();
        assertEquals(screen.getString(R.string.gpsRestarted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The fix is stamped with the current time and pushed through the shadow location manager.
        // The test passes once the server holds any location for the user.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5017);
        fix.setLongitude(-73.5673);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.waitFor(() -> !host.server.getStore().getLocations(AppHost.USER).isEmpty());
        // leaving the screen lets the service go with the host
        controller.pause().stop().destroy();
    }

    /** On a development (IP address) server, Copy database puts a copy of the device's database in the public folder. */
    @Test
    public void copyDatabaseOnDevelopmentServer() {
        MainActivity main = host.loginResumed();
        AppHost.clickMainMenu(main, R.string.copyDatabase);

        // The copy is looked for as progression.db in the app's public temp directory. Only its
        // length is compared with the live database file, not its bytes.
        File copy = new File(Utils.getPublicTempDirectory(main), "progression.db");
        assertTrue(copy.isFile());
        assertEquals(new File(ProgressionDao.getInstance(main).getDbFilename()).length(), copy.length());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(copy.getAbsolutePath()));
    }
}
