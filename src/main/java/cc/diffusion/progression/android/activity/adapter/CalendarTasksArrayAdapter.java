/*
 * Task list adapter that keeps all of TasksArrayAdapter's row building and changes only which
 * preformatted text a task row shows.
 */
package cc.diffusion.progression.android.activity.adapter;

import android.widget.CompoundButton;

import cc.diffusion.progression.android.activity.ProgressionActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarTasksArrayAdapter extends TasksArrayAdapter {

    public CalendarTasksArrayAdapter(ProgressionActivity activity,
                                     ArrayList<HashMap> values,
                                     int screenMode,
                                     boolean checkBoxEnabled,
                                     List<String> checkedIds,
                                     CompoundButton.OnCheckedChangeListener checkedListener,
                                     boolean pagerActivity) {
        super(activity, values, screenMode, checkBoxEnabled, checkedIds, checkedListener, pagerActivity);
    }

    /**
     * Reads the map entry "calendarModeFormattedRv" instead; a missing key yields null, and a
     * non-String value under that key fails the cast.
     */
    @Override
    protected String getFormattedRv(HashMap<String, Serializable> mapTestRv) {
        return (String) mapTestRv.get("calendarModeFormattedRv");
    }

}
