package cc.diffusion.progression.android.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import cc.diffusion.progression.android.R;

/**
 * Notification settings (sound, vibrate), kept in the default shared preferences that
 * ProgressionService reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		addPreferencesFromResource(R.xml.settings);
	}
}
