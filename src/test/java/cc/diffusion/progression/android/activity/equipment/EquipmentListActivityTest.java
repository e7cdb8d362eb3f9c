/*
 * Covers the equipment screens reached from a task: linking equipment found by search, creating
 * new equipment, renaming it, unlinking it, and filtering to the technician's own equipment. Each
 * test starts from openEquipment and moves between screens with nextForResult and returnResult, so
 * results flow back between screens as they do on a device. Server changes arrive asynchronously,
 * so checks on the server store wait for them. The search screen first lists three pieces of
 * equipment from the server, and each test waits for that before acting.
 */
package cc.diffusion.progression.android.activity.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Task;

@RunWith(ProgressionTestRunner.class)
public class EquipmentListActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs in and opens the equipment of task SC000001. */
    private EquipmentListActivity openEquipment() {
        // openTask opens task SC000001 after login, and its resources menu item leads to the
        // equipment list.
        TaskActivity taskScreen = AppHost.openTask(host.login(), "SC000001");
        shadowOf(taskScreen).clickMenuItem(R.id.resources);
        return AppHost.next(EquipmentListActivity.class);
    }

    /** From a task, add equipment found by text search, then rename it in its sheet; the server gets both. */
    @Test
    public void addsEquipmentFoundBySearchAndRenamesIt() {
        EquipmentListActivity equipment = openEquipment();
        equipment.findViewById(R.id.fab).performClick();
        EquipmentSearchActivity search = AppHost.nextForResult(equipment, EquipmentSearchActivity.class);
        ListView results = search.findViewById(R.id.results);
        // Waits for the first load of all three pieces so the typed search does not race the
        // initial results.
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);
        ((EditText) search.findViewById(R.id.search)).setText("hood");
        search.findViewById(R.id.searchButton).performClick();
        // Searching for "hood" narrows the list to one match, which is picked and returned to the
        // equipment list.
        AppHost.waitFor(() -> results.getAdapter().getCount() == 1);
        shadowOf(results).performItemClick(0);
        AppHost.returnResult(equipment, search);

        Task task = (Task) host.server.getStore().get(RecordType.TASK, 1);
        // The link reaches the server asynchronously; it is checked by the label of the first
        // resource reference.
        AppHost.waitFor(() -> task.getResourceRefs() != null && !task.getResourceRefs().getRecordRef().isEmpty());
        assertEquals("Oven hood A", task.getResourceRefs().getRecordRef().get(0).getLabel());

        ListView list = equipment.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        EquipmentActivity sheet = AppHost.nextForResult(equipment, EquipmentActivity.class);
        sheet.findViewById(R.id.fab).performClick();
        EquipmentEditActivity edit = AppHost.nextForResult(sheet, EquipmentEditActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText("Oven hood A (left)");
        edit.findViewById(R.id.fab).performClick();
        // The edit screen's result goes back to the sheet, and the new label must then reach
        // resource 1 on the server.
        AppHost.returnResult(sheet, edit);

        Resource onServer = (Resource) host.server.getStore().get(RecordType.RESOURCE, 1);
        AppHost.waitFor(() -> "Oven hood A (left)".equals(onServer.getLabel()));
        // Backing out of the sheet and returning its result refreshes the list, whose first item
        // is then the new name string.
        sheet.onBackPressed();
        AppHost.returnResult(equipment, sheet);
        assertEquals("Oven hood A (left)", list.getAdapter().getItem(0));
    }

    /** Rules: new equipment needs a name not used by other equipment; once saved, the server has it on the task. */
    @Test
    public void createsEquipmentOnlyWithAFreeName() {
        EquipmentListActivity equipment = openEquipment();
        // the search brings the server's equipment into the device's database
        equipment.findViewById(R.id.fab).performClick();
        EquipmentSearchActivity search = AppHost.nextForResult(equipment, EquipmentSearchActivity.class);
        ListView results = search.findViewById(R.id.results);
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);
        // Backing out picks nothing; only the equipment loaded by the search matters for the name
        // check below.
        search.onBackPressed();

        shadowOf(equipment).clickMenuItem(R.id.create);
        EquipmentEditActivity edit = AppHost.nextForResult(equipment, EquipmentEditActivity.class);
        EditText name = edit.findViewById(R.id.name);
        // An empty name is refused with a toast. A name already used by loaded equipment is
        // refused too, and the edit screen stays open so the name can be changed.
        edit.findViewById(R.id.fab).performClick();
        assertTrue(ShadowToast.showedToast("Name is mandatory."));
        name.setText("Oven hood A");
        edit.findViewById(R.id.fab).performClick();
        assertTrue(ShadowToast.showedToast(edit.getString(R.string.nonUniqueResource)));
        assertFalse(edit.isFinishing());

        name.setText("Walk-in fridge");
        edit.findViewById(R.id.fab).performClick();
        AppHost.returnResult(equipment, edit);
        Task task = (Task) host.server.getStore().get(RecordType.TASK, 1);
        // Waits until the first reference carries a positive id before resolving it in the store
        // to read the created resource.
        AppHost.waitFor(() -> task.getResourceRefs() != null && !task.getResourceRefs().getRecordRef().isEmpty()
                && task.getResourceRefs().getRecordRef().get(0).getId() > 0);
        Resource created = (Resource) host.server.getStore().find(task.getResourceRefs().getRecordRef().get(0));
        assertEquals("Walk-in fridge", created.getLabel());
        // The created resource is expected to refer to client 1 and node 1.
        assertEquals(1L, created.getClientRef().getId());
        assertEquals(1L, created.getNodeRef().getId());
    }

    /** Rule: a long click removes the equipment from the task once confirmed, on the server too. */
    @Test
    public void removesEquipmentFromTheTask() {
        EquipmentListActivity equipment = openEquipment();
        equipment.findViewById(R.id.fab).performClick();
        EquipmentSearchActivity search = AppHost.nextForResult(equipment, EquipmentSearchActivity.class);
        ListView results = search.findViewById(R.id.results);
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);
        shadowOf(results).performItemClick(0);
        AppHost.returnResult(equipment, search);
        Task task = (Task) host.server.getStore().get(RecordType.TASK, 1);
        AppHost.waitFor(() -> task.getResourceRefs() != null && task.getResourceRefs().getRecordRef().size() == 1);

        ListView list = equipment.findViewById(android.R.id.list);
        // The long-click listener is called directly with a null view for row 0; the
        // confirmation's positive button then removes the link.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reference list on the server and the local list both end up empty.
        AppHost.waitFor(() -> task.getResourceRefs().getRecordRef().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** From the equipment search: "my equipment" lists only the equipment of the task's technician. */
    @Test
    public void searchesMyEquipment() {
        EquipmentListActivity equipment = openEquipment();
        equipment.findViewById(R.id.fab).performClick();
        EquipmentSearchActivity search = AppHost.nextForResult(equipment, EquipmentSearchActivity.class);
        ListView results = search.findViewById(R.id.results);
        AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);

        ToggleButton mine = search.findViewById(R.id.altSearch);
        // The toggle's off text marks it as the my-equipment switch; turning it on narrows the
        // results to the single piece assigned to the technician.
        assertEquals(search.getString(R.string.myEquipments), mine.getTextOff().toString());
        mine.performClick();
        AppHost.waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals("Tom's multimeter", ((Resource) results.getAdapter().getItem(0)).getLabel());
    }
}
