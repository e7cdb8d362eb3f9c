/*
 * Keeps the app's connection status as a small integer code persisted in preferences, broadcasts
 * inside the package when it changes, and maps it to action bar and status bar colors. getInstance
 * reads the saved code into a new object on each call, so instances share state only through the
 * preference. setConnectionStatusId saves and broadcasts only when the value differs from the one
 * this instance holds. setActionBarColor reads the current code, picks a color pair and applies it
 * to the activity window.
 */
package cc.diffusion.progression.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;

public class SyncStatus {
    /**
     * Codes are stored as decimal strings in the SYNC_STATUS preference; any value other than 1 to
     * 4 gets the unknown colors.
     */
    public static final int CONNECTION_STATUS_UNKNOWN = 0;
    public static final int CONNECTION_STATUS_OK = 1;
    public static final int CONNECTION_STATUS_ERROR = 2;
    public static final int CONNECTION_STATUS_INVALID_SESSION = 3;
    public static final int CONNECTION_STATUS_TASK_ERROR = 4;

    private Context ctx;
    private int connectionStatusId;

    private SyncStatus(Context ctx, int connectionStatusId) {
        this.ctx = ctx;
        this.connectionStatusId = connectionStatusId;
    }

    public static SyncStatus getInstance(Context ctx) {
        // A missing preference defaults to "0" (UNKNOWN), and an unparsable one also ends as 0
        // because the caught exception leaves the initial value unchanged.
        String connectionStatusIdStr = Utils.getPreference(ctx, ProgressionPreference.SYNC_STATUS, "0");
        int connectionStatusId = 0;

        try {
            connectionStatusId = Integer.parseInt(connectionStatusIdStr);
        } catch (Exception e) {
        }

        return new SyncStatus(ctx, connectionStatusId);
    }

    public synchronized int getConnectionStatusId() {
        return connectionStatusId;
    }

    public void setConnectionStatusId(int connectionStatusId) {
        // The comparison is against this instance's cached code, not the stored preference. Equal
        // values skip both the save and the broadcast, but the assignment below still runs.
        if (connectionStatusId != this.connectionStatusId) {
            // Status changed
            Utils.savePreference(ctx, ProgressionPreference.SYNC_STATUS, String.valueOf(connectionStatusId));

            // Send a broadcast
            Intent i = new Intent();
            // Receivers match on this action and category, and setPackage limits delivery to this
            // app's own package.
            i.setAction("cc.diffusion.progression.android.ACTION_SYNC_STATUS");
            i.addCategory("cc.diffusion.progression.android.STATUS");
            i.setPackage("cc.diffusion.progression.android");
            ctx.sendBroadcast(i);
        }

        this.connectionStatusId = connectionStatusId;
    }

    /**
     * Holds the action bar and status bar colors chosen for one status.
     */
    private class StatusColors {
        public int backgroundActionBar;
        public int backgroundStatusBar;

        public StatusColors(int backgroundActionBar, int backgroundStatusBar) {
            this.backgroundActionBar = backgroundActionBar;
            this.backgroundStatusBar = backgroundStatusBar;
        }
    }

    private StatusColors getStatusBackgroundColor() {
 // ERROR and INVALID_SESSION share the error colors; UNKNOWN and any unrecognised code fall to the
 // default branch.
 switch (getConnectionStatusId()) {
            case SyncStatus.CONNECTION_STATUS_OK: return new StatusColors(
                    ctx.getResources().getColor(R.color.actionBarOk),
                    ctx.getResources().getColor(R.color.statusBarOk)
            );
            case SyncStatus.CONNECTION_STATUS_ERROR:
            case SyncStatus.CONNECTION_STATUS_INVALID_SESSION: return new StatusColors(
                    ctx.getResources().getColor(R.color.actionBarError),
                    ctx.getResources().getColor(R.color.statusBarError)
            );
            case SyncStatus.CONNECTION_STATUS_TASK_ERROR: return new StatusColors(
                    ctx.getResources().getColor(R.color.actionBarTaskError),
                    ctx.getResources().getColor(R.color.statusBarTaskError)
            );
            default: return new StatusColors(
                    ctx.getResources().getColor(R.color.actionBarUnknown),
                    ctx.getResources().getColor(R.color.statusBarUnknown)
            );
        }
    }

    public void setActionBarColor() {
        // Only activity contexts are coloured, and an activity with no support action bar is left
        // untouched, status bar included.
        if (ctx instanceof FragmentActivity) {
            AppCompatActivity a = (AppCompatActivity)ctx;
            ActionBar b = a.getSupportActionBar();

            if (b != null) {
                StatusColors statusColors = getStatusBackgroundColor();
                b.setBackgroundDrawable(new ColorDrawable(statusColors.backgroundActionBar));

                // Try to change the status bar color
                Window window = a.getWindow();
                // Android applies the status bar color only when the window draws system bar
                // backgrounds and the status bar is not translucent, so both flags are set first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(statusColors.backgroundStatusBar);

                String resName = "action_bar_title";
                // Looks up the platform's own action bar title view by resource name; an id of 0
                // means the name was not found, and findViewById can still return null, so both
                // cases are guarded.
                int id = Resources.getSystem().getIdentifier(resName, "id", "android");
                if (id > 0) {
                    TextView tv = (TextView)a.findViewById(id);
                    if (tv != null) {
                        tv.setTextColor(Color.RED);
                    }
                }
            }
        }
    }
}
