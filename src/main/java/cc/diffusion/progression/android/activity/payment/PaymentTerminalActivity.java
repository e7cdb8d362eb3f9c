/*
 * Runs the card-payment screen for a task. It reads the task, its item list and an optional target
 * workflow step from the launching intent, then fills the amount, refund and receipt-delivery
 * fields from the item list and the payment module config. When the pay button or the keyboard's
 * done action fires, it hands a CardTransaction to the PaymentTerminalManager singleton.
 * showReceipt, called with the transaction outcome, opens a print preview under request code 8,
 * and onActivityResult turns that preview's answer into the activity result, a retry prompt or a
 * reset of transactionTried. When toStep is set, exits pass the payment and toStep back to the
 * caller through finishPaymentActivity.
 */
package cc.diffusion.progression.android.activity.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.intelcom.R;
import cc.diffusion.progression.android.payment.CardTransaction;
import cc.diffusion.progression.android.payment.CardTransactionResponse;
import cc.diffusion.progression.android.payment.PaymentTerminalManager;
import cc.diffusion.progression.android.payment.TransactionStatus;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class PaymentTerminalActivity extends BaseTaskActivity implements ActionMenuActivity {

    private static final Logger LOG = Logger.getLogger(PaymentTerminalActivity.class);
    private static final String CURRENCY_ZERO_STRING = "0.00";
    /**
     * Upper bound for a single entry; the amount field is clamped to the smaller of this and the
     * absolute amount due.
     */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("99999.99");

    private TaskItemList itemList;
    private ModuleConfig moduleConfig;

    private EditText amountEditText, emailEditText, smsEditText;
    private CheckBox refundCheckBox, emailCheckBox, smsCheckBox;

    /**
     * Set once a start passes the bluetooth and network checks, and cleared when the user cancels
     * on the receipt screen. It decides whether a back press with a workflow step reports 1000 or
     * RESULT_CANCELED.
     */
    private boolean transactionTried;

    /**
     * Parsed from the payment config's userOverride property. When false, the email and sms check
     * boxes are hidden and the config alone decides which receipt rows appear.
     */
    private boolean userOverrideAllowed;

    /**
     * Optional workflow step from the intent; when null, the retry prompt is skipped and a back
     * press only cancels.
     */
    private WorkflowStep toStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enableSlowWholeDocumentDraw has to be called before any WebView is created, so it runs
        // before setContentView inflates the layout; failures are ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                WebView.enableSlowWholeDocumentDraw();
            } catch (Exception e) {
                // ignore
            }
        }

        setContentView(R.layout.payment_terminal);
        setTitle(R.string.cardPayment);

        // get param
        itemList = (TaskItemList) getIntent().getSerializableExtra("itemList");
        task = (Task) getIntent().getSerializableExtra("task");
        toStep = (WorkflowStep) getIntent().getSerializableExtra("toStep");

        // Kept for the sending-info setup; getDefaultEmail and getDefaultSmsNumber load the same
        // config again on their own.
        moduleConfig = dao.getModuleConfig("payment");

        registerManagedReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // The default of -1 covers a missing extra and matches no state, so the screen
                    // is left alone.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        LOG.warn("Bluetooth turned off ! ");
                        // Only STATE_OFF reacts: the shared terminal connection is dropped and the
                        // progress dialog is dismissed, so the user is not left waiting on a
                        // transaction that cannot go on.
                        PaymentTerminalManager.getInstance(PaymentTerminalActivity.this).disconnect();
                        showMsgDialog(R.string.title_bluetooth_disabled);
                        dismissProgressDialog();
                    }
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // init the amount, email/sms and refund fields
        initAmountField();
        // These run only after the intent extras and module config are read, since they
        // dereference itemList, task and moduleConfig.
        initSendingInfoFields();
        initRefundCheckBox();

        // pay button cliked
        findViewById(R.id.payButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The view tag serves as a busy flag and is held true for the duration of
                // startTransaction, so a nested click during that call is ignored; a missing tag
                // counts as idle.
                final Boolean busy = (Boolean) view.getTag();
                if (busy == null || !busy.booleanValue()) {
                    view.setTag(true);
                    startTransaction();
                    view.setTag(false);
                }
            }

        });

        final WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                webView.getSettings().setMixedContentMode(0);
            } catch (Exception e) {
                LOG.error("Error : setMixedContentMode: " + e.toString());
            }
        }
        webView.clearCache(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

		// Expects the paymentTerminalConfig item to be in the menu once super returns; its icon is
		// a white wrench sized for the action bar.
		MenuItem settingsItem = menu.findItem(R.id.paymentTerminalConfig);
		settingsItem.setIcon(
				new IconDrawable(this, FontAwesomeIcons.fa_wrench)
						.actionBarSize().color(Color.WHITE));

		return true;
	}

     @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        switch (item.getItemId()) {
            case R.id.paymentTerminalConfig:
                PaymentTerminalManager.getInstance(this).startTerminalPickingActivity(true);
                break;
        }

        // Always true, so every selection counts as handled even when no case matches.
        return true;
    }

    @Override
    public void onBackPressed() {
        // With a workflow step, the caller gets result 1000 if a transaction was attempted and
        // RESULT_CANCELED otherwise, along with toStep and a null payment.
        if (toStep != null) {
            finishPaymentActivity(transactionTried ? 1000 : Activity.RESULT_CANCELED, null);
        } else {
            finishActivity(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 8 is the print preview started by showReceipt; its data carries the payment
            // and the terminal response.
            case PRINT_PREVIEW:
                Payment payment = (Payment) data.getSerializableExtra("payment");
                CardTransactionResponse cardTransactionResponse = (CardTransactionResponse) data
                        .getSerializableExtra("cardTransactionResponse");

                // Approved finishes with RESULT_OK and the payment. Any other status except a user
                // cancel offers a retry. A user cancel keeps the screen open and resets
                // transactionTried, so a later back press reports RESULT_CANCELED.
                if (cardTransactionResponse.getStatus() == TransactionStatus.APPROVED) {
                    // return to task activity
                    finishPaymentActivity(Activity.RESULT_OK, payment);
                } else if (cardTransactionResponse.getStatus() != TransactionStatus.CANCELLED_BY_USER) {
                    askForRetryRequiredPayment(payment);
                } else {
                    this.transactionTried = false;
                }
                break;

            case 17:
                // Only a RESULT_OK answer asks the manager to connect, passing null.
                if (resultCode == Activity.RESULT_OK) {
                    // force connecting to terminal.
                    PaymentTerminalManager.getInstance(this).connect(null);
                }
                break;
        }
    }

    /**
     * Returns false and shows nothing when no workflow step is set. Otherwise it posts the prompt
     * to the UI thread, so it may be called from any thread, and returns true at once, before the
     * user answers.
     */
    public boolean askForRetryRequiredPayment(final Payment payment) {
        if (toStep == null) {
            return false;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Continue finishes with result 1000 and the given payment; Retry only
                        // closes the dialog, leaving the screen open for another attempt.
                        if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                            // return to task activity
                            finishPaymentActivity(1000, payment);
                        }
                    }
                };
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentTerminalActivity.this);
                // Not cancellable, so the user has to pick Retry or Continue.
                alertDialog.setCancelable(false);
                alertDialog.setMessage(PaymentTerminalActivity.this.getString(R.string.paymentRequired));
                alertDialog.setPositiveButton(R.string.retry, listener);
                alertDialog.setNegativeButton(R.string._continue, listener);
                alertDialog.show();
            }
        });
        return true;
    }

    /**
     * Sends the payment, which may be null, and toStep back to the caller with the given code,
     * then closes the screen.
     */
    private void finishPaymentActivity(int resultCode, Payment payment) {
        Intent data = new Intent();
        data.putExtra("payment", payment);
        data.putExtra("toStep", toStep);
        setResult(resultCode, data);
        finish();
    }

    private void initRefundCheckBox() {
        refundCheckBox = (CheckBox) findViewById(R.id.refundCheckBox);

        TextView tv = (TextView) findViewById(R.id.refundLabel);
        tv.setText(getString(R.string.refund) + ":");
        // The refund row is shown, pre-checked, only when the item list has a negative amount due;
        // otherwise the whole row is hidden.
        if (itemList.hasNegativeAmountDue()) {
            refundCheckBox.setChecked(true);
        } else {
            findViewById(R.id.rowRefund).setVisibility(View.GONE);
        }
    }

    private void initAmountField() {

        TextView tv = (TextView) findViewById(R.id.lblAmount);
        tv.setText(getString(R.string.amount) + ":");

        // Example: an amount due of -45.5 gives 45.50, and one of 150000 gives 99999.99. The same
        // bound later caps what the user can type.
        final BigDecimal maxAmount = MAX_AMOUNT.abs().min(itemList.getAmountDue().abs());

        amountEditText = (EditText) findViewById(R.id.amount);
        // Locale.US keeps the dot separator, which the watcher strips and the later BigDecimal
        // parse in startTransaction expects.
        amountEditText.setText(String.format(Locale.US, "%.2f", maxAmount));

        amountEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (amountEditText == null) {
                    return;
                }

                String current = s.toString();
                // Stop listening to changes
                amountEditText.removeTextChangedListener(this);

                // Parse BigDecimal from the formatted input
                String digits = current.replaceAll("[$,. ]", "");
                // Input is treated as cents: dollar signs, commas, dots and spaces are dropped and
                // the digits are divided by 100. For example, 12.345 becomes digits 12345 and then
                // 123.45, and an emptied field becomes 0.00.
                if (digits.isEmpty()) {
                    digits = "0";
                }
                BigDecimal parsed = new BigDecimal(digits);
                BigDecimal add = parsed.setScale(2, 3).divide(BigDecimal.valueOf(100), 3);
                // Anything above maxAmount is replaced by it; for example, typing toward 200.00
                // against a bound of 150.00 shows 150.00.
                if (add.compareTo(maxAmount) == 1) {
                    add = maxAmount;
                }

                // Format the number back to currency
                String formatted = String.format(Locale.US, "%.2f", add);
                amountEditText.setText(formatted);

                // The caret goes to the end, so the next digit is appended on the cents side.
                amountEditText.setSelection(formatted.length());

                // add the listener again
                amountEditText.addTextChangedListener(this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        amountEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field also moves the caret to the end, matching the cents-style
                // entry.
                amountEditText.setSelection(amountEditText.getText().length());

            }
        });

        // "done" on the keyboard starts the transaction
        amountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the done action; other actions fall through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startTransaction();
                    return true;
                }
                return false;
            }
        });

    }

    private void initSendingInfoFields() {
        // Each flag is the config property parsed as a boolean, so a missing value or anything but
        // "true" reads as false.
        userOverrideAllowed = Boolean.parseBoolean((String) RecordsUtils
                .getPropertyValue(moduleConfig, "userOverride"));
        boolean emailPaymentReceipt = Boolean.parseBoolean((String) RecordsUtils.getPropertyValue(moduleConfig,
                "emailPaymentReceipt"));
        boolean smsPaymentReceipt = Boolean.parseBoolean((String) RecordsUtils.getPropertyValue(moduleConfig,
                "smsPaymentReceipt"));

        // email and sms info
        emailCheckBox = (CheckBox) findViewById(R.id.emailCheckBox);
        smsCheckBox = (CheckBox) findViewById(R.id.smsCheckbox);
        emailEditText = (EditText) findViewById(R.id.email);
        smsEditText = (EditText) findViewById(R.id.sms);
        TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
        emailLabel.setText(getString(R.string.email) + ":");
        TextView smsLabel = (TextView) findViewById(R.id.smsLabel);
        smsLabel.setText(getString(R.string.sms) + ":");

        // Without user override, the check boxes give way to plain labels and only the rows
        // enabled in config stay visible.
        if (!userOverrideAllowed) {
            emailCheckBox.setVisibility(View.GONE);
            emailLabel.setVisibility(View.VISIBLE);
            smsCheckBox.setVisibility(View.GONE);
            smsLabel.setVisibility(View.VISIBLE);

            if (!smsPaymentReceipt) {
                findViewById(R.id.rowSms).setVisibility(View.GONE);
            }
            if (!emailPaymentReceipt) {
                findViewById(R.id.rowEmail).setVisibility(View.GONE);
            }
            // With nothing to send, the section title is hidden too. The method returns before the
            // check box states, listeners and default addresses are set up.
            if (!emailPaymentReceipt && !smsPaymentReceipt) {
                findViewById(R.id.sendingOptionsLabel).setVisibility(View.GONE);
                return;
            }
        }

        // the email receipt setting decides the email check box
        if (emailPaymentReceipt) {
            emailCheckBox.setChecked(true);
        } else {
            emailCheckBox.setChecked(false);
        }
        // Each edit text is editable only while its check box is checked, both here and through
        // the listeners below.
        emailEditText.setEnabled(emailCheckBox.isChecked());

        // the sms receipt setting decides the sms check box
        if (smsPaymentReceipt) {
            smsCheckBox.setChecked(true);
        } else {
            smsCheckBox.setChecked(false);
        }
        smsEditText.setEnabled(smsCheckBox.isChecked());

        emailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                emailEditText.setEnabled(isChecked);
            }
        });

        smsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                smsEditText.setEnabled(isChecked);
            }
        });

        // Defaults are filled from the configured paths, which may point at the client address,
        // the node address or another record.
        emailEditText.setText(getDefaultEmail());
        smsEditText.setText(getDefaultSmsNumber());
    }

    private void startTransaction() {

        // Both checks come before transactionTried is set, so a start aborted here does not count
        // as an attempt.
        if (!isBluetoothEnabled()) {
            Toast.makeText(this, R.string.title_bluetooth_disabled, Toast.LENGTH_LONG).show();
            return;
        }
 
        if (!isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            return;
        }

        // Set before validation, so a start that stops on invalid fields or a zero amount still
        // counts as tried.
        transactionTried = true;

        List<String> invalidFieldNames = new ArrayList<String>();
        // Only checked channels are validated; an empty or malformed value in a checked channel is
        // reported.
        if (emailCheckBox.isChecked() && !GenericValidator.isEmail(emailEditText.getText().toString())) {
            invalidFieldNames.add(getString(R.string.email));
        }
        if (smsCheckBox.isChecked() && !PhoneNumberUtils.isGlobalPhoneNumber(String.valueOf(smsEditText.getText()))) {
            invalidFieldNames.add(getString(R.string.sms));
        }

        // One bad field uses the singular message. Two use the plural one, with the names joined
        // by the localized word for "and" surrounded by spaces.
        if (!invalidFieldNames.isEmpty()) {
            if (invalidFieldNames.size() == 1) {
                showMsgDialog(String.format(getString(R.string.invalidField), invalidFieldNames.get(0)));
            } else {
                showMsgDialog(String.format(getString(R.string.invalidFields), StringUtils.join(
                        invalidFieldNames.iterator(), String.format(" %s ", getString(R.string.and)))));
            }
            return;
        }

        // get the amount
        BigDecimal amount = new BigDecimal(amountEditText.getText().toString());
        // The watcher always formats to two decimals, so a zero entry reads exactly 0.00 and is
        // rejected with a prompt to enter an amount.
        if (CURRENCY_ZERO_STRING.equals(amount.toPlainString())) {
            Toast.makeText(this, R.string.dialogEnterAmount, Toast.LENGTH_LONG).show();
            return;
        }

        // Same view as refundCheckBox; checked selects REFUND, anything else SALE.
        boolean isRefund = ((CheckBox) findViewById(R.id.refundCheckBox)).isChecked();

        // A fresh UID marks each attempt. Each receipt address is passed as typed only while its
        // check box is checked, together with toStep.
        PaymentTerminalManager.getInstance(this).doTransaction(
                new CardTransaction(Utils.createUID(), task.getUID(), amount,
                        emailCheckBox.isChecked() ? emailEditText.getText().toString() : "",
                        smsCheckBox.isChecked() ? smsEditText.getText().toString() : "",
                        (isRefund ? CardTransaction.Type.REFUND : CardTransaction.Type.SALE), toStep));

    }

    /**
     * Reads the receiptEmailField path from the payment config, defaulting to the client address
     * email. The two address paths are read straight from the task and give an empty string when
     * that address is absent; any other path goes through innerGetDefaultValue.
     */
    private String getDefaultEmail() {
        ModuleConfig paymentConfig = dao.getModuleConfig("payment");
        String fieldPath = (String) RecordsUtils.getPropertyValue(paymentConfig, "receiptEmailField");
        if (fieldPath == null) {
            fieldPath = "tx.clientAddress.email";
        }
        if (fieldPath.equals("tx.clientAddress.email")) {
            if (task.getClientAddress() != null) {
                return task.getClientAddress().getEmail();
            } else {
                return "";
            }
        } else if (fieldPath.equals("tx.nodeAddress.email")) {
            if (task.getNodeAddress() != null) {
                return task.getNodeAddress().getEmail();
            } else {
                return "";
            }
        } else {
            return innerGetDefaultValue(fieldPath);
        }
    }

    /**
     * Same resolution as getDefaultEmail, but for receiptSMSField, defaulting to the client
     * address phone.
     */
    private String getDefaultSmsNumber() {
        ModuleConfig paymentConfig = dao.getModuleConfig("payment");
        String fieldPath = (String) RecordsUtils.getPropertyValue(paymentConfig, "receiptSMSField");
        if (fieldPath == null) {
            fieldPath = "tx.clientAddress.phone";
        }
        if (fieldPath.equals("tx.clientAddress.phone")) {
            if (task.getClientAddress() != null) {
                return task.getClientAddress().getPhone();
            } else {
                return "";
            }
        } else if (fieldPath.equals("tx.nodeAddress.phone")) {
            if (task.getNodeAddress() != null) {
                return task.getNodeAddress().getPhone();
            } else {
                return "";
            }
        } else {
            return innerGetDefaultValue(fieldPath);
        }
    }

    /**
     * The text before the first dot picks the record and the rest is the property path.
     * client.email loads the task's client and reads email, and tx.a.b reads a.b on the task
     * itself. A path without a dot keeps the whole path as the attribute. Unknown prefixes throw,
     * and a record that is not found gives an empty string.
     */
    private String innerGetDefaultValue(String fieldPath) {
        String entityName = StringUtils.split(fieldPath, ".")[0];
        String attributePath = fieldPath.substring(fieldPath.indexOf('.') + 1);
        Record entity = null;
        switch (entityName) {
            case "tx":
                entity = task;
                break;
            case "client":
                entity = dao.get(task.getClientRef());
                break;
            case "node":
                entity = dao.get(task.getNodeRef());
                break;
            default:
                // error !
                throw new IllegalArgumentException("Illegal entity name: " + entityName);
        }
        if (entity != null) {
            return (String) RecordsUtils.getPropertyValue(entity, attributePath);
        } else {
            return "";
        }
    }

    /**
     * Called with a transaction outcome. A null or blank receipt opens nothing, so no request-8
     * result follows. Otherwise the preview receives the payment, receipt, response, task and
     * toStep, and its answer comes back to onActivityResult.
     */
    public void showReceipt(Payment payment, String receiptHtml, CardTransactionResponse cardTransactionResponse) {

        LOG.debug("showReceipt: " + (receiptHtml != null ? receiptHtml.length() : "null"));

        if (GenericValidator.isBlankOrNull(receiptHtml)) {
            return;
        }

        Intent viewIntent = new Intent(this, PrintPreviewActivity.class);
        viewIntent.putExtra("payment", payment);
        viewIntent.putExtra("receiptHtml", receiptHtml);
        viewIntent.putExtra("cardTransactionResponse", cardTransactionResponse);
        viewIntent.putExtra("task", task);
        viewIntent.putExtra("toStep", toStep);
        startActivityForResult(viewIntent, PRINT_PREVIEW);
    }

    /**
     * Lets code outside the activity set or clear the flag that back-press reporting relies on.
     */
    public void setTransactionTried(boolean transactionTried) {
        this.transactionTried = transactionTried;
    }

    @Override
    public int getMenuId() {
        // Menu resource holding the terminal settings item styled in onCreateOptionsMenu.
        return R.menu.payment_terminal;
    }
}
