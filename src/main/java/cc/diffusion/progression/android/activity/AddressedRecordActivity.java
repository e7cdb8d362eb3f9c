/*
 * Displays a client or node record on a read-only screen, choosing the layout and the edit
 * broadcast to listen for from the type in the "recordRef" extra. Once the service binds, the
 * record is read from the local dao; if it is absent, it is fetched with GetRecordCommand on a
 * background thread and the view is rebuilt on the UI thread. initView runs on every resume and
 * after each load, so it must cope with a null record. A registered receiver keeps the label and
 * title in step when an edit broadcast for the same record arrives.
 */
package cc.diffusion.progression.android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.command.mobile.GetRecordCommand;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.Languages;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinitionWidget;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class AddressedRecordActivity extends BaseRecordPropActivity {
	private static final Logger LOG = Logger.getLogger(AddressedRecordActivity.class);

	/** The currently associated record */
	private AddressedRecord record;
	/** The {@link RecordRef} which is edited */
	private RecordRef recordRef;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent must carry a "recordRef" extra; without one the activity fails at creation.
		recordRef = (RecordRef) getIntent().getExtras().getSerializable("recordRef");
		
		if (recordRef == null) {
			throw new IllegalArgumentException("Cannot edit null recordRef");
		}

		IntentFilter intentFilter = null;

		// Only CLIENT and NODE are handled: each gets its own layout and its own edit action, and
		// any other type throws.
		if (RecordType.CLIENT == recordRef.getType()) {
			setContentView(R.layout.client);
			intentFilter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_CLIENT");
		} else if (RecordType.NODE == recordRef.getType()) {
			setContentView(R.layout.node);
			intentFilter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_NODE");
		} else {
			throw new IllegalArgumentException("Unsupported Type : " + recordRef.getType().toString());
		}
		
		task = (Task) getIntent().getExtras().getSerializable("task");

		// An intent only matches a filter whose categories include every category the intent
		// carries, so adding EDIT lets broadcasts tagged with EDIT reach this receiver.
		intentFilter.addCategory("cc.diffusion.progression.android.EDIT");

		registerManagedReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				AddressedRecord updatedRecord = (AddressedRecord) intent.getExtras().getSerializable("record");

				// Broadcasts about other records are ignored; only the id and label are copied
				// into the displayed record, not the whole updated object.
				if (recordRef.equals(RecordsUtils.createRecordRef(updatedRecord))) {
					record.setId(updatedRecord.getId());
					record.setLabel(updatedRecord.getLabel());

					((TextView) findViewById(R.id.field)).setText(updatedRecord.getLabel());
					AddressedRecordActivity.this.setTitle(AddressedRecordActivity.this
							.getTitleString()
							+ " : "
							+ updatedRecord.getLabel());
				}
			}
		}, intentFilter);

		// The same list serves both layouts, so labels missing from the current one return null
		// and are skipped; onCreate runs once per instance, so each colon is added once.
		int[] resources = new int[] { R.id.lblName, R.id.lblType, R.id.lblLang, R.id.lblPriceList, R.id.lblTaxConfig, R.id.lblAddress, R.id.lblClient,
				R.id.lblPhone, R.id.lblFax, R.id.lblEmail, R.id.lblPrimaryContact };

		for (int resource : resources) {
			TextView view = (TextView) findViewById(resource);

			if( view != null ){
				view.setText(view.getText() + ":");
			}
		}

	}

	/** initialize the screen */
	private void initView() {

		// Without the company-specific field the address line is hidden; on large layouts its
		// column is hidden too, and column 1 stops stretching or shrinking so the table does not
		// keep space for it.
		if (!dao.isCieUseSpecificField()) {
			findViewById(R.id.addressLine).setVisibility(View.GONE);

			// fix tables if needed (layout-large)
			if (isLargeLayout()) {
				findViewById(R.id.addressColumn).setVisibility(View.GONE);

				TableLayout table = (TableLayout) findViewById(R.id.tableLayout);

				if (table != null) {
					table.setColumnStretchable(1, false);
					table.setColumnShrinkable(1, false);
				}
			}
		}

		// Tax configuration and price list only apply to clients of companies that have the
		// "product" module.
		if (!dao.isCieHasModule("product") && recordRef.getType() == RecordType.CLIENT) {
			findViewById(R.id.rowTaxConfig).setVisibility(View.GONE);
			findViewById(R.id.rowPriceList).setVisibility(View.GONE);
		}

		// hide some fields if small screen
		if (!isLargeLayout()) {
			// These views start hidden on small screens, but showIfNotNull sets them visible again
			// when it finds a value, so only empty ones stay hidden.
			final int[] resources = new int[] { R.id.rowEmail, R.id.rowFax, R.id.rowPhone,

					R.id.rowPrimaryContact,

					R.id.txtPrimaryContact, R.id.txtPrimaryContactPhone, R.id.txtPrimaryContactCell, R.id.txtPrimaryContactFax, R.id.txtPrimaryContactEmail
			};

			for (int resource : resources) {
				findViewById(resource).setVisibility(View.GONE);
			}
		}

		// build view
		if (record != null) {
			setTitle(getTitleString() + " : " + record.getLabel());
			((TextView) findViewById(R.id.field)).setText(record.getLabel());

			if (record.getRecordType() == RecordType.CLIENT) {
				Client client = (Client) record;

				((TextView) findViewById(R.id.lang)).setText(Languages.getInstance(this).getLabel(client.getLang()));

				if (client.getTaxConfigRef() != null) {
					((TextView) findViewById(R.id.taxConfig)).setText(client.getTaxConfigRef().getLabel());
				}

				if (client.getProductPriceListRef() != null) {
					((TextView) findViewById(R.id.priceList)).setText(client.getProductPriceListRef().getLabel());
				}
			}

			// Contact fields pass 0 as the row id, which matches no layout view, so showIfNotNull
			// shows or hides the single text view instead of a row.
			if (record.getAddress() != null) {
				((TextView) findViewById(R.id.txtAddress)).setText(record.getAddress().toString());

				// Show Phone if set
				showIfNotNull(R.id.rowPhone, R.id.txtPhone, null, record.getAddress().getPhone(), PropertyDefinitionWidget.PHONE);
				showIfNotNull(R.id.rowFax, R.id.txtFax, null, record.getAddress().getFax(), PropertyDefinitionWidget.PHONE);

				// Show Email if set
				showIfNotNull(R.id.rowEmail, R.id.txtEmail, null, record.getAddress().getEmail(), PropertyDefinitionWidget.EMAIL);

				if (record.getPrimaryContactRef() != null) {
					Contact contact = (Contact) dao.get(record.getPrimaryContactRef());

					// If the primary contact is not in the local store, the contact views keep
					// whatever visibility they already had.
					if (contact != null) {
						showIfNotNull(R.id.rowPrimaryContact, R.id.txtPrimaryContactLabel, contact.getLabel());

						if (contact.getAddress() != null) {
							showIfNotNull(0, R.id.txtPrimaryContact, contact.getAddress().toString());
							showIfNotNull(0, R.id.txtPrimaryContactPhone, "T: ", contact.getAddress().getPhone(), PropertyDefinitionWidget.PHONE);
							showIfNotNull(0, R.id.txtPrimaryContactFax, "F: ", contact.getAddress().getFax(), PropertyDefinitionWidget.PHONE);
							showIfNotNull(0, R.id.txtPrimaryContactEmail, null, contact.getAddress().getEmail(), PropertyDefinitionWidget.EMAIL);
						}

						// Show Mobile if set
						showIfNotNull(0, R.id.txtPrimaryContactCell, "C: ", contact.getCell(), PropertyDefinitionWidget.PHONE);
					}
				} else {
					// With no primary contact reference the whole contact row is hidden.
					findViewById(R.id.rowPrimaryContact).setVisibility(View.GONE);
				}
			} else {
				((TextView) findViewById(R.id.txtAddress)).setText("");
			}

			if (recordRef.getType() == RecordType.NODE) {
				((TextView) findViewById(R.id.txtClient)).setText(((Node) record).getClientRef() != null ? ((Node) record).getClientRef().getLabel() : "");
			} else if (recordRef.getType() == RecordType.CLIENT) {
				Client client = (Client) record;

				// Rebate is shown multiplied by 100 with US formatting, e.g. 0.25 becomes "25"; a
				// null or zero rebate hides the row.
				NumberFormat nf = NumberFormat.getInstance(Locale.US);

				if (client.getRebate() != null && client.getRebate() != 0) {
					((TextView) findViewById(R.id.rebate)).setText(nf.format(client.getRebate() * 100));
				} else {
					findViewById(R.id.rowRebate).setVisibility(View.GONE);
				}
			}

			// The type supplies both the type label and the definitions that
			// displayDynamicProperties renders for this record and the task from the intent.
			Type type = (Type) dao.get(record.getTypeRef());

			if (type != null) {
				((TextView) findViewById(R.id.txtType)).setText(type.getLabel());

				displayDynamicProperties(type, getRecord(), task);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilding on each resume makes the screen reflect the current local data after
		// returning from other screens.
		initView();
	}

	@Override
	protected Record getRecord() {
		return record;
	}

	@Override
	protected void onServiceBound() {

		// The local store is checked first; a blocking progress dialog and a remote fetch are only
		// used when the record is not there.
		record = (AddressedRecord) dao.get(recordRef);

		if (record == null) {
			final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.pleaseWait), true);

			Utils.run(new Runnable() {

				@Override
				public void run() {
					try {

						// Runs on the background thread started by Utils.run; success and failure
						// set different connection status ids in the shared SyncStatus.
						progressionServiceConnection.getProgressionService().runCommand(new GetRecordCommand(recordRef, true, true));
						SyncStatus.getInstance(AddressedRecordActivity.this).setConnectionStatusId(1);
					} catch (Exception e) {
						// The toast and the status change are posted to the UI thread because this
						// catch block runs on the background thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SyncStatus.getInstance(AddressedRecordActivity.this).setConnectionStatusId(2);
								Toast.makeText(AddressedRecordActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
							}
						});

						LOG.error("Problem fetching " + recordRef.getType().toString(), e);
					} finally {
						// Runs whether or not the fetch succeeded: the dialog is dismissed and the
						// record is re-read from the dao, which may still give null after a
						// failure, so initView then only applies visibility rules.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								if (progressDialog != null) {
									progressDialog.dismiss();
								}

								// Get values
								if (recordRef.getType() == RecordType.CLIENT) {
									record = (Client) dao.get(recordRef);
								} else {
									record = (Node) dao.get(recordRef);
								}

								// Perform UI operations
								initView();
							}
						});
					}
				}
			});
		} else {
			// Perform UI operations
			initView();
		}
	}

	/**
	 * Shortcut for {@link #showIfNotNull(int, int, String, String, PropertyDefinitionWidget)}
	 */
	private void showIfNotNull(int rowId, int textId, String value) {
		// No prefix and no widget, so the value is shown as plain text without links.
		showIfNotNull(rowId, textId, null, value, null);
	}

	/**
	 * Check if value is set. If set, display it in the given display key.
	 * Otherwise hide the given view id.
	 * 
	 * @param rowId The identifier of the row given inside the activity xml
	 * @param textId The identifier of the textview inside the activity xml
	 * @param prefix The prefix which is put before the field value
	 * @param value The value that is displayed inside the textview
	 * @param widget Specify if the widget has a special type like phone or email
	 */
	private void showIfNotNull(int rowId, int textId, String prefix, String value, PropertyDefinitionWidget widget) {

		// A null prefix becomes empty so that the displayed text never starts with "null".
		prefix = prefix == null ? "" : prefix;

		View row = findViewById(rowId);

		// Whitespace-only values count as blank and are hidden like null ones.
		if (!GenericValidator.isBlankOrNull(value)) {

			if (row != null) {
				row.setVisibility(View.VISIBLE);
			}

			TextView textView = (TextView) findViewById(textId);
			
			if (textView != null) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(prefix + value);

				// A failure to add links is only logged; the text set above stays in place.
				try {
					if (widget == PropertyDefinitionWidget.PHONE) {
						linkifyPhone(textView);
					}
					
					if (widget == PropertyDefinitionWidget.EMAIL) {
						Linkify.addLinks(textView, Linkify.ALL);
					}
				} catch (Exception e) {
					LOG.warn("Unable to linkify");
				}
			}
		} else {

			// A blank value hides the whole row when one exists; otherwise, as with the contact
			// fields, only the text view is hidden.
			if (row != null) {
				row.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) findViewById(textId);
				
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

		}
	}
}
