/*
 * Shows a dialog with days, hours and minutes NumberPickers for editing a duration held in
 * milliseconds. The constructor inflates the layout, sets up the pickers from roundPeriod (minutes
 * per step of the minutes picker) and the starting value, and wires the Set and Cancel buttons.
 * The days picker appears only when the context is a TaskEditActivity. setValue splits
 * milliseconds into picker positions and getValue joins them back; Set passes the result to the
 * callback, then both buttons dismiss.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

public class DurationPickerDialog extends Dialog implements View.OnClickListener {
    private Callback callback;
    /**
     * Minutes per minutes-picker step; the minutes picker holds a step index, not minutes.
     */
    private int roundPeriod;
    private NumberPicker daysPicker;
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;

    public interface Callback {
        void onDurationChanged(long duration);
    }

    /**
     * activeHours is read as milliseconds by setValue.
     */
    public DurationPickerDialog(Context context, long activeHours, int roundPeriod, Callback callback) {
        super(context);
        this.roundPeriod = roundPeriod;
        this.callback = callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.duration_picker);
        daysPicker = (NumberPicker) findViewById(R.id.daysPicker);
        hoursPicker = (NumberPicker) findViewById(R.id.hoursPicker);
        minutesPicker = (NumberPicker) findViewById(R.id.minutesPicker);
        initPickers(context, activeHours);
        findViewById(R.id.set).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    private void initPickers(Context context, long activeHours) {
        if (context instanceof TaskEditActivity) {
            daysPicker.setMinValue(0);
            daysPicker.setMaxValue(29);
            daysPicker.setWrapSelectorWheel(true);
        } else {
            findViewById(R.id.txtDays).setVisibility(View.GONE);
            findViewById(R.id.daysPicker).setVisibility(View.GONE);
        }

        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        hoursPicker.setWrapSelectorWheel(true);

        setupMinutesPicker();

        setValue(activeHours);
    }

    /**
     * For roundPeriod 15 the picker gets 60/15 = 4 positions shown as 00, 15, 30 and 45. For 60 it
     * has the single position 0, and for 1 it shows 00 to 59 directly.
     */
    private void setupMinutesPicker() {
        minutesPicker.setMinValue(0);
        minutesPicker.setWrapSelectorWheel(true);
        if (roundPeriod == 1) {
            minutesPicker.setMaxValue(59);
            minutesPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int i) {
                    return i < 10 ? "0" + i : String.valueOf(i);
                }
            });
        } else if (roundPeriod == 60) {
            minutesPicker.setMaxValue(0);
        } else {
            int displayValues = 60 / roundPeriod;
            minutesPicker.setMaxValue(displayValues - 1);
            String[] displayedValues = new String[displayValues];
            for(int i=0; i <= displayValues - 1; i++) {
                int minutes = i * roundPeriod;
                displayedValues[i] = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
            }

            minutesPicker.setDisplayedValues(displayedValues);
        }
    }

    /**
     * With the days picker visible, 1 day 2 h 37 min gives days 1, hours 2 and minutes 37, which
     * becomes step 2 ("30") at roundPeriod 15. Without it, days is 0 and hours are counted from
     * the whole value. Any total over 23 hours is capped to 23:59, shown as step 3 ("45") at
     * roundPeriod 15.
     */
    private void setValue(long value) {
        int days = daysPicker.getVisibility() == View.VISIBLE ? (int) MILLISECONDS.toDays(value) : 0;
        long remaining = value - DAYS.toMillis(days);
        int hours = (int) (days > 0 ?
                MILLISECONDS.toHours(remaining) :
                MILLISECONDS.toHours(value));
        int minutes = (int) MILLISECONDS.toMinutes(remaining - HOURS.toMillis(hours));

        // With whole-hour steps, 30 minutes or more rounds up to the next hour.
        if (roundPeriod == 60 && minutes >= 30) {
            hours += 1;
            minutes = 0;
        }

        if (hours > 23) {
            hours = 23;
            minutes = 59;
        }
        // Integer division truncates down to a whole step.
        minutesPicker.setValue(minutes / roundPeriod);
        hoursPicker.setValue(hours);
        daysPicker.setValue(days);
    }

    /**
     * Recomputes milliseconds from the positions. Days 1, hours 2 and step 2 at roundPeriod 15
     * give 86400000 + 7200000 + 1800000 = 95400000.
     */
    private long getValue() {
        return DAYS.toMillis(daysPicker.getValue())
                + HOURS.toMillis(hoursPicker.getValue())
                + MINUTES.toMillis(minutesPicker.getValue() * roundPeriod);
    }

    @Override
    public void onClick(View v) {
        // Only Set reports the value; Cancel and Set both dismiss.
        if (v.getId() == R.id.set) {
            if (callback != null)
                callback.onDurationChanged(getValue());
        }

        dismiss();
    }
}
