/*
 * A service thread drives a job's screen side: showDialog, changeRecordType and updateProgress
 * each post their dialog change to the activity's UI thread, and finalize ends the job only once.
 * The progress dialog is registered on the activity, so a new job's dialog replaces an older one.
 * The Cancel button only sets a flag that the worker polls through isCancel. finalize turns the
 * error and cancel state into the success value passed to the callback.
 */
package cc.diffusion.progression.android.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.BaseActivity;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A job the service runs for a screen: shows a progress dialog on the screen's activity while it runs,
 * carries data back to the screen, and calls the screen's callback on the UI thread when it is finalized.
 */
public class AsyncJob {

    private static final Logger LOG = Logger.getLogger(AsyncJob.class);

    private BaseActivity activity;
    private AsyncJobCallback callback;
    private Map<String, Object> extraData;
    private boolean cancelable;
    /**
     * Written by the Cancel button on the UI thread and read by the worker through isCancel;
     * volatile so the worker sees the change.
     */
    private volatile boolean cancel;
    /**
     * Set once under the lock in finalize; after that the showDialog runnable builds no dialog and
     * later finalize calls return at once.
     */
    private boolean finalized;
    private String message;
    private RecordType recordType;
    private String progress;
    private String error;
    private ProgressDialog dialog;

    private AsyncJob(BaseActivity activity, boolean cancelable, AsyncJobCallback callback) {
        this.activity = activity;
        this.cancelable = cancelable;
        this.callback = callback;
        extraData = new HashMap<String, Object>();
    }

    public static AsyncJob create(BaseActivity activity, boolean cancelable, AsyncJobCallback callback) {
        return new AsyncJob(activity, cancelable, callback);
    }

    public void putExtraData(String key, Object value) {
        extraData.put(key, value);
    }

    public Object getExtraData(String key) {
        return extraData.get(key);
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getError() {
        return error;
    }

    /**
     * Shows the progress dialog, or changes its message when it is already shown.
     *
     * @param msg the message, null for the default one
     */
    public void showDialog(String msg) {
        message = msg != null ? msg : activity.getString(R.string.pleaseWait);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without this, a show request whose runnable runs after finalize's runnable would
                // open a dialog that nothing dismisses any more.
                if (finalized) {
                    return;
                }
                if (dialog == null) {
                    // Another job's dialog still registered on the activity is closed first, so
                    // the new one replaces it.
                    if (activity.getProgressDialog() != null) {
                        activity.dismissProgressDialog();
                    }
                    dialog = new ProgressDialog(activity);
                    // Registering the dialog lets the next job close it, and lets finalize tell
                    // whether the activity still points at this dialog.
                    activity.setProgressDialog(dialog);
                    dialog.setIndeterminate(true);
                    // Back or an outside touch cannot close the dialog; the negative button added
                    // below is the only way out, and it exists only when the job is cancelable.
                    dialog.setCancelable(false);
                    dialog.setMessage(getDialogMessage());
                    if (cancelable) {
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        // This only flags the job; the work goes on until it
                                        // checks isCancel, and finalize must still be called
                                        // before the callback runs.
                                        cancel = true;
                                        d.dismiss();
                                    }
                                });
                    }
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        LOG.error("Unable to show dialog", e);
                    }
                } else {
                    dialog.setMessage(getDialogMessage());
                }
            }
        });
    }

    /**
     * Dialogs built later use the new value; on a dialog already shown, only the negative button's
     * visibility changes, when getButton returns one.
     */
    public void setCancelable(final boolean cancelable) {
        this.cancelable = cancelable;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button button = dialog != null ? dialog.getButton(DialogInterface.BUTTON_NEGATIVE) : null;
                if (button != null) {
                    button.setVisibility(cancelable ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * The job now loads records of this type.
     */
    public void changeRecordType(RecordType recordType) {
        this.recordType = recordType;
        // Clears the previous type's count so it is not shown next to the new type.
        progress = null;
        updateDialog();
    }

    public void updateProgress(int done, Long total) {
        // For example, 40 done of 120 gives 40 / 120, shown after the record type.
        progress = done + " / " + total;
        updateDialog();
    }

    /**
     * Ends the job once: closes the dialog, shows the error or the message, and calls the callback on the UI thread.
     *
     * @param msg message shown on success, may be null
     * @param error error shown, null when the job succeeded
     */
    public void finalize(final String msg, final String error) {
        // The check and the set form one step under the lock, so two threads ending the job at the
        // same time still run the rest only once.
        synchronized (this) {
            if (finalized) {
                return;
            }
            finalized = true;
        }
        this.error = error;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                        // The activity's reference is cleared only when it still holds this
                        // dialog, so a newer job's dialog stays registered.
                        if (activity.getProgressDialog() == dialog) {
                            activity.setProgressDialog(null);
                        }
                        dialog = null;
                    }
                    // An error takes precedence over the message, and the toast is also skipped
                    // when the job was cancelled.
                    if (error != null) {
                        new AlertDialog.Builder(activity).setMessage(error).setPositiveButton(android.R.string.ok, null).show();
                    } else if (msg != null && !cancel) {
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    LOG.error("Unable to show job result", e);
                }
                // This call sits outside the try, so the callback runs even when showing the
                // result failed; success requires both no error and no cancel.
                callback.execute(AsyncJob.this, error == null && !cancel);
            }
        });
    }

    private void updateDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setMessage(getDialogMessage());
                }
            }
        });
    }

    private String getDialogMessage() {
        // Builds the message, then on a new line the record type followed by its count when one is
        // set; the count alone is never shown without a type.
        StringBuilder sb = new StringBuilder(message != null ? message : activity.getString(R.string.pleaseWait));
        if (recordType != null) {
            sb.append('\n').append(recordType);
            if (progress != null) {
                sb.append(' ').append(progress);
            }
        }
        return sb.toString();
    }
}
