package cc.diffusion.progression.android.activity.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.alnolix.pclservice.PclService;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.activity.BTDevicePickerActivity;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.PrintConfigActivity;
import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.intelcom.R;
import cc.diffusion.progression.android.print.PrinterManager;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.task.Task;

@RunWith(ProgressionTestRunner.class)
public class PaymentTerminalActivityTest {

    private static final String TERMINAL = "00:11:22:33:44:55";
    private static final String PRINTER = "00:11:22:AA:BB:CC";

    private AppHost host;
    private ProgressionDao dao;
    private BluetoothDevice printer;
    /** The payment module's settings for the device; the app loads none from the server, so a test that needs some sets them. */
    private ModuleConfig paymentConfig;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        PclService.approvalLimitCents = Long.MAX_VALUE;
        // the device has Bluetooth on and is paired with the card terminal and a receipt printer
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice terminal = bluetooth.getRemoteDevice(TERMINAL);
        shadowOf(terminal).setName("iWL250");
        printer = bluetooth.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("TM-P80 Counter");
        shadowOf(bluetooth).setBondedDevices(new HashSet<>(Arrays.asList(terminal, printer)));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs in and starts the card payment screen for task SC000001, as the host does. */
    private PaymentTerminalActivity cardPayment() {
        MainActivity main = host.login();
        dao = ProgressionDao.getInstance(main);
        AppHost.waitFor(() -> dao.getTaskUid("SC000001") != null);
        if (paymentConfig != null) {
            dao.saveModuleConfig(paymentConfig);
        }
        Task task = dao.getTask(dao.getTaskUid("SC000001"));
        Intent intent = new Intent(main, PaymentTerminalActivity.class)
                .putExtra("itemList", dao.getTaskItemList(task))
                .putExtra("task", task);
        PaymentTerminalActivity payment = Robolectric.buildActivity(PaymentTerminalActivity.class, intent).setup().get();
        // the device's web view renders what it is given, to the size of a receipt
        WebView webView = payment.findViewById(R.id.webView);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.setMinimumWidth(384);
        webView.setMinimumHeight(640);
        return payment;
    }

    /** Picks the paired terminal through the configuration screen the payment screen opened. */
    private static void pickTerminal(PaymentTerminalActivity payment) {
        PaymentTerminalConfigActivity config = AppHost.nextForResult(payment, PaymentTerminalConfigActivity.class);
        config.findViewById(R.id.selectTerminal).performClick();
        BTDevicePickerActivity picker = AppHost.nextForResult(config, BTDevicePickerActivity.class);
        clickDevice(picker, "iWL250");
        AppHost.returnResult(config, picker);
        config.findViewById(R.id.fab).performClick();
        AppHost.returnResult(payment, config);
    }

    /** In the Bluetooth device list, taps the device with this name. */
    private static void clickDevice(BTDevicePickerActivity picker, String name) {
        ListView devices = picker.findViewById(R.id.devices_list);
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            if (((TextView) devices.getAdapter().getView(i, null, devices).findViewById(R.id.name)).getText().toString().equals(name)) {
                shadowOf(devices).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no device " + name);
    }

    /** Presses pay, lets the terminal answer and the receipt render; returns the receipt preview the screen opened. */
    private static PrintPreviewActivity pay(PaymentTerminalActivity payment) {
        payment.findViewById(R.id.payButton).performClick();
        AppHost.waitFor(() -> {
            // the receipt image is saved half a second after the receipt page has rendered
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ShadowActivity.IntentForResult next = shadowOf(payment).peekNextStartedActivityForResult();
            return next != null && next.intent.getComponent() != null;
        });
        return AppHost.nextForResult(payment, PrintPreviewActivity.class);
    }

    private List<Record> serverPayments() {
        Task task = (Task) host.server.getStore().get(RecordType.TASK, 1);
        return task.getTaskItemList().getPayments() == null ? Collections.emptyList()
                : task.getTaskItemList().getPayments().getRecord();
    }

    /** A first card sale asks for the terminal, then is approved; the server gets the payment, the receipt shows. */
    @Test
    public void cardSaleIsApprovedAndSent() {
        PaymentTerminalActivity payment = cardPayment();
        assertEquals("56.34", ((EditText) payment.findViewById(R.id.amount)).getText().toString());
        payment.findViewById(R.id.payButton).performClick();
        pickTerminal(payment);

        PrintPreviewActivity receipt = pay(payment);
        String html = receipt.getIntent().getStringExtra("receiptHtml");
        assertTrue(html, html.contains("$56.34"));
        assertTrue(html, html.contains(payment.getString(R.string.approvedTransaction)));
        // the receipt is dated the day of the sale
        assertTrue(html, html.contains("<th>" + payment.getString(R.string.date) + "</th><th> : </th><th>"
                + Utils.DATE_FORMAT.format(new Date()) + "</th>"));

        // the sale and then the update that carries its receipt reach the server, and the outbox empties
        AppHost.waitFor(() -> serverPayments().size() == 1 && ((Payment) serverPayments().get(0)).getReceiptFilename() != null
                && dao.getCommandEntriesCount(null) == 0);
        Payment sent = (Payment) serverPayments().get(0);
        assertEquals(0, new BigDecimal("56.34").compareTo(sent.getAmount()));
        assertEquals("Global Payment", sent.getPaymentSystem());
        assertEquals("Visa", ((PaymentMode) host.server.getStore().find(sent.getPaymentModeRef())).getLabel());

        // the device keeps the payment, its receipt image and the receipt's HTML
        Payment kept = dao.getPayment(sent.getUID());
        assertEquals(sent.getTransactionNumber(), kept.getTransactionNumber());
        assertEquals("image/png", kept.getPaymentReceiptContentType());
        assertTrue(new File(kept.getReceiptFilename()).length() > 0);
        try (Cursor c = dao.getDb().rawQuery("SELECT receipt_html FROM PAYMENT WHERE uid = ?", new String[] {sent.getUID()})) {
            assertTrue(c.moveToNext());
            assertEquals(html, c.getString(0));
        }
    }

    /** Rule: a sale the bank declines records no money (amount 0, noted declined), and the screen stays open to try again. */
    @Test
    public void declinedSaleRecordsNothingPaid() {
        PclService.approvalLimitCents = 5000;
        PaymentTerminalActivity payment = cardPayment();
        payment.findViewById(R.id.payButton).performClick();
        pickTerminal(payment);
        PrintPreviewActivity receipt = pay(payment);
        String declined = payment.getString(R.string.declinedByAcquirer);
        assertTrue(receipt.getIntent().getStringExtra("receiptHtml").contains(declined));

        AppHost.waitFor(() -> serverPayments().size() == 1);
        Payment sent = (Payment) serverPayments().get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(sent.getAmount()));
        assertEquals(declined, sent.getNote());
        receipt.onBackPressed();
        AppHost.returnResult(payment, receipt);
        assertFalse(payment.isFinishing());
    }

    /** Rule: when the client is owed money the screen offers a refund; the server gets it as a negative payment. */
    @Test
    public void refundIsSentNegative() {
        ((Task) host.server.getStore().get(RecordType.TASK, 1)).getTaskItemList().setAmountDue(new BigDecimal("-20.00"));
        PaymentTerminalActivity payment = cardPayment();
        assertEquals("20.00", ((EditText) payment.findViewById(R.id.amount)).getText().toString());
        assertTrue(((CheckBox) payment.findViewById(R.id.refundCheckBox)).isChecked());
        payment.findViewById(R.id.payButton).performClick();
        pickTerminal(payment);
        pay(payment);

        AppHost.waitFor(() -> serverPayments().size() == 1);
        Payment sent = (Payment) serverPayments().get(0);
        assertEquals(0, new BigDecimal("-20.00").compareTo(sent.getAmount()));
        assertEquals(payment.getString(R.string.refund), sent.getNote());
    }

    /** The user unticks the email receipt box before paying; the server's payment carries no receipt address. */
    @Test
    public void untickedReceiptAddressIsNotSent() {
        paymentConfig = new ModuleConfig();
        paymentConfig.setId(2L);
        paymentConfig.setModuleName("payment");
        paymentConfig.setEnabled(true);
        paymentConfig.setProperties(new ArrayOfProperty(Arrays.asList(new Property("userOverride", "true"),
                new Property("emailPaymentReceipt", "true"))));
        PaymentTerminalActivity payment = cardPayment();
        CheckBox emailBox = payment.findViewById(R.id.emailCheckBox);
        assertTrue(emailBox.isChecked());
        ((EditText) payment.findViewById(R.id.email)).setText("orders@maplebakery.example");
        emailBox.performClick();
        payment.findViewById(R.id.payButton).performClick();
        pickTerminal(payment);
        pay(payment);

        AppHost.waitFor(() -> serverPayments().size() == 1);
        Payment sent = (Payment) serverPayments().get(0);
        assertFalse(sent.getEmailTo(), sent.isEmailReceipt());
        assertTrue(sent.getEmailTo(), sent.getEmailTo() == null || sent.getEmailTo().isEmpty());
    }

    /** Rules: with Bluetooth off, or an amount of zero, the terminal is not asked for anything. */
    @Test
    public void noSaleWithBluetoothOffOrZeroAmount() {
        PaymentTerminalActivity payment = cardPayment();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        payment.findViewById(R.id.payButton).performClick();
        assertTrue(ShadowToast.showedToast(payment.getString(R.string.title_bluetooth_disabled)));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((EditText) payment.findViewById(R.id.amount)).setText("");
        payment.findViewById(R.id.payButton).performClick();
        assertTrue(ShadowToast.showedToast(payment.getString(R.string.dialogEnterAmount)));
        ShadowActivity.IntentForResult next = shadowOf(payment).getNextStartedActivityForResult();
        assertTrue(next == null || next.intent.getComponent() == null);
    }

    /** The approved sale's receipt is printed on the paired printer; closing it hands the payment back to the caller. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printsReceiptAndReturnsPayment() throws IOException {
        PaymentTerminalActivity payment = cardPayment();
        payment.findViewById(R.id.payButton).performClick();
        pickTerminal(payment);
        PrintPreviewActivity receipt = pay(payment);
        WebView page = receipt.findViewById(R.id.webView);
        assertEquals(receipt.getIntent().getStringExtra("receiptHtml"), shadowOf(page).getLastLoadData().data);

        // no printer yet: the configuration screen opens; pick the paired printer and its driver
        receipt.findViewById(R.id.fab).performClick();
        PrintConfigActivity config = AppHost.next(PrintConfigActivity.class);
        config.findViewById(R.id.select).performClick();
        BTDevicePickerActivity picker = AppHost.next(BTDevicePickerActivity.class);
        clickDevice(picker, "TM-P80 Counter");
        AppHost.returnResult(config, picker);
        ((Spinner) config.findViewById(R.id.printerDriver)).setSelection(PrinterManager.LOCAL_DRIVERS.indexOf("TM-P80"));
        shadowOf(Looper.getMainLooper()).idle();
        config.findViewById(R.id.fab).performClick();

        // Robolectric lays no HTML out, so the receipt is given the size a rendered one would have
        page.setMinimumWidth(384);
        page.setMinimumHeight(640);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream printed = AppHost.receive(socket);
        receipt.findViewById(R.id.fab).performClick();
        AppHost.waitFor(() -> {
            byte[] b = AppHost.bytes(printed);
            return b.length > 3 && b[b.length - 3] == 0x1B && b[b.length - 2] == 'd' && b[b.length - 1] == 4;
        });
        // ESC @ (initialise), the receipt as raster bands (GS v 0), then ESC d 4 (feed)
        assertArrayEquals(new byte[] {0x1B, '@', 0x1D, 'v', '0', 0}, Arrays.copyOf(AppHost.bytes(printed), 6));

        receipt.onBackPressed();
        AppHost.returnResult(payment, receipt);
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        Payment returned = (Payment) shadowOf(payment).getResultIntent().getSerializableExtra("payment");
        assertEquals(0, new BigDecimal("56.34").compareTo(returned.getAmount()));
    }

}
