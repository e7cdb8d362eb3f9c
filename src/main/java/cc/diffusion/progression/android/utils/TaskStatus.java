/*
 * Three task status constants: closed, open, and open-and-close.
 */
package cc.diffusion.progression.android.utils;

public enum TaskStatus {
	CLOSED_TASK, OPEN_TASK, OPEN_AND_CLOSE_TASK
}
