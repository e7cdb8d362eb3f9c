/*
 * Day arithmetic on Calendars, plus two shared formats: RV_FORMAT with date and minutes, and
 * RV_FORMAT_SHORT with the time only.
 */
package cc.diffusion.progression.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Day arithmetic on Calendars; every method returns a new Calendar and leaves its argument as it was.
 */
public class CalendarUtils {

	public static final SimpleDateFormat RV_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final SimpleDateFormat RV_FORMAT_SHORT = new SimpleDateFormat("HH:mm");

	/**
	 * Adding on DAY_OF_MONTH carries into the month and year, so one day past a month's last day
	 * lands on the next month's first; negative days go back.
	 */
	public static Calendar addDay(Calendar date, int days) {
		Calendar cal = (Calendar) date.clone();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal;
	}

	/**
	 * Year and day of year are read in each Calendar's own time zone, so the same two instants can
	 * compare differently under different zones.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	public static Calendar startOfTheDay(Calendar date) {
		Calendar cal = (Calendar) date.clone();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Ends at 23:59:59.999, the last millisecond, so a range from startOfTheDay to this value
	 * covers the whole day inclusively.
	 */
	public static Calendar endOfTheDay(Calendar date) {
		Calendar cal = (Calendar) date.clone();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal;
	}
}
