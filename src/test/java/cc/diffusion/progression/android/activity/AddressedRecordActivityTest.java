/*
 * Opens a synced task's client and site sheets and checks the fields they show against the stub
 * server's sample records. The company flag set in setUp makes the task carry client and site
 * rows, which the info buttons need. AppHost.next hands back each sheet the click started.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivityTest;

@RunWith(ProgressionTestRunner.class)
public class AddressedRecordActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        TasksActivityTest.grantPermissions();
        // the company shows clients and sites in their own fields on the task
        host.server.getStore().getUser(AppHost.USER).getProfile().getCie().setUseSpecificField(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads a text view's text as a String; an id absent from the layout gives a null view, and
     * the call then throws.
     */
    private static String text(AddressedRecordActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The task's client and site buttons open their sheets, which show the name, address, phone and the site's client. */
    @Test
    public void taskOpensItsClientAndSite() {
        TaskActivity task = AppHost.openTask(TasksActivityTest.loginAndSync(host), "SC000001");

        task.findViewById(R.id.infoClient).performClick();
        AddressedRecordActivity client = AppHost.next(AddressedRecordActivity.class);
        // The name is waited for before the other fields are read, since the sheet fills them
        // after it opens.
        AppHost.waitFor(() -> "Maple Bakery".equals(text(client, R.id.field)));
        assertEquals("Customer", text(client, R.id.txtType));
        assertEquals("514-555-0101", text(client, R.id.txtPhone));
        assertEquals(true, text(client, R.id.txtAddress).contains("120 King Street"));

        task.findViewById(R.id.infoNode).performClick();
        AddressedRecordActivity site = AppHost.next(AddressedRecordActivity.class);
        // The site sheet's address holds the client's street plus the site's own detail, and its
        // client field names the site's owner.
        AppHost.waitFor(() -> "Kitchen".equals(text(site, R.id.field)));
        assertEquals("Maple Bakery", text(site, R.id.txtClient));
        assertEquals(true, text(site, R.id.txtAddress).contains("120 King Street, back door"));
    }
}
