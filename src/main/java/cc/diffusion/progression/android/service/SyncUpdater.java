/*
 * Records when static data was last synchronized and when the next sync is due, both as
 * preferences. The last date is saved as formatted local-time text. The next date is saved as
 * epoch milliseconds in a string, computed as now plus a period that depends on the development
 * flag.
 */
package cc.diffusion.progression.android.service;

import android.content.Context;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SyncUpdater {
    /**
     * Second-precision local time with no time zone in the text.
     */
    private static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void updateSyncDates(Context ctx) {
        updateLastSync(ctx);
        updateNextSync(ctx);
    }

    public static void updateLastSync(Context ctx) {
        String date = DF.format(Calendar.getInstance().getTime());
        Utils.savePreference(ctx, ProgressionPreference.LAST_STATIC_DATA_SYNC, date);
    }

    public static void updateNextSync(Context ctx) {
        long period;

        if (Utils.isDevelopment(ctx)) {
            // For example, if now is 1,000,000 ms, a development build stores 1,600,000 (10
            // minutes later) and any other build stores 87,400,000 (one day later).
            period = TimeUnit.MINUTES.toMillis(10);
        } else {
            period = TimeUnit.DAYS.toMillis(1);
        }

        // Save the next synchronization date
        Utils.savePreference(
                ctx,
                ProgressionPreference.NEXT_STATIC_DATA_SYNC,
                String.valueOf(Calendar.getInstance().getTimeInMillis() + period)
        );
    }
}
