package cc.diffusion.progression.android.activity.timeEntry;

/**
 * Defines mode for the timeEntry edit activity.
 */
public enum TimeEntryEditMode
{
	Standard, NET
}
