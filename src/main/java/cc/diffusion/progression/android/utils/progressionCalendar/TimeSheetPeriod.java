package cc.diffusion.progression.android.utils.progressionCalendar;

import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * MODEL class: time entries of a week grouped by day.
 * Each index of the {@link TimeSheetPeriod#timeEntryListByDay} is the offset of the day
 * from the first date of the week.
 */
public class TimeSheetPeriod extends WeekPeriod {
	private ArrayOfRecord[] timeEntryListByDay = new ArrayOfRecord[7];
	public int defaultPosition;
	private long weekTotalDuration;
	private ArrayOfRecord missingTask;

	public TimeSheetPeriod(ModuleConfig moduleConfig) {
		super(moduleConfig);

		this.timeEntryListByDay = new ArrayOfRecord[7];
	}

	public TimeSheetPeriod(Calendar calendar, int firstDayOfWeek, int position) {
		super(calendar, firstDayOfWeek, position);

		this.timeEntryListByDay = new ArrayOfRecord[7];
	}

	/**
	 * @param timeEntries list of all time entries of the week
	 */
	@SuppressWarnings("ConstantConditions") public void setTimeEntries(List<TimeEntry> timeEntries) {
		// initialization of every day of the week
		for (int day = 0; day < 7; day++) {
			timeEntryListByDay[day] = new ArrayOfRecord();
			timeEntryListByDay[day].setRecord(new ArrayList<>());
		}

		weekTotalDuration = 0;

		// feed data model
		for (TimeEntry timeEntry : timeEntries) {
			this.timeEntryListByDay[this.getStartDay(timeEntry)].getRecord().add(timeEntry);
			weekTotalDuration += timeEntry.getDuration();
		}
	}


	/**
	 * @return end of the last time entry of the current day, or 7:00 of the current day if there is none
	 */
	@SuppressWarnings("ConstantConditions") public Calendar getCurrentDayLastTimeEntry() {
		List<Record> timeEntries = this.timeEntryListByDay[this.currentPosition].getRecord();

		long endTime = CalendarUtils.endOfTheDay(getCurrentDate()).getTimeInMillis();
		long lastTimeEntryEndTime = getCurrentDate().getTimeInMillis();

		for (TimeEntry timeEntry : (List<TimeEntry>)(List)timeEntries) {
			if (
				timeEntry.getEnd() != null &&
				timeEntry.getEnd().getTime() < endTime &&
				timeEntry.getEnd().getTime() > lastTimeEntryEndTime
			) {
				lastTimeEntryEndTime = timeEntry.getEnd().getTime();
			}
		}

		Calendar lastDate = Calendar.getInstance();
		lastDate.setTimeInMillis(lastTimeEntryEndTime);

		if (lastTimeEntryEndTime == getCurrentDate().getTimeInMillis())
			lastDate.set(Calendar.HOUR_OF_DAY, 7);

		return lastDate;
	}

	public static boolean timeEntryIsSameDay(TimeEntry timeEntry, long dateStart, long dateEnd) {
		boolean b_start_after_endtime = timeEntry.getStart().getTime() < dateEnd;
		boolean b_end_after_starttime = timeEntry.getEnd() != null && timeEntry.getEnd().getTime() >= dateStart;
		boolean b_nouid_as_same_day = timeEntry.getStart().getTime() > dateStart && timeEntry.getEnd() == null;
		return b_start_after_endtime && (b_end_after_starttime || b_nouid_as_same_day);
	}

	/**
	 * compute the index of the day on which the timeEntry starts,
	 * as an offset from the first date of the week
	 * @return time entry starting day
	 */
	private int getStartDay(TimeEntry timeEntry) {
		Calendar startDay = Calendar.getInstance();
		startDay.setTime(timeEntry.getStart());
		int indexDayOfYearStart = startDay.get(Calendar.DAY_OF_YEAR);
		int indexZeroDayOfYear = this.getFirstDate().get(Calendar.DAY_OF_YEAR);
		if (indexZeroDayOfYear > indexDayOfYearStart)
			// the week started last year: add the number of days of that year
			indexDayOfYearStart -= indexZeroDayOfYear - this.getFirstDate().getActualMaximum(Calendar.DAY_OF_YEAR);
		else
			indexDayOfYearStart -= indexZeroDayOfYear;

		return indexDayOfYearStart;
	}

	/**
	 * @param day index of the day in the week (0 to 6)
	 * @return time entries of week day
	 */
	public List getTimeEntriesByDay(int day) {
		if (this.timeEntryListByDay[day] == null) // if not initialized
			this.timeEntryListByDay[day] = new ArrayOfRecord();

		return this.timeEntryListByDay[day].getRecord();
	}

	public ArrayOfRecord getSerializableList(int day) {
		return this.timeEntryListByDay[day];
	}

	/**
	 * delete a timeentry from calendar
	 * @param timeEntry the timeentry to remove from calendar
	 */
	public void remove(TimeEntry timeEntry) {
		for (int day = 0; day<7; day++) {
			List timeEntries = getTimeEntriesByDay(day);
			TimeEntry userTimeEntrySearched = null;

			for (TimeEntry currentTimeEntry : (List<TimeEntry>) timeEntries) {
				if (currentTimeEntry.getUID().equals(timeEntry.getUID())) {
					userTimeEntrySearched = currentTimeEntry;
					break;
				}
			}

			// delete time entry from the day
			if (userTimeEntrySearched != null) {
				timeEntries.remove(userTimeEntrySearched);
				this.weekTotalDuration -= userTimeEntrySearched.getDuration();

				break;
			}
		}
	}

	/**
	 * add a timeentry to selected day
	 * @param timeEntry the timeentry to add into calendar
	 */
	public void add(TimeEntry timeEntry) {
		int day = this.getStartDay(timeEntry);

		if (day < 0 || day > 6) return;

		this.timeEntryListByDay[day].getRecord().add(timeEntry);
		this.weekTotalDuration += timeEntry.getDuration();
	}

	/**
	 * @see #weekTotalDuration
	 */
	public void recalculateWeekTotalDuration() {
		this.weekTotalDuration = 0;

		for (int day = 0; day < 7; day++)
			for (TimeEntry timeEntry : (List<TimeEntry>)this.getTimeEntriesByDay(day))
				this.weekTotalDuration += timeEntry.getDuration();
	}

	public long getWeekTotalDuration() {
		return this.weekTotalDuration;
	}

	public ArrayOfRecord getMissingTask() {
		return missingTask;
	}

	public void setMissingTask(ArrayOfRecord missingTask) {
		this.missingTask = missingTask;
	}
}
