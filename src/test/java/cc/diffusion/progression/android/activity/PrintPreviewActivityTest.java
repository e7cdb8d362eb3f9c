/*
 * Tests printing a task's work order over Bluetooth under Robolectric with native graphics. setUp
 * enables the default adapter and pairs one fake printer. choosePrinter walks the configuration
 * and device picker screens to select that printer with the TM-P80 driver. The print tests then
 * capture what is written to the printer's RFCOMM socket. The preview's WebView loads a local HTML
 * file, and the template and task JSON inside it are read straight from disk and checked. Other
 * tests cover product properties in that JSON, the picker's notice when Bluetooth is off, and
 * failures when the adapter is off or the socket cannot connect.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.intelcom.Progression;
import cc.diffusion.progression.android.print.PrinterManager;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.product.ProductType;

@RunWith(ProgressionTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPreviewActivityTest {

    private static final String PRINTER = "00:11:22:AA:BB:CC";

    private AppHost host;
    /**
     * The paired fake device; the tests open its socket to capture or fail what the app writes.
     */
    private BluetoothDevice printer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("TM-P80 Kitchen");
        // The printer is the only bonded device, so the picker lists exactly one entry.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    @After
    public void tearDown() {
        host.stop();
    }


    /** On the printer configuration screen: picks the paired printer in the device list, the TM-P80 driver, and saves. */
    private static void choosePrinter(PrintConfigActivity config) {
        config.findViewById(R.id.select).performClick();
        BTDevicePickerActivity picker = AppHost.next(BTDevicePickerActivity.class);
        ListView devices = picker.findViewById(R.id.devices_list);
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        // The picker's result is handed back to the configuration screen explicitly, with the
        // picker's own result code and intent.
        shadowOf(config).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("TM-P80 Kitchen", ((TextView) config.findViewById(R.id.printer)).getText().toString());
        ((Spinner) config.findViewById(R.id.printerDriver)).setSelection(PrinterManager.LOCAL_DRIVERS.indexOf("TM-P80"));
        // Gives queued work, such as the spinner's selection callback, a chance to run before save
        // reads the chosen driver.
        AppHost.waitFor(() -> true);
        config.findViewById(R.id.fab).performClick();
        // An OK result shows the configuration was accepted and saved.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
    }

    /** Preview the work order (offline template), pick the TM-P80 printer, print; the printer gets the page as raster. */
    @Test
    public void printWorkOrder() throws Exception {
        TaskActivity task = AppHost.openTask(host.login(), "SC000001");
        shadowOf(task).clickMenuItem(R.id.printPreview);
        PrintPreviewActivity preview = AppHost.next(PrintPreviewActivity.class);
        WebView page = preview.findViewById(R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        // The loaded URL is a file URL; dropping its scheme gives the path on disk to read.
        String html = new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), StandardCharsets.UTF_8);
        assertTrue(html.contains("{{task.code}}"));
        // The file keeps the template placeholder and embeds the task as JSON, so filling in the
        // template happens inside the page.
        assertTrue(html.contains("\"code\":\"SC000001\""));

        // no printer yet: the configuration screen opens; pick the paired printer and its driver
        preview.findViewById(R.id.fab).performClick();
        // With no printer configured, the first press shows the toast and opens the configuration
        // screen.
        assertTrue(ShadowToast.showedToast(preview.getString(R.string.noPrinterConfig)));
        choosePrinter(AppHost.next(PrintConfigActivity.class));

        // print: Robolectric lays no HTML out, so the page is given the size a rendered work order would have
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // received gathers what the app writes to this device's socket, as the checks below read
        // it.
        ByteArrayOutputStream received = AppHost.receive(socket);
        page.setMinimumWidth(384);
        // Gives the page a 384 by 300 size so the captured bitmap has something to scale.
        page.setMinimumHeight(300);
        preview.findViewById(R.id.fab).performClick();
        AppHost.waitFor(() -> {
            byte[] b = AppHost.bytes(received);
            // The print ends with ESC d 4, so the wait holds until those three bytes are the last
            // ones and at least one byte precedes them.
            return b.length > 3 && b[b.length - 3] == 0x1B && b[b.length - 2] == 'd' && b[b.length - 1] == 4;
        });

        // ESC @, then GS v 0 bands of the page scaled to the TM-P80's 577 dots (73 bytes a row), then ESC d 4;
        // Robolectric's WebView draws nothing, so the captured page keeps the bitmap's black: every dot of a row is
        // printed, the last byte of a row holding only the 577th dot
        byte[] row = new byte[73];
        Arrays.fill(row, (byte) 0xFF);
        // 72 full bytes hold 576 dots; 0x80 sets only the high bit of the last byte, the 577th
        // dot, leaving its other seven bits blank.
        row[72] = (byte) 0x80;
        byte[] b = AppHost.bytes(received);
        assertArrayEquals(new byte[] {0x1B, '@'}, Arrays.copyOf(b, 2));
        int at = 2;
        int rows = 0;
        while (at < b.length - 3) {
            // Each band header is GS v 0 with mode 0 and a width of 73 bytes as low byte 73 and
            // high byte 0, followed by two height bytes.
            assertArrayEquals(new byte[] {0x1D, 'v', '0', 0, 73, 0}, Arrays.copyOfRange(b, at, at + 6));
            // The band height is little-endian: bytes 0xC2 and 0x01 give 194 + 256 = 450 rows.
            int band = (b[at + 6] & 0xFF) | (b[at + 7] & 0xFF) << 8;
            rows += band;
            for (int r = 0; r < band; r++) {
                assertArrayEquals(row, Arrays.copyOfRange(b, at + 8 + 73 * r, at + 8 + 73 * (r + 1)));
            }
            // Skips the 8-byte header plus 73 bytes for each row of the band.
            at += 8 + 73 * band;
        }
        // Bands must end exactly where the three-byte trailer starts, with no partial row left
        // over.
        assertEquals(b.length - 3, at);
        // 2.84252 × 203 ≈ 577.03, so the factor is about 1.5027, the 384-dot page widened to 577
        // dots. The 300 rows scale by the same factor to 450.8, truncated to 450.
        assertEquals((int) (300 * (2.84252 * 203 / 384)), rows);
    }

    /** A text property definition of a property group. */
    private static PropertyDefinition definition(String name, String label) {
        // A read-write text field, the kind whose values appear in the work order's product
        // properties.
        PropertyDefinition definition = new PropertyDefinition();
        definition.setName(name);
        definition.setLabel(label);
        definition.setWidget("text");
        definition.setVisibility(Visibility.READ_WRITE);
        return definition;
    }

    /** The work order's item shows the properties of its own product, as synced from the server. */
    @Test
    public void workOrderShowsTheItemsProductProperties() throws Exception {
        StubStore store = host.server.getStore();
        PropertyGroup specs = new PropertyGroup();
        specs.setName("specs");
        specs.setLabel("Specs");
        specs.setVisibility(Visibility.READ_WRITE);
        // The new group goes on product type 1 and its values on product 1; the test relies on
        // SC000001's item being that product.
        specs.setPropertyDefinitions(new ArrayOfRecord(Arrays.asList(definition("specs.size", "Size"), definition("specs.brand", "Brand"))));
        ((ProductType) store.get(RecordType.PRODUCT_TYPE, 1L)).getPropertyGroups().getRecord().add(specs);
        store.setField(store.get(RecordType.PRODUCT, 1L), RecordFieldType.PROPERTY, "specs.size", "16x25");
        store.setField(store.get(RecordType.PRODUCT, 1L), RecordFieldType.PROPERTY, "specs.brand", "AirPure");

        TaskActivity task = AppHost.openTask(host.login(), "SC000001");
        shadowOf(task).clickMenuItem(R.id.printPreview);
        String url = shadowOf((WebView) AppHost.next(PrintPreviewActivity.class).findViewById(R.id.webView)).getLastLoadedUrl();
        String html = new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), StandardCharsets.UTF_8);
        int specsAt = html.indexOf("{\"name\":\"specs.size\"");
        // The JSON fragment from the size entry up to the closing bracket must match exactly:
        // definition order is kept, and read-write visibility is written as 2.
        assertEquals("{\"name\":\"specs.size\",\"label\":\"Size\",\"value\":\"16x25\",\"visibility\":2},"
                + "{\"name\":\"specs.brand\",\"label\":\"Brand\",\"value\":\"AirPure\",\"visibility\":2}]",
                html.substring(specsAt, html.indexOf(']', specsAt) + 1));
    }

    /** Rule: with Bluetooth off, granting the connect permission keeps the picker's disabled notice. */
    @Test
    public void pickerKeepsDisabledNoticeWhenConnectIsGrantedWithBluetoothOff() {
        // Connect and scan are denied and the adapter is off before the picker opens, so it starts
        // without permission and with Bluetooth disabled.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TaskActivity task = AppHost.openTask(host.login(), "SC000001");
        shadowOf(task).clickMenuItem(R.id.printPreview);
        shadowOf(AppHost.next(PrintPreviewActivity.class)).clickMenuItem(R.id.config);
        AppHost.next(PrintConfigActivity.class).findViewById(R.id.select).performClick();
        BTDevicePickerActivity picker = AppHost.next(BTDevicePickerActivity.class);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        picker.onRequestPermissionsResult(Progression.PERMISSION_REQUEST,
                new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Even with the permission granted, the adapter is still off, so the disabled notice must
        // remain visible.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.title_disabled).getVisibility());
    }

    /** Rules: with Bluetooth off nothing is tried; a printer that does not answer fails the connection and gets nothing. */
    @Test
    public void printerOffOrUnreachable() throws Exception {
        TaskActivity task = AppHost.openTask(host.login(), "SC000001");
        shadowOf(task).clickMenuItem(R.id.printPreview);
        PrintPreviewActivity preview = AppHost.next(PrintPreviewActivity.class);
        shadowOf(preview).clickMenuItem(R.id.config);
        choosePrinter(AppHost.next(PrintConfigActivity.class));
        WebView page = preview.findViewById(R.id.webView);
        page.setMinimumWidth(384);
        page.setMinimumHeight(300);
        Progression app = (Progression) preview.getApplication();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        preview.findViewById(R.id.fab).performClick();
        assertTrue(ShadowToast.showedToast(preview.getString(R.string.title_bluetooth_disabled)));
        // With the adapter off, printing stops at the toast and no printer manager is ever
        // created.
        assertNull(app.getPrinterManager());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setConnectException(new IOException("Host is down"));
        socket.close(); // the shadow socket fails its connect with that exception once closed
        preview.findViewById(R.id.fab).performClick();
        // The toast joins the init-failure string, ". " and the connect exception's message.
        String failed = preview.getString(R.string.msg_failed_to_init) + ". Host is down";
        AppHost.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.getPrinterManager().isConnected());
        // The manager exists but is not connected, and nothing was written to the socket.
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }
}
