/*
 * Lets the user create or edit a payment attached to a task, and returns the result to the calling
 * activity rather than deleting anything itself. onCreate reads the payment, the flags, the
 * workflow steps and the task from the intent extras, then fills each form field. Fields are
 * locked when the payment has a payment system or when isMainHR() is false. A text watcher, the
 * spinner listener and the date picker set dirty flags. The save button and a confirmed back press
 * check the amount, copy the fields into the payment, store it through dao, queue a create or
 * update command and finish with a result intent.
 */
package cc.diffusion.progression.android.activity.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.DateTimePickerDialog;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.intelcom.R;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;

public class PaymentEditActivity extends BaseTaskActivity implements DirtyAware, ActionMenuActivity {

	/**
	 * Set when the date picker dialog is shown. saveFields writes the picked time back to the
	 * payment only when this flag is set or the payment is new.
	 */
	private boolean dirtyDate;

	/**
	 * Backs isDirty. When it is true, onBackPressed asks whether to save instead of leaving at
	 * once.
	 */
	private boolean dirtyPayment;

	/**
	 * Set only after the delete confirmation. It is sent back in the result intent so the calling
	 * activity can act on it.
	 */
	private boolean deletePayment;

	/**
	 * Lets the spinner ignore its first selection callback, which comes from the initial
	 * setSelection and not from the user.
	 */
	private boolean spinnerInitialized = false;

	private Payment payment;

	private CheckBox refundCheckBox;

	private EditText amountEditText;

	private Spinner paymentModeSpinner;

	/**
	 * Chooses the field defaults (the task's amount due or the payment's values) and whether a
	 * CreateRecordCommand or an UpdateRecordCommand is queued.
	 */
	private boolean isNewPayment;

	private WorkflowStep currentWorkflowStep;

	/**
	 * Not used here. It is passed through unchanged to the result intent.
	 */
	private WorkflowStep toStep;

	/**
	 * isAmountValid compares the raw field text with this value. The amount watcher always
	 * rewrites the text with two decimals, so a zero amount shows exactly as "0.00".
	 */
	private static final String CURRENCY_ZERO_STRING = "0.00";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.payment_edit);
		this.setTitle(this.getString(R.string.payment));

		Bundle bundle = this.getIntent().getExtras();
		// The extras must hold a non-null payment even for a new payment, because
		// initPaymentModeField reads its mode ref. They must also hold isNewPayment, since casting
		// a missing extra to Boolean and unboxing it throws.
		payment = (Payment) bundle.getSerializable("payment");
		isNewPayment = (Boolean) bundle.getSerializable("isNewPayment");
		currentWorkflowStep = (WorkflowStep) bundle.getSerializable("workflowStep");
		toStep = (WorkflowStep) bundle.getSerializable("toStep");
		task = (Task) bundle.getSerializable("task");
		// Loads the task's item list on demand, because a new payment takes its default amount and
		// refund state from getAmountDue and hasNegativeAmountDue.
		if (task != null && task.getTaskItemList() == null) {
			task.setTaskItemList(dao.getTaskItemList(task));
		}

		// A shared watcher that marks the form dirty on any edit. It is attached to the
		// transaction number and note fields only for existing payments.
		TextWatcher listener = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setDirty();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }

		};

		initTransactionNumberField(listener);

		initAmountField();

		initDatePickerField();

		initPaymentModeField();

		initNoteField(listener);

		initRefundField();

		// A new payment starts dirty so that backing out prompts to save. An existing payment
		// starts clean.
		setDirty(isNewPayment);

		addWhiteSpace((ViewGroup)this.findViewById(R.id.rootView));
	}

	private void initAmountField() {
		amountEditText = (EditText) findViewById(R.id.amount);
		TextView amountLbl = (TextView) findViewById(R.id.lblAmount);
		amountLbl.setText(this.getText(R.string.amount) + ":");

		if (!isNewPayment) {
			// Shows the absolute value, because the sign is carried by the refund checkbox and put
			// back in saveFields.
			Double val = Math.abs(payment.getAmount().doubleValue());
			amountEditText.setText(String.format(Locale.US, "%.2f", val));
			amountEditText.setEnabled(
					GenericValidator.isBlankOrNull(payment.getPaymentSystem()) && isMainHR());
		}
		else {
			// A new payment defaults to the task's amount due without its sign. For example, -25.5
			// shows as "25.50".
			Double val = Math.abs(task.getTaskItemList().getAmountDue().doubleValue());
			amountEditText.setText(String.format(Locale.US, "%.2f", val));
		}

		amountEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setDirty();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				String current = s.toString();
				// The watcher removes itself before calling setText and re-adds itself afterwards.
				// Without this, setText would call afterTextChanged again and loop forever.
				amountEditText.removeTextChangedListener(this);

				// Entry works like a cash register: symbols are stripped and the digits are read
				// as cents. For example, typing 5 after "12.34" gives "12.345", then "12345", then
				// 123.45. Deleting from "12.34" gives "12.3", then "123", then 1.23. Empty text
				// becomes "0.00".
				String cleanString = current.replaceAll("[$,. ]", "");
				if (cleanString.isEmpty()) {
					cleanString = "0";
				}
				// setScale(2) turns 12345 into 12345.00. divide(BigDecimal, int) keeps that scale
				// of 2, so dividing by 100 gives 123.45 with the cents exact.
				BigDecimal parsed = new BigDecimal(cleanString)
						.setScale(2, BigDecimal.ROUND_FLOOR)
						.divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
				String formatted = String.format(Locale.US, "%.2f", parsed);
				amountEditText.setText(formatted);
				// Puts the cursor at the end, so the next digit typed shifts the cents as above.
				amountEditText.setSelection(formatted.length());

				amountEditText.addTextChangedListener(this);
			}

		});

		// A tap moves the cursor back to the end. The digit-shifting logic assumes typing always
		// happens at the end.
		amountEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				amountEditText.setSelection(amountEditText.getText().length());
			}
		});
	}

	private void initNoteField(TextWatcher listener) {
		TextView noteLbl = (TextView) this.findViewById(R.id.lblNote);
		noteLbl.setText(getText(R.string.note) + ":");
		EditText noteField = (EditText) findViewById(R.id.note);
		// A new payment's note starts empty and has no dirty watcher. New payments are already
		// dirty from onCreate.
		noteField.setEnabled(isMainHR());
		if (!isNewPayment) {
			noteField.setText(payment.getNote());
			noteField.addTextChangedListener(listener);
		}
	}

	private void initRefundField() {
		TextView refundLbl = (TextView) this.findViewById(R.id.refundLabel);
		refundLbl.setText(getText(R.string.refund) + ":");
		refundCheckBox = (CheckBox) findViewById(R.id.refundCheckBox);

		// Checked for an existing refund, or for a new payment when the task's amount due is
		// negative. The amount field holds only the magnitude.
		if ((!isNewPayment && payment.isRefund()) ||
				(isNewPayment && task.getTaskItemList().hasNegativeAmountDue())) {
			refundCheckBox.setChecked(true);
		}

		if ((!isNewPayment && !GenericValidator.isBlankOrNull(payment.getPaymentSystem()))
				|| !isMainHR()) {
			refundCheckBox.setEnabled(false);
		}
	}

	private void initTransactionNumberField(TextWatcher listener) {
		TextView transactionLbl = (TextView) this.findViewById(R.id.lblTransactionNumber);
		transactionLbl.setText(getText(R.string.transactionNumber) + ":");
		EditText transactionField = (EditText) findViewById(R.id.transactionNumber);

		// For a new payment the field stays empty and enabled.
		if (!isNewPayment) {
			transactionField.setText(payment.getTransactionNumber());

			if (GenericValidator.isBlankOrNull(payment.getPaymentSystem()) && isMainHR()) {
				transactionField.addTextChangedListener(listener);
			}
			else {
				transactionField.setEnabled(false);
			}
		}
	}

	private void initPaymentModeField() {
		TextView paymentModeLbl = (TextView) this.findViewById(R.id.lblPaymentMode);
		paymentModeLbl.setText(this.getText(R.string.paymentMode) + ":");
		paymentModeSpinner = (Spinner) findViewById(R.id.paymentMode);

		// Payment mode
		List<PaymentMode> paymentModeList = dao.getActivePaymentModes(payment.getPaymentModeRef());
		ArrayAdapter<PaymentMode> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, paymentModeList);
		paymentModeSpinner.setAdapter(adapter);
		paymentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Spinner reports its initial selection through this callback. Only later
				// selections mark the form dirty.
				if (spinnerInitialized) {
					setDirty();
				}
				else {
					spinnerInitialized = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }

		});

		if (isNewPayment) {
			// A new payment defaults to the first active mode.
			paymentModeSpinner.setSelection(0);
		}
		else {
			PaymentMode paymentMode = (PaymentMode) dao.get(payment.getPaymentModeRef());
			// ArrayAdapter.getPosition finds the stored mode by equals against the loaded list.
			paymentModeSpinner.setSelection(adapter.getPosition(paymentMode));

			paymentModeSpinner.setEnabled(GenericValidator.isBlankOrNull(payment.getPaymentSystem()) && isMainHR());
		}
	}

	private void initDatePickerField() {
		TextView dateLbl = (TextView) this.findViewById(R.id.lblDate);
		dateLbl.setText(getText(R.string.date) + ":");
		final Button buttonDate = (Button) findViewById(R.id.date);
		Calendar datetime = Calendar.getInstance();

		// An existing payment shows its stored time. A new one shows the current time.
		if (!isNewPayment) {
			buttonDate.setText(Utils.DATETIME_FORMAT.format(payment.getDatetime()));
			datetime.setTime(payment.getDatetime());
			buttonDate.setEnabled(GenericValidator.isBlankOrNull(payment.getPaymentSystem()) && isMainHR());
		} else {
			buttonDate.setText(Utils.DATETIME_FORMAT.format(datetime.getTimeInMillis()));
		}

		// The Calendar stored on the button tag is what saveFields reads back as the payment's
		// datetime.
		buttonDate.setTag(R.integer.datetime_value, datetime);

		buttonDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// The dialog is given the button that holds the Calendar tag.
				DateTimePickerDialog datePicker = new DateTimePickerDialog(
						PaymentEditActivity.this, buttonDate);

				// tag the dialog so it can be dismissed later
				v.setTag(R.integer.picker, datePicker);

				// set the visibility of this button part of the dialog
				setPickerButton((Button) v);

				datePicker.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// tag the dialog so it can be dismissed later
						v.setTag(R.integer.picker, dialog);
						// set the visibility of this button part of the dialog
						setPickerButton((Button) v);

						// mark the date as dirty
						dirtyDate = true;

					}
				});

				datePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// remove the tag as the dialog is dead
						v.setTag(R.integer.picker, null);
						// refresh the button to ensure that it is visible
						setPickerButton(null);
					}
				});

				datePicker.show();

			}
		});
	}

	@Override
	protected void setupActionButton() {
		final FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);

		// A single state set of {0} matches every state, so the tint applies whatever the button
		// state.
		floatingActionButton.setBackgroundTintList(
				new ColorStateList(
						new int[][]{ new int[]{ 0} },
						new int[]{ getResources().getColor(R.color.plive) }
				)
		);
		Drawable icDone = new IconDrawable(this, FontAwesomeIcons.fa_save)
				.color(Color.WHITE);
		floatingActionButton.setImageDrawable(icDone);

		// If the user lacks permissions to create and update Payments
		if (!dao.hasEntityPermission("payment", CRUDPermission.update)
				|| !dao.hasEntityPermission("payment", CRUDPermission.create)
				|| !isMainHR()) {
			// Disable the action button
			floatingActionButton.hide();
		}
		else {

			floatingActionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The payment is saved and the activity finished only when the amount passes
					// the check. Otherwise a blocking dialog asks for an amount.
					if (isAmountValid()) {
						saveFields();
						endActivity();
					}
					else {
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								PaymentEditActivity.this).setCancelable(false);
						dialog.setMessage(R.string.dialogEnterAmount);
						dialog.setPositiveButton("OK", null);
						dialog.show();
					}

				}
			});
		}
	}

	private void endActivity() {

		// After a delete confirmation, the payment is returned as received, without saveFields
		// being called, and with deletePayment set to true.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("payment", payment);
		returnIntent.putExtra("isNewPayment", isNewPayment);
		returnIntent.putExtra("deletePayment", deletePayment);
		returnIntent.putExtra("toStep", toStep);

		this.setResult(RESULT_OK, returnIntent);
		this.finish();

	}

	private boolean isAmountValid() {
		// It's considered valid if it's an existing Payment linked to a payment
		// system, or if the amount is not all zeroes.
		return (!isNewPayment && !GenericValidator.isBlankOrNull(payment.getPaymentSystem())) 
				|| !CURRENCY_ZERO_STRING.equals(((EditText) 
						findViewById(R.id.amount)).getText().toString());
	}

	private void saveFields() {
		EditText amountString = (EditText) findViewById(R.id.amount);
		// The field text is always an unsigned two-decimal number, so a refund of "12.50" is
		// stored as -12.50.
		if (refundCheckBox.isChecked()) {
			payment.setAmount(new BigDecimal("-" + amountString.getText()));
		}
		else {
			payment.setAmount(new BigDecimal(amountString.getText().toString()));
		}

		EditText noteTxt = (EditText) findViewById(R.id.note);
		payment.setNote(noteTxt.getText().toString());

		EditText transactionTxt = (EditText) findViewById(R.id.transactionNumber);
		payment.setTransactionNumber(transactionTxt.getText().toString());

		// For an existing payment whose picker was never opened, the stored datetime is left
		// unchanged.
		if (dirtyDate || isNewPayment) {
			Button buttonDate = (Button) findViewById(R.id.date);
			Calendar datetime = (Calendar) buttonDate.getTag(R.integer.datetime_value);
			payment.setDatetime(datetime.getTime());
		}

		Spinner paymentModeSpinner = (Spinner)findViewById(R.id.paymentMode);
		payment.setPaymentModeRef(RecordsUtils.createRecordRef((PaymentMode) paymentModeSpinner.getSelectedItem()));
		// The payment is stored locally first. Then a command carrying the payment and the task's
		// record ref is queued under the task's UID.
		dao.savePayment(payment, task.getUID());
		dao.queueCommand(this, progressionServiceConnection, isNewPayment ? new CreateRecordCommand(payment, RecordsUtils.createRecordRef(task))
				: new UpdateRecordCommand(payment, RecordsUtils.createRecordRef(task)), task.getUID(), true);

	}

	/**
	 * The same listener handles both buttons, so the caller must tell them apart by the button
	 * argument.
	 */
	private void buildYesNoDialog(String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PaymentEditActivity.this);
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes, listener);
		builder.setNegativeButton(R.string.no, listener);

		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem deletePaymentItem = menu.findItem(R.id.deletePayment);
		deletePaymentItem.setIcon(
				new IconDrawable(this, FontAwesomeIcons.fa_trash)
						.actionBarSize()
						.color(Color.WHITE));
		// If it's not a new Payment and it isn't linked against an external
		// payment system, then we can delete it.
		deletePaymentItem.setVisible(!isNewPayment && GenericValidator
				.isBlankOrNull(payment.getPaymentSystem())
				&& dao.hasEntityPermission("payment", CRUDPermission.delete)
				&& isMainHR());
		// Returning true keeps the menu shown, with the delete item visible only under the
		// conditions above.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.deletePayment) {

			DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					// Only Yes acts. No just closes the dialog.
					if (button == DialogInterface.BUTTON_POSITIVE) {
						deletePayment = true;
						endActivity();
					}

				}
			};

			buildYesNoDialog(this.getString(R.string.deletePaymentPrompt), deleteListener);
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {

		// A clean form leaves immediately with no prompt.
		if (dirtyPayment) {
			// Show a dialog to verify the user's choice.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes saves and finishes only when the amount is valid. Otherwise a
							// toast is shown and the activity stays open.
							if (isAmountValid()) {
								saveFields();
								endActivity();
							}
							else {
								showMandatoryFieldToast();
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// Calls the superclass directly to skip this override's prompt, so the
							// unsaved changes are discarded.
							PaymentEditActivity.super.onBackPressed();
							break;
					}
				}

			};

			buildYesNoDialog(this.getString(R.string.saveChanges), listener);

		}
		else {
			super.onBackPressed();
		}

	}

	private void showMandatoryFieldToast() {
		// The fieldMandatory string is used as a format pattern, with the amount label filled in.
		Toast.makeText(this,
				String.format(this.getString(R.string.fieldMandatory),
				this.getString(R.string.amount)), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isDirty() {
		return dirtyPayment;
	}

	@Override
	public void setDirty() {
		setDirty(true);
	}

	@Override
	public void setDirty(boolean val) {
		// Also called with false from onCreate for existing payments, so they start clean.
		this.dirtyPayment = val;
	}

	@Override
	public int getMenuId() {
		return R.menu.payment_edit;
	}

}
