/*
 * Tests a task's item list against AppHost's stub server: adding catalog products, barcode
 * scanning online and offline, typed items and the global rebate. openItems logs in and opens the
 * list from the task's menu. Choosing a product there starts TaskItemEditActivity, and that starts
 * ProductPickerActivity at once. Results go back along that chain through
 * TaskActivityTest.returnResult. Nothing reaches the server until the save menu item or a Yes to
 * "save changes?", after which itemsOf is polled. setOnline swaps the active network, which steers
 * searches between the server and the local catalog.
 */
package cc.diffusion.progression.android.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProductPickerActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;

@RunWith(ProgressionTestRunner.class)
public class TaskItemListActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the item list of a task from its screen. */
    private TaskItemListActivity openItems(String code) {
        // Logs in, opens the task by code and starts its item list from the menu.
        TaskActivity task = AppHost.openTask(host.login(), code);
        shadowOf(task).clickMenuItem(R.id.itemList);
        return AppHost.next(TaskItemListActivity.class);
    }

    /** The items of a task on the server. */
    private List<?> itemsOf(long taskId) {
        Task task = (Task) host.server.getStore().get(RecordType.TASK, taskId);
        // Gives an empty list when the task has no item list yet, so size checks can poll before
        // the first save.
        return task.getTaskItemList() == null || task.getTaskItemList().getTaskItems() == null ? Collections.emptyList()
                : task.getTaskItemList().getTaskItems().getRecord();
    }

    /** Add a product found in the catalog to a task's items and save the list; the server holds the new item. */
    @Test
    public void productFromCatalogIsAdded() {
        TaskItemListActivity items = openItems("SC000002");
        items.findViewById(R.id.fab).performClick();
        // The + button opens the create dialog, and its product choice starts the edit screen,
        // which starts the picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.selectProduct).performClick();
        TaskItemEditActivity edit = AppHost.next(TaskItemEditActivity.class);
        ProductPickerActivity picker = AppHost.next(ProductPickerActivity.class);
        ListView results = picker.findViewById(R.id.results);
        // Clicks the row searchOnline found for the product.
        shadowOf(results).performItemClick(searchOnline(picker, "filter", "Hood filter 20x20"));
        // Picker result goes to the edit screen, and the edit screen's result goes to the list, in
        // the order the screens were started.
        TaskActivityTest.returnResult(edit, picker);
        assertEquals("Hood filter 20x20", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        edit.findViewById(R.id.fab).performClick();
        TaskActivityTest.returnResult(items, edit);
        shadowOf(items).clickMenuItem(R.id.save);
        AppHost.waitFor(() -> itemsOf(2).size() == 1);
        TaskItem item = (TaskItem) itemsOf(2).get(0);
        assertEquals("Hood filter 20x20", item.getLabel());
        // Product 3 is the catalog's "Hood filter 20x20".
        assertEquals(3L, item.getProductRef().getId());
        // 39.90 with GST 5 % (2.00) and QST 9.975 % (3.98), each rounded
        assertEquals(45.88, ((Task) host.server.getStore().get(RecordType.TASK, 2L)).getTaskItemList().getTotal().doubleValue(), 0.011);
    }

    /** Searches the server's catalog from the picker and gives the row of the product with this label. */
    private static int searchOnline(ProductPickerActivity picker, String text, String label) {
        ((EditText) picker.findViewById(R.id.search)).setText(text);
        // The search runs against the server, so its results arrive later.
        picker.findViewById(R.id.searchButton).performClick();
        ListView results = picker.findViewById(R.id.results);
        // A one-slot array lets the lambda report the row it found.
        int[] position = {-1};
        AppHost.waitFor(() -> {
            // Rows that aren't Product objects are skipped. The adapter is checked for null on
            // every pass because it may not be set yet.
            for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getCount(); i++) {
                if (results.getAdapter().getItem(i) instanceof Product && label.equals(((Product) results.getAdapter().getItem(i)).getLabel())) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Stays -1 only if waitFor returns without a match.
        return position[0];
    }

    /** Rule: after a search is cancelled, the products still shown can be picked. */
    @Test
    public void productShownAfterCancelledSearchIsPicked() {
        TaskItemListActivity items = openItems("SC000002");
        items.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectProduct).performClick();
        AppHost.next(TaskItemEditActivity.class);
        ProductPickerActivity picker = AppHost.next(ProductPickerActivity.class);
        // A first search fills the list and gives the product's row.
        int row = searchOnline(picker, "filter", "Hood filter 20x20");

        ((EditText) picker.findViewById(R.id.search)).setText("hood");
        // A second search is started and then cancelled through the negative button of its dialog.
        picker.findViewById(R.id.searchButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the cancel's posted work before the old row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) picker.findViewById(R.id.results)).performItemClick(row);
        // The picker's result carries the product id of the row still shown, 3, under the
        // "productId" extra.
        assertEquals(3L, shadowOf(picker).getResultIntent().getLongExtra("productId", 0));
    }

    /** Whether a text view in the view tree shows this text. */
    private static boolean shows(View view, String text) {
        // A TextView matches when its CharSequence text has the same characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Depth-first through the children. For a view that isn't a ViewGroup the loop condition
        // fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Presses the screen's scan button and lets the scanner app return this code. */
    private static void scan(Activity screen, String code) {
        shadowOf(screen).clickMenuItem(R.id.scan);
        // The scan menu starts a scan request for a result, and its action is checked.
        Intent scanIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
        // Drains the application-level record of that same start, so a later lookup of started
        // activities doesn't return the scan intent.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The scanner's answer carries the code in the "SCAN_RESULT" extra.
        TaskActivityTest.deliverResult(screen, scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    private static void setOnline(Context context, boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network. Offline means no active network at all, as a
        // null network info.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Rule: a scanned barcode of a product not on the list is looked up on the server (searchProducts) and added. */
    @Test
    public void scannedProductIsAdded() {
        // Set up before the list opens so the scan request has a scanner to reach.
        AppHost.installScanner();
        TaskItemListActivity items = openItems("SC000002");
        scan(items, "0627843100012");
        // The server lookup is asynchronous, so the test waits until some text view in the list
        // shows the product.
        AppHost.waitFor(() -> shows(items.findViewById(R.id.list), "Hood filter 20x20"));
        shadowOf(items).clickMenuItem(R.id.save);
        AppHost.waitFor(() -> itemsOf(2).size() == 1);
        assertEquals(3L, ((TaskItem) itemsOf(2).get(0)).getProductRef().getId());
    }

    /** Rule: scanning the product of an item already on the list adds one to its quantity. */
    @Test
    public void scannedItemOnTheListIsIncremented() {
        AppHost.installScanner();
        TaskItemListActivity items = openItems("SC000001");
        // The code of the product already on task SC000001's one item.
        scan(items, "FLT-100");
        shadowOf(items).clickMenuItem(R.id.save);
        // One scan adds one to the existing item, bringing its quantity to 3.
        AppHost.waitFor(() -> ((TaskItem) itemsOf(1).get(0)).getQuantity() == 3);
        // No second item was created.
        assertEquals(1, itemsOf(1).size());
    }

    /** Rule: offline, a barcode the local catalog lacks opens a new item named with the code. */
    @Test
    public void unknownBarcodeOfflineOpensANewItem() {
        AppHost.installScanner();
        TaskItemListActivity items = openItems("SC000002");
        // Offline before scanning, so the code can only be looked up in the local catalog, which
        // lacks it.
        setOnline(items, false);
        scan(items, "0627843100012");
        // The code becomes the new item's name.
        TaskItemEditActivity edit = AppHost.next(TaskItemEditActivity.class);
        assertEquals("0627843100012", ((EditText) edit.findViewById(R.id.name)).getText().toString());
    }

    /** Rule: the picker's sync loads the catalog (loadProductInfo), which the picker then searches offline. */
    @Test
    public void pickerSearchesTheLoadedCatalogOffline() {
        TaskItemListActivity items = openItems("SC000002");
        items.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectProduct).performClick();
        AppHost.next(TaskItemEditActivity.class);
        ProductPickerActivity picker = AppHost.next(ProductPickerActivity.class);
        shadowOf(picker).clickMenuItem(R.id.sync);
        // Confirms the sync question, which loads the catalog into the local database.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done once product 3 is stored locally.
        AppHost.waitFor(() -> ProgressionDao.getInstance(picker).get(RecordType.PRODUCT, 3L) != null);
        // Offline, the search that follows can only use the local catalog.
        setOnline(picker, false);
        ((EditText) picker.findViewById(R.id.search)).setText("hood");
        picker.findViewById(R.id.searchButton).performClick();
        ListView results = picker.findViewById(R.id.results);
        assertEquals("Hood filter 20x20", ((Product) results.getAdapter().getItem(1)).getLabel());
    }

    /** Rules: an item of a type chosen in the create dialog needs a name; once named it joins the list. */
    @Test
    public void typedItemNeedsAName() {
        TaskItemListActivity items = openItems("SC000002");
        items.findViewById(R.id.fab).performClick();
        // The create dialog lists item types as buttons, and the one labelled "Service" is
        // clicked.
        ViewGroup types = ShadowDialog.getLatestDialog().findViewById(R.id.typeList);
        for (int i = 0; i < types.getChildCount(); i++) {
            if ("Service".contentEquals(((Button) types.getChildAt(i)).getText())) {
                types.getChildAt(i).performClick();
            }
        }
        TaskItemEditActivity edit = AppHost.next(TaskItemEditActivity.class);
        // The first save has no name and is refused with the fieldMandatory toast.
        edit.findViewById(R.id.fab).performClick();
        assertTrue(ShadowToast.showedToast(edit.getString(R.string.fieldMandatory, edit.getString(R.string.name))));
        ((EditText) edit.findViewById(R.id.name)).setText("Cleaning");
        ((EditText) edit.findViewById(R.id.price)).setText("30");
        // Saves again now that the name and price are given.
        edit.findViewById(R.id.fab).performClick();
        TaskActivityTest.returnResult(items, edit);
        shadowOf(items).clickMenuItem(R.id.save);
        AppHost.waitFor(() -> itemsOf(2).size() == 1);
        TaskItem item = (TaskItem) itemsOf(2).get(0);
        assertEquals("Cleaning", item.getLabel());
        // The "Service" type is record 2.
        assertEquals(2L, item.getTaskItemTypeRef().getId());
    }

    /** Rule: a global rebate typed over the one proposed, then leaving and answering Yes to "save changes?", reaches the server. */
    @Test
    public void globalRebateIsSavedOnLeaving() {
        TaskItemListActivity items = openItems("SC000001");
        // The rebate menu opens a dialog with a single text field.
        shadowOf(items).clickMenuItem(R.id.rebate);
        EditText rebate = ShadowDialog.getLatestDialog().findViewById(R.id.field);
        rebate.setText("10");
        // With all of "10" selected, the key press for 2 replaces it, leaving "2".
        rebate.selectAll(); // 2 % after all: typed over the selected 10
        rebate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertEquals("2", rebate.getText().toString());
        // Enter confirms the rebate in the dialog.
        rebate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        // Leaving with the changed rebate asks saveChanges, and Yes saves the list.
        items.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(items.getString(R.string.saveChanges), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ((TaskItem) itemsOf(1).get(0)).getRebate() > 0);
        // The typed 2 % is stored as the fraction 0.02.
        assertEquals(0.02, ((TaskItem) itemsOf(1).get(0)).getRebate(), 1e-6);
        // 2 x 24.50 less 2 %
        assertEquals(48.02, ((TaskItem) itemsOf(1).get(0)).getTotal().doubleValue(), 0.001);
    }
}
