/*
 * Exercises the Settings screen under Robolectric through an AppHost that is created before each
 * test and stopped after it. The test logs in to reach MainActivity, briefly lowers the reported
 * platform level while the window gains focus, and then opens Settings from the main menu. It
 * checks that clicking the Vibrate row flips both the checkbox and the stored shared preference
 * that notifications read.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;

@RunWith(ProgressionTestRunner.class)
public class SettingsActivityTest {

    /**
     * Fresh for each test from setUp; login and menu navigation go through it, and tearDown must
     * stop it so nothing carries into the next test.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * On a device before Android 8 (where the system has no notification channels) the main menu offers
     * Settings; turning Vibrate off there is what the app's notifications then read.
     */
    @Test
    public void vibrateTurnedOffInSettings() {
        MainActivity main = host.login();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed by reflection. Only the focus callback
        // runs under the lowered value, and the finally block restores the saved level even if
        // that call throws, so later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            main.onWindowFocusChanged(true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        AppHost.clickMainMenu(main, R.string.settings);
        SettingsActivity settings = AppHost.next(SettingsActivity.class);

        // Rows are read by position: row 1 must be Sound and row 2 Vibrate. Reordering the
        // preference screen breaks these casts and assertions.
        ListView list = settings.getListView();
        assertEquals(main.getString(R.string.sound), ((Preference) list.getItemAtPosition(1)).getTitle().toString());
        CheckBoxPreference vibrate = (CheckBoxPreference) list.getItemAtPosition(2);
        assertTrue(vibrate.isChecked());
        // The default of true means this holds even when nothing is stored yet; the false read
        // after the click proves a value was actually written.
        assertTrue(Utils.getSharedPreferenceBoolean(main, ProgressionPreference.NOTIFICATION_VIBRATE, true));

        // Clicking the list item goes through the same item-click handling a user triggers, rather
        // than setting the checkbox directly.
        shadowOf(list).performItemClick(2);
        assertFalse(vibrate.isChecked());
        assertFalse(Utils.getSharedPreferenceBoolean(main, ProgressionPreference.NOTIFICATION_VIBRATE, true));
    }
}
