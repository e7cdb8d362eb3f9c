/*
 * Models a seven-day week as a first date, set to the start of a day, plus a current position,
 * which is the offset in days of a selected day from that date. One constructor takes these values
 * from the caller. The other works them out from the device clock and a first-day-of-week setting
 * read from the module configuration. Every later date is computed from firstDate with
 * CalendarUtils.addDay, and the subclasses index their per-day data by the same 0 to 6 offset.
 */
package cc.diffusion.progression.android.utils.progressionCalendar;

import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.validator.GenericValidator;

public class WeekPeriod implements Serializable {

	public int defaultPosition;

	/**
	 * The given date is cut to the start of its day, and currentPosition is stored without any
	 * range check.
	 */
	protected WeekPeriod(Calendar currentDate, int firstDayOfWeek, int currentPosition) {
		this.firstDayOfWeek = firstDayOfWeek;
		this.currentPosition = currentPosition;
		this.firstDate = CalendarUtils.startOfTheDay(currentDate);
		this.defaultPosition = 0;
	}

	public WeekPeriod(ModuleConfig moduleConfig) {
		final int firstDayOfWeek = getDefaultFirstDayOfWeek(moduleConfig);
		this.firstDayOfWeek = firstDayOfWeek;

		// offset-1 to match normalized Calendar's constants (first day is 1)
		final int currentOffsetToFirstDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - firstDayOfWeek;
		// Example with firstDayOfWeek 1: on a Wednesday (DAY_OF_WEEK 4) the offset is 3 and the
		// position is 2. On a Sunday (1) the offset is 0, and the position -1 wraps to 6.
		this.currentPosition = currentOffsetToFirstDay - 1;
		// OFFSET CLAMPING
		if (this.currentPosition < 0)
			// wrap around to the end of the week
			this.currentPosition = currentOffsetToFirstDay + 6/*sizeof week*/;

		// first date of the week: go back by the current position
		final Calendar firstDate = CalendarUtils.startOfTheDay(CalendarUtils.addDay(Calendar.getInstance(), -currentPosition));
		this.firstDate = firstDate;

		this.defaultPosition = 0;
	}

	private static int getDefaultFirstDayOfWeek(ModuleConfig moduleConfig) {
		// Falls back to 0 when there is no configuration or the setting is blank. A non-numeric
		// value makes Integer.parseInt throw NumberFormatException.
		if(moduleConfig == null) return 0;

		String firstDayOfWeekString = (String)RecordsUtils.getPropertyValue(moduleConfig, "firstDayOfWeek");

		return GenericValidator.isBlankOrNull(firstDayOfWeekString) ? 0 : Integer.parseInt(firstDayOfWeekString);
	}

	private Calendar firstDate;

	public Calendar getFirstDate() {
		return this.firstDate;
	}

	public Calendar getLastDate() {
		return CalendarUtils.endOfTheDay(CalendarUtils.addDay(this.firstDate, 6));
	}

	public Calendar getCurrentDate() {
		return CalendarUtils.addDay(this.firstDate, this.currentPosition);
	}

	int currentPosition;

	/**
	 * @return offset of the current date from the first date of the week
	 */
	public int getCurrentPosition() {
		return this.currentPosition;
	}

	/**
	 * One-based form of currentPosition, so position 0 is page 1.
	 */
	public int getCurrentPage() {
		return this.currentPosition + 1;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	private int firstDayOfWeek;

	public int getFirstDayOfWeek() {
		return this.firstDayOfWeek;
	}

	/**
	 * Moves by whole weeks, so -1 gives the first date of the previous week.
	 */
	public Calendar getFirstDate(int fromOffsetNow) {
		return CalendarUtils.addDay(getFirstDate(), fromOffsetNow * 7);
	}

	@Override
	public String toString() {
		Calendar firstWeekDay = this.getFirstDate();

		SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();

		return dateFormat.format(firstWeekDay.getTime());
	}
}
