/*
 * Builds Android input views for record properties, reads their values back, formats stored values
 * for display and pushes new values into existing fields. createField picks a widget from the
 * definition's widget name, applies configured defaults and attaches view tags (label, definition,
 * configuration, dirty flag, and for date and time buttons a Calendar). parseValue and updateField
 * later read those tags, so fields passed to them should come from createField. Date and time
 * values travel as epoch-millisecond strings. While a picker dialog is showing, the activity is
 * told which button owns it through setPickerButton.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.validator.GenericValidator;

/**
 * All members are static and the class holds no fields; per-field state lives only in view tags.
 */
public class FieldFactory {
	/**
	 * Returns one configured view for a property, choosing the branch by the widget name compared
	 * case-insensitively, and finishes every branch with the shared tagging, text sizing and
	 * TableRow layout at the end.
	 */
	public static View createField(
		final ProgressionActivity context,
        final Record record, 
        PropertyDefinition definition, Object initialValue, 
		TextView label,
        PropertyConfiguration configuration, EditMode editMode) {

		// A missing definition or widget name falls through to the final else branch, which yields
		// a single-line EditText or, for a historable definition, a ComboBox.
		String widget = "text";
		if (definition != null && definition.getWidget() != null) {
			widget = definition.getWidget();
		}
		boolean isDirty = false;
		if (configuration != null) {
			if (configuration.isMandatory() && label != null) {
				label.setTypeface(null, Typeface.BOLD);
			}
			// Defaults apply only when creating or progressing and only over a blank value. An
			// applied default sets isDirty, so the value counts as changed even if the user never
			// touches the field.
			if (valueIsBlankOrNull(initialValue) && (editMode == EditMode.CREATE || editMode == EditMode.PROGRESS)) {
				initialValue = configuration.getDefaultValue();
				if (!valueIsBlankOrNull(initialValue)) {
					if ("entity".equalsIgnoreCase(widget)) {
						// The default string becomes the reference's label and the configured
						// default entity id its id, matching the RecordRef shape built from record
						// properties in the entity branch.
						initialValue = new RecordRef(null, null, configuration.getDefaultValueEntityId(), (String) initialValue);
					}
					isDirty = true;
				}
			}
		}
		
		View field = null;
		
		// The text-like branches cast initialValue to String, so a non-String value throws
		// ClassCastException. Only the input type differs: dial pad, email keyboard, signed
		// integers, or signed decimals for both float and currency.
		if (widget.equalsIgnoreCase("phone")) {
			EditText editText = new EditText(context);
			field = editText;
			editText.setText((String) initialValue);
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		else if (widget.equalsIgnoreCase("email")) {
			EditText editText = new EditText(context);
			field = editText;
			editText.setText((String) initialValue);
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		else if (widget.equalsIgnoreCase("integer")) {
			EditText editText = new EditText(context);
			field = editText;
			editText.setText((String) initialValue);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		else if (widget.equalsIgnoreCase("float")) {
			EditText editText = new EditText(context);
			field = editText;
			editText.setText((String) initialValue);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else if (widget.equalsIgnoreCase("currency")) {
			EditText editText = new EditText(context);
			field = editText;
			editText.setText((String) initialValue);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else if (widget.equalsIgnoreCase("date")) {
			// A date arrives as an epoch-millisecond string. A value that is not a long, or is
			// zero or negative (for example "0"), leaves the button blank with no datetime_value
			// tag, and parseValue then returns null.
			long time = -1;
			if (GenericValidator.isLong((String) initialValue)) {
				time = Long.parseLong((String) initialValue);
			}
			final Button button = new Button(context);
			field = button;
			
			button.setWidth(100);
						
			// Format value
			final Calendar cal = Calendar.getInstance();
			if (time > 0) {
				cal.setTimeInMillis(time);
				button.setText(Utils.DATE_FORMAT.format(cal.getTimeInMillis()));
				button.setTag(R.integer.datetime_value, cal);
			}
			
			// This false is replaced by isDirty in the shared tagging at the end of createField,
			// so the initial dirty state comes from whether a default was applied.
			field.setTag(R.integer.is_dirty, false);
			
			field.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					DatePickerDialog dialog = new DatePickerDialog(context, new OnDateSetListener() {
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							button.setTag(R.integer.is_dirty, true);
							// Only the year, month and day change; the hour and minute already in
							// the Calendar are kept. The month is zero-based, as both DatePicker
							// and Calendar use it.
							cal.set(year, monthOfYear, dayOfMonth);
			
							button.setText(Utils.DATE_FORMAT.format(cal.getTimeInMillis()));
							button.setTag(R.integer.datetime_value, cal);
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					// The dialog is registered on the button and the activity before show and
					// again on show, then cleared on dismiss. The activity can therefore find the
					// open picker for as long as it is showing.
					v.setTag(R.integer.picker, dialog);
					context.setPickerButton((Button) v);
					
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							v.setTag(R.integer.picker, dialog);
							context.setPickerButton((Button) v);
						}
					});
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							v.setTag(R.integer.picker, null);
							context.setPickerButton(null);
						}
					});
					dialog.show();
				}
			});
		}
		else if (widget.equalsIgnoreCase("time")) {
			// This follows the date branch, but the picker only replaces the hour and minute,
			// keeping the Calendar's date, and it uses a 24-hour clock.
			long time = -1;
			if (GenericValidator.isLong((String) initialValue)) {
				time = Long.parseLong((String) initialValue);
			}
			final Button button = new Button(context);
			field = button;
			
			button.setWidth(100);
			
			// Format value
			final Calendar cal = Calendar.getInstance();
			if (time > 0) {
				cal.setTimeInMillis(time);
				button.setText(Utils.TIME_FORMAT.format(cal.getTimeInMillis()));
				button.setTag(R.integer.datetime_value, cal);
			}
			
			field.setTag(R.integer.is_dirty, false);
			
			field.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					TimePickerDialog dialog = 
							new TimePickerDialog(context,
									new OnTimeSetListener() {
										public void onTimeSet(TimePicker view,
												int hourOfDay, int minute) {
											button.setTag(R.integer.is_dirty, true);
											// HOUR_OF_DAY takes 0 to 23, matching the 24-hour
											// picker, so 14:05 stores hour 14 with no AM/PM
											// handling.
											cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
											cal.set(Calendar.MINUTE, minute);
			
											button.setText(Utils.TIME_FORMAT.format(cal.getTimeInMillis()));
											button.setTag(R.integer.datetime_value, cal);
										}
									}, cal.get(Calendar.HOUR_OF_DAY),
									cal.get(Calendar.MINUTE), true);
					v.setTag(R.integer.picker, dialog);
					context.setPickerButton((Button) v);
					
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							v.setTag(R.integer.picker, dialog);
							context.setPickerButton((Button) v);
						}
					});
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							v.setTag(R.integer.picker, null);
							context.setPickerButton(null);
						}
					});
					dialog.show();
				}
			});
		}
		else if (widget.equalsIgnoreCase("datetime")) {
			long time = -1;
			if (GenericValidator.isLong((String) initialValue)) {
				time = Long.parseLong((String) initialValue);
			}
			final Button button = new Button(context);
			field = button;
			
			// The button is twice as wide as the date and time buttons because it shows both
			// parts.
			button.setWidth(200);
			
			// Format value
			final Calendar cal = Calendar.getInstance();
			if (time > 0) {
				cal.setTimeInMillis(time);
				button.setText(Utils.DATETIME_FORMAT.format(cal.getTimeInMillis()));
				button.setTag(R.integer.datetime_value, cal);				
			}
			
			field.setTag(R.integer.is_dirty, false);
			
			field.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Unlike the other two branches, the dialog receives the button itself rather
					// than a listener on the shared Calendar.
					DateTimePickerDialog dialog = new DateTimePickerDialog(context, button);
					v.setTag(R.integer.picker, dialog);
					context.setPickerButton((Button) v);
					
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							v.setTag(R.integer.picker, dialog);
							context.setPickerButton((Button) v);
						}
					});
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							v.setTag(R.integer.picker, null);
							context.setPickerButton(null);
						}
					});
					dialog.show();
				}
			});
		}
		else if (widget.equalsIgnoreCase("boolean")) {
			// Only "true" in any letter case checks the box; null or any other string leaves it
			// unchecked. This matches the "true"/"false" strings parseValue returns.
			boolean checked = false;
			if (initialValue != null) {
				checked = ((String) initialValue).equalsIgnoreCase("TRUE");
			}
			CheckBox checkBox = new CheckBox(context);
			field = checkBox;
			checkBox.setChecked(checked);
		}
		else if (widget.equalsIgnoreCase("options") || widget.equalsIgnoreCase("list")) {
			// Options come from the DAO by the definition's list reference id. Without a reference
			// or stored list, the adapter holds a single empty string.
			PropertyOptionsList optionsList = null;
			if (definition.getOptionsListRef() != null) {
				optionsList = ProgressionDao.getInstance(context).getPropertyOptionsList(definition.getOptionsListRef().getId());
			}
			
			ArrayAdapter<?> adapter = null;
			boolean forceInput = false;

			// "list" passes forceInput true to ComboBox, while "options" passes false.
			if (widget.equalsIgnoreCase("list")) {
				forceInput = true;
			}

			ComboBox combo = new ComboBox(context, forceInput);
			field = combo;
			if (optionsList != null) {
				adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, optionsList.getOptions().getValue().toArray());
			}
			else {
				adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, new String[] { "" });
			}

			combo.setAdapter(adapter);
			combo.setMaxLength(1024);
			if (!GenericValidator.isBlankOrNull((String) initialValue)) {
				combo.setText((String) initialValue);
			}
		}
		else if (widget.equalsIgnoreCase("localizable_list")) {
			// The combo shows labels while records store values. The initial value is turned into
			// its label here, and parseValue turns the label back with getValueFromLabel.
			LocalizablePropertyOptionsList localizableOptionsList = null;
			if (definition.getLocalizableOptionsListRef() != null) {
				localizableOptionsList = ProgressionDao.getInstance(context).getLocalizablePropertyOptionsList(definition.getLocalizableOptionsListRef().getId());
			}

			ArrayAdapter<?> adapter = null;
			ComboBox combo = new ComboBox(context, true);
			field = combo;
			if (localizableOptionsList != null && localizableOptionsList.getOptions() != null) {
				adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, localizableOptionsList.getOptions().getRecord());
			}
			else {
				adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[] { "" });
			}

			combo.setAdapter(adapter);
			combo.setMaxLength(1024);
			// When the options list cannot be loaded, the initial value is not shown at all.
			if (localizableOptionsList != null) {
				if (!GenericValidator.isBlankOrNull((String) initialValue)) {
					combo.setText(localizableOptionsList.getLabelFromValue((String) initialValue));
				}
			}
		}
		else if (widget.equalsIgnoreCase("state")) {
			ProvinceComboBox combo = new ProvinceComboBox(context);
			field = combo;
			combo.setValue((String) initialValue);
		}
		else if (widget.equalsIgnoreCase("country")) {
			CountryComboBox combo = new CountryComboBox(context);
			field = combo;
			combo.setValue((String) initialValue);
		}
		else if (widget.equalsIgnoreCase("entity") && !GenericValidator.isBlankOrNull(definition.getEntityName())) {
			RecordRef initialRef = null;
			if (initialValue instanceof RecordRef) {
				initialRef = (RecordRef) initialValue;
			} else {
				// The id is read from the property "<name>.id" as either a String or an Integer,
				// and the label from "<name>". For example, "client.id" = "42" and "client" =
				// "Main office" give RecordRef id 42 labelled "Main office". A blank or missing id
				// stays 0 and leaves no initial reference.
				long id = 0;
				Object _id = RecordsUtils.getPropertyValue(record.getProperties(),
						definition.getName() + ".id");
				if (_id instanceof String) {
					if (!GenericValidator.isBlankOrNull((String) _id)) {
						id = Long.parseLong((String) _id);
					}
				} else if (_id instanceof Integer) {
					id = ((Integer) _id).intValue();
				}
				if (id > 0) {
					String refLabel = (String) RecordsUtils.getPropertyValue(record.getProperties(), definition.getName());
					initialRef = new RecordRef(null, null, id, refLabel);
				}
			}
			WidgetEntity widgetEntity = null;
			String column = null;
			// TaskItem is tested before Task. Any other record type passes a null column.
			if (record instanceof TaskItem) {
				column = "item";
			}
			else if (record instanceof Task) {
				column = "task";
			}

			widgetEntity = new WidgetEntity(context, definition, initialRef, column);
			field = widgetEntity;
		}
		else {
			// History lives in a preference keyed "<recordType>_<propertyName>" as values joined
			// with '|'. parseValue writes under the same key, so the two key formats must stay
			// identical.
			if(definition != null && definition.isHistorable()) {
				ComboBox combo = new ComboBox(context);
				field = combo;
				
				String historicString = Utils.getPreference(context, record.getRecordType().toString() + "_" + definition.getName());
				ArrayAdapter<?> adapter = null;
				if (!GenericValidator.isBlankOrNull(historicString)) {
					List<String> list = Utils.split(historicString, '|');
					// The list is also kept in a tag so that parseValue can add the new entry to
					// it without re-reading preferences.
					combo.setTag(R.integer.historic_values, list);
					adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
				}
				else {
					adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new String[] { "" });
				}

				combo.setAdapter(adapter);
				combo.setMaxLength(1024);
				if (!GenericValidator.isBlankOrNull((String) initialValue)) {
					combo.setText((String) initialValue);
				}
			}
			else {
				EditText editText = new EditText(context);
				field = editText;
				editText.setText((String) initialValue);
				// Plain text input is capped at 1024 characters, the same limit the combo boxes
				// set with setMaxLength.
				editText.setFilters(new InputFilter[] { new LengthFilter(1024) });
			}
			if (field instanceof EditText) {
				((EditText)field).setSingleLine(true);
			}
		}
		
		// "textarea" matches no earlier branch, so it arrives here as the fallback EditText. This
		// step undoes that branch's setSingleLine(true) and enables sentence capitalisation.
		if (definition != null && "textarea".equalsIgnoreCase(definition.getWidget()) && field instanceof EditText) {
			EditText editText = (EditText) field;
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			editText.setSingleLine(false);
		}
		
		// These tags are what parseValue and updateField read later. A missing prop_def tag makes
		// parseValue fail for Button and ComboBox fields.
		if (label != null) {
			field.setTag(R.integer.label, label);
		}
		if (definition != null) {
			field.setTag(R.integer.prop_def, definition);
		}
		if (configuration != null) {
			field.setTag(R.integer.conf, configuration);
		}
		// This runs after the date and time branches set their own false, so every field starts
		// with the same isDirty value. Picker callbacks and updateField set it to true afterwards.
		field.setTag(R.integer.is_dirty, isDirty);
		
		// ComboBox is checked first and gets only the text size. EditText fields also get the Next
		// IME action so the keyboard moves on to the following field, and buttons align their text
		// left.
		if (field instanceof ComboBox) {
			((ComboBox)field).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else if (field instanceof EditText) {
			((EditText)field).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			((EditText)field).setImeOptions(EditorInfo.IME_ACTION_NEXT);
		} else if (field instanceof Button) {
			((Button)field).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			((Button)field).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}

		// The params are TableRow params, so the field is expected inside a TableRow. The 5-unit
		// side margins are pixels, as setMargins takes them.
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 0, 5, 0);
		params.gravity = Gravity.CENTER_VERTICAL;
		field.setLayoutParams(params);
		
		return field;
	}
	
	/**
	 * Reads a value with no context, no record and no history saving, as fieldValueIsBlankOrNull
	 * needs.
	 */
	public static Serializable parseValue(View field) {
		return parseValue(null, null, field, false);
	}
	
	/**
	 * Checks run in order. CheckBox must be tested before Button because in Android CheckBox is a
	 * Button subclass; otherwise a checkbox would enter the date and time path.
	 */
	public static Serializable parseValue(Context context, Record record, View field, boolean saveHistories) {
        if (field instanceof EditText) {
            return ((EditText) field).getText().toString();
        } else if (field instanceof CheckBox) {
            return ((CheckBox) field).isChecked() ? "true" : "false";
        } else if (field instanceof Button) {
        	// Any Button that reaches here must carry the prop_def tag with a non-null widget
        	// name.
        	PropertyDefinition propDef = (PropertyDefinition) field.getTag(R.integer.prop_def);
        	if (propDef.getWidget().equalsIgnoreCase("DATE")
        		|| propDef.getWidget().equalsIgnoreCase("TIME")
        		|| propDef.getWidget().equalsIgnoreCase("DATETIME")) {
        		Calendar cal = (Calendar) field.getTag(R.integer.datetime_value);
				// A date or time button that never received a value has no Calendar tag, so null
				// is returned rather than an empty string.
				if (cal == null) {
					return null;
				}
				return String.valueOf(cal.getTimeInMillis());
			} else {
				return ((Button) field).getText().toString();
			}
		} else if (field instanceof ComboBox) {
			String text = ((ComboBox) field).getText();

			PropertyDefinition propDef = (PropertyDefinition) field.getTag(R.integer.prop_def);
			// The displayed label is turned back into its stored value. If the list cannot be
			// loaded, the label text itself is returned.
			if (propDef.getWidget().equalsIgnoreCase("localizable_list")) {
				LocalizablePropertyOptionsList localizableOptionsList = ProgressionDao.getInstance(context).getLocalizablePropertyOptionsList(propDef.getLocalizableOptionsListRef().getId());
				if (localizableOptionsList != null) {
					text = localizableOptionsList.getValueFromLabel(text);
				}
			}

			// A new text is put at the front of the history and the list is trimmed to 5 entries;
			// text already present is not moved. For example, [a,b,c,d,e] plus "f" saves
			// [f,a,b,c,d]. add(0, ...) changes the list held in the tag, while the 5-entry subList
			// only affects what gets saved. The preference is rewritten even when nothing changed.
			if (saveHistories) {
				if (propDef != null && propDef.isHistorable()) {
					@SuppressWarnings("unchecked")
					List<String> histories = (ArrayList<String>)field.getTag(R.integer.historic_values);
					if (histories == null) {
						histories = new ArrayList<String>();
					}
					if (!histories.contains(text)) {
						histories.add(0, text);
						if (histories.size() > 5) {
							histories = histories.subList(0, 5);
						}
					}
					Utils.savePreference(context, record.getRecordType().toString() + "_" + propDef.getName(), Utils.join(histories, "|"));
				}
			}

			return text;
		} else if (field instanceof Spinner) {
        	Spinner spinner = (Spinner) field;
        	// Returns the selected item cast to String only when a row is selected, so the adapter
        	// items must be Strings.
        	if (spinner.getSelectedItemId() != Spinner.INVALID_ROW_ID) {
        		return (String) spinner.getSelectedItem();
        	}
        	return null;
        } else if (field instanceof WidgetEntity) {
            WidgetEntity pick = (WidgetEntity) field;
            return pick.getValue();
        }
		return null;
	}

	/**
	 * Turns a stored value into display text. A null definition is treated as "text", blank input
	 * gives "", and any unmatched widget returns the value unchanged.
	 */
	public static String formatProperty(PropertyDefinition definition, String value, Activity activity) {
		if (definition == null) {
			definition = new PropertyDefinition();
			definition.setWidget("text");
		}
		try {
			if (GenericValidator.isBlankOrNull(value)) {
				return "";
			}
			// A null widget name throws here, and the catch returns the raw value. A non-numeric
			// date such as "abc" fails Long.parseLong and is returned the same way.
			String widget = definition.getWidget().toUpperCase();
			switch (widget) {
				case "DATE": return Utils.DATE_FORMAT.format(Long.parseLong(value));
				case "TIME": return Utils.TIME_FORMAT.format(Long.parseLong(value));
				case "DATETIME": return Utils.DATETIME_FORMAT.format(Long.parseLong(value));
				case "CURRENCY": return Utils.formatCurrency(value);
				// Without a list reference or a loadable list, control breaks out and returns the
				// stored value instead of a label.
				case "LOCALIZABLE_LIST": {
					if (definition != null && definition.getLocalizableOptionsListRef() != null) {
						LocalizablePropertyOptionsList localizableOptionsList = ProgressionDao.getInstance(activity).getLocalizablePropertyOptionsList(definition.getLocalizableOptionsListRef().getId());
						if (localizableOptionsList != null) {
							return localizableOptionsList.getLabelFromValue(value);
						}
					}
					break;
				}
				// Any value other than "true" (in any letter case) shows the "no" string. With a
				// null activity the raw value is returned.
				case "BOOLEAN": {
					if (activity != null) {
						if (value.equalsIgnoreCase("true")) {
							return activity.getString(R.string.yes);
						} else {
							return activity.getString(R.string.no);
						}
					}
					break;
				}
			}
		}
		catch (Exception e) {
			return value;
		}
		return value;
	}
	
	/**
	 * Writes a new value into a field built by createField, dispatching on the widget name in its
	 * prop_def tag. String values are handled for every widget except entity. Record or RecordRef
	 * values are handled only for entity. Any other combination changes nothing.
	 */
	public static void updateField(View field, Object object) {
		PropertyDefinition propDef = (PropertyDefinition) field.getTag(R.integer.prop_def);
		String widget;
		if (propDef != null && propDef.getWidget() != null) {
			widget = propDef.getWidget();
		}
		else {
			widget = "text";
		}
		if (object instanceof String) {
			String value = (String) object;
			if (widget.equalsIgnoreCase("phone")) {
				((EditText) field).setText(value);
			} else if (widget.equalsIgnoreCase("email")) {
				((EditText) field).setText(value);
			} else if (widget.equalsIgnoreCase("integer")) {
				((EditText) field).setText(value);
			} else if (widget.equalsIgnoreCase("float")) {
				((EditText) field).setText(value);
			} else if (widget.equalsIgnoreCase("currency")) {
				// The currency value is formatted before it is shown, unlike createField, which
				// shows the raw string.
				if (value != null) {
					value = Utils.formatCurrency(value);
					((EditText) field).setText(value);
				}
			} else if (widget.equalsIgnoreCase("date")) {
				// An unparseable or non-positive time leaves the button text and Calendar tag
				// unchanged, yet the field is still marked dirty.
				long time = -1;
				try {
					time = Long.parseLong(value);
				}
				catch(Exception ignored) {
				}
				Calendar cal = Calendar.getInstance();
				if (time > 0) {
					cal.setTimeInMillis(time);
					((Button) field).setText(Utils.DATE_FORMAT.format(cal.getTimeInMillis()));
					field.setTag(R.integer.datetime_value, cal);
				}
				field.setTag(R.integer.is_dirty, true);
			} else if (widget.equalsIgnoreCase("time")) {
				long time = -1;
				try {
					time = Long.parseLong(value);
				}
				catch(Exception ignored) {
				}
				Calendar cal = Calendar.getInstance();
				if (time > 0) {
					cal.setTimeInMillis(time);
					((Button) field).setText(Utils.TIME_FORMAT.format(cal.getTimeInMillis()));
					field.setTag(R.integer.datetime_value, cal);
				}
				field.setTag(R.integer.is_dirty, true);
			} else if (widget.equalsIgnoreCase("datetime")) {
				long time = -1;
				try {
					time = Long.parseLong(value);
				}
				catch(Exception ignored) {			
				}
				Calendar cal = Calendar.getInstance();
				if (time > 0) {
					cal.setTimeInMillis(time);
					((Button) field).setText(Utils.DATETIME_FORMAT.format(cal.getTimeInMillis()));
					field.setTag(R.integer.datetime_value, cal);
				}
				field.setTag(R.integer.is_dirty, new Boolean(true));
			} else if (widget.equalsIgnoreCase("boolean")) {
				boolean checked = false;
				// A null value throws NullPointerException here.
				checked = value.equalsIgnoreCase("TRUE");
				((CheckBox) field).setChecked(checked);
			} else if (widget.equalsIgnoreCase("options")) {
				((ComboBox) field).setText(value);
			} else if (widget.equalsIgnoreCase("list")) {
				if (field instanceof Spinner) {
					Spinner spinner = (Spinner) field;
					Adapter adapter = spinner.getAdapter();
					// The search starts at index 1, so the adapter's first item is never matched.
					// When no item matches, the current selection stays.
					for(int i = 1; i < adapter.getCount(); i++) {
						if (value.equals(adapter.getItem(i))) {
							spinner.setSelection(i);
							break;
						}
					}
				}
				else if (field instanceof ComboBox) {
					((ComboBox) field).setText(value);
				}
			} else if (widget.equalsIgnoreCase("localizable_list")) {
				// The stored value is turned into its display label when the list can be loaded;
				// otherwise the raw value is shown.
				LocalizablePropertyOptionsList localizableOptionsList = null;
				if (propDef != null && propDef.getLocalizableOptionsListRef() != null) {
					localizableOptionsList = ProgressionDao.getInstance(field.getContext()).getLocalizablePropertyOptionsList(propDef.getLocalizableOptionsListRef().getId());
					if (localizableOptionsList != null) {
						value = localizableOptionsList.getLabelFromValue(value);
					}
				}

				((ComboBox) field).setText(value);
			} else if (widget.equalsIgnoreCase("state")) {
				((ProvinceComboBox) field).setText(value);
			} else if (widget.equalsIgnoreCase("country")) {
				((CountryComboBox) field).setText(value);
			} else if ("entity".equalsIgnoreCase(widget)) {
				// Entity fields only accept Record or RecordRef objects; a Record is turned into a
				// RecordRef first.
				throw new IllegalArgumentException("String not allowed for entity widget ...");
			} else if (field instanceof ComboBox) {
				((ComboBox) field).setText(value);
			} else {
				((EditText) field).setText(value);
			}
		} else if ("entity".equalsIgnoreCase(widget)) {
			if (object instanceof Record) {
				((WidgetEntity)field).setValue(RecordsUtils.createRecordRef((Record) object));
			} else if (object instanceof RecordRef) {
				((WidgetEntity)field).setValue((RecordRef) object);
			} else {
				throw new IllegalArgumentException("Bad type for entity widget: " + object.getClass().getSimpleName());
			}
		}
	}

	/**
	 * Uses the one-argument parseValue, so no history is saved. A date button with no value, or a
	 * spinner with nothing selected, counts as blank.
	 */
	public static boolean fieldValueIsBlankOrNull(View field) {
		return valueIsBlankOrNull(parseValue(field));
	}

	/**
	 * A RecordRef counts as filled when its id is positive or its UID is non-blank. Strings are
	 * blank when null or whitespace. Any other type throws, so values checked here must be Strings
	 * or RecordRefs.
	 */
	private static boolean valueIsBlankOrNull(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof RecordRef) {
			RecordRef recordRef = (RecordRef) value;
			return !(recordRef.getId() > 0 || !GenericValidator.isBlankOrNull(recordRef.getUID()));
		}
		else if (value instanceof String) {
			return GenericValidator.isBlankOrNull((String) value);
		}
		throw new IllegalArgumentException("Value must be a String or RecordRef");
	}
}
