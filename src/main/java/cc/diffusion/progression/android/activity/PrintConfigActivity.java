/*
 * Edits the printer settings kept in preferences: a Bluetooth printer picked through
 * BTDevicePickerActivity, a driver, and, for cloud drivers, a color mode and page size. onCreate
 * loads the stored values into fields, then fills three spinners whose listeners update those
 * fields and mark the screen dirty when the choice changes. Nothing is written until save(), which
 * the action button calls before finishing with RESULT_OK and which the back dialog calls on Yes.
 * The color and page-size rows are shown only while a cloud driver is selected.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.item.SpinnerSimpleItem;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.print.PrinterManager;
import cc.diffusion.progression.android.utils.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.validator.GenericValidator;

public class PrintConfigActivity
	extends ProgressionActivity
	implements DirtyAware {

	/**
	 * Cloud driver names, led by a blank entry; offered only when isOfflinePrint() is false, and
	 * membership in this list decides whether the color and page-size rows are visible.
	 */
	final private static List<String> CLOUD_DRIVERS = Arrays.asList("", "deskjet", "epson", "escp", "laserjet", "ljet3", "pcl3");

	/**
	 * COLORS_NAME and COLORS_LABEL_KEY are parallel arrays read by the same index: the name is the
	 * value that gets stored and the key is its label, with key 0 marking the blank entry that
	 * gets an empty label. Both must keep the same length and order.
	 */
	final private static String[] COLORS_NAME = new String[] {
		"", "Gray", "CMY", "CMY+K", "CMYK"
	};
	final private static int[] COLORS_LABEL_KEY = new int[] {
		0, R.string.gray, R.string.CMY, R.string.CMY_K, R.string.CMYK
	};
	/**
	 * Page sizes follow the same parallel-array rule as the colors, with PAGESIZE_LABEL_KEY.
	 */
	final private static String[] PAGESIZE_NAME = new String[] {
		"", "letter", "legal", "A4", "ledger"
	};
	final private static int[] PAGESIZE_LABEL_KEY = new int[] {
			0, R.string.letter, R.string.legal, R.string.a4, R.string.ledger
	};

	private String printerAddress;
	private String printerName;
	private String printerDriver;
	private String color_2;
	private String pageSize;
	/**
	 * Set by any changed selection or a newly picked device, and read by onBackPressed to decide
	 * whether to ask about saving.
	 */
	private boolean dirty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_config);

		dirty = false;

		printerName = Utils.getPreference(this, ProgressionPreference.PRINTER_NAME);
		printerAddress = Utils.getPreference(this, ProgressionPreference.PRINTER_ADDRESS);
		printerDriver = Utils.getPreference(this, ProgressionPreference.PRINTER_DRIVER);
		// A local driver with a blank stored address clears the shown name and removes the stored
		// name at once, outside the dirty and save flow.
		if (PrinterManager.LOCAL_DRIVERS.contains(printerDriver) && GenericValidator.isBlankOrNull(printerAddress)) {
			printerName = "";
			Utils.savePreference(this, ProgressionPreference.PRINTER_NAME, null);
		}
		this.color_2 = Utils.getPreference(this, ProgressionPreference.PRINTER_COLOR);
		this.pageSize = Utils.getPreference(this, ProgressionPreference.PRINTER_PAGE_SIZE);

		showPrinterName();

		// Opens the device picker; its answer arrives in onActivityResult under BTPICKER.
		findViewById(R.id.select).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent serverIntent = new Intent(PrintConfigActivity.this, BTDevicePickerActivity.class);
				// request code 6: device picker
				startActivityForResult(serverIntent, BTPICKER);
			}
		});

		initDriversList();
		initColorList();
		initPageSizeList();
	}

	@Override
	protected void setupActionButton(){
		// The button gets a one-entry ColorStateList in the plive color and a white save icon;
		// pressing it sets RESULT_OK, writes every field and closes, whether or not anything
		// changed.
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setBackgroundTintList(
				new ColorStateList(
						new int[][]{new int[]{0}},
						new int[]{
								getResources().getColor(R.color.plive)
						}
				)
		);
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		fab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PrintConfigActivity.this.setResult(RESULT_OK);
				save();
				finish();
			}
		});
	}

	private void initDriversList() {
		List<String> list = new ArrayList<String>();
		// Offline printing lists only the local drivers; otherwise the cloud list comes first, so
		// position 0 is its blank entry.
		if ( ! isOfflinePrint()) list.addAll(CLOUD_DRIVERS);
		list.addAll(PrinterManager.LOCAL_DRIVERS);
		final Spinner drivers =
				(Spinner) findViewById(R.id.printerDriver);
		ArrayAdapter<String> dataAdapter =
				new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, list);
		drivers.setAdapter(dataAdapter);
		drivers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
				String selectedDriver = (String) drivers.getSelectedItem();
				// Only a real change updates the field, toggles the cloud rows and marks dirty, so
				// choosing the current driver again leaves the screen clean.
				if (!selectedDriver.equals(printerDriver)) {
					printerDriver = selectedDriver;
					setCloudConfigRowsVisibility(CLOUD_DRIVERS.contains(printerDriver) ? View.VISIBLE : View.GONE);
					setDirty();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Selects the stored driver if the list holds it and sets the cloud rows to match,
		// returning early; a blank or unlisted driver falls back to position 0.
		if (!GenericValidator.isBlankOrNull(printerDriver)) {
			for (int i = 0; i < dataAdapter.getCount(); i++) {
			    if (dataAdapter.getItem(i).equals(printerDriver)) {
					drivers.setSelection(i);
					setCloudConfigRowsVisibility(CLOUD_DRIVERS.contains(printerDriver) ? View.VISIBLE : View.GONE);
					return;
				}
			}
		}
		drivers.setSelection(0);
	}

	private void initColorList() {
		List<SpinnerSimpleItem> list = new ArrayList<SpinnerSimpleItem>(COLORS_LABEL_KEY.length);
		// Builds one item per index: index 2 pairs the value CMY with the R.string.CMY label,
		// while index 0 gives the blank value with an empty label.
		for (int i = 0; i < COLORS_LABEL_KEY.length; i++) {
			if (COLORS_LABEL_KEY[i] > 0) {
				list.add(new SpinnerSimpleItem(COLORS_NAME[i], getString(COLORS_LABEL_KEY[i])));
			} else {
				list.add(new SpinnerSimpleItem(COLORS_NAME[i], ""));
			}
		}

		final Spinner colors = (Spinner) findViewById(R.id.printerColor);
		ArrayAdapter<SpinnerSimpleItem> dataAdapter =
				new ArrayAdapter<SpinnerSimpleItem>(this, android.R.layout.simple_spinner_item, list);
		colors.setAdapter(dataAdapter);
		colors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
				SpinnerSimpleItem selected = (SpinnerSimpleItem) colors.getSelectedItem();
				// getValue() is the name from COLORS_NAME, not the shown label, so color_2 holds
				// the untranslated value; calling equals on the item's value also copes with a
				// null color_2.
				if (!selected.getValue().equals(color_2)) {
					color_2 = selected.getValue();
					setDirty();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// A blank stored color, or one not found among the items, selects the blank entry at
		// position 0.
		if (!GenericValidator.isBlankOrNull(this.color_2)) {
			for (int i = 0; i < dataAdapter.getCount(); i++) {
				if (dataAdapter.getItem(i).getValue().equals(this.color_2)) {
					colors.setSelection(i);
					return;
				}
			}
		}
		colors.setSelection(0);
	}

	private void initPageSizeList() {
		List<SpinnerSimpleItem> list = new ArrayList<SpinnerSimpleItem>(PAGESIZE_LABEL_KEY.length);
		for (int i = 0; i < PAGESIZE_LABEL_KEY.length; i++) {
			if (PAGESIZE_LABEL_KEY[i] > 0) {
				list.add(new SpinnerSimpleItem(PAGESIZE_NAME[i], getString(PAGESIZE_LABEL_KEY[i])));
			} else {
				list.add(new SpinnerSimpleItem(PAGESIZE_NAME[i], ""));
			}
		}

		final Spinner pageSizes = (Spinner) findViewById(R.id.printerPageSize);
		ArrayAdapter<SpinnerSimpleItem> dataAdapter =
				new ArrayAdapter<SpinnerSimpleItem>(this, android.R.layout.simple_spinner_item, list);
		pageSizes.setAdapter(dataAdapter);
		pageSizes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
				SpinnerSimpleItem selected = (SpinnerSimpleItem) pageSizes.getSelectedItem();
				// As with colors, pageSize holds the untranslated PAGESIZE_NAME value, which is
				// compared and saved as such.
				if (!selected.getValue().equals(pageSize)) {
					pageSize = selected.getValue();
					setDirty();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		if (!GenericValidator.isBlankOrNull(this.pageSize)) {
			for (int i = 0; i < dataAdapter.getCount(); i++) {
				if (dataAdapter.getItem(i).getValue().equals(this.pageSize)) {
					pageSizes.setSelection(i);
					return;
				}
			}
		}
		pageSizes.setSelection(0);
	}

	@Override
	public void onBackPressed() {
		// A clean screen closes at once without setting a result; otherwise Yes saves then closes,
		// No closes and discards the changes, and Cancel has no case so the dialog just dismisses.
		// Unlike the action button, this path never sets RESULT_OK.
		if (! isDirty()) {
			finish();
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							save();
							finish();
							break;

						case DialogInterface.BUTTON_NEUTRAL:
							finish();
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.saveChanges);
			builder.setPositiveButton(R.string.yes, dialogClickListener);
			builder.setNeutralButton(R.string.no, dialogClickListener);
			builder.setNegativeButton(R.string.cancel, dialogClickListener);
			builder.show();
		}
	}

	/**
	 * Writes all five fields whichever of them changed, passing on any value that is still null.
	 */
	private void save() {
		Utils.savePreference(this, ProgressionPreference.PRINTER_ADDRESS, printerAddress);
		Utils.savePreference(this, ProgressionPreference.PRINTER_NAME, printerName);
		Utils.savePreference(this, ProgressionPreference.PRINTER_DRIVER, printerDriver);
		Utils.savePreference(this, ProgressionPreference.PRINTER_COLOR, color_2);
		Utils.savePreference(this, ProgressionPreference.PRINTER_PAGE_SIZE, pageSize);
	}

	private void showPrinterName(){
		((TextView) findViewById(R.id.printer)).setText(printerName);
	}

	/**
	 * Both rows always share one visibility, driven by whether the selected driver is a cloud
	 * driver.
	 */
	private void setCloudConfigRowsVisibility(int visibility) {
		int[] rowIds = new int[] {
			R.id.rowPrinterColor, R.id.rowPrinterPageSize
		};
		for (int rowId : rowIds) {
			findViewById(rowId).setVisibility(visibility);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result, including a cancelled picker, leaves the fields unchanged.
		if (requestCode == BTPICKER &&
				resultCode == RESULT_OK) {
			Toast.makeText(this, R.string.pairing_success, Toast.LENGTH_LONG).show();

			// The picked name and address stay in memory and mark the screen dirty; they reach
			// preferences only through save().
			this.printerName = data.getExtras().getString(BTDevicePickerActivity.EXTRA_DEVICE_NAME);
			this.printerAddress = data.getExtras().getString(BTDevicePickerActivity.EXTRA_DEVICE_ADDRESS);
			showPrinterName();
			setDirty();
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setDirty() {
		this.dirty = true;
	}

	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
