package cc.diffusion.progression.android.activity.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.intelcom.R;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.EntityPermission;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.task.Task;

@RunWith(ProgressionTestRunner.class)
public class PaymentEditActivityTest {

    private AppHost host;
    private ProgressionDao dao;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs in and starts the payment screen for a new payment on task SC000001, as the host does. */
    private PaymentEditActivity newPayment() {
        MainActivity main = host.login();
        dao = ProgressionDao.getInstance(main);
        AppHost.waitFor(() -> dao.getTaskUid("SC000001") != null);
        Task task = dao.getTask(dao.getTaskUid("SC000001"));
        Payment payment = new Payment();
        payment.setUID(Utils.createUID());
        Intent intent = new Intent(main, PaymentEditActivity.class)
                .putExtra("payment", payment)
                .putExtra("isNewPayment", true)
                .putExtra("task", task);
        return Robolectric.buildActivity(PaymentEditActivity.class, intent).setup().get();
    }

    private static void selectMode(PaymentEditActivity screen, String label) {
        Spinner modes = screen.findViewById(R.id.paymentMode);
        for (int i = 0; i < modes.getCount(); i++) {
            if (label.equals(((PaymentMode) modes.getItemAtPosition(i)).getLabel())) {
                modes.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no payment mode " + label);
    }

    /** The payments the server holds for task SC000001. */
    private List<Record> serverPayments() {
        Task task = (Task) host.server.getStore().get(RecordType.TASK, 1);
        return task.getTaskItemList().getPayments() == null ? Collections.emptyList()
                : task.getTaskItemList().getPayments().getRecord();
    }

    /** Job 21: a cash payment of the amount due is kept on the device and sent to the server under the task. */
    @Test
    public void recordsCashPaymentOnTheTask() {
        PaymentEditActivity screen = newPayment();
        assertEquals("56.34", ((EditText) screen.findViewById(R.id.amount)).getText().toString());
        // the server's active payment modes, by label (the inactive cheque is not offered)
        Spinner modes = screen.findViewById(R.id.paymentMode);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < modes.getCount(); i++) {
            labels.add(((PaymentMode) modes.getItemAtPosition(i)).getLabel());
        }
        assertEquals(Arrays.asList("American Express", "Cash", "Debit card", "Mastercard", "Visa"), labels);
        selectMode(screen, "Cash");
        ((EditText) screen.findViewById(R.id.transactionNumber)).setText("R-1001");
        ((EditText) screen.findViewById(R.id.note)).setText("Paid at the counter");
        screen.findViewById(R.id.fab).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Payment returned = (Payment) shadowOf(screen).getResultIntent().getSerializableExtra("payment");
        Payment kept = dao.getPayment(returned.getUID());
        assertEquals(new BigDecimal("56.34"), kept.getAmount());
        assertEquals(1L, kept.getPaymentModeRef().getId());

        AppHost.waitFor(() -> serverPayments().size() == 1);
        Payment sent = (Payment) serverPayments().get(0);
        assertEquals(returned.getUID(), sent.getUID());
        assertEquals(0, new BigDecimal("56.34").compareTo(sent.getAmount()));
        assertEquals("Cash", ((PaymentMode) host.server.getStore().find(sent.getPaymentModeRef())).getLabel());
        assertEquals("R-1001", sent.getTransactionNumber());
        assertEquals("Paid at the counter", sent.getNote());
    }

    /** Job 21 rule: an emptied amount reads 0.00 and is refused; nothing is kept or sent. */
    @Test
    public void refusesZeroAmount() {
        PaymentEditActivity screen = newPayment();
        EditText amount = screen.findViewById(R.id.amount);
        amount.setText("");
        assertEquals("0.00", amount.getText().toString());
        screen.findViewById(R.id.fab).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dialogEnterAmount), shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
        Payment payment = (Payment) screen.getIntent().getSerializableExtra("payment");
        assertNull(dao.getPayment(payment.getUID()));
        assertEquals(0, dao.getCommandEntriesCount(null));
    }

    /** Job 21 rule: a refund goes to the server as a negative amount. */
    @Test
    public void refundIsSentNegative() {
        PaymentEditActivity screen = newPayment();
        ((EditText) screen.findViewById(R.id.amount)).setText("2000");
        ((CheckBox) screen.findViewById(R.id.refundCheckBox)).setChecked(true);
        screen.findViewById(R.id.fab).performClick();

        AppHost.waitFor(() -> serverPayments().size() == 1);
        assertEquals(0, new BigDecimal("-20.00").compareTo(((Payment) serverPayments().get(0)).getAmount()));
    }

    /** Job 21 rule: a technician whose role may not update payments gets no save button. */
    @Test
    public void noSaveWithoutPaymentPermission() {
        for (EntityPermission permission : host.server.getStore().getUser(AppHost.USER).getProfile().getRole().getEntityPermissions()) {
            if ("payment".equals(permission.getEntityName())) {
                permission.setUpdate(false);
            }
        }
        PaymentEditActivity screen = newPayment();
        assertTrue(screen.findViewById(R.id.fab).getVisibility() != View.VISIBLE);
    }
}
