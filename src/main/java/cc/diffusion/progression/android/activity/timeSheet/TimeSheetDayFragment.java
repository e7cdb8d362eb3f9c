/*
 * Shows one day's time entries for the timesheet, with the day and week totals. onCreateView reads
 * the entries and the week total from the fragment arguments set by the week pager, sorts the
 * entries and passes them to displayDuration.
 */
package cc.diffusion.progression.android.activity.timeSheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.fragment.DayFragment;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimeSheetDayFragment extends DayFragment
{

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState )
	{
		final ViewGroup rootView = createRootView( inflater, container );
		final long weekDuration = getArguments().getLong( "duration" );
		List<TimeEntry> timeentries = new ArrayList<TimeEntry>();
		final ArrayOfRecord arrayOfRecord = (ArrayOfRecord) getArguments().getSerializable( "arrayOfRecord" );
		// No record array, as for pager pages outside the week, leaves an empty list, so the day
		// total shows zero.
		if ( arrayOfRecord != null )
		{
			// The record list is sorted in place, by start time and then by UID ignoring case, so
			// entries starting at the same instant keep a fixed order.
			timeentries = (List) arrayOfRecord.getRecord();
			Collections.sort( timeentries, new Comparator<TimeEntry>()
			{
				@Override
				public int compare( final TimeEntry lhs, final TimeEntry rhs )
				{
					final int compare = (int) ( lhs.getStart().getTime() - rhs.getStart().getTime() );
					if ( compare == 0 )
					{
						return lhs.getUID().compareToIgnoreCase( rhs.getUID() );
					}
					else
					{
						return compare;
					}
				}
			} );
		}

		displayDuration( rootView, timeentries, weekDuration );
		return rootView;
	}

	protected void displayDuration( final ViewGroup rootView, final List<TimeEntry> timeEntries,
			final long weekDuration )
	{
		long dayDuration = 0;
		for ( TimeEntry timeEntry : timeEntries )
		{
			// Entries without an end are left out of the total; for example, finished entries of
			// 60 and 30 plus one still running add up to 90.
			if ( timeEntry.getEnd() != null )
			{
				dayDuration += timeEntry.getDuration();
			}
		}

		TextView tv = (TextView) rootView.findViewById( R.id.totalDay );
		tv.setText( getString( R.string.totalDay, Utils.formatDuration( dayDuration ) ) );

		// The week total is not computed here but shown as passed in.
		tv = (TextView) rootView.findViewById( R.id.totalWeek );
		tv.setText( getString( R.string.totalWeek, Utils.formatDuration( weekDuration ) ) );
	}
}
