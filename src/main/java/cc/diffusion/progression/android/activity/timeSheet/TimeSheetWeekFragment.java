/*
 * Pages through one timesheet week day by day. create builds the fragment for a WeekPeriod, whose
 * period field this class reads as a TimeSheetPeriod. DayPagerAdapter turns each pager position
 * into a TimeSheetDayFragment carrying that day's entries, its date and the week total.
 */
package cc.diffusion.progression.android.activity.timeSheet;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cc.diffusion.progression.android.fragment.WeekFragment;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.progressionCalendar.TimeSheetPeriod;
import cc.diffusion.progression.android.utils.progressionCalendar.WeekPeriod;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;

import java.util.Calendar;

public class TimeSheetWeekFragment extends WeekFragment
{

	public static TimeSheetWeekFragment create( final WeekPeriod weekPeriod, final boolean isCurrentWeek )
	{
		final TimeSheetWeekFragment fragment = new TimeSheetWeekFragment();
		fragment.set( weekPeriod, isCurrentWeek );
		return fragment;
	}

	/**
	 * Casts the period to TimeSheetPeriod, so this fragment works only with a timesheet period.
	 */
	@Override
	public boolean dayContainEntry( final int dayIdx )
	{
		/* Check if this day contain a Time Entry */
		return !( (TimeSheetPeriod) this.period ).getTimeEntriesByDay( dayIdx ).isEmpty();
	}

	@Override
	public FragmentStatePagerAdapter createDayPager( final FragmentManager fragmentManager )
	{
		return new DayPagerAdapter( fragmentManager );
	}

	private class DayPagerAdapter extends FragmentStatePagerAdapter
	{

		DayPagerAdapter( final FragmentManager fm )
		{
			super( fm );
		}

		@Override
		public int getCount()
		{
			// Nine pages: the seven week days plus one page before and one after.
			return 9;
		}

		@Override
		public Fragment getItem( final int position )
		{
			final TimeSheetPeriod weekPeriod = (TimeSheetPeriod) TimeSheetWeekFragment.this.period;

			// Position 0 gives dayIdx -1, the day before the first date; positions 1 to 7 give
			// days 0 to 6; position 8 gives 7, the day after the week.
			final int dayIdx = position - 1;
			final Calendar currentDate = CalendarUtils.addDay( TimeSheetWeekFragment.this.period.getFirstDate(), dayIdx );

			// pages outside the week get no entries
			ArrayOfRecord arrayOfRecord = null;
			long weekTotalDuration = 0;
			// Outside pages still get a date, but a null record array and a week total of 0, so
			// their day fragment shows zero totals.
			if ( dayIdx >= 0 && dayIdx < 7 )
			{
				arrayOfRecord = weekPeriod.getSerializableList( dayIdx );
				weekTotalDuration = weekPeriod.getWeekTotalDuration();
			}
			final Fragment fragment = new TimeSheetDayFragment();
			final Bundle args = new Bundle();
			args.putSerializable( "arrayOfRecord", arrayOfRecord );
			args.putSerializable( "currentDate", currentDate );
			args.putLong( "duration", weekTotalDuration );
			fragment.setArguments( args );
			return fragment;
		}

	}
}
