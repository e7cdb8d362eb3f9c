package cc.diffusion.progression.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Interface to fragment manager : allows to control the calendar
 */
public interface CalendarFragmentManager {

    /**
     * @return the layout ID of the week view
     */
    int getWeekLayoutNumber();

    /**
     * @return the layout ID of the day view
     */
    int getDayLayoutNumber();

    /**
     * Change the week and display the day (from monday to sunday)
     * @param weekToAdd the week to add or substract
     * @param day the day to display
     */
    void changeWeek(int weekToAdd, int day);

    /**
     * @return true if it is possible to change the displayed week
     */
    boolean isChangeWeekAllowed();

    /**
     * @return true if it is possible to change the displayed day
     */
    boolean isChangeDayAllowed();

    /**
     * Display the list of item
     */
    void displayList(LayoutInflater inflater, final ViewGroup container, Bundle arguments);
}
