/*
 * Shows a week of tasks one day at a time, inside a three-page week pager holding the previous,
 * current and next week. onCreate builds the current period from the "timesheet" module config and
 * creates its two neighbours. It loads each day's tasks into tasksByDay and only then attaches the
 * pager. Day pages register themselves through displayList so later reloads can refresh them.
 * After a swipe settles on an outer page, the listener shifts period by that many weeks and jumps
 * back to the middle page. It then updates all three fragments in place and reloads the tasks,
 * while isRefreshing blocks week and day changes during a refresh.
 */
package cc.diffusion.progression.android.activity.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.CalendarTasksArrayAdapter;
import cc.diffusion.progression.android.fragment.CalendarFragmentManager;
import cc.diffusion.progression.android.fragment.WeekPagerAdapter;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.TaskListLayouts;
import cc.diffusion.progression.android.utils.TaskStatus;
import cc.diffusion.progression.android.utils.progressionCalendar.CustomViewPager;
import cc.diffusion.progression.android.utils.progressionCalendar.TasksPeriod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class TasksCalendarActivity extends BaseTasksActivity implements CalendarFragmentManager {
	private static final Logger LOG = Logger.getLogger(TasksCalendarActivity.class);

	private TasksPeriod period;
	private boolean isRefreshing;
	private TasksWeekFragment[] fragments;
	/**
	 * Index of the selected week page: 0 is the previous week, 1 is the current week and 2 is the
	 * next week; it returns to 1 after each recentering.
	 */
	private int weekPosition = 1;
	/**
	 * Day page root views for days 0 to 6 of period, filled by displayList; an entry stays null
	 * until its page has been created, and refreshDayView skips nulls.
	 */
	private ViewGroup[] dayViews;
	private ArrayList<HashMap>[] tasksByDay;
	private CustomViewPager weekPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(cc.diffusion.progression.android.R.layout.time_sheet);
		period = new TasksPeriod(dao.getModuleConfig("timesheet"));
		// The neighbours are derived from period, so period must be set before these two calls.
		TasksPeriod lastPeriod = cloneCurrentPeriodWithWeekOffset(-1);
		TasksPeriod nextPeriod = cloneCurrentPeriodWithWeekOffset(1);

		dayViews = new ViewGroup[7];
		tasksByDay = (ArrayList<HashMap>[]) new ArrayList[7];

		fragments = new TasksWeekFragment[] {
				TasksWeekFragment.create(lastPeriod, false),
				TasksWeekFragment.create(period, true),
				TasksWeekFragment.create(nextPeriod, false),
		};

		// This runs before the pager exists, so every dayViews entry is still null and the middle
		// fragment is not yet added; only the data and the per-day flags in period are filled
		// here.
		updateTasksByDay();

		initWeekPager(new WeekPagerAdapter(getSupportFragmentManager(), fragments));
	}

	private void updateTasksByDay() {
		for (int i = 0; i < 7; i++) {
			try {
				// The first fetch passes false; if it throws, the user is told the sort setting is
				// invalid and the same day is fetched again with true, the case the log calls
				// default SQL.
				tasksByDay[i] = dao.fetchTasksToDisplay(this, TaskStatus.OPEN_AND_CLOSE_TASK, false, null, CalendarUtils.addDay(period.getFirstDate(), i));
			} catch (Exception e) {
				LOG.error("Problem fetching tasks", e);
				showInvalidSortSetting();
				try {
					tasksByDay[i] = dao.fetchTasksToDisplay(this, TaskStatus.OPEN_AND_CLOSE_TASK, true, null, CalendarUtils.addDay(period.getFirstDate(), i));
				} catch (Exception e2) {
					LOG.error("Problem fetching tasks with default sql", e2);
				}
			}
			refreshDayView(dayViews[i], tasksByDay[i]);
			if (fragments != null && fragments[1] != null && fragments[1].isAdded()) {
				fragments[1].showEntryIndicator(i, !tasksByDay[i].isEmpty());
			}
			// Records whether the day has tasks; TasksWeekFragment.dayContainEntry reads this flag
			// to draw its indicator.
			period.setContainTasksByDay(i, !tasksByDay[i].isEmpty());
		}
	}

	@Override
	protected void fillData() {
		updateTasksByDay();
	}

	@Override
	protected void setRefreshing(boolean refreshing) {
		// Refresh state is applied only once the middle fragment is attached; before that,
		// isRefreshing keeps its old value.
		if (fragments != null && fragments[1] != null && fragments[1].isAdded()) {
			fragments[1].enableSwipeBetweenDayPage(!refreshing);
			weekPager.setPagingEnabled(!refreshing);
			isRefreshing = refreshing;
			// Only the spinner of the currently selected day page is toggled.
			if (dayViews[period.getCurrentPosition()] != null) {
				((SwipeRefreshLayout) dayViews[period.getCurrentPosition()].findViewById(R.id.refreshLayout)).setRefreshing(refreshing);
			}
		}
	}

	private void initWeekPager(PagerAdapter pagerAdapter) {
		weekPager = (CustomViewPager) findViewById(R.id.pager);
		weekPager.setAdapter(pagerAdapter);
		// Opens on the middle page, the current week, with no animation.
		weekPager.setCurrentItem(1, false);
		weekPager.addOnPageChangeListener(new OnWeekPageChangeListener());
	}

	public class OnWeekPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			weekPosition = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int scrollStatus) {
			// Recentering waits until the scroll has settled, so it does not run during a swipe
			// animation.
			if (scrollStatus == ViewPager.SCROLL_STATE_IDLE) {
				// Example: settling on page 2 gives weekDiff 1 and moves period one week forward,
				// while page 0 gives -1 and moves it one week back.
				int weekDiff = weekPosition - 1;
				if (weekDiff == 0) {
					return;
				}
				period = cloneCurrentPeriodWithWeekOffset(weekDiff);

				// Jumps back to the middle without animation; the three fragments are then updated
				// in place rather than replaced.
				weekPager.setCurrentItem(1, false);

				fragments[0].update(cloneCurrentPeriodWithWeekOffset(-1), false);
				fragments[1].update(period, true);
				fragments[2].update(cloneCurrentPeriodWithWeekOffset(1), false);
				updateTasksByDay();

				// Keeps the next swipe measured from the middle page.
				weekPosition = 1;
			}
		}
	}

	@Override
	public void displayList(LayoutInflater layoutInflater, final ViewGroup rootView, Bundle args) {
		int dayInWeek = args.getInt("day");
		// TasksWeekFragment's day pager sends -1 and 7 for its two edge pages, so those pages get
		// no list.
		if (dayInWeek >= 0 && dayInWeek < 7) {
			ListView list = (ListView) rootView.findViewById(R.id.tasksList);
			addOnClickListener(list);

			SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
			addSwipeRefresh(refreshLayout);

			refreshDayView(rootView, tasksByDay[dayInWeek]);
			// Kept so that updateTasksByDay and setRefreshing can reach this page later.
			dayViews[dayInWeek] = rootView;
		}
	}

	protected void refreshDayView(ViewGroup rootView, ArrayList<HashMap> tasks) {
		if (rootView != null) {
			CalendarTasksArrayAdapter adapter = new CalendarTasksArrayAdapter(TasksCalendarActivity.this, tasks, TaskListLayouts.getListLayout(TasksCalendarActivity.this), true, null, null, true);
			ListView list = (ListView) rootView.findViewById(R.id.tasksList);
			list.setAdapter(adapter);
		}
	}

	@Override
	public void changeWeek(int weekDiff, int defaultPosition) {
		// Maps weekDiff -1, 0 and 1 to pages 0, 1 and 2; the scroll listener then recenters on the
		// chosen week.
		weekPosition = weekDiff + 1;
		// Stored on period so that later clones made by cloneCurrentPeriodWithWeekOffset carry it.
		period.defaultPosition = defaultPosition;
		// Posted to the UI thread's queue, so the page change runs after the current call returns.
		weekPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				weekPager.setCurrentItem(weekPosition, true);
			}
		}, 1);
	}

	@Override
	public int getDayLayoutNumber() {
		return R.layout.fragment_tasks_day;
	}

	@Override
	public int getWeekLayoutNumber() {
		return R.layout.fragment_time_sheet_week;
	}

	@Override
	public boolean isChangeWeekAllowed() {
		return !isRefreshing;
	}

	@Override
	public boolean isChangeDayAllowed() {
		return !isRefreshing;
	}

	protected TasksPeriod cloneCurrentPeriodWithWeekOffset(int offset) {
		// The offset is in weeks; the clone keeps the current first day of week and default
		// position.
		return new TasksPeriod(period.getFirstDate(offset), period.getFirstDayOfWeek(), period.defaultPosition);
	}

	@Override
	protected Calendar getNewTaskRv() {
		Calendar now = Calendar.getInstance();
		// If the selected day is today, the current moment is used. Otherwise it is the selected
		// day at the current hour and minute: with Tuesday selected and the time now 14:30, the
		// result is that Tuesday at 14:30.
		Calendar rv = period.getCurrentDate();
		if (CalendarUtils.isSameDay(now, rv)) {
			return now;
		}
		rv.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		rv.set(Calendar.MINUTE, now.get(Calendar.MINUTE));

		return rv;
	}

	@Override
	protected ArrayList<HashMap> getTasks() {
		// Returns the list for the selected day index within the week.
		return tasksByDay[period.getCurrentPosition()];
	}

	@Override
	protected boolean isBatchProgressVisible() {
		return false;
	}
}
