/*
 * Drives the Reports screen end to end against the test host's server. openReport logs in, opens
 * Reports from the main menu, waits for the server's report list to fill the spinner, selects a
 * report by its label and waits for that report's parameter panel to become visible.
 * entitySearchButton then finds the button that launches the entity search for the report's
 * parameter. One test passes the search's pick back to the report screen and fetches the generated
 * page over HTTP. The other runs the report with no parameter set and checks that it is refused.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.ws.mobile.base.LabeledRecord;

@RunWith(ProgressionTestRunner.class)
public class ReportActivityTest {

    /**
     * Rebuilt for each test in setUp and stopped in tearDown.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test, so no login, server data or preference carries over from one test
        // to the next.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Runs whether the test passed or failed, so the host is stopped either way.
        host.stop();
    }

    /** Logs in, opens Reports from the main menu and picks the report with this label once the server's list shows. */
    private ReportActivity openReport(String label) {
        AppHost.clickMainMenu(host.loginResumed(), R.string.reports);
        ReportActivity screen = AppHost.next(ReportActivity.class);
        Spinner reports = screen.findViewById(R.id.reports);
        // The spinner has no adapter until the report list has arrived, so reading its items
        // before this wait would hit a null adapter.
        AppHost.waitFor(() -> reports.getAdapter() != null);
        // Matches each item's toString against the label and does not stop at the first hit, so
        // with duplicate labels the last match stays selected.
        for (int i = 0; i < reports.getAdapter().getCount(); i++) {
            if (label.equals(reports.getAdapter().getItem(i).toString())) {
                reports.setSelection(i);
            }
        }
        // The parameter rows only show once a report is selected; waiting here lets
        // entitySearchButton find them.
        AppHost.waitFor(() -> screen.findViewById(R.id.reportParams).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The search button of the report's entity parameter. */
    private static ImageButton entitySearchButton(ReportActivity screen) {
        ViewGroup params = screen.findViewById(R.id.reportParams);
        // Every child of reportParams is cast to a ViewGroup, so each parameter must sit in its
        // own row layout; the first ImageButton found in any row is returned.
        for (int i = 0; i < params.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) params.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof ImageButton) {
                    return (ImageButton) row.getChildAt(j);
                }
            }
        }
        // Reached only when no row holds an ImageButton.
        throw new AssertionError("no entity parameter");
    }

    /** A report with a client picked in the entity search shows the server's report page for that client. */
    @Test
    public void runReportForPickedClient() throws Exception {
        ReportActivity screen = openReport("Client visits");
        entitySearchButton(screen).performClick();
        // The search is started for a result, so its intent is read from the report screen's
        // for-result queue, not from the application's list of started activities.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Built from the exact intent the report screen sent, so the search gets the same extras.
        EntitySearchActivity search = Robolectric.buildActivity(EntitySearchActivity.class, started.intent).setup().get();
        ListView results = search.findViewById(R.id.results);
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            // Results are LabeledRecords; clicking the row labelled Maple Bakery sets the search's
            // result code and intent.
            if ("Maple Bakery".equals(((LabeledRecord) results.getAdapter().getItem(i)).getLabel())) {
                shadowOf(results).performItemClick(i);
            }
        }
        // Feeds the search's result back to the report screen as a returning activity would. The
        // two activities were built separately, so Robolectric does not deliver it by itself.
        shadowOf(screen).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The search button's tag holds the TextView that shows the picked entity's label.
        assertEquals("Maple Bakery", ((TextView) entitySearchButton(screen).getTag()).getText().toString());

        screen.findViewById(R.id.button).performClick();
        PrintPreviewActivity preview = AppHost.next(PrintPreviewActivity.class);
        String url = shadowOf((WebView) preview.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://" + host.address() + "/web/mobile/reports/generate?"));
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // SC000001 present and SC000002 absent shows that the page was filtered to the picked
            // client.
            assertTrue(page.contains("<h1>Client visits</h1>") && page.contains("SC000001"));
            assertFalse(page.contains("SC000002"));
        }
    }

    /** Rule: a report run without its mandatory parameter names the field and opens no report. */
    @Test
    public void missingMandatoryParameterIsRefused() {
        ReportActivity screen = openReport("Client visits");
        screen.findViewById(R.id.button).performClick();

        // The toast names the missing parameter by its label, formatted into the fieldMandatory
        // string.
        assertTrue(ShadowToast.showedToast(String.format(screen.getString(R.string.fieldMandatory), "Client")));
        // Drains every activity started so far and requires that none names a component, so no
        // report screen was opened. Component-less intents, such as permission requests, are
        // allowed.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }
}
