package cc.diffusion.progression.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.apache.log4j.Logger;

/**
 * Connection to running instance of {@link GpsService}.
 *
 * @see {@link GpsService}
 */
public class GpsServiceConnection implements ServiceConnection {

    private static final Logger log = Logger.getLogger(GpsServiceConnection.class);

    /**
     * Connected GPS service.
     *
     * @see {@link GpsService}.
     */
    private GpsService gpsService;

    /**
     * Get the current connected GpsService.
     */
    public GpsService getGpsService() {
        return gpsService;
    }

    /**
     * Custom handler to run when the connection is successful.
     */
    private Runnable onConnectHandler;

    /**
     * Is the service binded to the connection ?
     */
    private boolean binded;

    public boolean isBinded() {
        return binded;
    }

    /**
     * Runs when the connection with the GPS service is successfully made.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        gpsService = ((GpsService.GpsServiceBinder) service).getService();
        binded = true;
        if (onConnectHandler != null)
            onConnectHandler.run();
    }

    public void onServiceDisconnected(ComponentName name) {
        gpsService = null;
        binded = false;
    }

    /**
     * Bind the GPS service to the given context.
     *
     * @param bindingContext Use another context to bind the GPS service.
     */
    public boolean bindToContext(Context context, Context bindingContext) {
        if (bindingContext == null)
            bindingContext = context;
        Intent gpsServiceIntent =
                new Intent(context, GpsService.class);
        return bindingContext.bindService(gpsServiceIntent, this, 0);
    }

    /**
     * Bind the GPS service to the given context.
     */
    public boolean bindToContext(Context context) {
        return bindToContext(context, null);
    }

    /**
     * Bind the GPS service to the given context.
     *
     * @param onConnect Handler to run when the connection is successfully made.
     */
    public boolean bindToContext(Context context, Runnable onConnect, Context bindingContext) {
        onConnectHandler = onConnect;
        boolean bound = bindToContext(context, bindingContext);
        if (!bound)
            log.warn("bound = false !! ");
        return bound;
    }

}
