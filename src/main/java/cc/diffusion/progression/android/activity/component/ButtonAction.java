/*
 * Names the four actions a button can trigger.
 */
package cc.diffusion.progression.android.activity.component;

public enum ButtonAction {
    search, create, update, delete
}
