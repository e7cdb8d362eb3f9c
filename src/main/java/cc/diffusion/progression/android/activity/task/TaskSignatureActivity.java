/*
 * Lets the user draw a signature of one kind (client, human resource or other) for one or more
 * tasks, and stores it locally while queuing commands that send it to the server. onCreate loads
 * the first task and any signature it already has, redraws it on the drawing panel, and can show a
 * print preview. The save button, menu or back dialog calls beforeSave, which checks and copies
 * the drawn vectors into one signature per task. For client and other signatures it then asks for
 * a name, and save runs the per-type store-and-queue steps. It finishes with a SAVE result that
 * lists the signature refs.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.DrawingPanel;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.utils.ProgressionSignatureDecoder;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TXPrintGenerator;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TaskSignatureActivity extends BaseTaskActivity implements DirtyAware, ActionMenuActivity {

	private static final Logger LOG = Logger.getLogger(TaskSignatureActivity.class);

	/**
	 * Save menu id; clear is matched against R.id.clear instead, so MENU_CLEAR is not read in this
	 * class.
	 */
	private static final int MENU_SAVE = Menu.FIRST;
	private static final int MENU_CLEAR = Menu.FIRST + 1;

	private DrawingPanel panel;
	private WorkflowStep toStep;
	/**
	 * After beforeSave this list lines up with taskRefs by index, and getRunnableSave relies on
	 * that. In onCreate it holds at most the first task's existing signature.
	 */
	private List<TaskSignature> taskSignatures;
	private TaskSignatureType signatureType;
	/**
	 * Shared by the preview page-load callbacks, save and the name dialog, so each dismiss first
	 * checks for null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Kept as a field so onDestroy can dismiss it if the activity goes away while it is open.
	 */
	private Dialog inputDialog;
	/**
	 * Refs of every task being signed; the first one supplies the task shown, titled and
	 * prefilled.
	 */
	private ArrayList<RecordRef> taskRefs;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.info("super.oncreate completed");
		setContentView(R.layout.task_signature);

		signatureType = (TaskSignatureType) getIntent().getSerializableExtra("signatureType");
		setTitle(getSignatureTitle());
		taskRefs = (ArrayList<RecordRef>) getIntent().getSerializableExtra("taskRefs");

		// Only the first ref is loaded here; the rest are used only for the preview and for
		// saving.
		task = (Task) dao.get(taskRefs.get(0));

		// The dialog does not stop onCreate, so the code below runs with task null, and every
		// later use of task checks for that first.
		if (task == null) {
			showMessageDialog(R.string.taskDeleted, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (taskRefs.isEmpty()) {
						LOG.error("no task in taskRefs");
					} else {
						LOG.error("task not found : " + taskRefs.get(0).getUID() + "??");
					}
					openTasksList(true, false);
				}
			});
		}

		panel = (DrawingPanel) findViewById(R.id.drawingPanel);
		panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		final WebView printPreview = (WebView) findViewById(R.id.printPreview);

		final CieConfig cieConfig = RecordsUtils.getConfigKey(dao.getProfile(false), CieConfigKey._KEY.tx_mobile_print_offline);
		// Offline printing counts only when the company config value is the exact string "true".
		boolean txPrintOffline = cieConfig != null && "true".equals(cieConfig.getValue());

		boolean previewEnabled = Boolean.parseBoolean(RecordsUtils.getMobileSettingValue(this, MobileSetting.SHOW_PRINT_PREVIEW_IN_SIGNATURE_SCREEN));

		// The preview shows only when the mobile setting is on, and then for a single task or,
		// with several tasks, only when offline printing is enabled.
		if (previewEnabled && (this.taskRefs.size() == 1 || txPrintOffline)) {
			printPreview.getSettings().setJavaScriptEnabled(true);
			printPreview.getSettings().setAllowFileAccess(true);

			// Every selected task is loaded so the generator can build the preview from all of
			// them, not just the first.
			final ArrayList<Task> tasks = new ArrayList<Task>(taskRefs.size());
			for (RecordRef ref : this.taskRefs) {
				tasks.add((Task) dao.get(ref));
			}

			final TXPrintGenerator generator = new TXPrintGenerator(this, dao, printPreview, task, tasks);
			printPreview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					try {
						// Any exception from showing the dialog is logged and ignored, so the page
						// still loads without a spinner.
						progressDialog = ProgressDialog.show(TaskSignatureActivity.this, "", getString(R.string.loading), true);
					} catch(Exception e) {
						LOG.error("Unable to show progress dialog", e);
					}
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        // Links tapped in the preview open in an external browsing app. If none can
			        // handle the link, returning false lets the WebView load it itself.
			        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        intent.addCategory(Intent.CATEGORY_BROWSABLE);
			        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			        try {
			            startActivity(intent);
			        } catch (ActivityNotFoundException e) {
			            return false;
			        }
			        return true;
			    }
			});
			generator.loadPreview();

		} else {
			printPreview.setVisibility(View.GONE);
		}

		toStep = (WorkflowStep) getIntent().getExtras().getSerializable("toStep");
		taskSignatures = new ArrayList<TaskSignature>();

		if (task != null) {
			// Only the first task's existing signature is reloaded. If it has vector data it is
			// redrawn, and a redraw failure is logged without stopping the screen.
			if (task.getSignatureRef(this.signatureType) != null) {
				RecordRef signatureRef = task.getSignatureRef(this.signatureType);
				TaskSignature taskSignature = (TaskSignature) dao.get(signatureRef);
				if (taskSignature != null) {
					this.taskSignatures.add(taskSignature);
				}
				if (taskSignature != null && taskSignature.getData() != null) {
					try {
						panel.drawVectors(taskSignature.getData());
					} catch (Exception e) {
						LOG.error("Error during signature redraw");
					}
				}
			}
		}
	}

	private String getSignatureTitle() {
		switch (signatureType) {
		case CLIENT:
			return getText(R.string.clientSignature).toString();
		case HUMAN_RESOURCE:
			// Uses the inherited humanResource's type label, lowercased with French locale rules,
			// as the title suffix.
			RecordRef typeRef = humanResource.getTypeRef();
			HumanResourceType hrType = (HumanResourceType) dao.get(typeRef);
			return getText(R.string.signature) + " " + hrType.getLabel().toLowerCase(Locale.FRENCH);
		case OTHER:
			return getText(R.string.signatureOther).toString();
		default:
			LOG.error("Invalide TaskSignatureType");
			return null;// Should never happens (cause != null)
		}
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
		// A one-entry color state list, so the button gets the same tint in every state.
		fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{getResources().getColor(R.color.plive)}));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				beforeSave();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only the icon of the clear item is set here; its id and the menu resource come from
		// getMenuId.
		menu.findItem(R.id.clear).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_eraser).actionBarSize().color(Color.WHITE));
		return true;
	}

	@Override
	public int getMenuId() {
		return R.menu.task_signature;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.clear) {
			panel.clear();
			// Clearing marks the screen dirty only if the task already had a signature of this
			// type, because erasing a new, unsaved drawing loses nothing stored.
			panel.setDirty(task.getSignatureRef(this.signatureType) != null);
			return true;
		} else if (item.getItemId() == MENU_SAVE) {
			beforeSave();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// With no changes the activity closes with RESULT_CANCELED and no prompt.
		if (!isDirty()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Yes goes through the normal save checks. No closes without saving and without
				// setting a result here. Cancel only closes the dialog, and since the dialog is
				// not cancelable, one of the three buttons must be pressed.
				switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					beforeSave();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					finish();
					break;
				}
			}
		};

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setCancelable(false);
		adb.setMessage(R.string.saveChanges);
		adb.setPositiveButton(R.string.yes, listener);
		adb.setNeutralButton(R.string.no, listener);
		adb.setNegativeButton(R.string.cancel, listener);
		adb.show();
	}

	private void save(String signatureText) {
		Runnable runnable = getRunnableSave(signatureText);
		// The spinner is shown before the runnable is handed to Utils.run. The runnable dismisses
		// it through runOnUiThread once every task has been saved.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.pleaseWait), true);
		Utils.run(runnable);
	}

	private Runnable getRunnableSave(final String signatureText) {
		return new Runnable() {
			@Override
			public void run() {
				// Assumes taskSignatures has at least as many entries as taskRefs, which
				// beforeSave guarantees before any call to save.
				for(int i=0; i< taskRefs.size(); i++) {
					RecordRef ref =  taskRefs.get(i);
					TaskSignature taskSignature = taskSignatures.get(i);
					switch (signatureType) {
					case CLIENT:
						saveClientSignature(signatureText, ref, taskSignature);
						break;
					case HUMAN_RESOURCE:
						saveHRSignature(ref, taskSignature);
						break;
					case OTHER:
						saveOtherSignature(signatureText, ref, taskSignature);
						break;
					default:
						throw new IllegalArgumentException("Invalid TaskSignatureType");
					}
				}

				Intent intent = new Intent();
				if (toStep != null) {
					intent.putExtra("toStep", toStep);
				}
				// The refs are built in the order of taskSignatures, so the caller gets them in
				// the same order as taskRefs.
				ArrayList<RecordRef> refs = new ArrayList<RecordRef>(taskSignatures.size());
				for (TaskSignature signature : taskSignatures) {
					refs.add(RecordsUtils.createRecordRef(signature));
				}
				intent.putExtra("signatureRefs",refs);
				intent.putExtra("signatureType",signatureType);
				// SAVE is an inherited result code; the result is set before finish is posted to
				// the UI thread.
				setResult(SAVE, intent);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						finish();
					}
				});
			}

		};
	}

	private void saveHRSignature(RecordRef ref, TaskSignature taskSignature) {
		// The signature record is stored first so the ref written into the task's signatureHRRef
		// field points at a stored record. Only one command is queued, and it carries the whole
		// signature as a SIGNATURE field.
		dao.saveRecord(taskSignature);
		dao.updateFieldValue(ref, new RecordField(RecordFieldType.FIELD, "signatureHRRef", RecordsUtils
				.createRecordRef(taskSignature)));

		UpdateRecordFieldCommand command = new UpdateRecordFieldCommand("signatureHR", RecordFieldType.SIGNATURE,
				ref, taskSignature);
		dao.queueCommand(this, progressionServiceConnection, new CommandEntry(command,ref.getUID()), true);

	}

	private void saveClientSignature(String signatureText, RecordRef ref, TaskSignature taskSignature) {
		LOG.info("saveClientSignature starting ...");
		// The command is built before the local writes, but it is queued only after both task
		// fields have been updated locally.
		UpdateRecordFieldCommand command = new UpdateRecordFieldCommand("signatureText", RecordFieldType.FIELD, ref, signatureText);
		dao.saveRecord(taskSignature);
		dao.updateFieldsValue(ref,new ArrayOfRecordField(Arrays.asList(
			new RecordField(RecordFieldType.FIELD, "signatureText", signatureText),
			new RecordField(RecordFieldType.FIELD, "signatureRef", RecordsUtils.createRecordRef(taskSignature))
		)));

		LOG.info("saveClientSignature completed ... queueing commands");
		List<CommandEntry> commands = new ArrayList<CommandEntry>();
		commands.add(new CommandEntry(command,ref.getUID()));
		// Two commands are queued for the task's UID: one updates the name text and one creates
		// the signature record linked to the task.
		commands.add(new CommandEntry(new CreateRecordCommand(taskSignature,ref),ref.getUID()));
		dao.queueCommands(this, progressionServiceConnection, commands);
		LOG.info("queueing commands completed");
	}

	private void saveOtherSignature(String signatureText, RecordRef ref, TaskSignature taskSignature) {
		// Unlike the client path, the signature goes to the server as a SIGNATURE field update on
		// signatureOther rather than as a separate record creation.
		UpdateRecordFieldCommand command1 = new UpdateRecordFieldCommand("signatureOtherText", RecordFieldType.FIELD,
				ref, signatureText);
		UpdateRecordFieldCommand command2 = new UpdateRecordFieldCommand("signatureOther", RecordFieldType.SIGNATURE,
				ref, taskSignature);
		dao.saveRecord(taskSignature);
		dao.updateFieldsValue(ref,new ArrayOfRecordField(Arrays.asList(
				new RecordField(RecordFieldType.FIELD, "signatureOtherText", signatureText),
				new RecordField(RecordFieldType.FIELD, "signatureOtherRef", RecordsUtils.createRecordRef(taskSignature))
			)));
		List<CommandEntry> commands = new ArrayList<CommandEntry>();
		commands.add(new CommandEntry(command1,ref.getUID()));
		commands.add(new CommandEntry(command2,ref.getUID()));
		dao.queueCommands(this, progressionServiceConnection, commands);
	}

	private void beforeSave() {
		// An empty drawing is refused with a message, and nothing changes.
		if (panel.getPaths().isEmpty()) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setCancelable(false);
			adb.setMessage(R.string.signatureEmpty);
			adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
			adb.show();
			return;
		}

		byte[] vectors = panel.getVectors();

		try {
			// The decoded bitmap is thrown away; the call only checks that the vectors can be
			// decoded. If they cannot, the panel is cleared so the user must draw again.
			ProgressionSignatureDecoder.signatureToBitmap(vectors);
		} catch (Exception e) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setCancelable(false);
			adb.setMessage(R.string.signatureProblem);
			adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
			adb.show();
			panel.clear();
			return;
		}

		// Gives every task a signature. For example, with three refs and one loaded signature that
		// has a UID, index 0 reuses it and indexes 1 and 2 get new signatures appended in order,
		// so the list and taskRefs stay aligned.
		for(int i=0; i<taskRefs.size(); i++) {
			TaskSignature taskSignature = null;
			if (i < this.taskSignatures.size()) {
				taskSignature = this.taskSignatures.get(i);
			}
			if (taskSignature == null) {
				taskSignature = new TaskSignature();
			}
			// A signature counts as new when it has no UID and its id is null or 0. Only then is a
			// UID assigned and the signature appended.
			if (GenericValidator.isBlankOrNull(taskSignature.getUID()) && (taskSignature.getId()==null || taskSignature.getId().longValue() == 0)) {
				taskSignature.setUID(Utils.createUID());
				this.taskSignatures.add(taskSignature);
			}
			// Every signature gets the same vector array, so all tasks store an identical drawing.
			taskSignature.setData(vectors);
		}

		// Drawing is turned off so the saved vectors match what is on screen while the save runs.
		panel.setAllowDraw(false);

		// Human resource signatures need no name, so they are saved right away with null text.
		if (signatureType == TaskSignatureType.HUMAN_RESOURCE) {
			save(null);
		} else {
			showAskName();
		}
	}

	private void showAskName() {

		inputDialog = new Dialog(this, R.style.dialogWithTitle);
		inputDialog.setTitle(R.string.signatureName);
		inputDialog.setContentView(R.layout.input_box);
		inputDialog.setCancelable(true);

		final EditText input = (EditText) inputDialog.findViewById(R.id.field);
		// The field is prefilled with the name already on the first task for this signature type,
		// if there is one.
		String signatureText = getSignatureText(task);
		if (signatureText != null) {
			input.setText(signatureText);
		}

		final Button button = (Button) inputDialog.findViewById(R.id.okButton);
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the key-down of Enter submits, so one press does not trigger the OK button
				// twice.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					button.performClick();
					return true;
				} else {
					return false;
				}
			}
		});

		button.setText(android.R.string.ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An empty name is refused with a message, and the input dialog stays open.
				if (input.getText().length() == 0) {

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
						}
					};

					AlertDialog.Builder adb = new AlertDialog.Builder(TaskSignatureActivity.this);
					adb.setCancelable(false);
					adb.setMessage(R.string.nameMandatory);
					adb.setPositiveButton(android.R.string.ok, listener);
					adb.show();
					return;
				}

				progressDialog = ProgressDialog.show(TaskSignatureActivity.this, "",
						getString(R.string.pleaseWait), true);

				// Polls every millisecond in the background until the panel says no stroke is in
				// progress, then goes back to the UI thread to close both dialogs and start the
				// save.
				Utils.run(new Runnable() {
					@Override
					public void run() {
						// wait until the current stroke is finished
						while (panel.isDrawing()) {
							try {
								Thread.sleep(1L);
							} catch (InterruptedException e) {
							}
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}

								inputDialog.dismiss();
								save(input.getText().toString());
							}
						});

					}
				});

			}
		});

		// The soft keyboard is forced open so the name can be typed at once.
		inputDialog.show();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_FORCED, 0);
	}

	private String getSignatureText(Task task) {
		if (task == null) {
			LOG.error("Task is null in TaskSignatureActivity");
			return null;
		}
		switch (signatureType) {
		case CLIENT:
			return task.getSignatureText();
		case HUMAN_RESOURCE:
			// Human resource signatures never ask for a name, so there is no text to prefill.
			return null;
		case OTHER:
			return task.getSignatureOtherText();
		default:
			LOG.error("Invalide TaskSignatureType");
			return null;// Should never happens (cause != null)
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissal errors are swallowed so onDestroy always reaches super.onDestroy.
		try {
			if (inputDialog != null) {
				inputDialog.dismiss();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public boolean isDirty() {
		// Dirty state lives only in the drawing panel; these DirtyAware methods pass straight
		// through to it.
		return panel.isDirty();
	}

	@Override
	public void setDirty() {
		panel.setDirty();
	}

	@Override
	public void setDirty(boolean dirty) {
		panel.setDirty(dirty);
	}

}
