/*
 * Shared base for the app's screens. It tracks one progress dialog, looks up string resources by
 * field name through reflection, opens the right task-list screen and runs the change-password
 * dialog. changePassword checks its three fields on the UI thread and sends a
 * ChangePasswordCommand through the bound service on background work started with Utils.run. It
 * then posts the success or error handling back with runOnUiThread. The progress dialog field is
 * cleared only inside dismissProgressDialog, on the UI thread. Subclasses must set
 * progressionServiceConnection before calling changePassword, which dereferences it at once.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.activity.tasks.TasksCalendarActivity;
import cc.diffusion.progression.android.activity.tasks.TasksGroupByActivity;
import cc.diffusion.progression.android.command.mobile.ChangePasswordCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.IProgressionService;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class BaseActivity extends AppCompatActivity {

   private static final Logger LOG = Logger.getLogger(BaseActivity.class);
   private ProgressDialog progressDialog;
   /**
    * Set by subclasses; changePassword takes the service from it.
    */
   protected ProgressionServiceConnection progressionServiceConnection;

   public ProgressDialog getProgressDialog() {
      return progressDialog;
   }

   public void setProgressDialog(final ProgressDialog progressDialog) {
      this.progressDialog = progressDialog;
   }

   /**
    * Looks up a string resource by the name of its R.string field, for example a server exception
    * type. Any failure, such as an unknown name, yields null instead of an exception.
    */
   public String getString(final String fieldName) {
      try {
         return getStringOrThrow(fieldName);
      } catch (final Exception e) {

      }

      return null;
   }

   protected String getStringOrThrow(final String fieldName) throws NoSuchFieldException, IllegalAccessException {
      // Reflection reads the static int id of the named R.string field, and that id is then
      // resolved to text.
      return getString(R.string.class.getField(fieldName).getInt(null));
   }

   public void dismissProgressDialog() {
      LOG.debug("dismissProgressDialog");
      // Posted to the UI thread so background work can call it. The field is cleared there, so a
      // second call finds null and does nothing.
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            try {
               if (progressDialog != null) {
                  progressDialog.dismiss();
                  progressDialog = null;
               }
            } catch (final Exception e) {
               LOG.warn("Problem dismissing progress dialog", e);
            }
         }
      });

   }

   /**
    * Picks the task-list screen. With lastSaved, the class name stored in preferences is tried
    * first. If that is skipped, blank or not found, calendar mode picks the calendar screen (or
    * the plain list when noRv). Outside calendar mode, a non-blank group-by setting picks the
    * grouped list, and otherwise the plain list.
    */
   @SuppressWarnings("unchecked")
   protected void openTasksList(final boolean lastSaved, final boolean noRv) {
      final String groupBy = RecordsUtils.getMobileSettingValue(this, MobileSetting.TX_GROUP_BY);
      Class<?> activityToOpen = null;
      if (lastSaved) {
         final ProgressionDao dao = ProgressionDao.getInstance(this);
         final String lastClass = dao.getPreference(ProgressionPreference.LAST_TASK_LIST_CLASS_USED, null);
         if (StringUtils.isNotBlank(lastClass)) {
            try {
               activityToOpen = Class.forName(lastClass);
            } catch (final ClassNotFoundException e) {
               LOG.error("Unable to find class : " + lastClass);
            }
         }
      }
      if (activityToOpen == null) {
         if (RecordsUtils.isTasksCalendarMode(this)) {
            if (noRv) {
               activityToOpen = TasksActivity.class;
            } else {
               activityToOpen = TasksCalendarActivity.class;
            }

         } else {
            if (!GenericValidator.isBlankOrNull(groupBy)) {
               activityToOpen = TasksGroupByActivity.class;
            } else {
               activityToOpen = TasksActivity.class;
            }
         }
      }
      // Every screen gets the same extras, and closedTasks is always false here.
      final Intent intent = new Intent(BaseActivity.this, activityToOpen);
      intent.putExtra("groupBy", groupBy);
      intent.putExtra("noRv", noRv);
      if (lastSaved) {
         // When the last screen is reopened, CLEAR_TOP closes any activities above an existing
         // instance of it in the task.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      }
      intent.putExtra("closedTasks", false);
      final ProgressionDao dao = ProgressionDao.getInstance(BaseActivity.this);
      // The chosen class is saved every time, so the next lastSaved call reopens this same screen.
      dao.savePreference(ProgressionPreference.LAST_TASK_LIST_CLASS_USED, activityToOpen.getName());

      startActivity(intent);
   }

   public void changePassword(final Runnable okButtonCallBack) {

      final IProgressionService progressionService = this.progressionServiceConnection.getProgressionService();


      // network needed
      if (!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
         return;
      }
      // Only screens other than LoginActivity may cancel. From the login screen, back does not
      // dismiss the dialog and its cancel button logs the user out.
      final boolean showCancelButton;
      if (this instanceof LoginActivity) {
         showCancelButton = false;
      } else {
         showCancelButton = true;
      }

      // Setup dialog
      final Dialog inputDialog = new Dialog(this, R.style.dialogWithTitle);

      inputDialog.setTitle(R.string.changePassword);
      inputDialog.setContentView(R.layout.change_password_box);
      inputDialog.setCancelable(showCancelButton);
      inputDialog.show();

      // Get the EditText and Button widgets in the dialog view
      final EditText actualPassword = inputDialog.findViewById(R.id.actualPassword);
      final EditText newPassword = inputDialog.findViewById(R.id.newPassword);
      final EditText confirmPassword = inputDialog.findViewById(R.id.confirmPassword);
      final TextView actualPasswordErrorLabel = inputDialog.findViewById(R.id.actualPasswordError);
      final TextView newPasswordErrorLabel = inputDialog.findViewById(R.id.newPasswordError);
      final TextView confirmPasswordErrorLabel = inputDialog.findViewById(R.id.confirmPasswordError);
      final Button cancelButton = inputDialog.findViewById(R.id.cancelButton);

      cancelButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(final View v) {
            inputDialog.dismiss();

            if (showCancelButton == false) {
               progressionService.logout();
            }
         }
      });
      final Button acceptButton = inputDialog.findViewById(R.id.saveButton);
      acceptButton.setText(R.string.save);
      acceptButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(final View v) {
            boolean allOk = true;
            // The command takes the confirmation text as the new password. It is sent only after
            // that text is checked equal to newPassword below.
            final ChangePasswordCommand cmd = new ChangePasswordCommand(confirmPassword.getText().toString(),
                  actualPassword.getText().toString());
            // Error labels are hidden first, so only this attempt's errors stay visible.
            actualPasswordErrorLabel.setVisibility(View.GONE);
            newPasswordErrorLabel.setVisibility(View.GONE);
            confirmPasswordErrorLabel.setVisibility(View.GONE);
            allOk = validateEmptyFields(Arrays.asList(actualPassword, newPassword, confirmPassword),
                  Arrays.asList(actualPasswordErrorLabel, newPasswordErrorLabel, confirmPasswordErrorLabel));
            // The match check runs only when every field is filled, so it never overwrites an
            // empty-field warning.
            if (allOk && !newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
               confirmPasswordErrorLabel.setVisibility(View.VISIBLE);
               confirmPasswordErrorLabel.setText(R.string.matchPassword);
               allOk = false;
            }

            if (allOk) {
               // Indeterminate and cancelable; it is stored in the field so dismissProgressDialog
               // can close it from the background thread.
               final ProgressDialog progressDialog = ProgressDialog.show(BaseActivity.this, "",
                     getString(R.string.changingPasswordInProgress), true, true);
               setProgressDialog(progressDialog);
               Utils.run(new Runnable() {
                  public void run() {
                     try {

                        // runCommand runs off the UI thread, and any exception it throws goes to
                        // the error branch below.
                        progressionService.runCommand(cmd);
                        dismissProgressDialog();
                        runOnUiThread(new Runnable() {

                           @Override
                           public void run() {
                              inputDialog.dismiss();
                              Toast.makeText(BaseActivity.this, R.string.successPassword, Toast.LENGTH_LONG).show();
                              if (okButtonCallBack != null) {
                                 okButtonCallBack.run();
                              }

                           }
                        });
                     } catch (final Exception e2) {

                        runOnUiThread(new Runnable() {

                           @Override
                           public void run() {
                              // The message is split at colons, and the trimmed first piece is the
                              // exception type. InvalidPasswordException puts its R.string text
                              // under the current password. InvalidNewPasswordException shows the
                              // second piece, the server's detail, under the new password. Other
                              // types use their R.string text under the new password. A blank
                              // message, or a type with no string resource, ends in the generic
                              // error dialog.
                              String mappedError = null;
                              TextView fieldToShowError = newPasswordErrorLabel;
                              if (!GenericValidator.isBlankOrNull(e2.getMessage())) {
                                 final String[] exceptionMessageLines = StringUtils.split(e2.getMessage(), ':');
                                 final String exceptionType = exceptionMessageLines[0].trim();
                                 if ("InvalidPasswordException".equals(exceptionType)) {
                                    fieldToShowError = actualPasswordErrorLabel;
                                 }
                                 mappedError = getString(exceptionType);
                                 if ("InvalidNewPasswordException".equals(exceptionType)) {
                                    mappedError = exceptionMessageLines[1];
                                 }
                                 if (mappedError != null) {
                                    fieldToShowError.setVisibility(View.VISIBLE);
                                    fieldToShowError.setText(mappedError);
                                 }
                              }

                              // Closes the progress dialog on every error path, while the password
                              // dialog stays open so the fields can be corrected.
                              dismissProgressDialog();
                              LOG.error("Error changing password", e2);
                              if (mappedError == null) {
                                 showErrorDialog(R.string.errorWebService);
                              }
                           }
                        });

                     }
                  }
               });

            }
         }
      });
   }

   /**
    * A cancelable alert with a message and no buttons, so back closes it.
    */
   protected void showErrorDialog(final int msgId) {
      final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setCancelable(true);
      dialog.setMessage(msgId);
      dialog.show();
   }

   /**
    * Pairs each EditText with the label at the same index, so both lists must be the same length.
    * Every field is checked instead of stopping at the first empty one, so each empty field shows
    * its own warning. Only a zero-length text counts as empty, so spaces count as filled.
    */
   private boolean validateEmptyFields(final List<EditText> editTexts, final List<TextView> errorLabels) {
      boolean result = true;
      for (int i = 0; i < editTexts.size(); i++) {
         final EditText widget = editTexts.get(i);
         if (widget.getText().toString().isEmpty()) {
            result = false;
            final TextView errorLabel = errorLabels.get(i);
            errorLabel.setVisibility(View.VISIBLE);
            errorLabel.setText(R.string.emptyFieldWarning);
         }
      }
      return result;

   }
}
