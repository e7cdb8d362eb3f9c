/*
 * Shows a settings screen of buttons: one reloads static data from the server and one, unless the
 * GPS_OFF mobile setting is "true", restarts the GPS service. On creation it binds to GpsService
 * and applies the profile's language to the base context's resources. A reload pauses tracking and
 * runs reloadDatabase as an AsyncJob. On success it reapplies the refetched profile's language,
 * relabels every button and resumes tracking. On failure it shows the error, offers a retry and
 * keeps tracking stopped. Status text always goes to the message view inside rootView, and the GPS
 * connection is unbound in onDestroy.
 */
package cc.diffusion.progression.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.intelcom.Progression;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.GpsServiceConnection;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ConfigActivity extends ProgressionActivity {

    /**
     * Used only to log a failure to start tracking after a GPS restart.
     */
    private final static Logger LOG = Logger.getLogger(ConfigActivity.class);

    /**
     * Replaced by a new instance whenever GPS is restarted or the reload callback finds it
     * unusable, and set to null in onDestroy after unbinding.
     */
    private GpsServiceConnection gpsServiceConnection;

    /**
     * Holds every button added by addButton, so updateLabels can reset their text after a language
     * change.
     */
    private List<Button> buttons = new ArrayList<Button>();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config);

        gpsServiceConnection = new GpsServiceConnection();
        // Binding here, before any button can be pressed, lets loadStaticData pause tracking
        // through this connection.
        gpsServiceConnection.bindToContext(this);

        // Try to handle language change
        final Profile profile = dao.getProfile(false);
        // With no profile or a blank language, the default locale and the resources stay as they
        // are.
        if (profile != null && !GenericValidator.isBlankOrNull(profile.getLanguage())) {
            final Locale loc = new Locale(profile.getLanguage());
            Locale.setDefault(loc);
            final Configuration config = getBaseContext().getResources().getConfiguration();
            // Only the language part is compared, so a profile language "fr" against a
            // configuration locale "fr_CA" leaves the configuration untouched.
            if (config.locale == null || !config.locale.getLanguage().equals(loc.getLanguage())) {
                config.locale = loc;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
            }
        }

        // Add a button to reload static data
        addButton(R.string.reloadStaticData, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                loadStaticData();
            }
        });

        // The comparison is "true" ignoring case, so any other value, including null, still shows
        // the restart button.
        if (!"true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(this, MobileSetting.GPS_OFF))) {
            addButton(R.string.restartGps, new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    restartGPS();
                }
            });
        }
    }

    /**
     * Adds new button.
     * 
     * @param key
     * @param listener
     */
    private void addButton(final int key, final View.OnClickListener listener) {
        // Each call inflates a fresh config_db_line row and appends it to the list table, so
        // buttons appear in the order they are added.
        final TableLayout list = (TableLayout) findViewById(R.id.list);
        final TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.config_db_line, null);
        final Button button = (Button) row.findViewById(R.id.button);
        button.setText(key);
        // The string resource id is kept as the tag because the button text alone cannot be
        // re-resolved after the locale changes.
        button.setTag(Integer.valueOf(key));
        button.setOnClickListener(listener);
        list.addView(row);

        // Remember the button
        buttons.add(button);
    }

    /**
     * Updates all labels with a new language.
     */
    private void updateLabels() {
        // getString resolves each tag against the resources just updated with the new locale, so
        // the labels switch language without recreating the activity.
        for (final Button button : buttons) {
            button.setText(getString(((Integer) button.getTag()).intValue()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {

        // Dismiss any open progress dialog
        if (progressDialog != null) {
            // Clearing the field as well keeps onDestroy from dismissing the same dialog a second
            // time.
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {

        // Dismiss any open progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Unbinds whichever connection is current: the one from onCreate, or its replacement from
        // restartGPS or the reload callback.
        unbindService(gpsServiceConnection);
        gpsServiceConnection = null;

        super.onDestroy();
    }

    /**
     * Reloads static data.
     */
    private void loadStaticData() {

        // Check network
        if (!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            // Without a network the reload is not attempted and tracking is left running.
            return;
        }

        // Update message
        updateMessage("");

        // Pause gps
        if (gpsServiceConnection != null && gpsServiceConnection.getGpsService() != null) {
            // Tracking stays paused for the whole reload; the success path restarts it and the
            // failure path keeps it stopped.
            gpsServiceConnection.getGpsService().stopTracking();
        }

        progressionServiceConnection.getProgressionService().reloadDatabase(
            AsyncJob.create(ConfigActivity.this, false, new AsyncJobCallback() {

                @Override
                public void execute(final AsyncJob job, final boolean success) {

                    if (success) {
                        // Update language if possible
                        final Profile profile = dao.getProfile(true);
                        // The profile is fetched again after the reload, and unlike onCreate the
                        // locale is applied even when its language has not changed, followed by a
                        // relabel of the buttons.
                        if (profile != null && !GenericValidator.isBlankOrNull(profile.getLanguage())) {
                            final Locale loc = new Locale(profile.getLanguage());
                            Locale.setDefault(loc);
                            final Configuration config =
                                getBaseContext().getResources().getConfiguration();
                            config.locale = loc;
                            getBaseContext().getResources().updateConfiguration(config,
                                    getBaseContext().getResources().getDisplayMetrics());

                            updateLabels();
                        }

                        // Start tracking
                        if (gpsServiceConnection != null && gpsServiceConnection.isBinded()
                                && gpsServiceConnection.getGpsService() != null) {
                            // A bound connection that already has its service resumes tracking
                            // directly; otherwise a new connection is bound and its Runnable
                            // starts tracking once the service is available.
                            gpsServiceConnection.getGpsService().startTracking();
                        } else {
                            gpsServiceConnection = new GpsServiceConnection();
                            gpsServiceConnection.bindToContext(ConfigActivity.this, new Runnable() {

                                @Override
                                public void run() {
                                    gpsServiceConnection.getGpsService().startTracking();
                                }
                            }, null);
                        }

                        updateMessage(getString(R.string.loadCompleted));

                    } else {
                        // The job's error is prefixed with "ERROR: " in the status line.
                        updateMessage("ERROR: " + job.getError());

                        // Offer a retry and keep gps tracking stopped
                        askForRetryLoadingStaticData(new Runnable() {

                            @Override
                            public void run() {
                                // A retry re-enters loadStaticData, which checks the network again
                                // and pauses tracking again.
                                loadStaticData();
                            }
                        });
                        if (gpsServiceConnection != null && gpsServiceConnection.getGpsService() != null) {
                            gpsServiceConnection.getGpsService().stopTracking();
                        }
                    }
                }
            }));
    }

    /**
     * Reloads records of a type.
     * 
     * @param type
     *            The record type to reload
     */
    private void loadRecords(final RecordType type) {

        // Check network
        if (!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            return;
        }

        // Update message
        updateMessage("");

        // The loadEntity call is started inside Utils.run; a ProgressionWebServiceFault thrown
        // while starting it is reported by a toast rather than in the status line.
        Utils.run(new Runnable() {

            @Override
            public void run() {
                try {
                    progressionServiceConnection.getProgressionService().loadEntity(
                        type,
                        AsyncJob.create(ConfigActivity.this, true, new AsyncJobCallback() {

                            @Override
                            public void execute(final AsyncJob job, final boolean success) {
                                if (success) {
                                    updateMessage(getString(R.string.loadCompleted));

                                } else {
                                    updateMessage("ERROR: " + job.getError());
                                }
                            }
                        }));
                } catch (ProgressionWebServiceFault e) {
                    // The toast is posted to the UI thread because this catch runs inside the
                    // Runnable given to Utils.run.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ConfigActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Restart gps.
     */
    private void restartGPS() {

        // Unbind failures are ignored so that the stop and start of the service below always run.
        try {
            if (gpsServiceConnection != null && gpsServiceConnection.isBinded()) {
                unbindService(gpsServiceConnection);
            }
        } catch (Exception e) {
            // Ignore
        }
        // Stopping and then starting GpsService restarts it before the new connection binds to it.
        stopService(new Intent(this, GpsService.class));

        startService(new Intent(this, GpsService.class));

        gpsServiceConnection = new GpsServiceConnection();
        // The Runnable runs once the new connection is bound; both the permission request and
        // startTracking are posted to the UI thread.
        gpsServiceConnection.bindToContext(this, new Runnable() {

            @Override
            public void run() {

                // Check permissions
                if (ContextCompat.checkSelfPermission(ConfigActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Request code 100 asks for fine location, but startTracking below is
                            // still attempted right away, without waiting for the user's answer.
                            ActivityCompat.requestPermissions(ConfigActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, Progression.PERMISSION_REQUEST);
                        }
                    });
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Any exception from startTracking is logged, and the generic problem
                            // dialog is shown instead of the restart confirmation.
                            gpsServiceConnection.getGpsService().startTracking();
                            // uses a dialogue to show a message.
                            showMessageDialog(R.string.gpsRestarted, false);
                        } catch (Exception e) {
                            LOG.error("Unable to restart gps", e);
                            showMessageDialog(R.string.problemGeneric, false);
                        }
                    };
                });

            }
        }, null);
    }

    /**
     * Update main status message.
     * 
     * @param msg
     */
    private void updateMessage(final String msg) {
        // The message view is looked up inside rootView on every call rather than cached.
        final TextView lbl =
            (TextView) ((LinearLayout) findViewById(R.id.rootView)).findViewById(R.id.message);
        lbl.setText(msg);
    }

}
