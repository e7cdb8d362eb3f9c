/*
 * Runs a unit of work while a progress dialog with a Cancel button is shown, then posts a callback
 * to the UI thread. Callers build it with create, may attach data with putData, and then call
 * start. start shows the dialog on the UI thread and hands the job to Utils.run. Cancel only
 * raises a flag: the job receives this object and must poll isCancel itself. The data map lets the
 * job and the callback share values.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CancelableJob {

    private static final Logger LOG = Logger.getLogger(CancelableJob.class);

    /**
     * Set by the dialog's Cancel button and read by the job through isCancel; nothing here
     * interrupts the job.
     */
    private boolean cancel;

    private ProgressionActivity activity;
    private Job job;
    private Callback callback;
    /**
     * Shared scratch space between job and callback, keyed by names the callers choose.
     */
    private Map<String, Object> data;

    private CancelableJob(ProgressionActivity activity, Job job, Callback callback) {
        this.activity = activity;
        this.job = job;
        this.callback = callback;
        data = new HashMap<String, Object>();
    }

    public static CancelableJob create(ProgressionActivity activity, Job job, Callback callback) {
        return new CancelableJob(activity, job, callback);
    }

    public void cancel() {
        cancel = true;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void putData(String key, Object value) {
        data.put(key, value);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public void start() {
        showDialog();

        Utils.run(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run(CancelableJob.this);
                    // The dialog is dismissed before the callback is posted to the UI thread.
                    activity.dismissProgressDialog();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs whether or not cancel was requested; a callback that cares
                            // checks isCancel.
                            callback.run(CancelableJob.this);
                        }
                    });
                } catch (Exception e) {
                    // If the job throws, the callback is skipped and the activity reports the
                    // exception.
                    activity.displayRemoteSearchException(e);
                }
            }
        });
    }

    private void showDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces any dialog the activity already holds, so the activity tracks only one.
                if (activity.getProgressDialog() != null) {
                    activity.dismissProgressDialog();
                }

                ProgressDialog dialog = new ProgressDialog(activity);
                activity.setProgressDialog(dialog);
                dialog.setIndeterminate(true);
                // Back and outside taps do not close it; only the Cancel button does, and that
                // also sets the flag.
                dialog.setCancelable(false);
                dialog.setMessage(activity.getString(R.string.pleaseWait));

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                        dialog.dismiss();
                    }
                };
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), listener);

                try {
                    dialog.show();
                } catch (Exception e) {
                    LOG.error("Unable to show dialog", e);
                }
            }
        });
    }

    public static abstract class Job {
        public abstract void run(CancelableJob cancelableJob) throws Exception;
    }

    public abstract static class Callback {
        public abstract void run(CancelableJob cancelableJob);
    }
}
