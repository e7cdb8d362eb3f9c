package cc.diffusion.progression.android.service;

import android.location.Location;

/**
 * Receives the answer of GpsService.getCurrentLocation: the location, or null when none could be had.
 */
public interface CurrentLocationGetter {

    void gotLocation(Location location);

}
