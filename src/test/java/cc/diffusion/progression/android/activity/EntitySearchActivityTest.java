package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.ws.mobile.base.LabeledRecord;

@RunWith(ProgressionTestRunner.class)
public class EntitySearchActivityTest {

    private AppHost host;
    private LocationManager locationManager;
    /** The new task's screen the search was opened from. */
    private TaskEditActivity edit;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // the company's tasks carry a client and a site
        host.server.getStore().getUser(AppHost.USER).getProfile().getCie().setUseSpecificField(true);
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

    /** Logs in, starts a new task from the task list and opens the client search from it. */
    private EntitySearchActivity searchClient() {
        // the main screen comes back after the login and starts the GPS service, which the system runs
        MainActivity main = host.loginResumed();
        AppHost.clickMainMenu(main, R.string.tasks);
        TasksActivity tasks = AppHost.next(TasksActivity.class);
        tasks.findViewById(R.id.fab).performClick();
        edit = AppHost.nextForResult(tasks, TaskEditActivity.class);
        edit.findViewById(R.id.clientLeftBtn).performClick();
        return AppHost.nextForResult(edit, EntitySearchActivity.class);
    }

    private static String label(ListView results, int position) {
        return ((LabeledRecord) results.getAdapter().getItem(position)).getLabel();
    }

    /** A text search for a client on the server; the picked client goes on the new task. */
    @Test
    public void findsClientByTextAndPicksIt() {
        EntitySearchActivity search = searchClient();
        ListView results = search.findViewById(R.id.results);
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);

        ((EditText) search.findViewById(R.id.search)).setText("wharf");
        search.findViewById(R.id.searchButton).performClick();
        AppHost.waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals("Harbor Dental", label(results, 0));
        shadowOf(results).performItemClick(0);
        AppHost.returnResult(edit, search);

        assertEquals("Harbor Dental", ((TextView) edit.findViewById(R.id.txtClientLabel)).getText().toString());
    }

    /** Rule: "near me" sends the device's GPS fix; the server answers the clients within the search radius. */
    @Test
    public void findsClientsNearMe() {
        EntitySearchActivity search = searchClient();
        ListView results = search.findViewById(R.id.results);
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);

        search.findViewById(R.id.altSearch).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4990);
        fix.setLongitude(-73.5560);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals("Maple Bakery", label(results, 0));
    }

    /** Rule: "near me" with the device's location off asks to turn it on; refusing closes the search. */
    @Test
    public void nearMeWithLocationOffAsksToTurnItOn() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        EntitySearchActivity search = searchClient();
        ListView results = search.findViewById(R.id.results);
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);

        search.findViewById(R.id.altSearch).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(search.getString(R.string.gpsDisable), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(search::isFinishing);
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    /** Rule: a search that matches nothing shows an empty list and a count of 0. */
    @Test
    public void searchWithNoResultShowsEmptyList() {
        EntitySearchActivity search = searchClient();
        ListView results = search.findViewById(R.id.results);
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);

        ((EditText) search.findViewById(R.id.search)).setText("no such client");
        search.findViewById(R.id.searchButton).performClick();
        AppHost.waitFor(() -> results.getAdapter().getCount() == 0);
        assertEquals(search.getString(R.string.appName) + " - [0]", search.getTitle().toString());
    }

    /** Rule: without network the search runs on the clients kept on the device, by label or address. */
    @Test
    public void offlineSearchUsesClientsOnTheDevice() {
        EntitySearchActivity search = searchClient();
        ListView results = search.findViewById(R.id.results);
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);

        ConnectivityManager connectivity = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) search.findViewById(R.id.search)).setText("laval");
        search.findViewById(R.id.searchButton).performClick();
        AppHost.waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals("Harbor Dental", label(results, 0));
    }
}
