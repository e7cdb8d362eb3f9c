package cc.diffusion.progression.android.service;

/**
 * Possible notification modes.
 */
public enum NotificationMode {

    NEW_TASK, OTHER
}
