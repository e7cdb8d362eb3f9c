/*
 * Drives the client and site edit screen from a task's edit screen and checks what reaches the
 * stub server: a new client with its address, a renamed site, a nameless client that is refused,
 * and a client tied to a task through a client property group. Each flow types into the fields,
 * saves with the screen's fab, passes the result back to the task edit screen through
 * TaskEditActivityTest.returnResult, then saves the task. Server-side checks find records by label
 * in the stub store and wait for them to appear.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.PropertyGroupEdit;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivityTest;
import cc.diffusion.progression.android.activity.tasks.TasksActivityTest;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;

@RunWith(ProgressionTestRunner.class)
public class AddressedRecordEditActivityTest {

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
     * Scans every record of the type in the stub store and returns the first whose label matches.
     * Null means it is not there yet, so the tests can use it as a wait condition.
     */
    private Record stored(RecordType type, String label) {
        for (Record r : host.server.getStore().list(type)) {
            if (label.equals(StubStore.labelOf(r))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Sets the field's text directly, as typing would leave it; no key events are sent.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A client created from the new task's client row reaches the server with its address, and the new task points at it. */
    @Test
    public void newClientReachesTheServer() {
        TaskEditActivity edit = TaskEditActivityTest.newTask(host);

        edit.findViewById(R.id.clientRightBtn).performClick();
        AddressedRecordEditActivity client = AppHost.next(AddressedRecordEditActivity.class);
        type(client, R.id.name, "Corner Store");
        type(client, R.id.address, "9 Elm Street");
        type(client, R.id.city, "Montreal");
        type(client, R.id.phone, "514-555-0199");
        client.findViewById(R.id.fab).performClick();
        // The task edit screen learns of the new client only through the returned result, so its
        // client label is checked after this.
        TaskEditActivityTest.returnResult(edit, client);
        assertEquals("Corner Store", ((TextView) edit.findViewById(R.id.txtClientLabel)).getText().toString());
        type(edit, R.id.txtSummary, "Fridge door seal");
        edit.findViewById(R.id.fab).performClick();

        // The client is fetched again after the wait. The task's client reference must then carry
        // the id the store gave that client.
        AppHost.waitFor(() -> stored(RecordType.CLIENT, "Corner Store") != null);
        Client stored = (Client) stored(RecordType.CLIENT, "Corner Store");
        assertEquals("9 Elm Street", stored.getAddress().getAddress());
        assertEquals("514-555-0199", stored.getAddress().getPhone());
        AppHost.waitFor(() -> TaskEditActivityTest.storedTask(host, "Fridge door seal") != null);
        assertEquals(stored.getId().longValue(), TaskEditActivityTest.storedTask(host, "Fridge door seal").getClientRef().getId());
    }

    /** Edit: the task's site, edited from the task's edit screen, reaches the server under its new name. */
    @Test
    public void editedSiteReachesTheServer() {
        TaskActivity task = AppHost.openTask(TasksActivityTest.loginAndSync(host), "SC000001");
        task.findViewById(R.id.fab).performClick();
        TaskEditActivity edit = AppHost.next(TaskEditActivity.class);

        // The site's left button opens the existing site for editing, prefilled with its current
        // name.
        edit.findViewById(R.id.nodeLeftBtn).performClick();
        AddressedRecordEditActivity site = AppHost.next(AddressedRecordEditActivity.class);
        assertEquals("Kitchen", ((EditText) site.findViewById(R.id.name)).getText().toString());
        type(site, R.id.name, "Main kitchen");
        site.findViewById(R.id.fab).performClick();
        TaskEditActivityTest.returnResult(edit, site);
        edit.findViewById(R.id.fab).performClick();

        // Site 1 is fetched once and its label is watched, so the wait ends only if the store
        // updates that same object's label.
        Node stored = (Node) host.server.getStore().get(RecordType.NODE, 1L);
        AppHost.waitFor(() -> "Main kitchen".equals(stored.getLabel()));
        // After the rename the site must still belong to client 1.
        assertEquals(1L, stored.getClientRef().getId());
    }

    /** Rule: a client without a name is refused, and nothing is sent. */
    @Test
    public void clientWithoutNameIsRefused() {
        TaskEditActivity edit = TaskEditActivityTest.newTask(host);
        edit.findViewById(R.id.clientRightBtn).performClick();
        AddressedRecordEditActivity client = AppHost.next(AddressedRecordEditActivity.class);
        type(client, R.id.city, "Montreal");

        client.findViewById(R.id.fab).performClick();

        // The mandatory-field toast has the field's name formatted into it, so the expected text
        // is built the same way.
        assertTrue(ShadowToast.showedToast(client.getString(R.string.fieldMandatory, client.getString(R.string.name))));
        assertFalse(client.isFinishing());
        // No pending command entries shows that nothing was queued for sending.
        assertEquals(0, ProgressionDao.getInstance(client).getCommandEntriesCount(null));
    }

    /**
     * Client property group (the company uses no client field on tasks): the client created from the group's +
     * button is tied to the new task through the group's properties.
     */
    @Test
    public void clientCreatedFromThePropertyGroupIsTiedToTheTask() {
        // This test turns the company flag back off, so the task has no client row and the client
        // is reached only through the group.
        host.server.getStore().getUser(AppHost.USER).getProfile().getCie().setUseSpecificField(false);
        // The group is bound to the client entity, can be edited, and has no property definitions
        // of its own.
        PropertyGroup group = new PropertyGroup();
        group.setName("customer");
        group.setLabel("Customer");
        group.setEntityName("client");
        group.setEntityTypeId(1L);
        group.setVisibility(Visibility.READ_WRITE);
        group.setPropertyDefinitions(new ArrayOfRecord());
        ((TaskType) host.server.getStore().get(RecordType.TASK_TYPE, 1L)).getPropertyGroups().getRecord().add(group);
        // The store is reindexed after the task type gains the group and before the app syncs.
        host.server.getStore().reindex();
        TaskEditActivity edit = TaskEditActivityTest.newTask(host);

        // The group's view is found by using the group's name as its tag.
        PropertyGroupEdit customer = edit.findViewById(R.id.propGroupView).findViewWithTag("customer");
        customer.getRightButton().performClick();
        AddressedRecordEditActivity client = AppHost.next(AddressedRecordEditActivity.class);
        type(client, R.id.name, "Corner Store");
        client.findViewById(R.id.fab).performClick();
        TaskEditActivityTest.returnResult(edit, client);
        type(edit, R.id.txtSummary, "Fridge door seal");
        edit.findViewById(R.id.fab).performClick();

        AppHost.waitFor(() -> TaskEditActivityTest.storedTask(host, "Fridge door seal") != null && stored(RecordType.CLIENT, "Corner Store") != null);
        Task task = TaskEditActivityTest.storedTask(host, "Fridge door seal");
        // The task holds the client as the group's property value plus a uid property, which must
        // equal the stored client's UID.
        assertEquals("Corner Store", RecordsUtils.getPropertyValue(task, "customer"));
        assertEquals(stored(RecordType.CLIENT, "Corner Store").getUID(), RecordsUtils.getPropertyValue(task, "customer.uid"));
    }
}
