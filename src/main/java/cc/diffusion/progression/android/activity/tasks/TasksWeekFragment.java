/*
 * A week fragment for the task calendar. create builds it for a given period, marked as current or
 * not. dayContainEntry reads the per-day task flags that TasksCalendarActivity stores in the
 * TasksPeriod. Its day pager has 9 pages, and page p receives "day" p - 1: pages 1 to 7 are days 0
 * to 6, while the edge pages 0 and 8 get -1 and 7.
 */
package cc.diffusion.progression.android.activity.tasks;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cc.diffusion.progression.android.fragment.DayFragment;
import cc.diffusion.progression.android.fragment.WeekFragment;
import cc.diffusion.progression.android.utils.progressionCalendar.TasksPeriod;
import cc.diffusion.progression.android.utils.progressionCalendar.WeekPeriod;

public class TasksWeekFragment extends WeekFragment {
	public static TasksWeekFragment create(WeekPeriod period, boolean current) {
		TasksWeekFragment fragment = new TasksWeekFragment();
		fragment.set(period, current);
		return fragment;
	}

	@Override
	public boolean dayContainEntry(int day) {
		// The period must be a TasksPeriod, or this cast fails.
		return ((TasksPeriod)period).isDayContainTasks(day);
	}

	@Override
	public FragmentStatePagerAdapter createDayPager(FragmentManager childFragmentManager) {
		return new DayPagerAdapter(childFragmentManager);
	}

	private class DayPagerAdapter extends FragmentStatePagerAdapter {
		DayPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			DayFragment fragment = new DayFragment();

			Bundle arguments = new Bundle();
			// Example: page 3 gets day 2, and page 0 gets -1, which
			// TasksCalendarActivity.displayList skips.
			arguments.putSerializable("day", position - 1);
			fragment.setArguments(arguments);

			return fragment;
		}

		@Override
		public int getCount() {
			// Seven day pages plus one edge page on each side.
			return 9;
		}
	}
}
