/*
 * Listens for a logout broadcast that carries the invalid-session category and answers it with a
 * dialog that cannot be dismissed. The dialog's OK button finishes the current activity and starts
 * MainActivity with clear-top. setupReceiver registers the receiver on the given activity and
 * returns it, which is the handle needed to unregister it later.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.MainActivity;

/**
 * A handler for all activities to use when they receive an "Invalid session" alert from the ws
 */
public class InvalidSessionHandler {

    public static BroadcastReceiver setupReceiver(final Activity activity) {

        // The filter matches only intents that have this action and also carry the category added
        // below.
        IntentFilter intentFilter = new IntentFilter("cc.diffusion.progression.android.ACTION_LOGOUT");
        intentFilter.addCategory("cc.diffusion.progression.android.INVALID_SESSION");

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                popLoginScreen(activity);
            }
        };

        // From Android 13 (TIRAMISU) on, registering a receiver for non-system broadcasts needs an
        // explicit export flag; older versions have no such parameter.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(broadcastReceiver, intentFilter);
        }

        return broadcastReceiver;
    }

    public static void popLoginScreen(final Activity activity) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        // Back presses and outside taps cannot close the dialog, so the user must press OK.
        b.setCancelable(false);
        b.setMessage(R.string.invalidSession);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity in
                // the task instead of stacking a new copy on top.
                Intent i = new Intent(activity, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                );
                activity.finish();
                activity.startActivity(i);
            }
        });
        b.show();
    }
}
