/*
 * Lets the user pick a date and a 24-hour time for a button that shows a date-time. The button's
 * tags carry the state: the chosen Calendar under R.integer.datetime_value seeds the pickers, and
 * a dirty flag under R.integer.is_dirty is cleared on construction and set when a value is
 * accepted. Set builds a new Calendar from the pickers and checks it with the optional
 * DateValidator. It then stores the Calendar, updates the button text and notifies the optional
 * listener.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.Utils;

import java.util.Calendar;

public class DateTimePickerDialog extends Dialog implements View.OnClickListener {
    Button dateField;
    DatePicker datePicker;
    TimePicker timePicker;
    Button setButton;
    Button cancelButton;
    Calendar calendar;
    OnDateTimeChangeListener onDateTimeChangeListener;
    DateValidator dateValidator;

    public DateTimePickerDialog(Context context, Button dateField) {
        this(context, dateField, null, null);
    }

    public DateTimePickerDialog(Context context, Button dateField, OnDateTimeChangeListener onDateTimeChangeListener, DateValidator dateValidator) {
        super(context);
        this.dateValidator = dateValidator;
        this.onDateTimeChangeListener = onDateTimeChangeListener;
        this.dateField = dateField;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_time_picker);

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);

        // With no stored value, the pickers start at the current time.
        calendar = (Calendar) dateField.getTag(R.integer.datetime_value);
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setIs24HourView(true);

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        setButton = (Button) findViewById(R.id.set);
        setButton.setOnClickListener(this);

        // Cleared here so the flag shows only whether this dialog accepted a new value.
        dateField.setTag(R.integer.is_dirty, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getWindow();
        params.copyFrom(window.getAttributes());

        // Stretches the dialog to the full screen width and copies the other window attributes
        // unchanged.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        if (view == setButton) {
            // Works on a clone, so a rejected value leaves the stored calendar and the button tag
            // untouched. Seconds and milliseconds carry over from the original.
            Calendar calendar = (Calendar) this.calendar.clone();
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            calendar.set(Calendar.MONTH, datePicker.getMonth());
            calendar.set(Calendar.YEAR, datePicker.getYear());

            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

            // A rejected date keeps the dialog open so the user can adjust it.
            if (dateValidator != null && !dateValidator.isValid(calendar)) {
                return;
            }

            this.calendar = calendar;
            dateField.setTag(R.integer.datetime_value, calendar);
            dateField.setText(Utils.DATETIME_FORMAT.format(calendar.getTimeInMillis()));
            dateField.setTag(R.integer.is_dirty, true);
            if (onDateTimeChangeListener != null) {
                onDateTimeChangeListener.onDateTimeChange(this, calendar);
            }
            dismiss();
        }

        // Cancel closes without touching the button, so its dirty flag stays false.
        if (view == cancelButton) {
            dismiss();
        }
    }

    public interface OnDateTimeChangeListener {
        public void onDateTimeChange(DateTimePickerDialog dateTimePickerDialog, Calendar calendar);
    }

    public interface DateValidator {
        public boolean isValid(Calendar calendar);
    }
}
