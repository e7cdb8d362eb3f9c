/*
 * Names the seven days of the week, with Sunday first.
 */
package cc.diffusion.progression.android.utils.progressionCalendar;

public enum WeekDay {
	SUNDAY,
	MONDAY,
	TUESDAY,
	WEDNESDAY,
	THURSDAY,
	FRIDAY,
	SATURDAY,
}
