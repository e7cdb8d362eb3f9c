/*
 * Binds a component to ProgressionService and holds the service object returned through the
 * binder, so callers can reach it once Android reports the connection. Binding is asynchronous:
 * bindToContext only requests the bind, and the service becomes usable in onServiceConnected. That
 * method first runs any stored connect handler, then delivers a wake-up-sync request that was
 * queued while no service was held. A disconnect clears the reference, and the next wakeUpSync
 * call binds again and queues its request.
 */
package cc.diffusion.progression.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.apache.log4j.Logger;

public class ProgressionServiceConnection implements ServiceConnection {
	private static final Logger log = Logger.getLogger(ProgressionServiceConnection.class);

	private IProgressionService progressionService;
    private boolean binded;
    private Runnable onConnectHandler;
    private boolean onConnectWakeUpSync;

    public IProgressionService getProgressionService() {
		return progressionService;
	}

    /**
     * True only after a connection has been reported and not lost since, so both the flag and the
     * reference must be set.
     */
    public boolean isBinded() {
        return binded && progressionService != null;
    }

    @Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The cast expects the local binder that ProgressionService returns; a binder of any other
		// type throws ClassCastException here.
		progressionService = ((ProgressionService.ProgressionServiceBinder)service).getService();
        binded = true;

        if (onConnectHandler != null) {
            onConnectHandler.run();
        }

        // Set by wakeUpSync when it had to bind first, and cleared after use so a later
        // reconnection does not sync again.
        if (onConnectWakeUpSync) {
            progressionService.wakeUpSync();
            onConnectWakeUpSync = false;
        }
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		log.warn("onServiceDisconnected");
		progressionService = null;
        binded = false;
	}

    /**
     * Bind the given context to the ProgressionService.
     */
    public boolean bindToContext(Context context, Context bindingContext) {
        // The intent is built from context, but the binding can be owned by a different context;
        // null means context does both. BIND_AUTO_CREATE starts the service if it is not running,
        // and the result is bindService's own success flag.
        Context actualBindingContext = (bindingContext == null ? context : bindingContext);

        log.info("Binding " + context.getClass().getSimpleName() + " to ProgressionService");
        return actualBindingContext.bindService(
                new Intent(context, ProgressionService.class),
                this,
                Context.BIND_AUTO_CREATE
        );
    }

    public boolean bindToContext(Context context) {
        return bindToContext(context, null);
    }

    /**
     * The handler is stored before binding so it is in place when onServiceConnected fires; it
     * stays set and runs again on every later connection.
     */
    public boolean bindToContext(Context context, Runnable binderHandler, Context bindingContext) {
        onConnectHandler = binderHandler;

        return bindToContext(context, bindingContext);
    }

    public void wakeUpSync(Context context) {
        log.debug("wakeUpSync");

        // With no service held, the sync is deferred to onServiceConnected; the bind result is not
        // checked, so a failed bind leaves the request queued.
        if (progressionService == null) {
            // Wait for service connection to be established!
            onConnectWakeUpSync = true;
            bindToContext(context);
        } else {
            progressionService.wakeUpSync();
        }
    }
}
