/*
 * Builds one day page by inflating the day layout chosen by the hosting activity, then letting
 * that activity fill it with the items described by this fragment's arguments.
 */
package cc.diffusion.progression.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that contains the list of item displayed in day view
 */
public class DayFragment extends ProgressionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createRootView(inflater, container);
    }

    protected ViewGroup createRootView(LayoutInflater inflater, ViewGroup container) {
        // The host activity must implement CalendarFragmentManager, otherwise this cast throws
        // ClassCastException.
        final CalendarFragmentManager calendarfragmentManager = (CalendarFragmentManager) getActivity();
        final ViewGroup root = (ViewGroup) inflater.inflate(calendarfragmentManager.getDayLayoutNumber(), container, false);
        calendarfragmentManager.displayList(inflater, root, getArguments());

        return root;
    }
}
