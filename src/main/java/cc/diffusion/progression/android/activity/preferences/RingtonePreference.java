/*
 * Extends the platform ringtone preference so that the entry keyed NOTIFICATION_SOUND shows a Font
 * Awesome music icon in the app's default colour. Entries with other keys bind unchanged.
 */
package cc.diffusion.progression.android.activity.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cc.diffusion.progression.android.utils.Utils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public class RingtonePreference extends android.preference.RingtonePreference {
  private Context context;

  public RingtonePreference(final Context context) {
    super(context);
    this.context = context;
  }

  public RingtonePreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public RingtonePreference(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  @Override
  protected void onBindView(final View view) {
    // The icon is set before the superclass binds so that this same bind pass can show it. A null
    // key throws here.
    switch (getKey()) {
      case "NOTIFICATION_SOUND":
        // sizePx takes raw pixels, unlike density-scaled units, so the icon's apparent size
        // changes with screen density.
        setIcon(new IconDrawable(context, FontAwesomeIcons.fa_music).color(Utils.getDefaultColor(context)).sizePx(124));
        break;
    }
    super.onBindView(view);
  }
}
