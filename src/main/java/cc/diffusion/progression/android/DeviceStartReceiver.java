/*
 * Starts the app's two background services when this receiver gets a broadcast. The main service
 * is always tried; the GPS service only when the current session validates. Each start has its own
 * catch, so a failure is logged and does not stop the other attempt or escape onReceive.
 */
package cc.diffusion.progression.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.utils.Utils;

import org.apache.log4j.Logger;

public class DeviceStartReceiver extends BroadcastReceiver {
    private static final Logger log = Logger.getLogger(DeviceStartReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("starting services");
        try {
            context.startService(new Intent(context, ProgressionService.class));
        } catch (Exception ex) {
            log.error("Unable to start progression service .. ", ex);
        }
        if (Utils.validateCurrentSession(context, false)) {
            try {
                context.startService(new Intent(context, GpsService.class));
            } catch (Exception ex) {
                log.error("Unable to start gps service .. ", ex);
            }
        }
    }
}
