/*
 * Extends the platform check-box preference, keeping the creating Context and forwarding every
 * constructor form so it can be inflated from XML or built in code.
 */
package cc.diffusion.progression.android.activity.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
  private Context context;

  public CheckBoxPreference(final Context context) {
    super(context);
    this.context = context;
  }

  public CheckBoxPreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public CheckBoxPreference(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  @Override
  protected void onBindView(final View view) {
    // Switching on a String throws NullPointerException when the key is null, so every instance
    // needs a key.
    switch (getKey()) {
      case "NOTIFICATION_VIBRATE":
        break;
    }
    super.onBindView(view);
  }
}
