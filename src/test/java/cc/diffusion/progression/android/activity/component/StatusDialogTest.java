/*
 * Checks the Status and About dialogs opened from the options menu of a ProgressionActivity.
 * status opens Status and turns its table into a map from each row's name text to its value view,
 * so tests read rows by label instead of position. One test reads the values after login and then
 * the About dialog. The other reports the network as disconnected, makes an availability change
 * that must wait in the outbox, and checks the count and its color.
 */
package cc.diffusion.progression.android.activity.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.DisponibilityActivity;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.utils.Utils;

@RunWith(ProgressionTestRunner.class)
public class StatusDialogTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens Status from the screen's menu; returns the rows' value views by name. */
    private static Map<String, TextView> status(ProgressionActivity screen) {
        // The click goes through the activity's menu handling; the latest dialog shown afterwards
        // is taken to be Status and must be showing.
        shadowOf(screen).clickMenuItem(ProgressionActivity.MENU_STATUS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TableLayout table = dialog.findViewById(R.id.status);
        Map<String, TextView> rows = new HashMap<>();
        // Every child of the table is cast to TableRow. If two rows shared a name, the map would
        // keep only the later row's value view.
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.name)).getText().toString(), row.findViewById(R.id.value));
        }
        return rows;
    }

    /** Status shows who is logged in, where and for which company; About shows the version and the privacy link. */
    @Test
    public void statusAndAboutFromMenu() {
        MainActivity main = host.login();
        Map<String, TextView> rows = status(main);
        assertEquals(AppHost.USER, rows.get("Username").getText().toString());
        assertEquals("Tom Tech", rows.get("HR").getText().toString());
        // The Server row shows the host address of the in-process server with an http scheme in
        // front.
        assertEquals("http://" + host.address(), rows.get(main.getString(R.string.server)).getText().toString());
        assertEquals("Northwind Field Services", rows.get(main.getString(R.string.shortCompany)).getText().toString());
        // Nothing is queued right after login, so the outbox count is 0.
        assertEquals("0", rows.get("Outbox").getText().toString());
        // Dismissed so that the About dialog opened next becomes the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(main).clickMenuItem(ProgressionActivity.MENU_ABOUT);
        Dialog about = ShadowDialog.getLatestDialog();
        String info = ((TextView) about.findViewById(R.id.info_text)).getText().toString();
        // The info text is passed as the assertion message, so a mismatch shows the actual text.
        assertTrue(info, info.startsWith("Version: " + Utils.getVersionName(main)));
        // URL spans are searched in the first 100 characters of the privacy text, and the first
        // one must be the policy link.
        URLSpan[] links = ((Spanned) ((TextView) about.findViewById(R.id.privacyPolicy)).getText()).getSpans(0, 100, URLSpan.class);
        assertEquals("https://www.example.com/privacy", links[0].getURL());
    }

    /** Rule: commands waiting in the outbox (here, offline) show the Outbox count in red. */
    @Test
    public void waitingOutboxShowsInRed() {
        MainActivity main = host.login();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a disconnected Wi-Fi network as the active one, so the availability change below
        // stays waiting in the outbox.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AppHost.clickMainMenu(main, R.string.availability);
        DisponibilityActivity availability = AppHost.next(DisponibilityActivity.class);
        ListView list = availability.getListView();
        // Picking the second availability entry queues one command, which gives the count of 1
        // read below.
        shadowOf(list).performItemClick(1);

        TextView outbox = status(main).get("Outbox");
        assertEquals("1", outbox.getText().toString());
        // A waiting outbox is flagged with red text on the value view.
        assertEquals(Color.RED, outbox.getCurrentTextColor());
    }
}
