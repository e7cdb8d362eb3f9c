/*
 * Collects thin static pass-throughs, so callers reach color lookup, notification channel creation
 * and flagged receiver registration through one class. Each method only forwards its arguments to
 * the matching platform call and returns that call's result.
 */
package cc.diffusion.progression.android.service;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.ProgressionListActivity;

public final class ApiCompat {

  public static int getColor(ProgressionService service, int id) {
    return service.getColor(id);
  }

  public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
    return new NotificationChannel(channelId, channelName, importance);
  }

  /**
   * The three overloads differ only in the owning component. Each returns what the platform
   * registerReceiver returns: the sticky intent matching the filter, or null when there is none.
   */
  public static Intent registerReceiver(ProgressionActivity activity, BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
    return activity.registerReceiver(receiver, intentFilter, flags);
  }

  public static Intent registerReceiver(ProgressionListActivity activity, BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
    return activity.registerReceiver(receiver, intentFilter, flags);
  }

  public static Intent registerReceiver(ProgressionService service, BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
    return service.registerReceiver(receiver, intentFilter, flags);
  }

}
