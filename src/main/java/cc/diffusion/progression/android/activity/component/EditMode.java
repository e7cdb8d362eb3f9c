/*
 * Enumerates four constants with no fields or behavior of their own.
 */
package cc.diffusion.progression.android.activity.component;

public enum EditMode {
    CREATE,
    UPDATE,
    DELETE,
    PROGRESS;
}
