/*
 * Bound service that tracks the device position and queues accepted fixes as
 * UpdateMyLocationCommand objects for the Progression service, which it binds to on creation.
 * startTracking reads the profile's mobile settings to compute an update period from active and
 * quiet hours, picks a provider and registers a LocationTracker. The tracker filters fixes,
 * throttles sending to that period and calls restartTracking when the period, provider or provider
 * status changes. The tracker's hash code is saved as a preference so stale listeners remove
 * themselves, and when tracking cannot run a minute-tick receiver retries it. Status, period,
 * provider and last fix are static fields read through static getters, and getCurrentLocation
 * serves a separate one-shot request.
 */
package cc.diffusion.progression.android.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.activity.component.GpsStatus;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.UpdateMyLocationCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.location.Location;

import java.util.Calendar;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * GPS localization service for Android system.
 *
 * Need to be associate with ProgressionService in background.
 *
 * Update user coordinates every {@link #interval} ms.
 */
public class GpsService extends Service {

    private static final Logger log = Logger.getLogger(GpsService.class);

    /**
     * Default position update interval.
     */
    private static final long DEFAULT_INTERVAL = 60000;
    /**
     * Last location of user's device.
     */
    private static Location lastLocation;
    /**
     * Last location update date.
     */
    private static Calendar lastLocationUpdate;
    /**
     * Current interval between position updates.
     */
    private static long interval;
    /**
     * Current status of location provider.
     */
    private static GpsStatus gpsStatus;
    /**
     * Current provider used to get location.
     */
    private static String currentProvider;
    /**
     * System LocationManager instance.
     */
    private LocationManager locationManager;
    /**
     * Current listener to get location updates.
     */
    private LocationListener locationTracker;
    /**
     * Link to current running Progression service.
     */
    private ProgressionServiceConnection progressionServiceConnection;
    /**
     * Data access object.
     */
    private ProgressionDao dao;

    /**
     * Listener for waking up when GPS settings change.
     */
    private BroadcastReceiver receiverTimeTick;

    /**
     * Base provider criteria.
     */
    private Criteria baseCriteria;

    /**
     * Returned by onBind to every client; GpsServiceBinder hands back this outer instance, so
     * bound clients call its methods directly.
     */
    private final IBinder binder = new GpsServiceBinder();

    /**
     * Local binder to GPS service.
     */
    class GpsServiceBinder extends Binder {
        GpsService getService() {
            return GpsService.this;
        }
    }


    @Override
    public IBinder onBind(Intent arg) {
        return binder;
    }

    /**
     * Listen to GPS position updates.
     */
    private class LocationTracker implements LocationListener {
        /**
         * Check whether the current tracker is invalid or not.
         *
         * @return <code>true</code> if the tracker is valid.
         */
        private boolean isValidTracker() {
            // A missing preference leaves tracker at 0, which accepts any listener. Otherwise only
            // the listener whose hashCode equals the saved value stays registered; any other
            // removes itself from the LocationManager and reports false.
            int tracker = 0;
            if (Utils.getPreference(GpsService.this, ProgressionPreference.LOCATION_TRACKER, null) != null)
                tracker =
                        Integer.parseInt(Utils.getPreference(GpsService.this,
                                ProgressionPreference.LOCATION_TRACKER,
                                null));
            if (tracker != 0 && this.hashCode() != tracker) {
                log.warn("invalid tracker");
                locationManager.removeUpdates(this);
                return false;
            }
            return true;
        }

        /**
         * When new location is received, add a command to send to server.
         */
        public void onLocationChanged(android.location.Location location) {

            // Fixes are ignored while the session is invalid or this listener is stale, before any
            // shared state changes.
            if (!Utils.validateCurrentSession(GpsService.this, false))
                return;
            if (!isValidTracker())
                return;

            // With interval 60000 and the last send at 10:00:00, a different fix at 10:00:30 is
            // not sent, but it still becomes lastLocation. One at 10:01:00 is sent. Discarded
            // fixes skip all of this, although the provider check below still runs.
            if (!shouldDiscardLocation(location)) {
                // Send location if:
                // - location has changed
                // - time elapsed is greater than interval
                if ((lastLocation == null
                        || !lastLocation.equals(location))
                        && (lastLocationUpdate == null
                        || ((lastLocationUpdate != null) &&
                        lastLocationUpdate.getTimeInMillis() + interval <= Calendar.getInstance().getTimeInMillis()))) {
                    // We use system time (not system-provider time) to ensure system time is not
                    // anterior to command time
                    lastLocationUpdate = Calendar.getInstance();
                    // Example: a fix stamped 25 hours away from the device clock exceeds the
                    // 23-hour limit (82,800,000 ms), so its time is replaced by the system time
                    // just recorded. Smaller offsets keep the provider time.
                    if (Math.abs(location.getTime() - lastLocationUpdate.getTimeInMillis()) > 23
                            * 60
                            * 60
                            * 1000) {
                        location.setTime(lastLocationUpdate.getTimeInMillis());
                    }
                    // The command is queued only once a user UID is stored. lastLocationUpdate is
                    // set either way, so the throttle still applies when nothing is sent.
                    if (!GenericValidator.isBlankOrNull(Utils.getPreference(GpsService.this,
                            ProgressionPreference.UID))) {
                        if (log.isDebugEnabled())
                            log.debug("New position send : " + location);
                        dao.queueCommand(GpsService.this, progressionServiceConnection,
                                new UpdateMyLocationCommand(location), (String) null, true);
                    }

                    // Compute new interval for next position sending.
                    long newInterval = computeInterval();
                    // computeInterval also refreshes gpsStatus. A change, for example entering
                    // quiet hours, restarts tracking so the request uses the new period, or stops
                    // tracking when the period is -1.
                    if (interval != newInterval) {
                        if (log.isDebugEnabled())
                            log.debug("interval = " + interval + " newInterval = " + newInterval
                                    + " restartTracking");
                        restartTracking();
                    }
                }

                lastLocation = new Location(location);
            }

            // Unless settings allow GPS only, each callback rechecks the best enabled provider for
            // baseCriteria and restarts tracking when it differs from the one in use, letting a
            // better provider take over.
            if (!Boolean.parseBoolean(RecordsUtils.getMobileSettingValue(GpsService.this,
                    MobileSetting.GPS_LOCATIONS_ONLY))) {
                String newProvider =
                        locationManager.getBestProvider(baseCriteria, true);
                if (!currentProvider.equalsIgnoreCase(newProvider))
                    restartTracking();
            }
        }

        /**
         * Check whether to use provided location.
         *
         * @return <code>true</code> if location shouldn't be used.
         */
        private boolean shouldDiscardLocation(android.location.Location location) {

            boolean shouldDiscard = false;
            // A coordinate whose text form is exactly 0.0 is treated as no real fix.
            if (String.valueOf(location.getLatitude()).equals("0.0") ||
                    String.valueOf(location.getLongitude()).equals("0.0")) {
                shouldDiscard = true;
            } else {
                // Discard the location if its accuracy is worse than the configured tolerance.
                int accuracyLimit =
                        Integer.parseInt(RecordsUtils.getMobileSettingValue(dao.getProfile(false),
                                MobileSetting.MAX_ACCURACY_TOLERANCE));
                // A limit of zero or below turns this filter off. With a limit of 50, a fix
                // reporting 80 metres of accuracy is discarded and one reporting 30 is kept.
                if (accuracyLimit > 0 && location.getAccuracy() > accuracyLimit)
                    shouldDiscard = true;
            }
            return shouldDiscard;
        }

        public void onProviderDisabled(String provider) {

            // Any disabled provider marks the status DISABLE, but tracking restarts only when the
            // provider in use is lost. The restart may switch provider or arm the time tick
            // receiver.
            if (!isValidTracker())
                return;
            gpsStatus = GpsStatus.DISABLE;
            if (provider.equals(currentProvider))
                restartTracking();
        }

        public void onProviderEnabled(String provider) {
            // The result is ignored; the call serves only to unregister a stale tracker.
            isValidTracker();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (!isValidTracker())
                return;
            // OUT_OF_SERVICE restarts without touching gpsStatus, while TEMPORARILY_UNAVAILABLE
            // records UNAVAILABLE first, and the restart may replace that status again. Other
            // statuses are ignored.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    // Can't receive position update anymore.
                    restartTracking();
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    if (log.isDebugEnabled())
                        log.debug("provider TEMPORARILY_UNAVAILABLE");
                    gpsStatus = GpsStatus.UNAVAILABLE;
                    restartTracking();
                    break;
                default:
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        baseCriteria = new Criteria();
        baseCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        baseCriteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        // This connection is passed along with each queued location command.
        progressionServiceConnection = new ProgressionServiceConnection();
        progressionServiceConnection.bindToContext(GpsService.this);
        dao = ProgressionDao.getInstance(GpsService.this);

        // Must come after the criteria and DAO are set up, since startTracking reads profile
        // settings through dao and passes baseCriteria to getBestProvider.
        startTracking();
    }

    /**
     * End service computation.
     */
    @Override
    public void onDestroy() {
        // Unbinds, drops the time tick receiver, removes both the periodic and the one-shot
        // listeners, and clears the last fix and send time so the next instance sends its first
        // fix at once. gpsStatus, interval and currentProvider are static and keep their values.
        unbindService(progressionServiceConnection);
        progressionServiceConnection = null;

        if (receiverTimeTick != null)
            unregisterReceiver(receiverTimeTick);
        receiverTimeTick = null;

        stopTracking();
        cancelGetCurrentLocation();
        lastLocationUpdate = null;
        lastLocation = null;

        super.onDestroy();
    }

    /**
     * Never logs a resume time or arms the time tick receiver, but still updates gpsStatus.
     */
    private long computeInterval() {
        return computeInterval(false);
    }

    /**
     * Initialize listening for time changes. This allows to get awaken if the GPS is re-enable while
     * we were in sleep mode following authorized hours.
     */
    private void setupTimeTickReceiver() {
        // Keeps at most one receiver registered; a call while one exists does nothing.
        if (receiverTimeTick != null)
            return;

        // ACTION_TIME_TICK is broadcast every minute, so the checks below run about once a minute.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        receiverTimeTick = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                if (log.isDebugEnabled())
                    log.debug("onReceive ... gpsStatus = " + gpsStatus.toString());

                // In ACTIVE_HOURS or QUIET_HOURS the receiver waits only for GPS or network
                // localization to return. In other states, such as DISABLE_QUIET_HOURS or DISABLE,
                // it waits until computeInterval gives a positive period and then restarts
                // tracking whether or not a provider is on.
                if (gpsStatus == GpsStatus.ACTIVE_HOURS
                        || gpsStatus == GpsStatus.QUIET_HOURS) {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        log.info("Localization now enabled on device");

                        unregisterReceiver(receiverTimeTick);
                        receiverTimeTick = null;
                        startTracking();
                    } else
                        log.info("GPS still disabled");
                } else {
                    if (computeInterval() > 0) {
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                            log.info("Localization now enabled on device");
                        else
                            log.info("GPS still disabled");

                        // The receiver unregisters itself and clears the field before
                        // startTracking runs. If providers are still off,
                        // enableTimeTickForGpsEnable can then register a fresh receiver.
                        unregisterReceiver(receiverTimeTick);
                        receiverTimeTick = null;
                        startTracking();
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("still sleeping ... zzz...zzz...");
                        return;
                    }
                }
            }

        };

        registerReceiver(receiverTimeTick, intentFilter);
    }

    /**
     * Get the position update interval from user preferences.
     */
    private long computeInterval(boolean displayTimeRestartGps) {
        // If we can't get the profile from database, we assume
        // the default settings regarding localization
        if (dao.getProfile(false) == null)
            return DEFAULT_INTERVAL;

        // Every setting is read from the profile as text. GPS_OFF set to true overrides all the
        // others, marks MODULE_DISABLE and returns -1, meaning no tracking.
        String gpsOff = RecordsUtils.getMobileSettingValue(dao.getProfile(false),
                MobileSetting.GPS_OFF);
        if (gpsOff.equalsIgnoreCase("true")) {
            gpsStatus = GpsStatus.MODULE_DISABLE;
            return -1;
        }

        boolean gpsOffWhenInactive =
                RecordsUtils.getMobileSettingValue(dao.getProfile(false),
                        MobileSetting.GPS_OFF_WHEN_INACTIVE).equalsIgnoreCase("true");

        Calendar startDateRange =
                Utils.parseTime(RecordsUtils.getMobileSettingValue(dao.getProfile(false),
                        MobileSetting.GPS_ACTIVE_RANGE_START));
        Calendar endDateRange =
                Utils.parseTime(RecordsUtils.getMobileSettingValue(dao.getProfile(false),
                        MobileSetting.GPS_ACTIVE_RANGE_END));

        // Both settings are in minutes and are converted to milliseconds; a setting of 5 gives
        // 300000.
        long interval =
                Long.parseLong(RecordsUtils.getMobileSettingValue(dao.getProfile(false),
                        MobileSetting.GPS_ACTIVE_INTERVAL)) * 60 * 1000;
        long outRangeInterval =
                Long.parseLong(RecordsUtils.getMobileSettingValue(dao.getProfile(false),
                        MobileSetting.GPS_QUIET_INTERVAL)) * 60 * 1000;
        // Whether the active or the quiet rules apply depends on whether now falls between the two
        // parsed times.
        boolean inRange = Utils.isDateInRange(startDateRange, endDateRange);

        // Return interval if current hour is in range
        // -1 is returned if out of range and boolean for
        // GPS off when out of range is set
        if (inRange) {
            gpsStatus = GpsStatus.ACTIVE_HOURS;
            return interval;
        } else if (gpsOffWhenInactive) {
            // The minutes until the range starts wrap past midnight. Now 22:30 (1350) and start
            // 07:00 (420) give 1440 - 930 = 510 minutes, which is 07:00 the next day. A start of
            // 23:00 (1380) gives 30.
            Calendar timeRestartGps = Calendar.getInstance();
            gpsStatus = GpsStatus.DISABLE_QUIET_HOURS;
            int minutesNow =
                    ((timeRestartGps.get(Calendar.HOUR_OF_DAY) * 60) +
                            timeRestartGps.get(Calendar.MINUTE));
            int minutesStart =
                    ((startDateRange.get(Calendar.HOUR_OF_DAY) * 60) +
                            startDateRange.get(Calendar.MINUTE));
            int minutesDif =
                    minutesStart >= minutesNow ? minutesStart - minutesNow :
                            (24 * 60) - (minutesNow - minutesStart);
            timeRestartGps.add(Calendar.MILLISECOND, minutesDif * 60 * 1000);
            // The receiver is armed only on the startTracking path, so the minute tick notices
            // when the active range begins.
            if (displayTimeRestartGps) {
                log.info("Tracking will resume on " +
                        Utils.DATETIME_FORMAT.format(timeRestartGps.getTime().getTime()));
                setupTimeTickReceiver();
            }
            return -1;
        }
        // Outside the range with GPS allowed, tracking continues at the quiet period.
        gpsStatus = GpsStatus.QUIET_HOURS;
        return outRangeInterval;
    }

    public boolean enableTimeTickForGpsEnable() {

        // interval still holds the previous computeInterval result, so a negative value means
        // settings or quiet hours turned tracking off, and the device check is skipped. The method
        // returns true only when neither GPS nor network localization is enabled, after arming the
        // minute receiver.
        if (interval < 0)
            // either gps is disabled in settings or out of range
            return false;

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return false;

        gpsStatus = GpsStatus.DISABLE;
        log.warn("Localization impossible (GPS Disable) retry in 60s");
        setupTimeTickReceiver();
        return true;
    }

    /**
     * Start location update process.
     */
    public void startTracking() {
        if (gpsStatus == GpsStatus.DISABLE_QUIET_HOURS)
            if (log.isDebugEnabled())
                log.debug("waking up!!");

        if (enableTimeTickForGpsEnable())
            // localization is disabled on the device; the time tick receiver will retry
            return;

        // A positive period registers a fresh tracker. -1 requests nothing and clears the saved
        // tracker hash. computeInterval(true) may also arm the time tick receiver.
        interval = computeInterval(true);
        if (interval > 0) {
            initCurrentProvider();
            // Any running tracker is removed before its replacement is made, so startTracking does
            // not leave two of its own listeners registered.
            if (locationTracker != null)
                stopTracking();
            locationTracker = new LocationTracker();
            try {
                locationManager.removeUpdates((LocationTracker) locationTracker);
            } catch (Exception exc) {
            }
            // currentProvider is null when getBestProvider finds no enabled provider; then no
            // updates are requested and no hash is saved.
            if (currentProvider != null) {
                locationManager.requestLocationUpdates(
                        currentProvider, interval, 0, locationTracker
                );
                // Saving the hash lets isValidTracker tell this listener apart from earlier ones
                // still receiving callbacks.
                Utils.savePreference(this, ProgressionPreference.LOCATION_TRACKER,
                        String.valueOf(locationTracker.hashCode()));
            }
        } else
            Utils.savePreference(this, ProgressionPreference.LOCATION_TRACKER, null);
    }

    /**
     * Restart location update process (i.e. end posting, recompute interval and resume).
     */
    public void restartTracking() {
        // Stopping first removes the listener and clears the saved hash, so startTracking
        // recomputes the period and provider from current settings.
        stopTracking();
        startTracking();
    }

    /**
     * Stop location update process.
     */
    public void stopTracking() {
        if (locationTracker != null) {
            locationManager.removeUpdates(locationTracker);
            locationTracker = null;
            // A null preference makes isValidTracker read 0 and accept callbacks until a new hash
            // is saved.
            Utils.savePreference(this, ProgressionPreference.LOCATION_TRACKER, null);
        }
    }

    /**
     * Removes only the one-shot listener; the periodic tracker is left alone.
     */
    public void cancelGetCurrentLocation() {
        if (currentLocationListener != null) {
            locationManager.removeUpdates(currentLocationListener);
            currentLocationListener = null;
        }
    }

    private LocationListener currentLocationListener;

    public void getCurrentLocation(final CurrentLocationGetter getter) {
        // A pending one-shot request is cancelled first, so its getter gets no answer.
        cancelGetCurrentLocation();
        initCurrentProvider();
        // Each path hands the getter either a fix with latitude in -90..90 and longitude in
        // -180..180, or null, and then removes this listener so the request ends.
        currentLocationListener = new LocationListener() {

            public void onLocationChanged(android.location.Location location) {
                // currentLocationListener is null after cancelGetCurrentLocation, so a late fix
                // from a cancelled request yields null.
                if (currentLocationListener != null && location != null
                        && location.getLatitude() >= -90 && location.getLatitude() <= 90
                        && location.getLongitude() >= -180 && location.getLongitude() <= 180)
                    getter.gotLocation(location);
                else
                    getter.gotLocation(null);
                locationManager.removeUpdates(this);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (status == LocationProvider.OUT_OF_SERVICE
                        || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    getter.gotLocation(null);
                    locationManager.removeUpdates(this);
                }
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
                getter.gotLocation(null);
                locationManager.removeUpdates(this);
            }
        };
        // Zero time and distance ask for a fix as soon as one is available; with no provider the
        // getter gets null at once.
        if (currentProvider != null)
            locationManager.requestLocationUpdates(
                    currentProvider, 0, 0, currentLocationListener);
        else
            getter.gotLocation(null);
    }

    /**
     * Get the current status of GPS positioning.
     */
    public static GpsStatus getGpsStatus() {
        // Null until computeInterval or a provider callback first assigns a status.
        return gpsStatus;
    }

    /**
     * Get current localization provider.
     */
    public static String getCurrentProvider() {
        return currentProvider;
    }

    /**
     * Get last known location.
     *
     * @return Last known location.
     */
    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Get last location update time.
     *
     * @return Date of last location update.
     */
    public static Calendar getLastLocationUpdate() {
        // Set when a fix passes the throttle, whether or not a command was queued; this is system
        // time, not the fix's own time.
        return lastLocationUpdate;
    }

    /**
     * Get current interval between location updates.
     *
     * @return Current update interval, in ms.
     */
    public static long getInterval() {
        // -1 while settings or quiet hours turn tracking off.
        return interval;
    }

    private void initCurrentProvider() {
        // Without fine location permission, currentProvider keeps its previous value.
        // GPS_LOCATIONS_ONLY forces the GPS provider. Otherwise USE_FUSED tries the fused provider
        // and keeps it only when the LocationManager knows it, falling back to the best enabled
        // provider for fine accuracy and medium power.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (Boolean.parseBoolean(RecordsUtils.getMobileSettingValue(this, MobileSetting.GPS_LOCATIONS_ONLY)))
                currentProvider = LocationManager.GPS_PROVIDER;
            else {
                if (Boolean.parseBoolean(RecordsUtils.getMobileSettingValue(this, MobileSetting.USE_FUSED))) {
                    currentProvider = "fused";
                    try {
                        if (locationManager.getProvider(currentProvider) != null)
                            return;
                    } catch (IllegalArgumentException exc) {
                        // fused provider not installed
                        log.warn("Unable to use fused", exc);
                    }
                }
                currentProvider = locationManager.getBestProvider(baseCriteria, true);
            }
        }
    }

}
