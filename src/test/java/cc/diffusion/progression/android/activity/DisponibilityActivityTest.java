/*
 * Checks that choosing an availability status on its screen reaches the stub server, and that with
 * tracking on the change also sends the last location. The position helper finds a status row by
 * its label in the list's cursor. Each test then waits on the user's profile in the server store.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;

@RunWith(ProgressionTestRunner.class)
public class DisponibilityActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Walks the list's cursor rows and returns the first index whose label column matches. A
     * missing row fails the test at once instead of clicking a wrong row.
     */
    private static int position(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            if (label.equals(c.getString(c.getColumnIndex("label")))) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Tapping a status on the availability screen changes the technician's availability on the server. */
    @Test
    public void tapStatusChangesAvailabilityOnServer() {
        MainActivity main = host.login();
        AppHost.clickMainMenu(main, R.string.availability);
        DisponibilityActivity screen = AppHost.next(DisponibilityActivity.class);

        ListView list = screen.getListView();
        shadowOf(list).performItemClick(position(list, "On break"));

        Profile profile = host.server.getStore().getUser(AppHost.USER).getProfile();
        // The screen's DAO must record as current the same status id the server received.
        AppHost.waitFor(() -> profile.getHumanResource().getDisponibilityRef().getId() == 2L);
        assertEquals(2L, screen.dao.getCurrentDisponiblityId());
    }

    /** Rule: when the company tracks its technicians, a status change also sends the device's last location. */
    @Test
    public void statusChangeCarriesLastLocationWhenTracked() {
        // These settings, with fine location granted and the GPS provider on, turn tracking on for
        // this user before the login.
        List<Property> settings = host.server.getStore().getUser(AppHost.USER).getProfile().getMobileConf().getMobileSettings().getProperty();
        settings.add(new Property(MobileSetting.GPS_OFF.getName(), "false"));
        settings.add(new Property(MobileSetting.GPS_ACTIVE_RANGE_START.getName(), "00:00"));
        settings.add(new Property(MobileSetting.GPS_ACTIVE_RANGE_END.getName(), "00:00"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = host.loginResumed();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5017);
        fix.setLongitude(-73.5673);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The first fix gives one stored location, so after this wait the status change can only
        // account for the second.
        AppHost.waitFor(() -> host.server.getStore().getLocations(AppHost.USER).size() == 1);

        AppHost.clickMainMenu(main, R.string.availability);
        ListView list = AppHost.next(DisponibilityActivity.class).getListView();
        shadowOf(list).performItemClick(position(list, "Off duty"));

        Profile profile = host.server.getStore().getUser(AppHost.USER).getProfile();
        // Both the new status and a second location must arrive. The second location's latitude
        // equals the simulated fix, which shows the status change carried the last known position.
        AppHost.waitFor(() -> profile.getHumanResource().getDisponibilityRef().getId() == 3L
                && host.server.getStore().getLocations(AppHost.USER).size() == 2);
        assertEquals(45.5017, host.server.getStore().getLocations(AppHost.USER).get(1).getLatitude(), 1e-9);
    }
}
