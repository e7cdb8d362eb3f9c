/*
 * Checks GPS tracking from a simulated LocationManager fix to the stub server's location list: a
 * good fix is sent, a fix less precise than the tolerance is dropped, and a fix taken offline
 * waits in the command outbox until the next sync. setUp adds mobile settings that keep tracking
 * on all day, grants fine location and enables the GPS provider; each test logs in with
 * loginResumed only after that, and waits on the server's locations or the DAO's command count
 * rather than on fixed delays.
 */
package cc.diffusion.progression.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.DisponibilityActivity;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;

@RunWith(ProgressionTestRunner.class)
public class GpsServiceTest {

    private AppHost host;
    private LocationManager locationManager;
    /**
     * The user's mobile settings as held on the server, kept so that a test can add more, such as
     * the accuracy tolerance, before it logs in.
     */
    private List<Property> settings;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // the company tracks its technicians all day long (a range that starts where it ends); the device lets the app use its GPS
        settings = host.server.getStore().getUser(AppHost.USER).getProfile().getMobileConf().getMobileSettings().getProperty();
        settings.add(new Property(MobileSetting.GPS_OFF.getName(), "false"));
        settings.add(new Property(MobileSetting.GPS_ACTIVE_RANGE_START.getName(), "00:00"));
        settings.add(new Property(MobileSetting.GPS_ACTIVE_RANGE_END.getName(), "00:00"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current wall-clock time and the
     * elapsed-realtime clock.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A GPS fix on the device reaches the server as the technician's location. */
    @Test
    public void gpsFixIsRecordedOnServer() {
        host.loginResumed();
        shadowOf(locationManager).simulateLocation(fix(45.5017, -73.5673));

        // Coordinates are compared within 1e-9 degrees.
        AppHost.waitFor(() -> !host.server.getStore().getLocations(AppHost.USER).isEmpty());
        cc.diffusion.progression.ws.mobile.location.Location sent = host.server.getStore().getLocations(AppHost.USER).get(0);
        assertEquals(45.5017, sent.getLatitude(), 1e-9);
        assertEquals(-73.5673, sent.getLongitude(), 1e-9);
    }

    /** Accuracy rule: a fix less precise than the company's tolerance is dropped; the next good one is sent. */
    @Test
    public void impreciseFixIsNotSent() {
        // The tolerance is 50: the imprecise fix below has accuracy 500 and is over it, and the
        // following fix, at 5, is within it.
        settings.add(new Property(MobileSetting.MAX_ACCURACY_TOLERANCE.getName(), "50"));
        host.loginResumed();
        Location imprecise = fix(45.60, -73.60);
        imprecise.setAccuracy(500);
        shadowOf(locationManager).simulateLocation(imprecise);
        // the GPS gives its next fix once the tracking interval has passed
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        shadowOf(locationManager).simulateLocation(fix(45.5017, -73.5673));

        AppHost.waitFor(() -> !host.server.getStore().getLocations(AppHost.USER).isEmpty());
        List<cc.diffusion.progression.ws.mobile.location.Location> sent = host.server.getStore().getLocations(AppHost.USER);
        // Exactly one location shows the imprecise fix was never sent, not just sent after the
        // good one.
        assertEquals(1, sent.size());
        assertEquals(45.5017, sent.get(0).getLatitude(), 1e-9);
    }

    /** Offline: a fix taken without network waits in the outbox and reaches the server on the next sync. */
    @Test
    public void fixTakenOfflineIsSentOnNextSync() {
        MainActivity main = host.loginResumed();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so it can be restored later in the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A disconnected Wi-Fi network is reported as the active one, so the next fix cannot be
        // sent.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        shadowOf(locationManager).simulateLocation(fix(45.5017, -73.5673));
        ProgressionDao dao = ProgressionDao.getInstance(main);
        // The fix waits as one outbox command while the server still has no location.
        AppHost.waitFor(() -> dao.getCommandEntriesCount(null) == 1);
        assertTrue(host.server.getStore().getLocations(AppHost.USER).isEmpty());

        // back online, the technician changes their availability: the sync sends the outbox in order
        shadowOf(connectivity).setActiveNetworkInfo(online);
        AppHost.clickMainMenu(main, R.string.availability);
        DisponibilityActivity availability = AppHost.next(DisponibilityActivity.class);
        ListView list = availability.getListView();
        // Tapping the first availability starts a sync, which should send the waiting fix.
        shadowOf(list).performItemClick(0);

        // The outbox is back to zero before the server's first location is checked against the
        // offline fix.
        AppHost.waitFor(() -> dao.getCommandEntriesCount(null) == 0);
        assertEquals(45.5017, host.server.getStore().getLocations(AppHost.USER).get(0).getLatitude(), 1e-9);
    }
}
