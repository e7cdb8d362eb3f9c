/*
 * Serves as the app's main menu screen: it starts the progression and GPS services, asks for
 * runtime permissions, and fills a list of menu entries chosen from permissions, mobile settings
 * and whether a current human resource exists. The menu is rebuilt on creation, on every window
 * focus change and on every resume. On resume it may also reload static data when a stored flag is
 * set or the installed version code differs from the one last saved. The flag isTasksCalendarMode
 * is set by buildMainMenu and read by getTaskListIcon. The GPS connection is created in onCreate,
 * used by the permission result handler and by the reload callback, and unbound in onDestroy.
 */
package cc.diffusion.progression.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.MainMenuArrayAdapter;
import cc.diffusion.progression.android.activity.component.MenuEntry;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.activity.tasks.TasksGroupByActivity;
import cc.diffusion.progression.android.activity.timeSheet.TimeSheetActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.intelcom.Progression;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.GpsServiceConnection;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.IPAddressValidator;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class MainActivity extends ProgressionActivity {

    private static final Logger LOG = Logger.getLogger(MainActivity.class);

    /**
     * Once true, startProgressionService returns at once. It is set on both the success and the
     * exception path, so the service start is tried at most once per activity instance.
     */
    private boolean serviceStarted;

    /**
     * Created and bound in onCreate and set to null in onDestroy; the static data reload callback
     * recreates it if it finds it null.
     */
    private GpsServiceConnection gpsServiceConnection;

    /**
     * Refreshed at the top of every buildMainMenu call, before the first entry asks
     * getTaskListIcon for its icon.
     */
    private boolean isTasksCalendarMode;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain and loss, so permission or setting changes made in other
        // screens show up when the user comes back here.
        buildMainMenu();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        this.setTitle(R.string.appName);

        ((Progression) this.getApplication()).reconfigureLog();

        // Guarded by serviceStarted, so the second call from onResume right after this does
        // nothing.
        this.startProgressionService();

        this.startGpsService();

        // Only the notification permission is checked here. When it is missing, all four
        // permissions are requested together under Progression.PERMISSION_REQUEST, which
        // onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            runOnUiThread(() -> ActivityCompat.requestPermissions(MainActivity.this, new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.POST_NOTIFICATIONS
                    },
                    Progression.PERMISSION_REQUEST));
        }

        this.gpsServiceConnection = new GpsServiceConnection();
        // The runnable runs once the GPS service is bound. It re-checks location, camera and
        // storage and requests all three if any one of them is missing.
        this.gpsServiceConnection.bindToContext(this, () -> {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(() -> ActivityCompat.requestPermissions(MainActivity.this, new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA
                        },
                        Progression.PERMISSION_REQUEST));
            }
        }, null);

        this.buildMainMenu();

        // The broadcast needs both this action and this category to match; on receipt the activity
        // simply finishes.
        IntentFilter intentFilter = new IntentFilter("cc.diffusion.progression.android.ACTION_CLOSE_LOGIN");
        intentFilter.addCategory("cc.diffusion.progression.android.CLOSE_LOGIN");
        this.registerManagedReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        }, intentFilter);
    }

    /**
     * Builds a new entry list on each call and replaces the ListView adapter, so the order of the
     * add calls is the on-screen order.
     */
    private void buildMainMenu() {

        this.isTasksCalendarMode = RecordsUtils.isTasksCalendarMode(this);

        List<MenuEntry> menuEntries = new ArrayList<>();

        // Calendar mode on gives two entries: "tasks" with the time sheet icon, which passes false
        // as the second flag, and "tasksNoRv" with the list icon, which passes true. Calendar mode
        // off gives only "tasks" with the list icon.
        menuEntries.add(new MenuEntry(getTaskListIcon(),
                R.string.tasks,
                v -> {
                    // The human resource is checked when the entry is clicked rather than when the
                    // menu is built, so this entry is always listed and shows a toast when no
                    // resource exists.
                    if (dao.getCurrentHumanResource() != null) {
                        openTasksList(false, false);
                    }
                    else {
                        Toast.makeText(MainActivity.this, R.string.noHumanResourceTaskList, Toast.LENGTH_LONG).show();
                    }
                }));

        if (this.isTasksCalendarMode) {
            menuEntries.add(new MenuEntry(R.drawable.main_menu__list_256,
                    R.string.tasksNoRv,
                    v -> {
                        if (dao.getCurrentHumanResource() != null) {
                            openTasksList(false, true);
                        }
                        else {
                            Toast.makeText(MainActivity.this, R.string.noHumanResourceTaskList, Toast.LENGTH_LONG).show();
                        }
                    }));
        }

        menuEntries.add(new MenuEntry(R.drawable.main_menu__notebook_ok_256,
                R.string.completedTasks,
                v -> {
                    if (dao.getCurrentHumanResource() != null) {
                        Intent intent = new Intent(MainActivity.this, TasksActivity.class);
                        // A non-blank TX_GROUP_BY setting routes to TasksGroupByActivity and
                        // passes the value as "groupBy". A null or blank value keeps
                        // TasksActivity. Either way the intent carries closedTasks=true.
                        String groupBy = RecordsUtils.getMobileSettingValue(MainActivity.this, MobileSetting.TX_GROUP_BY);
                        if (!GenericValidator.isBlankOrNull(groupBy)) {
                            intent = new Intent(MainActivity.this, TasksGroupByActivity.class);
                            intent.putExtra("groupBy", groupBy);
                        }
                        intent.putExtra("closedTasks", true);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(MainActivity.this, R.string.noHumanResourceTaskList, Toast.LENGTH_LONG).show();
                    }
                }));

        menuEntries.add(new MenuEntry(R.drawable.main_menu__caution_256,
                R.string.availability,
                v -> {
                    if (dao.getCurrentHumanResource() != null) {
                        startActivity(new Intent(MainActivity.this, DisponibilityActivity.class));
                    }
                    else {
                        Toast.makeText(MainActivity.this, R.string.noHumanResourceAvailability, Toast.LENGTH_LONG).show();
                    }
                }));

        // All three conditions must hold: the module is active, read permission on timeEntry, and
        // the web_timesheet permission.
        if (this.isTimesheetModuleActive()
                && dao.hasEntityPermission("timeEntry", CRUDPermission.read)
                && dao.hasPermission(Permission.web_timesheet)){
            // Unlike the other entries, the human resource is checked while building. Without one
            // the entry is left out and the toast appears each time the menu is rebuilt, which
            // includes every focus change.
            if (dao.getCurrentHumanResource() != null) {
                menuEntries.add(new MenuEntry(R.drawable.main_menu__clock_256,
                        R.string.timesheet,
                        v -> {
                            // The network check happens on each click; the activity only opens
                            // when it returns true.
                            if ((isNetworkAvailable(this, true, R.string.noNetwork, null))) {
                                startActivity(new Intent(MainActivity.this, TimeSheetActivity.class));
                            }
                        }));
            }
            else {
                Toast.makeText(MainActivity.this, R.string.noHumanResourceGeneric, Toast.LENGTH_LONG).show();
            }
        }

        if (dao.hasPermission(Permission.web_reports)) {
            menuEntries.add(new MenuEntry(R.drawable.main_menu__pie_chart2_256,
                    R.string.reports,
                    v -> startActivity(new Intent(MainActivity.this, ReportActivity.class))));
        }

        if (dao.hasPermission(Permission.web_dispatch)) {
            menuEntries.add(new MenuEntry(R.drawable.main_menu__notebook_back_256,
                    R.string.dispatch,
                    v -> displayBrowser("dashboard", "")));
        }

        // Needs a current human resource and a MY_SIGNATURE profile setting equal to "true" in any
        // case. For example "TRUE" shows the entry, while "yes" or a missing value does not.
        if (dao.getCurrentHumanResource() != null && "true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.MY_SIGNATURE))) {
            menuEntries.add(new MenuEntry(R.drawable.main_menu__user_write_256,
                    R.string.mySignature,
                    v -> startActivity(new Intent(MainActivity.this, HumanResourceSignatureActivity.class))));
        }

        menuEntries.add(new MenuEntry(R.drawable.main_menu__warning_icon,
                R.string.contactSupport,
                v -> Utils.sendLog(MainActivity.this)));

        // The in-app settings screen is offered only below API level 26.
        if (Build.VERSION.SDK_INT < 26) {
            menuEntries.add(new MenuEntry(R.drawable.main_menu__gear_256,
                    R.string.settings,
                    v -> startActivity(new Intent(MainActivity.this, SettingsActivity.class))));
        }

        menuEntries.add(new MenuEntry(R.drawable.main_menu__database_config_256,
                R.string.manage,
                v -> startActivity(new Intent(MainActivity.this, ConfigActivity.class))));

        // The database copy entry appears only when the SERVER preference is an IP address.
        if (IPAddressValidator.isIPAddress(Utils.getPreference(this, ProgressionPreference.SERVER))) {
            menuEntries.add(new MenuEntry(R.drawable.main_menu__database_down_256,
                    R.string.copyDatabase,
                    v -> {

                        try {
                            // The copy goes to progression.db in the public temp directory and
                            // replaces any earlier copy. The local dao below shadows the inherited
                            // field.
                            File progressionDbFile = new File(Utils.getPublicTempDirectory(this), "progression.db");

                            ProgressionDao dao = ProgressionDao.getInstance(MainActivity.this);
                            LOG.debug("Copy db : " + dao.getDbFilename() + " ==> " + progressionDbFile.getAbsolutePath());
                            // Vacuuming before reading the raw file compacts the database, so the
                            // copied file holds the committed data.
                            dao.vacuum();
                            // Try-with-resources closes both streams even if Utils.copy throws.
                            // The catch below reports any failure, including a failed vacuum, as a
                            // toast holding the exception text.
                            try (FileInputStream in = new FileInputStream(dao.getDbFilename());
                                 FileOutputStream out = new FileOutputStream(progressionDbFile)) {
                                Utils.copy(in, out);
                            }
                            String message = "Copie effectuée avec succès : " + progressionDbFile.getAbsolutePath();
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        }
                        catch (Exception e) {
                            Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }));
        }

        menuEntries.add(new MenuEntry(R.drawable.main_menu__close_1_256,
                R.string.logout,
                v -> MainActivity.this.logout()));

        // A new adapter is set on each rebuild, so the list always matches the latest permission
        // and setting checks.
        MainMenuArrayAdapter adapter = new MainMenuArrayAdapter(this, menuEntries);
        ((ListView) findViewById(R.id.menuList)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The menu is rebuilt here as well as on focus changes, so returning from another activity
        // refreshes the entries.
        buildMainMenu();

        this.startProgressionService();

        // The GPS service is retried on every resume; it starts only when the session check inside
        // it passes.
        this.startGpsService();

        // With an invalid session the static data reload is skipped, but the menu and the service
        // starts above have already run.
        if (!Utils.validateCurrentSession(this)) {
            return;
        }

        this.reloadStaticData(false);
    }

    private void startProgressionService() {

        // Returns at once after the first attempt, whether that attempt succeeded or not.
        if (this.serviceStarted) {
            return;
        }

        try {
            LOG.info("startProgressionService");
            startService(new Intent(this, ProgressionService.class));
            this.serviceStarted = true;
        }
        catch (Exception e) {
            LOG.error("Unable to start progressionService", e);
            this.serviceStarted = true;
        }
    }

    private void startGpsService() {

        // The session is checked with false as the second argument. There is no started flag, so
        // startService is called on every resume with a valid session.
        if (!Utils.validateCurrentSession(this, false)) {
            return;
        }

        LOG.info("startGpsService");

        try {
            startService(new Intent(this, GpsService.class));
        }
        catch (Exception e) {
            LOG.error("Unable to start GpsService", e);
        }
    }

    @Override
    protected void onDestroy() {

        // Pairs with the bind in onCreate. Setting the field to null lets a late reload callback
        // see that the connection is gone and create a new one.
        this.unbindService(this.gpsServiceConnection);
        this.gpsServiceConnection = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // permissions and grantResults are parallel arrays. Only granted entries are acted on, and
        // denials are ignored.
        if (requestCode == Progression.PERMISSION_REQUEST) {

            for (int i = 0; i < permissions.length; i++) {

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    switch (permissions[i]) {

                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            ((Progression) this.getApplication()).reconfigureLog();
                            break;

                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            // Tracking starts only if the GPS service is already bound. Otherwise
                            // nothing happens here, and the bind callback or a later reload starts
                            // it.
                            if (this.gpsServiceConnection.getGpsService() != null
                                    && this.gpsServiceConnection.isBinded()) {
                                this.gpsServiceConnection.getGpsService().startTracking();
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Decides whether to reload in order: forceReload, then the DAO flag, then a version code
     * change. The first true value skips the later checks, so the version code is saved only when
     * both earlier checks are false.
     */
    private void reloadStaticData(boolean forceReload) {

        try {
            boolean doRealoadStaticData = forceReload;

            if (!doRealoadStaticData) {
                doRealoadStaticData = this.dao.getReloadStaticDataFlag();
            }

            // Reload also when the installed version code changed since the last run
            if (!doRealoadStaticData) {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
                // The stored code is read with the installed code as its default. On a first run
                // with nothing stored the two match and no reload happens. The installed code is
                // then saved. Example: stored "41" and installed 42 means a reload is needed, and
                // "42" is stored.
                String currentCode = this.dao.getPreference(ProgressionPreference.VERSION_CODE, String.valueOf(pInfo.versionCode));
                this.dao.savePreference(ProgressionPreference.VERSION_CODE, String.valueOf(pInfo.versionCode));

                doRealoadStaticData = !currentCode.equals(String.valueOf(pInfo.versionCode));
            }

            if (!doRealoadStaticData) {
                return;
            }

            // Runs once the progression service is available. It reloads only when the UID
            // preference is non-empty, meaning a user is configured.
            Runnable postBindRunnable = new Runnable() {

                @Override
                public void run() {

                    if (!"".equals(Utils.getPreference(MainActivity.this, ProgressionPreference.UID, ""))) {

                        // The AsyncJob callback gets the outcome. Success starts GPS tracking,
                        // binding first if needed. Failure offers a retry and stops tracking if
                        // the service is bound.
                        progressionServiceConnection.getProgressionService().reloadDatabase(AsyncJob.create(MainActivity.this, false, new AsyncJobCallback() {

                            @Override
                            public void execute(AsyncJob caller, boolean result) {

                                if (result) {
                                    // The connection may have been set to null by onDestroy while
                                    // the reload was running, so a new one is made before use.
                                    if (gpsServiceConnection == null) {
                                        gpsServiceConnection = new GpsServiceConnection();
                                    }
                                    if (gpsServiceConnection.getGpsService() != null
                                            && gpsServiceConnection.isBinded()) {
                                        gpsServiceConnection.getGpsService().startTracking();
                                    }
                                    else {
                                        gpsServiceConnection.bindToContext(MainActivity.this, new Runnable() {

                                            @Override
                                            public void run() {
                                                // Runs only after binding, so the GPS service is
                                                // present when startTracking is called.
                                                gpsServiceConnection.getGpsService().startTracking();
                                            }
                                        }, null);
                                    }
                                }
                                else {
                                    askForRetryLoadingStaticData(new Runnable() {

                                        @Override
                                        public void run() {
                                            // A retry forces the reload, skipping the flag and
                                            // version code checks that returned false or had
                                            // already been consumed.
                                            reloadStaticData(true);
                                        }
                                    });

                                    if (gpsServiceConnection != null && gpsServiceConnection.getGpsService() != null && gpsServiceConnection.isBinded()) {
                                        gpsServiceConnection.getGpsService().stopTracking();
                                    }
                                }
                            }
                        }));
                    }
                }
            };

            // The inherited connection is created lazily. If it is already bound, the work runs
            // now; otherwise it runs after binding completes.
            if (this.progressionServiceConnection == null) {
                this.progressionServiceConnection = new ProgressionServiceConnection();
            }

            if (this.progressionServiceConnection.getProgressionService() != null && this.progressionServiceConnection.isBinded()) {
                postBindRunnable.run();
            }
            else {
                this.progressionServiceConnection.bindToContext(this, postBindRunnable, null);
            }
        }
        catch (Exception e) {
            // Any failure, including getPackageInfo not finding the package or a failing bind, is
            // only logged, and the screen stays usable.
            LOG.warn("Unable to reload static data", e);
        }
    }

    private int getTaskListIcon() {

        // Depends on isTasksCalendarMode having been refreshed by buildMainMenu: calendar mode
        // uses the time sheet icon, list mode the list icon.
        return this.isTasksCalendarMode ? R.drawable.main_menu__time_sheet_256 : R.drawable.main_menu__list_256;
    }
}
