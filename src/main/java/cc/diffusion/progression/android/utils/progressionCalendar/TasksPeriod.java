package cc.diffusion.progression.android.utils.progressionCalendar;

import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;

import java.util.Calendar;

/**
 * UI model class: week and list of one element for each week day boolean, true if the day contains progression tasks
 * see @{@link cc.diffusion.progression.android.utils.progressionCalendar.WeekPeriod}
 */
public class TasksPeriod extends WeekPeriod {

	private Boolean[] containTasksByDay;

	public TasksPeriod (Calendar calendar, int firstDayOfWeek, int position) {
		super(calendar, firstDayOfWeek, position);
		containTasksByDay = new Boolean[]{ false, false, false, false, false, false, false };
	}

	public TasksPeriod (ModuleConfig moduleConfig) {
		super(moduleConfig);
		containTasksByDay = new Boolean[]{ false, false, false, false, false, false, false };
	}

	/**
	 * set if a progression task can be found on this day
	 * @param day index of the day in the week (0 to 6)
	 * @param flag true if the day contains progression tasks
	 */
	public void setContainTasksByDay (int day, boolean flag) {
		containTasksByDay[day] = flag;
	}

	/**
	 * @param day index of the day in the week (0 to 6)
	 * @return true if the day contains progression tasks
	 */
	public boolean isDayContainTasks (int day) {
		return containTasksByDay[day];
	}

}
