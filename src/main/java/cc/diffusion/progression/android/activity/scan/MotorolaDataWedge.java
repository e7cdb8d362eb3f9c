/*
 * Connects scanner broadcasts to a screen. A receiver filtered on a fixed action and category is
 * registered through the activity. Each scan it receives goes to the given processor only while
 * that activity is the one recorded as active in preferences.
 */
package cc.diffusion.progression.android.activity.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;

public class MotorolaDataWedge {


  public static final String ACTION_SCAN = "plive.action.scan";
  public static final String SCAN = "plive.scan";
  /**
   * Intent extra key that holds the scanned text.
   */
  private static final String DATA_STRING_TAG = "com.motorolasolutions.emdk.datawedge.data_string";

  public static BroadcastReceiver setupReceiver(final ProgressionActivity activity, final BarcodeProcessor onReceivedData) {
    IntentFilter intentFilter = new IntentFilter(ACTION_SCAN);
    intentFilter.addCategory(SCAN);

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        // Several screens may each register a receiver. Comparing this class's simple name with
        // the ACTIVE_ACTIVITY preference means only the screen recorded as active handles a scan.
        if (activity.getClass().getSimpleName().equals(Utils.getPreference(activity, ProgressionPreference.ACTIVE_ACTIVITY))) {
          // Null when the intent carries no such extra, and passed on as is.
          String result = intent.getStringExtra(DATA_STRING_TAG);
          if (onReceivedData != null) {
            onReceivedData.process(result);
          }
        }
      }
    };
    // The receiver is registered through the activity's managed-receiver method and also returned
    // to the caller.
    activity.registerManagedReceiver(broadcastReceiver, intentFilter);
    return broadcastReceiver;
  }

}
