/*
 * Drives card payments from an activity. It loads the saved terminal choice, builds the terminal,
 * connects and runs a transaction, then turns the outcome into a stored Payment and user messages.
 * One shared instance is rebound to whichever activity last called getInstance. The
 * paymentTerminal field links doTransaction, connect, disconnect and TransactionCallback. Results
 * come back through TransactionCallback. createPayment and onReceiptGenerated save the Payment and
 * queue create and update commands; createPayment does nothing unless the current activity is a
 * PaymentTerminalActivity.
 */
package cc.diffusion.progression.android.payment;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.payment.PaymentTerminalActivity;
import cc.diffusion.progression.android.activity.payment.PaymentTerminalConfigActivity;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.intelcom.R;
import cc.diffusion.progression.android.payment.PaymentTerminal.ADAPTER;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class PaymentTerminalManager {

  private static final Logger LOG = Logger.getLogger(PaymentTerminalManager.class);

  private PaymentTerminal paymentTerminal;

  private ProgressionActivity activity;

  private static PaymentTerminalManager instance;

  private PaymentTerminalManager(ProgressionActivity activity) {
    this.activity = activity;
  }

  /**
   * Creates the instance on first use and afterwards only swaps the activity, so the
   * paymentTerminal field survives across screens.
   */
  public static PaymentTerminalManager getInstance(ProgressionActivity activity) {
    if (instance != null) {
      instance.activity = activity;
    }
    else {
      instance = new PaymentTerminalManager(activity);
    }

    return instance;
  }

  public void doTransaction(final CardTransaction transaction) {
    LOG.debug("doTransaction");
    TerminalPreferences terminalPreferences = TerminalPreferences.get(activity);
    // With no stored terminal the user is sent to pick one, and this transaction is dropped rather
    // than kept for later.
    if (terminalPreferences == null) {
      startTerminalPickingActivity(false);
    }
    else {
      // A fresh terminal is built for each transaction so a changed terminal choice takes effect;
      // connect then finds it non-null.
      paymentTerminal = PaymentTerminal.create(activity, terminalPreferences);
      connect(new Runnable() {
        @Override
        public void run() {
          // Runs only after the socket connects; the progress dialog from connect stays up until
          // TransactionCallback dismisses it.
          paymentTerminal.doTransaction(transaction, new TransactionCallback());
        }
      });
    }
  }

  public void connect(final Runnable onConnected) {
    activity.showProgressDialog(R.string.msg_connecting);
    // Reuses a terminal from an earlier call; only a first connect reads the preferences here.
    if (paymentTerminal == null) {
      paymentTerminal = PaymentTerminal.create(activity, TerminalPreferences.get(activity));
    }
    paymentTerminal.connect(new Callback() {

      @Override
      public void onSuccess() {
        // With no follow-up action the dialog closes here; otherwise the action owns it.
        if (onConnected != null) {
          onConnected.run();
        }
        else {
          activity.dismissProgressDialog();
        }
      }

      @Override
      public void onError(int messageId) {
        // When askForRetryRequiredPayment returns true, the payment screen has taken over and no
        // error dialog is shown.
        if (activity instanceof PaymentTerminalActivity && ((PaymentTerminalActivity) activity).askForRetryRequiredPayment(null)) {
          return;
        }
        activity.showMsgDialog(activity.getString(messageId));
      }
    });
  }

  public void disconnect() {
    if (paymentTerminal != null) {
      paymentTerminal.disconnect();
    }
  }

  public void createPayment(CardTransaction transaction, CardTransactionResponse response) {
    // Outside the payment screen nothing is saved, since the task comes from that activity.
    if (!(activity instanceof PaymentTerminalActivity)) {
      return;
    }

    PaymentTerminalActivity activity = (PaymentTerminalActivity) this.activity;

    // A payment is recorded only when the terminal produced a receipt file name.
    if (!GenericValidator.isBlankOrNull(response.getReceiptFilename())) {
      Task task = activity.getTask();

      ProgressionDao dao = ProgressionDao.getInstance(this.activity);
      /*
       * Marks that a payment has occurred so settlement should be done
       */
      Utils.savePreference(this.activity, ProgressionPreference.SETTLEMENT_AVAILABLE, "true");

      Payment payment = new Payment();
      payment.setCreated(new Date(System.currentTimeMillis()));
      payment.setUpdated(payment.getCreated());
      // The Payment reuses the transaction's payment uid so onReceiptGenerated can load it back.
      payment.setUID(transaction.getPaymentUid());
      payment.setDatetime(Calendar.getInstance().getTime());

      // The mode reported by the terminal is matched by its string name to a stored payment mode
      // record.
      payment.setPaymentModeRef(new RecordRef(ProgressionDao.getInstance(this.activity).getPaymentModeByName(response.getPaymentMode().toString())));

      // Refund must show as negative amount to system
      if (transaction.getTransactionType()
          == CardTransaction.Type.REFUND) {
        // Example: a 25.00 refund is stored as -25.00 with the refund note.
        payment.setAmount(response.getEffectiveAmount().negate());
        payment.setNote(this.activity.getString(R.string.refund));
      }
      else {
        payment.setAmount(response.getEffectiveAmount());
      }
      // Any status other than APPROVED zeroes the amount and overrides the sign set above, so a
      // declined 25.00 sale is stored as 0.
      if (response.getStatus() != TransactionStatus.APPROVED) {
        payment.setAmount(Utils.newBigDecimal(0));
      }
      // The status text becomes the note only for failures and replaces a refund note; statuses
      // without a label, such as RECEIPT_RESPONSE, add none.
      if (response.getStatus().getLabelKey() != 0 && response.getStatus() != TransactionStatus.BATCH_EMPTY && response.getStatus() != TransactionStatus.APPROVED) {
        payment.setNote(this.activity.getString(response.getStatus().getLabelKey()));
      }
      payment.setPaymentSystem(transaction.getSystemName());
      payment.setTransactionNumber(response.getTransactionNumber());
      // Each receipt flag follows whether a recipient was given, so a blank email gives
      // emailReceipt false.
      payment.setEmailReceipt(!GenericValidator.isBlankOrNull(transaction.getEmailTo()));
      payment.setEmailTo(transaction.getEmailTo());
      payment.setSmsReceipt(!GenericValidator.isBlankOrNull(transaction.getSmsTo()));
      payment.setSmsTo(transaction.getSmsTo());
      // The payment is saved locally first, then a create command is queued against the task.
      dao.savePayment(payment, activity.getTask().getUID());
      dao.queueCommand(this.activity, this.activity.getProgressionServiceConnection(), new CreateRecordCommand(payment, RecordsUtils.createRecordRef(task)), (String) null, true);
    }
  }

  public void onReceiptGenerated(CardTransaction transaction, CardTransactionResponse response, String htmlReceipt) {
    ProgressionDao dao = ProgressionDao.getInstance(activity);
    // Loads the Payment saved by createPayment under the same uid and adds the receipt file
    // details to it.
    Payment payment = dao.getPayment(transaction.getPaymentUid());
    payment.setReceiptFilename(response.getReceiptFilename());
    payment.setPaymentReceiptContentType(response.getReceiptContentType());
    dao.savePayment(payment, transaction.getTaskUid());
    dao.savePaymentReceiptHtml(payment.getUID(), htmlReceipt);
    // The task reference is built from the uid alone, with id 0.
    dao.queueCommand(activity, activity.getProgressionServiceConnection(),
        new UpdateRecordCommand(payment, new RecordRef(RecordType.TASK,
            transaction.getTaskUid(), 0L)), (String) null, true);

    if (activity instanceof PaymentTerminalActivity) {
      ((PaymentTerminalActivity) activity).showReceipt(payment, htmlReceipt, response);
    }
  }

  /**
   * When message is true the toast is skipped. Request code 17 identifies the result when the
   * config activity returns.
   */
  public void startTerminalPickingActivity(boolean message) {
    if (!message) {
      Toast.makeText(activity, R.string.pleaseSelectTerminal, Toast.LENGTH_LONG).show();
    }
    Intent intent = new Intent(activity, PaymentTerminalConfigActivity.class);
    activity.startActivityForResult(intent, 17);
  }

  /**
   * The chosen terminal as stored in preferences: adapter constant, Bluetooth address and display
   * name.
   */
  public static class TerminalPreferences {
    private ADAPTER adapter;

    private String address;

    private String name;

    /**
     * Returns null if any of name, address or adapter is blank, so a partial setup counts as no
     * terminal.
     */
    public static TerminalPreferences get(Context context) {
      String name = Utils.getPreference(context, ProgressionPreference.PAYMENT_TERMINAL_NAME);
      if (GenericValidator.isBlankOrNull(name)) {
        return null;
      }
      String address = Utils.getPreference(context, ProgressionPreference.PAYMENT_TERMINAL_ADDRESS);
      if (GenericValidator.isBlankOrNull(address)) {
        return null;
      }
      String adapter = Utils.getPreference(context, ProgressionPreference.PAYMENT_TERMINAL_ADAPTER);
      if (GenericValidator.isBlankOrNull(adapter)) {
        return null;
      }
      return new TerminalPreferences(name, address, adapter);
    }

    private TerminalPreferences(String name, String address, String adapter) {
      // valueOf throws IllegalArgumentException when the stored adapter text matches no constant.
      this.adapter = ADAPTER.valueOf(adapter);
      this.address = address;
      this.name = name;
    }

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public TerminalPreferences() {
    }

    public ADAPTER getAdapter() {
      return adapter;
    }

    public String getAddress() {
      return address;
    }

    public String getName() {
      return name;
    }

    public void setAdapter(ADAPTER adapter) {
      this.adapter = adapter;
    }

    public void setAddress(String address) {
      this.address = address;
    }

    public void setName(String name) {
      this.name = name;
    }
  }

  /**
   * Outcome of a connect; onError receives a string resource id.
   */
  public interface Callback {

    void onSuccess();

    void onError(int messageId);
  }

  /**
   * An inner class, so it reaches the manager's current activity and paymentTerminal.
   */
  public class TransactionCallback {

    public void onTransactionCompleted(CardTransaction transaction, CardTransactionResponse response) {
      LOG.debug("onTransactionCompleted");
      // The link is closed after every transaction, whatever the result.
      paymentTerminal.disconnect();
      activity.dismissProgressDialog();

      // With Bluetooth off, no result message is shown at all.
      if (!ProgressionActivity.isBluetoothEnabled()) {
        return;
      }
      // For a settlement, an empty batch still counts as success.
      if (transaction.getTransactionType()
          == CardTransaction.Type.SETTLEMENT
          && (response.getStatus() == TransactionStatus.APPROVED || response.getStatus() == TransactionStatus.BATCH_EMPTY)) {
        activity.showMsgDialog(R.string.operationSuccess);
      }
      // Entered for a non-APPROVED status that has a label and no receipt. For example,
      // DECLINED_BY_ACQUIRER without a receipt file shows its label, and a BATCH_EMPTY settlement
      // with no receipt shows the batch-empty label after the success dialog.
      if (response.getStatus() != TransactionStatus.APPROVED && response.getStatus().getLabelKey() > 0 && GenericValidator.isBlankOrNull(response.getReceiptFilename())) {
        if (transaction.getToStep() != null && activity instanceof PaymentTerminalActivity) {
          PaymentTerminalActivity paymentActivity = (PaymentTerminalActivity) activity;
          // On a workflow payment, any failure except a user cancel goes to the retry prompt and
          // stops; a cancel clears the tried flag and falls through to the messages.
          if (response.getStatus() != TransactionStatus.CANCELLED_BY_USER) {
            paymentActivity.askForRetryRequiredPayment(null);
            return;
          }
          paymentActivity.setTransactionTried(false);
        }
        if (transaction.getTransactionType()
            == CardTransaction.Type.SETTLEMENT
            && response.getStatus()
            == TransactionStatus.CANCELLED_BY_USER) {
          activity.showMsgDialog(R.string.operationCancelled);
        }
        else {
          // Battery low gets its own fuller message instead of the status label.
          if (response.getStatus() == TransactionStatus.BATTERY_LOW) {
            activity.showMsgDialog(R.string.paymentTerminalBatteryLowMsg);
          }
          else {
            activity.showMsgDialog(response.getStatus().getLabelKey());
          }
        }
      }
      else if (response.getException() != null) {
        activity.showMsgDialog(response.getException().toString());
      }
    }
  }
}
