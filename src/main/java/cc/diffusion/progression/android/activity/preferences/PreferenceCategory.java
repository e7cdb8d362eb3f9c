/*
 * Restyles the heading of a platform preference category. Once the superclass has bound the row,
 * the title text is recoloured with the app's default colour and enlarged.
 */
package cc.diffusion.progression.android.activity.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cc.diffusion.progression.android.utils.Utils;

public class PreferenceCategory extends android.preference.PreferenceCategory {
  private Context context;

  public PreferenceCategory(final Context context) {
    super(context);
    this.context = context;
  }

  public PreferenceCategory(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public PreferenceCategory(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  @Override
  protected void onBindView(final View view) {
    // Called first so that the color and size set below replace whatever the superclass applies
    // during binding.
    super.onBindView(view);

    final TextView titleView = (TextView) view.findViewById(android.R.id.title);
    titleView.setTextColor(Utils.getDefaultColor(context));
    // The value 26 is in density-independent units, so the title keeps the same physical size
    // across screen densities.
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
  }
}
