package cc.diffusion.progression.android.service;

/**
 * Called on the UI thread when an AsyncJob is finalized; success is false on error or cancel.
 */
public interface AsyncJobCallback {

    void execute(AsyncJob job, boolean success);

}
