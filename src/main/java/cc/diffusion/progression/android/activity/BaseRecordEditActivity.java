/*
 * Base screen for creating or updating a record tied to a task, with subclasses supplying the
 * layout, the type, the record and the save logic. onCreate restores the task, task type and
 * request code from saved state or from the intent extras, lets the subclass read its own extras,
 * builds the layout and then picks the edit mode from the record. Dynamic fields are kept in a map
 * keyed by property name: mandatory ones are checked against the type's property groups, and dirty
 * ones are copied back into the record as property values. The dirty flag decides whether leaving
 * the screen asks to save first.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Implements DirtyAware through isDirty and the two setDirty methods, which only read or write the
 * dirty field.
 */
public abstract class BaseRecordEditActivity extends BaseRecordPropActivity implements DirtyAware {

	private static final Logger log = Logger.getLogger(BaseRecordEditActivity.class);

	private static final int MENU_SAVE = 0;

	protected EditMode mode;

	protected int requestCode;

	// dynamic fields coming from property definitions of classes, types, types groups
	protected HashMap<String, ProgressionField> dynamicFields;

	protected boolean dirty, skipDirty;

	// mapped task type
	protected TaskType taskType;

	// mapped record type if available
	protected RecordType recordType;

	// property configurations for the record
	protected PropertyConfigurations propConfs;

	// field that has focus while editing a record
	protected String focusField;

	/**
	 * Derived in onCreate from the mode: 2 for UPDATE, 1 for CREATE.
	 */
	protected int resultCode;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Recreated on every onCreate, so fields from an earlier instance are never kept.
		dynamicFields = new HashMap<String, ProgressionField>();
		dirty = false;
		skipDirty = true;
		// A restored instance also gets focusField back; a fresh start reads from the intent,
		// whose extras must be present.
		if (savedInstanceState != null) {
			task = (Task) savedInstanceState.getSerializable("task");
			taskType = (TaskType) savedInstanceState.getSerializable("taskType");
			requestCode = savedInstanceState.getInt("requestCode");
			focusField = savedInstanceState.getString("focusField");
		} else {
			task = (Task) getIntent().getExtras().getSerializable("task");
			taskType = (TaskType) getIntent().getExtras().getSerializable("taskType");
			requestCode = getIntent().getExtras().getInt("requestCode");
		}

		// Runs before super.onCreate and setLayout, with the same bundle, so subclass state is set
		// before the layout is built.
		setLocalVariablesFromExtras(savedInstanceState);

		super.onCreate(savedInstanceState);
		setLayout();

		// A saved mode wins. Otherwise CREATE needs both a blank UID and an id of 0: UID "" with
		// id 0 gives CREATE, while id 5 gives UPDATE. getId must not be null.
		if (savedInstanceState != null && savedInstanceState.getString("mode") != null) {
			mode = EditMode.valueOf(savedInstanceState.getString("mode"));
		} else if (GenericValidator.isBlankOrNull(getRecord().getUID()) && getRecord().getId().longValue() == 0L) {
			mode = EditMode.CREATE;
		} else {
			mode = EditMode.UPDATE;
		}
		resultCode = mode == EditMode.UPDATE ? UPDATE : INSERT;

		setupStaticFields();
	}

	protected abstract void setLocalVariablesFromExtras(Bundle savedInstanceState);

	/**
	 * Checks if all mandatory fields for the current Record have been filled out.
	 * 
	 * @return true, if all fields are filled, false if not
	 */
	protected boolean validateMandatoryDynamicProperties() {
		Type type = getType();
		// With no type or no property groups there is nothing to check, so the record counts as
		// valid.
		if (type == null || type.getPropertyGroups() == null || type.getPropertyGroups().getRecord().isEmpty()) {
			return true;
		}
		for (Record r : type.getPropertyGroups().getRecord()) {
			PropertyGroup pg = (PropertyGroup) r;
			// A group with an entity name may itself be shown as a field, keyed by the group name.
			// Groups without a field, or without a mandatory configuration, fall through to their
			// definitions.
			if (!GenericValidator.isBlankOrNull(pg.getEntityName())) {
				// this might be a PropertyGroup: Check mandatory state
				ProgressionField pf = dynamicFields.get(pg.getName());
				if (pf != null) {
					// The configuration is stored on the view as a tag under R.integer.conf; a field
					// without one is never mandatory.
					PropertyConfiguration pc = (PropertyConfiguration) pf.getComponent().getTag(R.integer.conf);
					// Returns at the first empty mandatory field, so only that field gets a message
					// and the focus.
					if (pc != null && pc.isMandatory() && !validateMandatoryField(pf)) {
						return false;
					}
				}
			}
			if (pg.getPropertyDefinitions() == null || pg.getPropertyDefinitions().getRecord().isEmpty()) {
				continue;
			}
			for (Record prop : pg.getPropertyDefinitions().getRecord()) {
				PropertyDefinition pd = (PropertyDefinition) prop;
				ProgressionField pf = dynamicFields.get(pd.getName());
				if (pf == null) {
					continue;
				}
				PropertyConfiguration pc = (PropertyConfiguration) pf.getComponent().getTag(R.integer.conf);
				if (pc != null && pc.isMandatory()) {
					if (!validateMandatoryField(pf)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	protected abstract boolean validateMandatoryProperties();

	/**
	 * Gets the label from the component's R.integer.label tag, which must be a TextView. The
	 * message uses the text before the first colon, so "Name:" formats fieldMandatory with "Name";
	 * a label without a colon shows an empty toast.
	 */
	private boolean validateMandatoryField(ProgressionField pf) {
		if (FieldFactory.fieldValueIsBlankOrNull(pf.getComponent())) {
			String text = ((TextView) pf.getComponent().getTag(R.integer.label)).getText().toString();
			Toast
					.makeText(
							this,
							text.contains(":") ? String.format(getString(R.string.fieldMandatory), text
									.substring(0, text.indexOf(":"))) : "", Toast.LENGTH_SHORT).show();
			// Focus moves to the empty field so the user lands on it.
			pf.getComponent().requestFocus();
			return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id MENU_SAVE is what onOptionsItemSelected matches to start a save.
		menu.add(0, MENU_SAVE, 0, R.string.save);
		return super.onCreateOptionsMenu(menu);
	}

	protected void updatePropertyInRecord(boolean force) {
		for (ProgressionField pf : dynamicFields.values()) {
			// Focus is tracked before the dirty check, so even a clean field becomes focusField,
			// which onSaveInstanceState then stores.
			if (pf.getComponent().isFocused()) {
				focusField = ((PropertyDefinition) pf.getComponent().getTag(R.integer.prop_def)).getName();
			}
			// Only fields marked dirty are written, so untouched properties keep their record
			// values.
			if (!pf.isDirty()) {
				continue;
			}
			PropertyDefinition pd = (PropertyDefinition) pf.getComponent().getTag(R.integer.prop_def);
			if (pd != null) {
				Serializable value = FieldFactory.parseValue(this, getRecord(), pf.getComponent(), true);
				// A null parsed value is stored as an empty string.
				if (value == null) {
					value = "";
				}
				RecordsUtils.updatePropertyValue(getRecord(), pd.getName(), value);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			// Call the same save method as back press
			saveRecord();
			break;
		}
		// The superclass still receives every item, including after a save.
		return super.onOptionsItemSelected(item);
	}

	protected abstract void saveRecord();

	/**
	 * Updates all fields with proper data for the record, updating the actual record properties
	 * before as well.
	 */
	protected abstract void fillViewWithRecord();

	/**
	 * Fills the view of the type list if present. Not every extending class needs to have a type
	 * list.
	 * 
	 * @param typeVersionId
	 *        Type version id to make the correct type selected with the list
	 */
	protected abstract void fillTypeList(long typeVersionId);

	protected abstract void setLayout();

	/**
	 * Set static fields that are not label/field combination but need special treatment. For
	 * example type and class that need to set event listener to align their selected record by
	 * replacing their adapter.
	 */
	protected abstract void setupStaticFields();

	protected abstract void initNewRecordView();

	@Override
	public void onBackPressed() {

		// A clean screen finishes without setting a result; a dirty one asks whether to save.
		if (!isDirty()) {
			finish();
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// "Yes" clicked
						saveRecord();
						break;

					case DialogInterface.BUTTON_NEUTRAL:
						// "No" clicked
						setResult(RESULT_CANCELED);
						finish();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// "Cancel" clicked, just do nothing
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the dialog closes only through one of its three buttons.
			builder.setCancelable(false);
			builder.setMessage(R.string.saveChanges);
			builder.setPositiveButton(R.string.yes, dialogClickListener);
			builder.setNeutralButton(R.string.no, dialogClickListener);
			builder.setNegativeButton(R.string.cancel, dialogClickListener);
			builder.show();
		}
	}

	// getting type class defined by a sub class
	protected abstract Type getType();

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty() {
		setDirty(true);
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Restored with EditMode.valueOf in onCreate; mode must already be set here.
		outState.putString("mode", mode.name());
		outState.putSerializable("task", task);
		outState.putInt("requestCode", requestCode);
		outState.putSerializable("taskType", taskType);
		View type = findViewById(R.id.type);
		// typeIdx is stored only when the type view exists and is a Spinner.
		if (type != null && type instanceof Spinner) {
			outState.putInt("typeIdx", ((Spinner) findViewById(R.id.type)).getSelectedItemPosition());
		}
		outState.putString("focusField", focusField);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Update the dynamic field with the given name with given value, if such a field exists.
	 * 
	 * @param name
	 *        field to update
	 * @param val
	 *        value to update field with
	 */
	protected void updateDynamicField(String name, Object val) {
		// Names missing from the map are ignored. The field is marked dirty first, so
		// updatePropertyInRecord writes the new value back into the record.
		ProgressionField pf = dynamicFields.get(name);
		if (pf != null) {
			pf.setDirty();
			FieldFactory.updateField(pf.getComponent(), val);
		}
	}

	protected abstract boolean updateRecordFromFields(boolean overwrite);

}
