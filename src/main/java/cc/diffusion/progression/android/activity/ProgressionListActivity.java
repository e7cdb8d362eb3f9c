/*
 * Base list screen that binds the Progression service, keeps the action bar color in step with
 * sync status broadcasts, sends the user to the login screen when the session is invalid, and runs
 * the logout flow. onCreate registers the sync and logout receivers, which live until onDestroy;
 * the invalid-session receiver is created in onResume and dropped in whichever of onPause, onStop
 * or onDestroy runs first. Logout is a round trip: the confirm dialog runs the service logout,
 * broadcasts ACTION_LOGOUT within this package, and the logout receiver of the activity holding
 * the progress dialog then closes it and returns to MainActivity.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.InvalidSessionHandler;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;

import java.util.Locale;

import org.apache.commons.validator.GenericValidator;

public abstract class ProgressionListActivity extends ListActivity {

    protected ProgressionDao dao;
    protected ProgressionServiceConnection progressionServiceConnection;
    private BroadcastReceiver invalidSessionReceiver;
    private BroadcastReceiver receiverSyncStatus;
    private BroadcastReceiver receiverLogoutStatus;
    /**
     * Assigned only by logout, so a non-null value marks this instance as the one that started the
     * logout; the logout receiver relies on that.
     */
    private ProgressDialog progressDialog = null;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        progressionServiceConnection = new ProgressionServiceConnection();
        progressionServiceConnection.bindToContext(this);
        dao = ProgressionDao.getInstance(this);
        SyncStatus.getInstance(this).setActionBarColor();

        // The session check uses the false flag; on failure the login screen is popped, but the
        // setup below still runs, so both receivers exist when onDestroy unregisters them.
        if (!Utils.validateCurrentSession(this, false)) {
            InvalidSessionHandler.popLoginScreen(this);
        }

        final IntentFilter filterSyncStatus = new IntentFilter("cc.diffusion.progression.android.ACTION_SYNC_STATUS");
        filterSyncStatus.addCategory("cc.diffusion.progression.android.STATUS");
        receiverSyncStatus = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                SyncStatus.getInstance(ProgressionListActivity.this).setActionBarColor();
            }

        };
        // This call goes through the registerReceiver override at the end of the class, so on API
        // 33 and later the receiver is not exported.
        registerReceiver(receiverSyncStatus, filterSyncStatus);

        final IntentFilter filterLogoutStatus = new IntentFilter("cc.diffusion.progression.android.ACTION_LOGOUT");
        filterLogoutStatus.addCategory("cc.diffusion.progression.android.STATUS");
        receiverLogoutStatus = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Every open screen of this type gets the logout broadcast, but only the one that
                // showed the progress dialog in logout acts on it.
                if (progressDialog != null) {
                    progressDialog.dismiss();

                    Intent i = new Intent(ProgressionListActivity.this, MainActivity.class);
                    // With CLEAR_TOP, an existing MainActivity in the task is brought forward and
                    // the activities above it are cleared.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    finish();
                    startActivity(i);
                }
            }

        };
        registerReceiver(receiverLogoutStatus, filterLogoutStatus);

        SyncStatus.getInstance(this).setActionBarColor();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Nulling the field matters because onResume only creates a receiver when the field is
        // null; without it the next resume would skip registration.
        unregisterReceiver(invalidSessionReceiver);
        invalidSessionReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stores the subclass's simple class name, so the preference names the concrete screen now
        // in front.
        Utils.savePreference(this, ProgressionPreference.ACTIVE_ACTIVITY, this.getClass().getSimpleName());

        if (invalidSessionReceiver == null) {
            invalidSessionReceiver = InvalidSessionHandler.setupReceiver(this);
        }

        if (!Utils.validateCurrentSession(this, false)) {
            InvalidSessionHandler.popLoginScreen(this);
        }

        Profile profile = ProgressionDao.getInstance(this).getProfile(false);
        // Applies the profile's language as the default locale and to the resources; for example a
        // profile language of "fr" with resources in "en" updates the configuration, while a blank
        // language leaves both untouched.
        if (profile != null && !GenericValidator.isBlankOrNull(profile.getLanguage())) {
            Locale locale = new Locale(profile.getLanguage());
            Locale.setDefault(locale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            // Skipping the update when the languages already match avoids reapplying the
            // configuration on each resume.
            if (config.locale == null || !config.locale.getLanguage().equals(locale.getLanguage())) {
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        }
    }
    
    @Override
    protected void onStop() {
        // onPause usually cleared the receiver already; the null check keeps it from being
        // unregistered twice.
        if (invalidSessionReceiver != null) {
            unregisterReceiver(invalidSessionReceiver);
            invalidSessionReceiver = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (invalidSessionReceiver != null) {
            unregisterReceiver(invalidSessionReceiver);
            invalidSessionReceiver = null;
        }

        unregisterReceiver(receiverSyncStatus);
        unregisterReceiver(receiverLogoutStatus);

        super.onDestroy();
    }

    public void logout() {
        String message;

        // When commands are still waiting in the DAO, the warning line is placed above the
        // confirmation text.
        if (!dao.hasCommandEntry(null)) {
            message = getString(R.string.confirmLogout);
        }
        else {
            message = String.format("%s\n%s", getString(R.string.commandsWaiting), getString(R.string.confirmLogout));
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    // The indeterminate dialog stays up until the logout receiver dismisses it, or
                    // until onPause does.
                    progressDialog = ProgressDialog.show(ProgressionListActivity.this, "", getString(R.string.logoutProgress), true);

                    Utils.run(new Runnable() {

                        @Override
                        public void run() {
                            progressionServiceConnection.getProgressionService().logout();

                            Intent intent = new Intent();
                            intent.setAction("cc.diffusion.progression.android.ACTION_LOGOUT");
                            intent.addCategory("cc.diffusion.progression.android.STATUS");
                            // Restricting the broadcast to this package means only this app's
                            // receivers see the logout.
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }
                    });
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNegativeButton(R.string.no, listener);
        builder.show();
    }

    protected boolean isLargeLayout() {
        // Masks out the size bits of screenLayout; only LARGE and XLARGE exceed NORMAL, so small
        // and normal screens return false.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The three-argument overload is not overridden here, so this call reaches the
            // framework directly and does not recurse.
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }
}
