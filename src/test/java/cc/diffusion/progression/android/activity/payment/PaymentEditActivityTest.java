/*
 * Robolectric tests drive the payment edit screen against an in-process host that logs in and runs
 * a server store. Each test gets a fresh AppHost in setUp, which is stopped in tearDown.
 * newPayment logs in, waits for task SC000001 to reach the device database, then opens the screen
 * through open, which builds the intent extras the app passes. Outcomes are read from the
 * activity's result, from the device DAO, and from the server store through serverPayments and
 * serverPayment. An outbox count of zero from getCommandEntriesCount shows that every queued send
 * has reached the server.
 */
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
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
    /**
     * Set only by newPayment, so open and any DAO check must run after newPayment has been called
     * in the same test.
     */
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
        dao = ProgressionDao.getInstance(host.login());
        // Polls until the login sync has stored the task; without the wait, the lookup in open
        // could run before the task exists on the device.
        AppHost.waitFor(() -> dao.getTaskUid("SC000001") != null);
        Payment payment = new Payment();
        // A fresh UID makes the payment a distinct record; the tests later find it on the device
        // and the server by this UID.
        payment.setUID(Utils.createUID());
        return open(payment, true);
    }

    /** Starts the payment screen for a payment of task SC000001, as the host does. */
    private PaymentEditActivity open(Payment payment, boolean isNewPayment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentEditActivity.class)
                .putExtra("payment", payment)
                .putExtra("isNewPayment", isNewPayment)
                .putExtra("task", dao.getTask(dao.getTaskUid("SC000001")));
        // setup() takes the activity through create, start and resume, so its views are filled
        // before the test touches them.
        return Robolectric.buildActivity(PaymentEditActivity.class, intent).setup().get();
    }

    /**
     * Selects the first spinner item whose label matches; an unknown label fails the test instead
     * of leaving the spinner on its default mode.
     */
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
        // A task without payments has no payments holder, so the empty list lets callers count and
        // loop without null checks.
        return task.getTaskItemList().getPayments() == null ? Collections.emptyList()
                : task.getTaskItemList().getPayments().getRecord();
    }

    /** The server's copy of a payment. */
    private Payment serverPayment(String uid) {
        // Linear search by UID; null means the payment has not arrived yet, which the waitFor
        // conditions use as "keep polling".
        for (Record payment : serverPayments()) {
            if (uid.equals(payment.getUID())) {
                return (Payment) payment;
            }
        }
        return null;
    }

    /**
     * A cash payment of the amount due and a refund are kept on the device and sent to the server under the
     * task, then an edit of the first reaches it too, and the outbox empties.
     */
    @Test
    public void recordsPaymentsOnTheTask() {
        PaymentEditActivity screen = newPayment();
        // The amount is prefilled with the task's amount due before the user types anything.
        assertEquals("56.34", ((EditText) screen.findViewById(R.id.amount)).getText().toString());
        // the server's active payment modes, by label (the inactive cheque is not offered)
        Spinner modes = screen.findViewById(R.id.paymentMode);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < modes.getCount(); i++) {
            labels.add(((PaymentMode) modes.getItemAtPosition(i)).getLabel());
        }
        // Comparing the whole list checks both which modes are offered and their order.
        assertEquals(Arrays.asList("American Express", "Cash", "Debit card", "Mastercard", "Visa"), labels);
        selectMode(screen, "Cash");
        ((EditText) screen.findViewById(R.id.transactionNumber)).setText("R-1001");
        ((EditText) screen.findViewById(R.id.note)).setText("Paid at the counter");
        screen.findViewById(R.id.fab).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String cashUid = ((Payment) shadowOf(screen).getResultIntent().getSerializableExtra("payment")).getUID();
        Payment kept = dao.getPayment(cashUid);
        assertEquals(new BigDecimal("56.34"), kept.getAmount());
        // The kept record points at mode id 1; the server check at the end confirms by label that
        // this is Cash.
        assertEquals(1L, kept.getPaymentModeRef().getId());
        // Waits until the server holds the cash payment before the refund screen opens.
        AppHost.waitFor(() -> serverPayment(cashUid) != null);

        // a second payment of the same task: a refund, sent as a negative amount
        Payment refund = new Payment();
        refund.setUID(Utils.createUID());
        // Reuses the logged-in session and DAO; only a new screen is opened for the same task.
        screen = open(refund, true);
        ((EditText) screen.findViewById(R.id.amount)).setText("8.40");
        selectMode(screen, "Mastercard");
        ((CheckBox) screen.findViewById(R.id.refundCheckBox)).setChecked(true);
        // With the refund box ticked, the 8.40 entered is expected on the server as -8.40.
        screen.findViewById(R.id.fab).performClick();
        AppHost.waitFor(() -> serverPayment(refund.getUID()) != null);

        // the first payment edited
        screen = open(dao.getPayment(cashUid), false);
        ((EditText) screen.findViewById(R.id.note)).setText("Paid at the counter, receipt mailed");
        screen.findViewById(R.id.fab).performClick();
        // The wait ends only once the edited note has arrived and the outbox is empty, so the
        // assertions below see the settled state.
        AppHost.waitFor(() -> "Paid at the counter, receipt mailed".equals(serverPayment(cashUid).getNote())
                && dao.getCommandEntriesCount(null) == 0);

        // Exactly two records: the edit updated the cash payment rather than adding a third one.
        assertEquals(2, serverPayments().size());
        Payment sent = serverPayment(cashUid);
        // compareTo ignores scale, so 56.34 matches however the server scales it; the device check
        // above uses equals, which also requires the same scale.
        assertEquals(0, new BigDecimal("56.34").compareTo(sent.getAmount()));
        // find resolves the payment's mode reference to the mode record in the server store.
        assertEquals("Cash", ((PaymentMode) host.server.getStore().find(sent.getPaymentModeRef())).getLabel());
        assertEquals("R-1001", sent.getTransactionNumber());
        Payment sentRefund = serverPayment(refund.getUID());
        assertEquals(0, new BigDecimal("-8.40").compareTo(sentRefund.getAmount()));
        assertEquals("Mastercard", ((PaymentMode) host.server.getStore().find(sentRefund.getPaymentModeRef())).getLabel());
    }

    /** Rule: an emptied amount reads 0.00 and is refused; nothing is kept or sent. */
    @Test
    public void refusesZeroAmount() {
        PaymentEditActivity screen = newPayment();
        EditText amount = screen.findViewById(R.id.amount);
        amount.setText("");
        // Clearing the field does not leave it blank: the screen shows 0.00 in its place.
        assertEquals("0.00", amount.getText().toString());
        screen.findViewById(R.id.fab).performClick();

        // The refusal is shown as an alert dialog whose message is dialogEnterAmount.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dialogEnterAmount), shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
        // Nothing was returned, so the UID is read from the launch intent; no stored payment and
        // an empty outbox show nothing was saved or queued.
        Payment payment = (Payment) screen.getIntent().getSerializableExtra("payment");
        assertNull(dao.getPayment(payment.getUID()));
        assertEquals(0, dao.getCommandEntriesCount(null));
    }

    /** Rule: a technician whose role may not update payments gets no save button. */
    @Test
    public void noSaveWithoutPaymentPermission() {
        // The role is edited in the server store before newPayment logs in, so the login sync
        // delivers the role without the payment update right.
        for (EntityPermission permission : host.server.getStore().getUser(AppHost.USER).getProfile().getRole().getEntityPermissions()) {
            if ("payment".equals(permission.getEntityName())) {
                permission.setUpdate(false);
            }
        }
        PaymentEditActivity screen = newPayment();
        // Any state other than VISIBLE passes, whether GONE or INVISIBLE.
        assertTrue(screen.findViewById(R.id.fab).getVisibility() != View.VISIBLE);
    }
}
