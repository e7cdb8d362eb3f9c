package cc.diffusion.progression.android.activity;

/**
 * Mixin to handle data that needs to be reloaded into the controls.
 */
public interface DirtyAware {

    /**
     * Checks if the data should be refreshed.
     *
     * @return True if the data should be reloaded
     */
    boolean isDirty();

    /**
     * Marks the data as being dirty.
     */
    void setDirty();

    /**
     * Changes the dirty flag.
     *
     * @param dirty The new value of the dirty flag
     */
    void setDirty(boolean dirty);
}
