/*
 * Shows one task from the local store and drives its workflow progress. fillViewWithTask reloads
 * the task, its type and its current step, then fills the screen and the menu items. Progress
 * starts from TransitionDialog or from an auto-progress scan and passes through
 * validateQuantityConfirmedAndProgress, askValidateHelperTimeSheet and updateProgress. Along the
 * way it may hand off to item-list, photo, mandatory-field, print-preview or signature screens,
 * and onActivityResult resumes the progress when they return. A synchronous step runs its command
 * right away or waits for a sync broadcast, with a 60-second timeout. Any other step updates the
 * task locally and queues the command.
 */
package cc.diffusion.progression.android.activity.task;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.AddressedRecordActivity;
import cc.diffusion.progression.android.activity.MandatoryFieldsActivity;
import cc.diffusion.progression.android.activity.PhotoPreviewActivity;
import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.CircleDrawable;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FilePickerDialog;
import cc.diffusion.progression.android.activity.component.MapButtonListener;
import cc.diffusion.progression.android.activity.equipment.EquipmentListActivity;
import cc.diffusion.progression.android.command.mobile.AcknowledgeTasksCommand;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.GetRecordCommand;
import cc.diffusion.progression.android.command.mobile.ProgressTaskCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.intelcom.Progression;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.NotificationMode;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.BarcodeRecord;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TimesheetUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.message.FaultType;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceType;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TaskActivity extends BaseTaskActivity implements ActionMenuActivity{
	private static final Logger LOG = Logger.getLogger(TaskActivity.class);
	/**
	 * Shared formatter for the task's rv date and the current-state date, for example "2024-03-05
	 * 14:30". It is static, so every instance uses the same formatter object.
	 */
	private static final SimpleDateFormat RV_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("fr", "CA"));

	/**
	 * Commands waiting for the service connection; onServiceBound queues them and then sets the
	 * field back to null.
	 */
	private List<CommandEntry> commandEntries;

	private Menu menu;
	private MenuItem attachmentsMenuItem;
	private MenuItem commentsMenuItem;
	private MenuItem photoMenuItem;
	private MenuItem itemsMenuItem;
	private MenuItem printPreviewMenuItem;
	private MenuItem resourcesMenuItem;

	private SwipeRefreshLayout swipeRefreshLayout;
	private MenuItem signatureMenuItem;
	private MenuItem signatureHRMenuItem;
	private MenuItem signatureOtherMenuItem;

	/**
	 * Timeout timer set by fireTimedSyncThread; the sync broadcast receiver cancels it and clears
	 * it when the sync finishes first.
	 */
	private Timer synchronousProgressTimer;

	/**
	 * True while a progress is under way; manageAutoProgressOnScan checks it so that a refresh
	 * does not start a second progress.
	 */
	private boolean progressing;
	/**
	 * True while progressSynchronous is running its command, so the sync broadcast it triggers
	 * does not start it again.
	 */
	private boolean progressingSynchronous;

	/**
	 * Set from the launching intent or from an item-list result; when true, fillViewWithTask goes
	 * straight into manageAutoProgressOnScan and a finished progress closes the activity.
	 */
	private boolean autoProgressOnScan;
	private List<WorkflowStep> autoProgressOnScanSteps;
	/**
	 * Photos added outside a progress; when greater than zero after a photo flow ends, the
	 * attachment list opens, and returning from that list resets it to zero.
	 */
	private int newAttachments;
	/**
	 * Photos added while a progress waits on a mandatory photo; a positive count makes
	 * askMandatoryPhoto pass, and a completed progress resets it.
	 */
	private int newAttachmentsOnProgress;
	private String txUID;
	/**
	 * Pending synchronous progress command, built in updateProgress and consumed by
	 * progressSynchronous or by the broadcast receiver; null when nothing is pending.
	 */
	private ProgressTaskCommand progressTaskCommand;
	private WorkflowStep currentStep;
	private TaskType taskType;
	private BarcodeRecord barcodeRecord;
	/**
	 * Target step kept while the mandatory-photo flow runs, so the PREVIEW_PHOTO result can resume
	 * updateProgress toward it.
	 */
	private WorkflowStep toStep;

	private IconDrawable collapseIcon;
	private IconDrawable expandIcon;

	/**
	 * Builds the screen for the task whose uid arrives as the "txUID" extra. If the store has no
	 * such task, it shows an error dialog and stops before it wires refresh, receivers or icons.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task);

		txUID = getIntent().getStringExtra("txUID");

		progressing = false;
		autoProgressOnScan = getIntent().getBooleanExtra("autoProgressOnScan", false);
		if(getIntent().getExtras().containsKey("autoProgressOnScanSteps")){
			autoProgressOnScanSteps = (List<WorkflowStep>) getIntent().getSerializableExtra("autoProgressOnScanSteps");
		}
		if(getIntent().getExtras().containsKey("barcodeRecord")){
			barcodeRecord = (BarcodeRecord) getIntent().getExtras().getSerializable("barcodeRecord");
		}

		taskType = null;

		newAttachments = 0;
		// Adds a colon to each static label. This runs once per activity instance, so the suffix
		// is not doubled.
		int[] fields = { R.id.lblType, R.id.lblPriority, R.id.lblRv, R.id.lblSummary, R.id.lblDescription,
				R.id.lblStatus, R.id.lblDate, R.id.lblTaxConfig, R.id.lblProductPriceList, R.id.lblClientPhone,
				R.id.lblClientFax, R.id.lblClientEmail, R.id.lblClientPrimaryContact, R.id.lblNodePhone,
				R.id.lblNodeFax, R.id.lblNodeEmail, R.id.lblNodePrimaryContact, R.id.lblDuration};
		for(int i = 0; i < fields.length; i++){
			TextView textView = (TextView)findViewById(fields[i]);
			textView.setText(textView.getText().toString() + ":");
		}

		// Initial billing visibility, based on module and permission. fillViewWithTask runs just
		// after and may change it again based on the task type and the task's billing references.
		if(dao.isCieHasModule("product") && dao.hasPermission(Permission.web_product)){
			setVisibilityBillingInfo(View.VISIBLE);
		}else{
			hideBillingInfo();
		}

		fillViewWithTask();
		if(task == null){
			showMessageDialog(R.string.errorLoad, true);
			return;
		}

		if(!isMainHR()){
			showAssistantIsReadOnly();
		}

		swipeRefreshLayout = findViewById(R.id.refreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.plive, R.color.pliveDark);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				syncTask();
			}
		});
		((ImageView)findViewById(R.id.attachmentIcon)).setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_paperclip).actionBarSize()
				.color(Utils.getDefaultColor(this)));
		((ImageView)findViewById(R.id.commentIcon)).setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_comment_o).actionBarSize()
				.color(Utils.getDefaultColor(this)));

		IntentFilter filter = new IntentFilter("android.intent.action.SYNC");
		filter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");

		// Reacts to sync broadcasts. A pending synchronous progress is carried out once the queued
		// commands have been sent. Otherwise a forced (final) sync refreshes this task.
		BroadcastReceiver br = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				String error = intent.getStringExtra("error");
				ArrayList<String> errorsUid = (ArrayList<String>) intent.getSerializableExtra("errorsUid");
				boolean isLastSyncThread = intent.getBooleanExtra("force", false);
				if(!GenericValidator.isBlankOrNull(error)){
					Toast.makeText(TaskActivity.this, error, Toast.LENGTH_LONG).show();
				}

				boolean canceled = intent.getBooleanExtra("canceled", false);
				// Runs only when a synchronous progress waits for the queue to drain, the sync was
				// not canceled, and progressSynchronous is not already running. Cancelling the
				// timer first stops the 60-second timeout from abandoning the command afterwards.
				if(progressTaskCommand != null && !canceled && !progressingSynchronous){
					if(synchronousProgressTimer != null){
						synchronousProgressTimer.cancel();
						synchronousProgressTimer.purge();
						synchronousProgressTimer = null;
					}

					// When the server rejected commands for this task, the pending progress is
					// dropped instead of being sent over a failed queue.
					if(errorsUid.contains(task.getUID())){
						Toast.makeText(TaskActivity.this, R.string.serverSideProblem, Toast.LENGTH_LONG).show();
						progressTaskCommand = null;
						return;
					}

					progressSynchronous();
				}else{
					// The "force" extra marks the last sync thread; only then is the spinner
					// stopped and this single task fetched again.
					if(isLastSyncThread){
						swipeRefreshLayout.setRefreshing(false);
						syncTask();
					}
				}
			}
		};

		// Both icons are created before setupExpandButton, which picks one of them based on the
		// auto-collapse setting.
		collapseIcon = new IconDrawable(this, FontAwesomeIcons.fa_angle_right).sizeDp(20).color(Color.BLACK);
		expandIcon = new IconDrawable(this, FontAwesomeIcons.fa_angle_down).sizeDp(20).color(Color.BLACK);
		setupExpandButton();

		registerManagedReceiver(br, filter);
		setupBroadcastReceivers();
		fixFieldsHeight();

		showTaskDuration();
	}

	/**
	 * Sets the client/node section's initial state. When the task has a node and
	 * AUTO_COLLAPSE_CLIENT is "true", the section starts collapsed. The button tag records the
	 * current state: "collapse" means rows are hidden and "expand" means they are shown.
	 */
	private void setupExpandButton(){
		ImageButton btn = findViewById(R.id.expandButton);
		btn.setEnabled(true);
		final String autoCollapse = RecordsUtils.getMobileSettingValue(this, MobileSetting.AUTO_COLLAPSE_CLIENT);

		if(task.getNodeRef() != null && "true".equals(autoCollapse)){
			btn.setImageDrawable(collapseIcon);
			btn.setTag("collapse");
			expandClientTable(false);
		}else{
			btn.setImageDrawable(expandIcon);
			btn.setTag("expand");
		}

		// Attaches the toggle listener only when the button has none yet.
		if(!btn.hasOnClickListeners()){
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					onExpandClientButtonClick((ImageButton)v);
				}
			});
		}
	}

	/**
	 * Toggles on the tag. "expand" hides the rows and becomes "collapse"; "collapse" restores them
	 * and becomes "expand". Any other tag does nothing.
	 */
	private void onExpandClientButtonClick(ImageButton btn){
		if("expand".equals(btn.getTag())){
			btn.setImageDrawable(collapseIcon);
			btn.setTag("collapse");
			expandClientTable(false);
		}else if("collapse".equals(btn.getTag())){
			btn.setImageDrawable(expandIcon);
			btn.setTag("expand");
			expandClientTable(true);
		}
	}

	/**
	 * Collapsing hides every TableRow of the client table except the client label row. Expanding
	 * does not show rows one by one; manageAddressFieldsVisibility decides which rows come back,
	 * so empty fields stay hidden.
	 */
	private void expandClientTable(Boolean expand){
		TableLayout clientTable = findViewById(R.id.clientTable);
		if(clientTable == null){
			return;
		}

		if(expand){
			manageAddressFieldsVisibility();
		}else{
			for(int i = 0; i < clientTable.getChildCount(); i++){
				View direct = clientTable.getChildAt(i);
				if(direct != null && direct instanceof TableRow){
					TableRow row = ((TableRow)direct);
					if(row.getId() != R.id.rowClientLabel){
						row.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Shows the duration row only when SHOW_DURATION is "true" and the task lasts at least one
	 * minute. For example, 59,999 ms hides the row and 60,000 ms shows it, formatted with days by
	 * Utils.formatDurationWithDays.
	 */
	private void showTaskDuration(){
		String showDuration = RecordsUtils.getMobileSettingValue(this, MobileSetting.SHOW_DURATION);
		TableRow rowDuration = findViewById(R.id.rowDuration);
		TextView txtDuration = findViewById(R.id.txtDuration);

		if(!"true".equals(showDuration) || task.getDuration() < TimeUnit.MINUTES.toMillis(1)){
			if(rowDuration != null){
				rowDuration.setVisibility(View.GONE);
			}
		}else{
			if(rowDuration != null){
				rowDuration.setVisibility(View.VISIBLE);
			}

			if(txtDuration != null){
				txtDuration.setText(String.valueOf(Utils.formatDurationWithDays(task.getDuration(), this)));
			}
		}

	}

	/**
	 * Shows the first unread high-priority comment and passes itself as the after-close callback,
	 * so comments show one after another until the store returns none.
	 */
	private void showPriorityComment(){
		List<TaskComment> list = dao.getUnreadHighPriorityTaskComments(task.getUID());
		if(list == null || list.size() == 0){
			return;
		}

		showComment(list.get(0), true, new Runnable(){
			@Override
			public void run(){
				showPriorityComment();
			}
		});
	}

	/**
	 * Warns a helper that the task is read-only for them. The "skipMessage" preference holds
	 * "checked" once the user ticks the don't-show-again box and confirms; after that the dialog
	 * is built but not shown.
	 */
	private void showAssistantIsReadOnly(){
		String msg = "NOT checked";
		SharedPreferences checkPrefs = getSharedPreferences("showAssistantIsReadOnly", Context.MODE_PRIVATE);
		msg = checkPrefs.getString("skipMessage", msg);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dont_show_again, null);
		final CheckBox checkBox = view.findViewById(R.id.skip);
		builder.setView(view);

		builder.setTitle(Utils.getTaskTxListNumber(dao, task, this));
		builder.setMessage(getString(R.string.assistantReadOnly, task.getHumanResourceRef().getLabel()));

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// The preference is written on every Ok press, so unticking the box brings the
				// warning back next time.
				String msg = "NOT checked";
				if(checkBox.isChecked()){
					msg = "checked";
				}
				SharedPreferences.Editor editor = getSharedPreferences("showAssistantIsReadOnly", Context.MODE_PRIVATE).edit();
				editor.putString("skipMessage", msg);
				editor.apply();
			}
		});

		if(!msg.equals("checked")){
			builder.show();
		}
	}

	private void hideBillingInfo(){
		setVisibilityBillingInfo(View.GONE);
	}

	/**
	 * Large layouts keep the price list and tax rows inside the main table and toggle each row.
	 * Other layouts toggle a single billingInfo block.
	 */
	private void setVisibilityBillingInfo(int visibility){
		if(isLargeLayout()){
			findViewById(R.id.rowProductPriceList).setVisibility(visibility);
			findViewById(R.id.rowTaxConfig).setVisibility(visibility);
		}else{
			findViewById(R.id.billingInfo).setVisibility(visibility);
		}
	}

	/**
	 * Re-reads the uid from the launching intent and reloads the task only when the service is
	 * bound. It also clears the new-task notification if that notification refers to this task,
	 * then refreshes the attachment and comment counts in the menu titles.
	 */
	@Override
	public void onResume(){
		super.onResume();

		txUID = getIntent().getExtras().getString("txUID");

		if(progressionServiceConnection.isBinded()){
			String txUidNotification = progressionServiceConnection.getProgressionService().getNotificationTxUid();
			if(!GenericValidator.isBlankOrNull(txUidNotification) && txUidNotification.equals(txUID)){
				progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.NEW_TASK);
			}

			fillViewWithTask();
		}

		if(menu != null){
			MenuItem menuItem = menu.findItem(R.id.attachments);
			if(task != null && task.getAttachmentRefs() != null){
				menuItem.setTitle(String.format("%s (%d)", getString(R.string.attachments),
						task.getAttachmentRefs().getRecordRef().size()));
			}

			menuItem = menu.findItem(R.id.comments);
			if(task != null && task.getTaskCommentRefs() != null){
				menuItem.setTitle(String.format("%s (%d)", getString(R.string.comments),
						task.getTaskCommentRefs().getRecordRef().size()));
			}
		}
	}

	/**
	 * Opens a new instance for the uid in the incoming intent instead of replacing this activity's
	 * task.
	 */
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		Intent newIntent = new Intent(this, TaskActivity.class);
		newIntent.putExtra("txUID", intent.getExtras().getString("txUID"));
		startActivity(newIntent);
	}

	/**
	 * The edit button appears only when the current step's logic id is below 600, the user may
	 * update tasks, and the user is the task's main resource; in every other case it is hidden.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	protected void setupActionButton(){
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(R.color.plive)}));
		fab.setImageDrawable((new IconDrawable(this, FontAwesomeIcons.fa_edit).color(Color.WHITE)));
		if(!(currentStep != null && currentStep.getLogicId() < 600 &&
				dao.hasEntityPermission("tx", CRUDPermission.update) && isMainHR())){
			fab.hide();
		}else{
			fab.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					showTaskEditActivity();
				}
			});
		}
	}

	/**
	 * Opens the print preview. With showConfirmButton true, the preview returns beforeSignature,
	 * toStep and the signature type, and the PRINT_PREVIEW result then opens the signature screen.
	 */
	private void showPrintPreviewActivity(boolean showConfirmButton, WorkflowStep progressTo, TaskSignatureType signatureType){
		Intent intent = new Intent(this, PrintPreviewActivity.class);
		intent.putExtra("task", task);
		intent.putExtra("beforeSignature", showConfirmButton);
		intent.putExtra("toStep", progressTo);
		intent.putExtra("taskSignatureType", signatureType);
		startActivityForResult(intent, PRINT_PREVIEW);
	}

	private void showTaskEditActivity(){
		Intent intent = new Intent(this, TaskEditActivity.class);
		intent.putExtra("txUID", txUID);
		startActivity(intent);
	}

	/**
	 * Reacts only to a granted camera permission, by starting the photo capture again. Other
	 * grants and denials do nothing here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults){
		if(requestCode == Progression.PERMISSION_REQUEST){
			for(int i = 0; i < permissions.length; i++){
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
					switch(permissions[i]){
						case Manifest.permission.CAMERA:
							takePhoto();
							break;
					}
				}
			}
		}
	}

	/**
	 * Without camera permission, it asks for location, storage and camera together and returns;
	 * onRequestPermissionsResult retries after a grant. With permission, the camera writes into
	 * the temp file exposed through the "<package>.provider" FileProvider authority, and the
	 * TAKE_PHOTO result reads that same file back.
	 */
	private void takePhoto(){
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
					Progression.PERMISSION_REQUEST);
			return;
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final File f = getExternalTempFile();

		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
							getApplicationContext().getPackageName() + ".provider", f));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		try{
			startActivityForResult(intent, TAKE_PHOTO);
		}catch(ActivityNotFoundException e){
			LOG.error("No camera application found");
			Toast.makeText(this, R.string.cameraProblem, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Routes the results of every screen this activity starts. A canceled result of any kind first
	 * clears the progress and auto-progress state, so a later refresh does not restart a progress
	 * the user backed out of.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_CANCELED){
			progressing = false;
			autoProgressOnScan = false;
			autoProgressOnScanSteps = null;
		}

		switch(requestCode){
			case 0:
				if(resultCode == RESULT_CANCELED){
					return;
				}
				// A result without a uid closes the activity; otherwise the returned task is kept
				// and the root view shown.
				txUID = data.getExtras().getString("txUID");
				if(GenericValidator.isBlankOrNull(txUID)){
					finish();
				}
				task = (Task)data.getExtras().getSerializable("task");
				findViewById(R.id.rootView).setVisibility(View.VISIBLE);
				break;
			case TASK_ITEM_LIST: // item list
				if(resultCode == RESULT_CANCELED){
					return;
				}
				TaskItemList list = (TaskItemList)data.getExtras().getSerializable("taskItemList");
				task.setTaskItemList(list);
				// The item list may send back auto-progress steps; the scan mode then restarts
				// with a barcode record that names the task but no scanned item.
				if(data.getExtras().containsKey("autoProgressOnScanSteps")){
					autoProgressOnScan = true;
					autoProgressOnScanSteps = (List<WorkflowStep>)data.getSerializableExtra("autoProgressOnScanSteps");
					barcodeRecord = new BarcodeRecord(task.getUID(), null);
				}
				break;
			case TAKE_PHOTO: // photo taken
				LOG.info("TAKE_PHOTO");
				// A canceled or failed capture still opens the attachment list when photos were
				// already added in this session outside a progress.
				if(resultCode != RESULT_OK){
					if(newAttachments > 0 && toStep == null){
						startAttachmentsActivity();
					}

					return;
				}
				// The task may have been removed by a sync while the camera was open; the user is
				// then sent back to the task list.
				if(dao.getTaskByUID(task.getUID()) == null){
					showMessageDialog(R.string.taskDeleted, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							LOG.error("task not found : " + task.getUID());
							openTasksList(true, false);
						}
					});
					return;
				}

				final File f = getExternalTempFile();
				// When the camera produced no file, a file picker is offered in place of the
				// preview.
				if(!f.exists()){
					Toast.makeText(this, R.string.photoProblem, Toast.LENGTH_LONG).show();
					FilePickerDialog dialog = new FilePickerDialog(this, task, getExternalFilesDir(null));
					dialog.createDialog();
					return;
				}

				try{
					Intent intent = new Intent(this, PhotoPreviewActivity.class);
					intent.putExtra("task", task);
					intent.putExtra("file", f);
					startActivityForResult(intent, PREVIEW_PHOTO);
				}catch(Exception e){
					Toast.makeText(this, R.string.photoProblem, Toast.LENGTH_LONG).show();
					FilePickerDialog dialog = new FilePickerDialog(this, task, getExternalFilesDir(null));
					dialog.createDialog();
					LOG.error("Error", e);
				}

				break;
			case PREVIEW_PHOTO: // photo preview
				// Saves the attachment locally, adds its reference to the task and queues its
				// creation on the server. While a progress waits on a photo, the photo is counted,
				// and either another capture starts or updateProgress resumes. That resume does
				// not bypass validation, but askMandatoryPhoto now passes because the count is
				// positive.
				if(resultCode == RESULT_OK){
					TaskAttachment attachment = (TaskAttachment)data.getExtras().getSerializable("attachment");
					task = (Task)data.getExtras().getSerializable("task");

					dao.saveTaskAttachment(task.getUID(), attachment);
					if(task.getAttachmentRefs() == null){
						task.setAttachmentRefs(new ArrayOfRecordRef());
					}
					task.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(attachment));

					CreateRecordCommand command = new CreateRecordCommand(attachment, RecordsUtils.createRecordRef(task));
					dao.queueCommand(this, progressionServiceConnection, command, task.getUID(), true);
					if(toStep != null){
						newAttachmentsOnProgress++;

						boolean addAnotherPhoto = data.getBooleanExtra("addAnother", false);
						if(addAnotherPhoto){
							takePhoto();
							return;
						}
						updateProgress(toStep, false, false);
					}else{
						newAttachments++;
					}
				}
				// Outside a progress, "addAnother" loops back to the camera. Once the loop ends,
				// new photos open the attachment list, and otherwise toStep is cleared.
				if(toStep == null && data != null &&
						data.getBooleanExtra("addAnother", false)){
					takePhoto();
					return;
				}
				if(newAttachments > 0 && toStep == null){
					startAttachmentsActivity();
				}else{
					toStep = null;
				}
				break;
			case ATTACHMENT: // attachments
				newAttachments = 0;
				break;
			// Stores the first returned signature reference under its type. If the signature was
			// asked for during a progress, the progress resumes with validation bypassed so the
			// same checks do not launch again.
			case TASK_SIGNATURE: // signature
				if(resultCode == RESULT_CANCELED){
					return;
				}
				ArrayList<RecordRef> signatureRefs = (ArrayList<RecordRef>)data.getSerializableExtra("signatureRefs");
				TaskSignatureType taskSignatureType = (TaskSignatureType)data.getSerializableExtra("signatureType");
				task.setSignatureRef(signatureRefs.get(0), taskSignatureType);
				WorkflowStep progressStep = (WorkflowStep)data.getExtras().getSerializable("toStep");
				if(progressStep != null){
					updateProgress(progressStep, true, false);
				}
				fillViewWithTask();
				break;
			case MANDATORY_FIELDS: // mandatory fields
				if(resultCode == RESULT_CANCELED){
					return;
				}
				// The mandatory-fields screen returns the edited task in a one-element list; the
				// progress then resumes with validation bypassed, as in the signature case.
				ArrayList<Task> tasks = (ArrayList<Task>)data.getExtras().getSerializable("tasks");
				if(tasks != null && !tasks.isEmpty()){
					task = tasks.get(0);
				}
				if(resultCode != RESULT_CANCELED){
					progressStep = (WorkflowStep)data.getExtras().getSerializable("toStep");
					if(progressStep != null){
						updateProgress(progressStep, true, false);
					}
					fillViewWithTask();
				}
				break;
			// Only a preview opened before a signature continues to the signature screen, with the
			// same target step and signature type.
			case PRINT_PREVIEW: // print preview
				if(resultCode == RESULT_CANCELED){
					return;
				}
				boolean beforeSignature = data.getExtras().getBoolean("beforeSignature", false);
				WorkflowStep nextStep = (WorkflowStep)data.getExtras().getSerializable("toStep");
				TaskSignatureType taskSignatureType1 = (TaskSignatureType)data.getExtras().getSerializable("taskSignatureType");
				if(beforeSignature){
					showTaskSignatureActivity(nextStep, taskSignatureType1);
				}
				break;
		}
	}

	/**
	 * Loads the task and current step when needed, then sets each item's icon and visibility from
	 * module, permission and logic-id rules. It returns false, and so shows no menu, when the task
	 * no longer exists.
	 */
	@SuppressLint("RestrictedApi")
	public boolean onCreateOptionsMenu(Menu optionsMenu){
		super.onCreateOptionsMenu(optionsMenu);
		menu = optionsMenu;

		if(task == null){
			task = dao.getTaskByUID(txUID);
		}
		if(task == null){
			LOG.error("task not found : " + txUID);
			showMessageDialog(R.string.taskDeleted, true);
			return false;
		}

		if(currentStep == null){
			currentStep = (WorkflowStep)dao.get(task.getCurrentState().getWorkflowStepRef());
		}

		setupAttachmentsMenuItem();
		setupCommentsMenuItem();

		MenuItem menuItem = menu.findItem(R.id.sync);
		menuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_refresh).actionBarSize()
				.color(Color.WHITE));

		photoMenuItem = menu.findItem(R.id.photo);
		photoMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_camera).actionBarSize()
				.color(Color.WHITE));
		setPhotoMenuVisibility();

		itemsMenuItem = menu.findItem(R.id.itemList);
		itemsMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_shopping_cart).actionBarSize().color(Color.WHITE));
		setItemListMenuVisibility();

		MenuItem timesheetItem = menu.findItem(R.id.timesheet);
		timesheetItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_clock_o).actionBarSize().color(Color.WHITE));
		timesheetItem.setVisible(isTimesheetModuleActive());

		printPreviewMenuItem = menu.findItem(R.id.printPreview);
		printPreviewMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_print).actionBarSize()
				.color(Color.WHITE));
		// When PRINT_ONLY_WHEN_COMPLETED is "false", print preview is always available; otherwise
		// it appears only from logic id 600. It is pinned to the action bar only when the
		// timesheet item is hidden.
		String isStepReachable =
				RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.PRINT_ONLY_WHEN_COMPLETED);
		printPreviewMenuItem.setVisible("false".equals(isStepReachable) || currentStep.getLogicId() >= 600);
		if(!timesheetItem.isVisible()){
			printPreviewMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}else{
			printPreviewMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		resourcesMenuItem = menu.findItem(R.id.resources);
		resourcesMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_gear).actionBarSize().color(Color.WHITE));
		setResourcesMenuVisibility();

		signatureMenuItem = menu.findItem(R.id.signature);
		signatureMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_pencil).actionBarSize().color(Color.WHITE));
		signatureMenuItem.setVisible(isButtonSignatureVisible(TaskSignatureType.CLIENT));

		signatureHRMenuItem = menu.findItem(R.id.signatureHR);
		signatureHRMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_pencil).actionBarSize().color(Color.WHITE));
		signatureHRMenuItem.setVisible(isButtonSignatureVisible(TaskSignatureType.HUMAN_RESOURCE));
		// The HR signature title uses the resource type's label in lowercase, or the generic
		// human-resource string when the type cannot be found.
		if(signatureHRMenuItem.isVisible()){
			RecordRef hrTypeRef = humanResource != null ? humanResource.getTypeRef() : null;
			HumanResourceType hrType = (HumanResourceType)dao.get(hrTypeRef);
			if(hrType == null){
				LOG.error("no type for hr : " + humanResource);
			}
			String hrTypeRefLabel = (hrType != null ? hrType.getLabel() :
					getText(R.string.humanResource).toString()).toLowerCase(Locale.FRENCH);
			String title = getText(R.string.signature) + " " + hrTypeRefLabel;
			signatureHRMenuItem.setTitle(title);
		}

		signatureOtherMenuItem = menu.findItem(R.id.signatureOther);
		signatureOtherMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_pencil).actionBarSize().color(Color.WHITE));
		signatureOtherMenuItem.setVisible(isButtonSignatureVisible(TaskSignatureType.OTHER));
		signatureOtherMenuItem.setTitle(getText(R.string.signatureOther));

		return true;
	}

	/**
	 * The photo item needs the photo module, a camera, a current step with a logic id below 600,
	 * attachment-create permission and the main resource role.
	 */
	protected void setPhotoMenuVisibility(){
		if(photoMenuItem != null){
			photoMenuItem.setVisible(dao.isCieHasModule("photo") && task != null &&
					getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
					currentStep != null && (currentStep.getLogicId() < 600 &&
							dao.hasEntityPermission("txattachment",
									CRUDPermission.create) && isMainHR()));
		}
	}

	/**
	 * Visible signature entries need the signature module, create permission and the main resource
	 * role. Two cases then allow it. Below 600, SIGN_ONLY_WHEN_COMPLETED must be "false". From 600
	 * up to 999, the task must not yet have a signature of that type. For example, at step 700
	 * with a client signature already stored, the client entry is hidden while the HR and other
	 * entries can still appear.
	 */
	private boolean isButtonSignatureVisible(TaskSignatureType signatureType){
		if(!dao.isCieHasModule("signature")){
			return false;
		}else{
			return task != null && currentStep != null && dao.hasEntityPermission("TXSignature",
					CRUDPermission.create) && isMainHR() &&
				((currentStep.getLogicId() < 600 && "false".equals(
				RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.SIGN_ONLY_WHEN_COMPLETED))) ||
					(currentStep.getLogicId() >= 600 && currentStep.getLogicId() < 1000 &&
							task.getSignatureRef(signatureType) == null));
		}
	}

	/**
	 * Resources can be added below logic id 600. From 600 on, the item stays only when the task
	 * already lists resources.
	 */
	private void setResourcesMenuVisibility(){
		if(resourcesMenuItem != null){
			resourcesMenuItem.setVisible(task != null && dao.isCieHasModule("material") &&
				dao.hasEntityPermission("Resource", CRUDPermission.read) &&
					(currentStep != null && (currentStep.getLogicId() < 600 ||
							task.getResourceRefs() != null && task.getResourceRefs().getRecordRef() != null &&
									!task.getResourceRefs().getRecordRef().isEmpty())));
		}
	}

	/**
	 * The item list opens freely below 600. From 600 on it needs at least one stored item, so a
	 * task with no items has no way into its empty list.
	 */
	private void setItemListMenuVisibility(){
		if(itemsMenuItem != null){
			itemsMenuItem.setVisible(task != null &&
				dao.hasPermission(Permission.web_product) &&
				dao.isCieHasModule("product") &&
				dao.hasEntityPermission("ItemList", CRUDPermission.read) &&
					(currentStep != null &&
							(currentStep.getLogicId() < 600 || this.currentStep.getLogicId() >= 600 &&
				dao.getTaskItemsCount(RecordsUtils.createRecordRef(task)) > 0)));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == R.id.sync){
			syncTask();
			return true;
		}else if(item.getItemId() == R.id.attachments){
			startAttachmentsActivity();
			return true;
		}else if(item.getItemId() == R.id.comments){
			startCommentsActivity();
			return true;
		}else if(item.getItemId() == R.id.photo){
			takePhoto();
			return true;
		}else if(item.getItemId() == R.id.itemList){
			Intent intent = new Intent(this, TaskItemListActivity.class);
			intent.putExtra("task", task);
			intent.putExtra("taskType", taskType);
			startActivityForResult(intent, TASK_ITEM_LIST);
			return true;
		}else if(item.getItemId() == R.id.printPreview){
			showPrintPreviewActivity(false, null, null);
			return true;
		}else if(item.getItemId() == R.id.resources){
			Intent intent = new Intent(this, EquipmentListActivity.class);
			intent.putExtra("task", task);
			intent.putExtra("currentStep", currentStep);
			startActivityForResult(intent, TASK_RESOURCES);
			return true;
		}else if(item.getItemId() == R.id.signature){
			// SHOW_PRINT_PREVIEW_ON_SIGN set to "true" (in any case) shows the document before
			// signing. None of the three signature entries has a target step, so signing from the
			// menu does not move the workflow.
			String showPrintPreviewOnSign =
					RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.SHOW_PRINT_PREVIEW_ON_SIGN);
			if("true".equalsIgnoreCase(showPrintPreviewOnSign)){
				showPrintPreviewActivity(true, null, TaskSignatureType.CLIENT);
			}else{
				showTaskSignatureActivity(null, TaskSignatureType.CLIENT);
			}
			return true;
		}else if(item.getItemId() == R.id.signatureHR){
			String showPrintPreviewOnSign =
					RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.SHOW_PRINT_PREVIEW_ON_SIGN);
			if("true".equalsIgnoreCase(showPrintPreviewOnSign)){
				showPrintPreviewActivity(true, null, TaskSignatureType.HUMAN_RESOURCE);
			}else{
				showTaskSignatureActivity(null, TaskSignatureType.HUMAN_RESOURCE);
			}
			return true;
		}else if(item.getItemId() == R.id.signatureOther){
			String showPrintPreviewOnSign =
					RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.SHOW_PRINT_PREVIEW_ON_SIGN);
			if("true".equalsIgnoreCase(showPrintPreviewOnSign)){
				showPrintPreviewActivity(true, null, TaskSignatureType.OTHER);
			}else{
				showTaskSignatureActivity(null, TaskSignatureType.OTHER);
			}
			return true;
		}else if(item.getItemId() == R.id.timesheet){
			Intent timesheetIntent = new Intent(this, TaskTimesheetActivity.class);
			timesheetIntent.putExtra("taskUid", task.getUID());
			startActivity(timesheetIntent);
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public int getMenuId(){
		return R.menu.task;
	}

	/**
	 * Loads the current step if needed, because the attachment screen receives its logic id.
	 */
	private void startAttachmentsActivity(){
		Intent intent = new Intent(this, TaskAttachmentsActivity.class);
		intent.putExtra("task", task);
		if(currentStep == null){
			currentStep = (WorkflowStep)dao.get(task.getCurrentState().getWorkflowStepRef());
		}
		intent.putExtra("logicId", currentStep.getLogicId());
		startActivityForResult(intent, ATTACHMENT);
	}

	private void startCommentsActivity(){
		Intent intent = new Intent(this, TaskCommentsActivity.class);
		intent.putExtra("taskUID", task.getUID());
		startActivityForResult(intent, COMMENT);
	}

	/**
	 * Fetches this task from the server on a background thread and refreshes the screen
	 * afterwards. Without network it only stops the spinner. Connection status is set to 1 on
	 * success, 2 on error and 3 on an invalid session.
	 */
	private void syncTask(){
		final SwipeRefreshLayout swipeRefresh = findViewById(R.id.refreshLayout);

		boolean hasNetwork =
				ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null);
		if(!hasNetwork){
			swipeRefresh.setRefreshing(false);

			return;
		}

		swipeRefresh.setRefreshing(true);

		Utils.run(new Runnable(){
			@Override
			public void run(){
				boolean synced = false;
				try{
					progressionServiceConnection.getProgressionService().runCommand(
							new GetRecordCommand(RecordsUtils.createRecordRef(task), true, true));
					SyncStatus.getInstance(TaskActivity.this).setConnectionStatusId(1);
					synced = true;
				}catch(ProgressionWebServiceFault fault){
					// An invalid session is handed to the service's session handling instead of
					// being shown as a web-service error.
					if(fault.getFaultInfo().getType() == FaultType.INVALID_SESSION){
						SyncStatus.getInstance(TaskActivity.this).setConnectionStatusId(3);
						progressionServiceConnection.getProgressionService().manageInvalidSession();
					}else{
						LOG.error("Problem fetching task", fault);
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								SyncStatus.getInstance(TaskActivity.this).setConnectionStatusId(2);
								Toast.makeText(TaskActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
							}
						});
					}
				}catch(Exception e){
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							swipeRefresh.setRefreshing(false);

							SyncStatus.getInstance(TaskActivity.this).setConnectionStatusId(2);
							Toast.makeText(TaskActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
						}
					});
					LOG.error("Problem fetching task", e);
					return;
				}finally{
					final boolean showCompleted = synced;
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							fillViewWithTask();
							setupAttachmentsMenuItem();
							setupCommentsMenuItem();

							swipeRefresh.setRefreshing(false);
							if(showCompleted){
								Toast.makeText(TaskActivity.this, R.string.syncCompleted, Toast.LENGTH_LONG).show();
							}

						}
					});
				}
			}
		});
	}

	/**
	 * Runs a full task sync through the service, showing the spinner first. If the service is not
	 * bound yet, the work is given to bindToContext together with the binding request.
	 */
	private void syncTasks(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				SwipeRefreshLayout swipeRefresh = findViewById(R.id.refreshLayout);
				swipeRefresh.setRefreshing(true);
			}
		});

		Runnable r = new Runnable(){
			public void run(){
				try{
					progressionServiceConnection.getProgressionService().fireSyncTasks(true);
					SyncStatus.getInstance(TaskActivity.this).setConnectionStatusId(1);
				}catch(final Exception e){
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							SyncStatus.getInstance(TaskActivity.this).setConnectionStatusId(2);
							Toast.makeText(TaskActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
						}
					});
					LOG.error("Problem fetching tasks", e);
				}
			}
		};

		if(progressionServiceConnection.isBinded() && progressionServiceConnection.getProgressionService() != null){
			Utils.run(r);
		}else{
			progressionServiceConnection.bindToContext(this, r, null);
		}
	}

	/**
	 * Returns false after opening the mandatory-fields screen, and true when the progress may go
	 * on. It checks the static task fields first, then the type's other properties, and finally
	 * the task items. Each check concerns only configurations whose mandatory logic ids contain
	 * the target step's logic id.
	 */
	private boolean askMandatoryFieldsForProgress(WorkflowStep toStep){
		boolean shouldAsk = false;
		PropertyConfigurations propertyConfigurations = RecordsUtils.getPropertyConfigurations(taskType);
		if(propertyConfigurations != null && propertyConfigurations.getPropertyConfigurations() != null &&
				!propertyConfigurations.getPropertyConfigurations().getProperty().isEmpty()){
			// Each TX_STATIC_FIELDS row gives a configuration name at index 1 and the task
			// property to read at index 3. When FORCE_MANDATORY_PROGRESS is "true", the screen
			// opens even if the value is already filled.
			for(int i = 0; i < TX_STATIC_FIELDS.length; i++){
				PropertyConfiguration propertyConfiguration =
						RecordsUtils.getPropertyConfiguration(propertyConfigurations, (String)TX_STATIC_FIELDS[i][1]);
				if(propertyConfiguration == null){
					continue;
				}
				List<Integer> mandatoryInLogicIds = null;
				if(propertyConfiguration.getMandatoryInLogicIds() != null){
					mandatoryInLogicIds = propertyConfiguration.getMandatoryInLogicIds().getValue();
				}
				if(mandatoryInLogicIds != null && mandatoryInLogicIds.contains(toStep.getLogicId()) &&
						!shouldMandatoryFieldBeSkipped(taskType, (String)TX_STATIC_FIELDS[i][1], EditMode.UPDATE)){
					shouldAsk = "true".equals(RecordsUtils.getMobileSettingValue(dao.getProfile(false),
							MobileSetting.FORCE_MANDATORY_PROGRESS));
					shouldAsk = shouldAsk || task.getPropertyValue((String)TX_STATIC_FIELDS[i][3]) == null
							|| GenericValidator.isBlankOrNull(String.valueOf(task.getPropertyValue((String)TX_STATIC_FIELDS[i][3])));
					if(shouldAsk){
						showMandatoryFieldsActivity(toStep);
						return false;
					}
				}
			}

			Iterable<Property> properties = propertyConfigurations.getPropertyConfigurations().getProperty();
			for(Property property : properties){
				PropertyConfiguration configuration = (PropertyConfiguration)property.getValue();
				String propertyName = property.getName();

				List<Integer> mandatoryInLogicIds = null;
				if(configuration.getMandatoryInLogicIds() != null){
					mandatoryInLogicIds = configuration.getMandatoryInLogicIds().getValue();
				}
				// Skips "tx." and "item." configurations, which have their own handling, and
				// anything not mandatory at the target step. It also skips "__SIGNATURE__" when
				// the task has no signature.
				if(propertyName.startsWith("tx.") || propertyName.startsWith("item.")// DO NOT TREAT SPECIAL PROPERTY CONFIGS
						|| !(mandatoryInLogicIds != null && mandatoryInLogicIds.contains(Integer.valueOf(toStep.getLogicId()))) ||
						(propertyName.equals("__SIGNATURE__") && task.getSignatureRef() == null)){ // CHECK ONLY MANDATORY PROPERTIES
					continue;
				}
				String propertyValue = (String)RecordsUtils.getPropertyValue(task, propertyName);
				shouldAsk = "true".equals(RecordsUtils.getMobileSettingValue(dao.getProfile(false),
						MobileSetting.FORCE_MANDATORY_PROGRESS));

				// A plain name counts only when its property group links to another entity. A
				// dotted name needs a known definition, and both it and its group must be
				// READ_WRITE, so that the user can fill it in on the mandatory screen.
				if(shouldAsk || GenericValidator.isBlankOrNull(propertyValue)){ // VALUE NOT FOUND
					if(!propertyName.contains(".")){
						PropertyGroup propertyGroup = RecordsUtils.getPropertyGroupByPropName(taskType, propertyName);
						if(propertyGroup != null && !GenericValidator.isBlankOrNull(propertyGroup.getEntityName())){ // VALUE HAS RELATIONS
							// SHOW MANDATORY ACTIVITY
							showMandatoryFieldsActivity(toStep);
							return false;
						}
					}else{
						PropertyDefinition propertyDefinition = RecordsUtils.getPropertyDefinitionByName(taskType, propertyName);
						if(propertyDefinition == null){
							continue;
						}
						PropertyGroup propertyGroup1 = RecordsUtils.getPropertyGroupByPropName(taskType, propertyName);
						if(propertyGroup1 == null || !propertyGroup1.getVisibility().equals(Visibility.READ_WRITE) ||
								!propertyDefinition.getVisibility().equals(Visibility.READ_WRITE)){
							continue;
						}

						showMandatoryFieldsActivity(toStep);
						return false;
					}
				}
			}
		}
		return getTaskItemMandatoryFieldsForProgress(toStep);
	}

	/**
	 * Returns false after starting the camera because a photo is mandatory at the target step.
	 * Photos already taken during this progress, or a missing photo module, let it pass. toStep is
	 * stored before the check so the photo result knows which step to resume.
	 */
	private boolean askMandatoryPhoto(WorkflowStep toStep){
		if(newAttachmentsOnProgress > 0){
			return true;
		}

		if(!dao.isCieHasModule("photo")){
			return true;
		}
		this.toStep = toStep;

		PropertyConfigurations propertyConfigurations = RecordsUtils.getPropertyConfigurations(taskType);
		PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(propertyConfigurations,
				"__PHOTO__");
		if(propertyConfiguration != null){
			List<Integer> mandatoryInLogicIds = null;
			if(propertyConfiguration.getMandatoryInLogicIds() != null){
				mandatoryInLogicIds = propertyConfiguration.getMandatoryInLogicIds().getValue();
			}
			if(mandatoryInLogicIds != null && mandatoryInLogicIds.contains(toStep.getLogicId())){
				// Photo mandatory, go take photo
				Toast.makeText(this, R.string.mandatoryPhoto, Toast.LENGTH_LONG).show();
				takePhoto();
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the configuration object, its property map, or the map's list is missing or empty.
	 */
	private boolean propConfPropEmpty(PropertyConfigurations pc){
		if(pc == null){
			return true;
		}
		if(pc.getPropertyConfigurations() == null){
			return true;
		}
		if(pc.getPropertyConfigurations().getProperty().isEmpty()){
			return true;
		}
		return false;
	}

	/**
	 * Checks client, then HR, then other signatures. The first mandatory, unsigned type opens its
	 * flow and stops the progress; the flow's result resumes the progress, and the next type is
	 * checked then.
	 */
	private boolean askMandatorySignature(WorkflowStep toStep){
		if(!dao.isCieHasModule("signature")){ // skip check
			return true;
		}

		PropertyConfigurations pc = RecordsUtils.getPropertyConfigurations(taskType);

		if(propConfPropEmpty(pc)){
			return true;
		}else if(showMandatorySignature(toStep, pc, TaskSignatureType.CLIENT)){
			return false;
		}else if(showMandatorySignature(toStep, pc, TaskSignatureType.HUMAN_RESOURCE)){
			return false;
		}else if(showMandatorySignature(toStep, pc, TaskSignatureType.OTHER)){
			return false;
		}

		return true;
	}

	/**
	 * Returns true when it opened a signature or preview screen. It returns false for an already
	 * signed type, a type without a configuration name, a type that is not mandatory at this step,
	 * or a task marked to override mandatory signatures.
	 */
	private boolean showMandatorySignature(WorkflowStep toStep, PropertyConfigurations pc, TaskSignatureType type){
		if(task.getSignatureRef(type) != null){ // task already signed
			return false;
		}
		String name;
		switch(type){
			case CLIENT:
				name = "__SIGNATURE__";
				break;
			case OTHER:
				name = "__SIGNATURE_OTHER__";
				break;
			case HUMAN_RESOURCE:
				name = "__SIGNATURE_HR__";
				break;
			default:
				return false;
		}
		PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(pc, name);
		if(propertyConfiguration != null){
			List<Integer> mandatoryInLogicIds = null;
			if(propertyConfiguration.getMandatoryInLogicIds() != null){
				mandatoryInLogicIds = propertyConfiguration.getMandatoryInLogicIds().getValue();
			}
			if(mandatoryInLogicIds != null && mandatoryInLogicIds.contains(toStep.getLogicId())){
				if(isOverrideMandatorySignature(task)){
					return false;
				}
				String showPrintPreviewOnSign =
						RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.SHOW_PRINT_PREVIEW_ON_SIGN);
				// The preview path for a target of 600 or more processes and bills time entries
				// first, so the previewed document already shows the billed items.
				if("true".equalsIgnoreCase(showPrintPreviewOnSign)){
					if(toStep.getLogicId() >= 600){
						TimesheetUtils.getInstance().onProgressProcessTimeEntries(this, progressionServiceConnection, task, toStep,
								new Date(System.currentTimeMillis()));
						billTimeEntriesOnProgress(toStep);
					}
					showPrintPreviewActivity(true, toStep, type);
				}else{
					showTaskSignatureActivity(toStep, type);
				}
				return true;
			}
		}
		return false;
	}

	private void showMandatoryFieldsActivity(WorkflowStep toStep){ // PROPERTY IS MANDATORY BUT MISSING
		Intent intent = new Intent(this, MandatoryFieldsActivity.class);
		ArrayList<Task> tasks = new ArrayList<>();
		tasks.add(task);
		intent.putExtra("tasks", tasks);
		intent.putExtra("toStep", toStep);
		startActivityForResult(intent, MANDATORY_FIELDS);
	}

	private void showTaskSignatureActivity(WorkflowStep toStep, TaskSignatureType type){
		Intent intent = new Intent(this, TaskSignatureActivity.class);
		ArrayList<RecordRef> taskRefs = new ArrayList<>();
		taskRefs.add(RecordsUtils.createRecordRef(task));
		intent.putExtra("taskRefs", taskRefs);
		intent.putExtra("toStep", toStep);
		intent.putExtra("signatureType", type);
		startActivityForResult(intent, TASK_SIGNATURE);
	}

	/**
	 * Same rule as the task-level check, applied to each item through its own item type's
	 * configurations. An empty value opens the mandatory screen when a plain name has a
	 * related-entity group or a dotted name has a definition.
	 */
	private boolean getTaskItemMandatoryFieldsForProgress(WorkflowStep toStep){
		boolean shouldAsk = false;
		TaskItemList taskItemList = dao.getTaskItemList(RecordsUtils.createRecordRef(task));
		if(taskItemList != null && taskItemList.getTaskItems() != null){
			List<Record> taskItems = taskItemList.getTaskItems().getRecord();
			for(Record record : taskItems){
				TaskItem ti = (TaskItem)record;
				PropertyConfigurations propertyConfigurations =
						RecordsUtils.getPropertyConfigurations((TaskItemType)dao.get(ti.getTaskItemTypeRef()));
				if(propertyConfigurations == null){
					continue;
				}
				Iterable<Property> properties = propertyConfigurations.getPropertyConfigurations().getProperty();
				for(Property property : properties){
					PropertyConfiguration configuration = (PropertyConfiguration)property.getValue();
					String propertyName = property.getName();
					List<Integer> mandatoryInLogicIds = null;
					if(configuration.getMandatoryInLogicIds() != null){
						mandatoryInLogicIds = configuration.getMandatoryInLogicIds().getValue();
					}
					if(!(mandatoryInLogicIds != null && mandatoryInLogicIds.contains(toStep.getLogicId()))){
						continue; // not mandatory
					}
					String propertyValue = (String)RecordsUtils.getPropertyValue(ti, propertyName);
					shouldAsk = GenericValidator.isBlankOrNull(propertyValue);
					if(!shouldAsk){
						continue;
					}
					// VALUE NOT FOUND
					TaskItemType tit = (TaskItemType)dao.get(ti.getTaskItemTypeRef());
					if(propertyName.indexOf(".") == -1){
						PropertyGroup propertyGroup = RecordsUtils.getPropertyGroupByPropName(tit, propertyName);
						if(propertyGroup == null || GenericValidator.isBlankOrNull(propertyGroup.getEntityName())){
							continue;
						}
						// VALUE HAS RELATIONS
						// SHOW MANDATORY ACTIVITY
						showMandatoryFieldsActivity(toStep);
						return false;
					}else{
						PropertyDefinition propertyDefinition = RecordsUtils.getPropertyDefinitionByName(tit, propertyName);
						if(propertyDefinition != null){
							showMandatoryFieldsActivity(toStep);
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Marks the progress as started. A target from 600 to 999 on a quantity-confirm type asks for
	 * confirmation when some items are still unconfirmed; "no" ends the progress there.
	 */
	private void validateQuantityConfirmedAndProgress(final WorkflowStep toStep){
		progressing = true;
		if(toStep != null && toStep.getLogicId() >= 600 && toStep.getLogicId() < 1000 && taskType.isQuantityConfirm()){
			boolean isTaskCompletelyConfirmed = dao.isAllItemsConfirmed(RecordsUtils.createRecordRef(task));
			if(!isTaskCompletelyConfirmed){
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int btn){
						switch(btn){
							case DialogInterface.BUTTON_POSITIVE:
								askValidateHelperTimeSheet(toStep, false, false);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								progressing = false;
								break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.progressItemConfirm);
				builder.setPositiveButton(R.string.yes, dialogClickListener);
				builder.setNegativeButton(R.string.no, dialogClickListener);
				builder.show();
			}else{
				askValidateHelperTimeSheet(toStep, false, false);
			}
		}else{
			askValidateHelperTimeSheet(toStep, false, false);
		}
	}

	/**
	 * For a target of 600 or more on a task with helpers and the timesheet module, asks the user
	 * to check the helpers' timesheets; only "continue" goes on.
	 */
	private void askValidateHelperTimeSheet(final WorkflowStep toStep, final boolean bypassValidation,
			final boolean bypassPaymentRequired){
		if(toStep.getLogicId() >= 600 && task.getHelpersRefs() != null && !task.getHelpersRefs().getRecordRef().isEmpty()
				&& isTimesheetModuleActive()){
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int btn){
					if(btn == DialogInterface.BUTTON_POSITIVE){
						updateProgress(toStep, bypassValidation, bypassPaymentRequired);
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.validateHelperTimesheet);
			builder.setPositiveButton(R.string._continue, dialogClickListener);
			builder.setNegativeButton(R.string.cancel, dialogClickListener);
			builder.show();
		}else{
			updateProgress(toStep, bypassValidation, bypassPaymentRequired);
		}
	}

	/**
	 * Runs the checks before a step change, then applies it. Synchronous steps call the server
	 * right away. Others are saved locally and queued. Each check that fails either shows a
	 * message or opens a screen whose result calls back in here.
	 */
	private void updateProgress(final WorkflowStep toStep, final boolean bypassValidation,
			boolean bypassPaymentRequired){
		// The network is checked up front for synchronous steps, so the user is not taken through
		// photo or signature screens that would then fail.
		if(toStep.isSynchronous()){
			if(!isNetworkAvailable(this, false, R.string.noNetwork, null)){
				showMessageDialog(R.string.progressNoNetwork, false);
				return;
			}
		}

		final Date now = new Date(System.currentTimeMillis());

		if(!bypassValidation){
			PropertyConfigurations propertyConfigurations = RecordsUtils.getPropertyConfigurations(taskType);
			PropertyConfiguration propertyConfiguration =
					RecordsUtils.getPropertyConfiguration(propertyConfigurations, "__ITEM__");

			// Items mandatory at the target step with none stored: once the message is closed, the
			// item list opens and the progress stops there.
			if(propertyConfiguration != null){
				List<Integer> mandatoryInLogicIds = null;
				if(propertyConfiguration.getMandatoryInLogicIds() != null){
					mandatoryInLogicIds = propertyConfiguration.getMandatoryInLogicIds().getValue();
				}

				if(mandatoryInLogicIds != null && mandatoryInLogicIds.contains(toStep.getLogicId()) &&
						dao.getTaskItemsCount(RecordsUtils.createRecordRef(task)) == 0){ // items are mandatory and empty
					showMessageDialog(getString(R.string.itemMandatory) + ".", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){ // AFFICHER BON DE TRAVAIL AVEC LISTE ARTICLES OUVERTE
							Intent intent = new Intent(TaskActivity.this, TaskItemListActivity.class);
							intent.putExtra("task", task);
							intent.putExtra("taskType", taskType);
							startActivityForResult(intent, TASK_ITEM_LIST);
						}
					});
					return;
				}
			}

			PropertyConfiguration propertyConfigurationAtt =
					RecordsUtils.getPropertyConfiguration(propertyConfigurations, "__ATTACHMENT__");

			if(propertyConfigurationAtt != null && dao.isCieHasModule("photo")){

				List<Integer> mandatoryInLogicIds = null;
				if(propertyConfigurationAtt.getMandatoryInLogicIds() != null){
					mandatoryInLogicIds = propertyConfigurationAtt.getMandatoryInLogicIds().getValue();
				}

				if(mandatoryInLogicIds != null && mandatoryInLogicIds.contains(toStep.getLogicId()) &&
						dao.getTaskAttachmentsCount(RecordsUtils.createRecordRef(task)) == 0){ // attachments are mandatory and empty
					showMessageDialog(getString(R.string.attachmentMandatory) + ".", false);
					return;
				}
			}
		}

		// Because of how the conditions group, a true bypassValidation skips the photo and field
		// checks, but the signature check still runs.
		if(!bypassValidation && (!askMandatoryPhoto(toStep) || !askMandatoryFieldsForProgress(toStep)) ||
		!askMandatorySignature(toStep)){
			return;  // AVANT LA FACTURATION
		}

		// With dispatch permission, a move to logic id 200 opens the web dispatch form for this
		// task and leaves the local state unchanged.
		if(toStep.getLogicId() == 200 && dao.hasPermission(Permission.web_dispatch)){
			displayBrowser("dispatch/form", "txId=" + task.getId());
			return;
		}

		// The in-memory task takes the new step before either path below, so the command and any
		// billing see the target step.
		task.getCurrentState().getWorkflowStepRef().setId(toStep.getId());
		task.getCurrentState().getWorkflowStepRef().setLabel(toStep.getStatusLabel());

		if(toStep.isSynchronous()){
			// verifier si connection internet
			boolean hasNetwork =
					isNetworkAvailable(this, false, R.string.noNetwork, null);
			if(!hasNetwork){
				showMessageDialog(R.string.progressNoNetwork, false);
				return;
			}
			TimeEntry readyToAddTE =
					TimesheetUtils.getInstance().onProgressProcessTimeEntries(this, progressionServiceConnection, task, toStep, now);
			billTimeEntriesOnProgress(toStep);

			progressTaskCommand =
					new ProgressTaskCommand(toStep.getId(), RecordsUtils.createRecordRef(task), now, GpsService.getLastLocation(),
							readyToAddTE);

			// When commands for this task are still queued, the progress waits until a sync has
			// sent them, so the server gets them in order.
			if(!dao.hasCommandEntry(task.getUID())){
				progressSynchronous();
			}else{
				fireTimedSyncThread();
			}
		}else{
			// The non-synchronous path updates the local state first and queues the progress
			// command with the current position and the ready time entry.
			currentStep = toStep;
			task.getCurrentState().setDatetime(now);
			dao.updateTaskState(task);

			TimeEntry readyToAddTE =
					TimesheetUtils.getInstance().onProgressProcessTimeEntries(this, progressionServiceConnection, task, toStep, now);
			billTimeEntriesOnProgress(toStep);

			dao.queueCommand(this, progressionServiceConnection,
					new ProgressTaskCommand(toStep.getId(), RecordsUtils.createRecordRef(RecordType.TASK, task.getId(), task.getUID()),
							now, GpsService.getLastLocation(), readyToAddTE), task.getUID(), true);

			progressing = false;
			newAttachmentsOnProgress = 0;
			showStatus();
			// Logic id 1000 removes the task from the store and closes. From 600 on the activity
			// closes unless STAY_IN_TASK_WHEN_COMPLETED is "true", and an auto-progress from a
			// scan always closes.
			if(currentStep.getLogicId() == 1000){
				dao.remove(RecordsUtils.createRecordRef(task));
				finish();
			}
			if(currentStep.getLogicId() >= 600 && !RecordsUtils.getMobileSettingValue(dao.getProfile(false),
					MobileSetting.STAY_IN_TASK_WHEN_COMPLETED).equals("true")){
				finish();
			}
			if(autoProgressOnScan){
				finish();
			}
		}
	}

	/**
	 * Waits for the queued commands to be sent before the synchronous progress. The sync broadcast
	 * receiver cancels the timer and runs the command. If no such broadcast comes within 60
	 * seconds, the timer drops the pending command, closes the dialog and reports a server
	 * problem.
	 */
	private void fireTimedSyncThread(){
		synchronousProgressTimer = new Timer();
		showOrUpdateProgressDialog(getString(R.string.pleaseWait), false);

		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				TimerTask timerTask = new TimerTask(){
					@Override
					public void run(){
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								swipeRefreshLayout.setRefreshing(false);
								progressTaskCommand = null;
								progressDialog.dismiss();
								runOnUiThread(new Runnable(){
									@Override
									public void run(){
										Toast.makeText(TaskActivity.this, R.string.serverSideProblem, Toast.LENGTH_LONG).show();
									}
								});
								synchronousProgressTimer = null;
							}
						});
					}
				};
				synchronousProgressTimer.schedule(timerTask, 60000L); // 60 seconds

				progressionServiceConnection.getProgressionService().fireSyncTasks(false);
			}
		});
	}

	/**
	 * Reuses a dialog that is already showing, so this and fireTimedSyncThread do not stack two
	 * dialogs.
	 */
	private void showOrUpdateProgressDialog(String message, boolean cancelable){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.setMessage(message);
			progressDialog.setCancelable(cancelable);
		}else{
			progressDialog = ProgressDialog.show(TaskActivity.this, "", message, true, cancelable);
		}
	}

	/**
	 * Sends the pending progress command directly to the server. Running syncs are canceled first
	 * so the command is not sent twice. After the command succeeds, the current step and state
	 * time come from the command, the task is fetched again, and the screen refreshes or closes.
	 */
	private void progressSynchronous(){
		progressingSynchronous = true;
		showOrUpdateProgressDialog(getString(R.string.pleaseWait), false);
		LOG.debug("Cancel Sync thread");
		progressionServiceConnection.getProgressionService().cancelSync();

		Utils.run(new Runnable(){
			@Override
			public void run(){
				try{
					if(progressionServiceConnection != null && progressionServiceConnection.getProgressionService() != null){
						try{
							progressionServiceConnection.getProgressionService().runCommand(progressTaskCommand);
							currentStep = dao.getWorkflowStep(progressTaskCommand.getStepId());
							task.getCurrentState().setDatetime(progressTaskCommand.getTimestamp());
							dao.updateTaskState(task);
							newAttachmentsOnProgress = 0;
						}catch(Exception e){
							progressing = false;
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									swipeRefreshLayout.setRefreshing(false);
									Toast.makeText(TaskActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
								}
							});
							LOG.error("Problem progress synchronous", e);
							return;
						}

						try{
							progressionServiceConnection.getProgressionService().runCommand(
									new GetRecordCommand(RecordsUtils.createRecordRef(task), true, true));
							SyncStatus.getInstance(TaskActivity.this).setConnectionStatusId(1);
						}catch(Exception e){
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									SyncStatus.getInstance(TaskActivity.this).setConnectionStatusId(2);
									Toast.makeText(TaskActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
								}
							});
							LOG.error("Problem fetching task", e);
						}finally{
							progressing = false;
							progressTaskCommand = null;
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									swipeRefreshLayout.setRefreshing(false);

									if(autoProgressOnScan){
										finish();
										return;
									}

									fillViewWithTask();
								}
							});
						}
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								if(currentStep.getLogicId() >= 600 &&
										!RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.STAY_IN_TASK_WHEN_COMPLETED)
												.equals("true")){ // Completed
									finish();
								}
							}
						});
					}else{
						LOG.error("Null progressionServiceConnection !! ");
						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								swipeRefreshLayout.setRefreshing(false);
								Toast.makeText(TaskActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
							}
						});
					}
				}catch(Exception e){
					progressing = false;
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							swipeRefreshLayout.setRefreshing(false);
						}
					});
					LOG.error("Problem with progress task " + e.toString());
				}finally{
					progressingSynchronous = false;
					progressing = false;
					progressDialog.dismiss();

					if(dao.hasCommandEntry(task.getUID())){
						syncTasks();
					}
				}
			}
		});
	}

	/**
	 * Reloads the task, its type and its current step from the store and fills every section. It
	 * returns early, with a dialog, when the uid is blank or the task or type is missing. Each
	 * call then re-runs the priority comments and, in scan mode, the auto-progress.
	 */
	private void fillViewWithTask(){
		if(GenericValidator.isBlankOrNull(txUID)){
			LOG.error("txUid null !!");
			return;
		}
		task = dao.getTaskByUID(txUID);
		if(task == null){
			LOG.error("task not found : " + txUID);
			showMessageDialog(R.string.taskDeleted, true);
			return;
		}
		taskType = dao.getTaskType(task.getTypeRef().getId());
		if(taskType == null){
			LOG.error("taskType not found : " + task.getTypeRef().getId());
			showMessageDialog(R.string.problemGeneric, true);
			return;
		}
		currentStep = dao.getWorkflowStep(task.getCurrentState().getWorkflowStepRef().getId());

		// A task at logic id 1000 is removed from the store and the activity closes, though the
		// rest of the method still runs.
		if(currentStep.getLogicId() == 1000){
			dao.remove(RecordsUtils.createRecordRef(task));
			finish();
		}

		setTitle(Utils.getTaskTxListNumber(dao, task, this));

		if(taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price)){
			setVisibilityBillingInfo(View.VISIBLE);
		}else{
			hideBillingInfo();
		}

		((TextView)findViewById(R.id.txtType)).setText(taskType.getLabel());
		TextView rv = findViewById(R.id.txtRv);
		if(task.getRv() != null){
			rv.setText(RV_FORMAT.format(task.getRv()));
		}else{
			rv.setText("");
		}
		showTaskDuration();
		showStatus();

		if(taskType.isShowSummary()){
			findViewById(R.id.rowSummary).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txtSummary)).setText(task.getSummary());
		}else{
			findViewById(R.id.rowSummary).setVisibility(View.GONE);
		}
		if(isDescriptionVisible()){
			findViewById(R.id.rowDescription).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txtDescription)).setText(task.getDescription());
		}else{
			findViewById(R.id.rowDescription).setVisibility(View.GONE);
		}

		// On large layouts with neither summary nor description shown, the description group is
		// made INVISIBLE instead of GONE, and the rounded background moves to the static fields.
		if(isLargeLayout()){ // hide description group
			LinearLayout row = (LinearLayout)findViewById(R.id.generalInfoView);
			TableRow staticFields = findViewById(R.id.staticFields);
			if(!(taskType.isShowDescription() || taskType.isShowSummary())){
				findViewById(R.id.descriptionGroup).setVisibility(View.INVISIBLE);
				staticFields.setBackground(getResources().getDrawable(R.drawable.round_rect));
				row.setBackground(null);
			}else{
				findViewById(R.id.descriptionGroup).setVisibility(View.VISIBLE);
				staticFields.setBackground(null);
				row.setBackground(getResources().getDrawable(R.drawable.round_rect));
			}
		}

		TextView humanResources = findViewById(R.id.txtHumanResources);
		// A helper sees the main resource's name. The main resource sees the helpers one per line,
		// and the row is hidden when there are none.
		if(!isMainHR()){
			humanResources.setText(task.getHumanResourceRef().getLabel());
			if(isLargeLayout()){
				((TextView)findViewById(R.id.lblHumanResources)).setText(getString(R.string.humanResource) + ":");
			}else{
				((TextView)findViewById(R.id.lblHumanResources)).setText(getString(R.string.humanResourceSmall) + ":");
			}
		}else if(task.getHelpersRefs() != null){
			List<RecordRef> helpersRefs = task.getHelpersRefs().getRecordRef();
			if(helpersRefs.isEmpty()){
				findViewById(R.id.rowHumanResource).setVisibility(View.GONE);
			}else{
				((TextView)findViewById(R.id.lblHumanResources)).setText(getString(R.string.helpers) + ":");
				StringBuilder sb = new StringBuilder();
				for(RecordRef helperRef : helpersRefs){
					if(sb.length() > 0){
						sb.append('\n');
					}
					sb.append(helperRef.getLabel());
				}
				humanResources.setText(sb);
				humanResources.setVisibility(View.VISIBLE);
				findViewById(R.id.rowHumanResource).setVisibility(View.VISIBLE);
			}
		}else{
			findViewById(R.id.rowHumanResource).setVisibility(View.GONE);
		}

		if(taskType.isShowPriority()){
			TextView txtPriority = findViewById(R.id.txtPriority);

			// The first priority matching the task's priority id sets the text. A white colour is
			// skipped so the text stays readable. A missing or unparsable colour falls back to
			// light grey.
			for(Record priorityRecord : taskType.getPriorities().getRecord()){
				if(priorityRecord.getId().equals(task.getPriorityRef().getId())){
					TaskPriority priority = (TaskPriority)priorityRecord;
					txtPriority.setText(priority.getLabel());
					if(priority.getColor() != null && priority.getColor().length() > 0){
						try{
							if(Color.parseColor(priority.getColor()) != Color.WHITE){
								txtPriority.setTextColor(Color.parseColor(priority.getColor()));
							}
						}catch(IllegalArgumentException e){
							LOG.error("Unknown color for priority '" + priority.getLabel() + "' in task type '" + taskType.getLabel() + "'");
							txtPriority.setTextColor(Color.LTGRAY);
						}
					}else{
						txtPriority.setTextColor(Color.LTGRAY);
					}
					break;
				}
			}
		}else{
			findViewById(R.id.rowPriority).setVisibility(View.GONE);
		}

		TextView taxConfig = findViewById(R.id.taxConfig);
		if(task.getTaxConfigRef() != null){
			findViewById(R.id.rowTaxConfig).setVisibility(View.VISIBLE);
			TaxConfig taxConfigRecord = (TaxConfig)dao.get(task.getTaxConfigRef());
			if(taxConfigRecord != null){
				taxConfig.setText(taxConfigRecord.getLabel());
			}
		}else{
			findViewById(R.id.rowTaxConfig).setVisibility(View.GONE);
		}

		TextView productPriceList = findViewById(R.id.productPriceList);
		if(task.getProductPriceListRef() != null){
			findViewById(R.id.productPriceList).setVisibility(View.VISIBLE);
			findViewById(R.id.rowProductPriceList).setVisibility(View.VISIBLE);
			ProductPriceList productPriceListRecord =
					(ProductPriceList)dao.get(task.getProductPriceListRef());
			if(productPriceListRecord != null){
				productPriceList.setText(productPriceListRecord.getLabel());
			}
		}else{
			findViewById(R.id.rowProductPriceList).setVisibility(View.GONE);
		}

		// Hides the billing section when the task has neither a tax configuration nor a price
		// list, even if the earlier checks showed it.
		if(task.getTaxConfigRef() == null && task.getProductPriceListRef() == null){
			hideBillingInfo();
		}

		showAddresses();

		// The attachment block needs the photo module, at least one attachment and read
		// permission; the comment block below needs read permission and at least one comment.
		LinearLayout attachments = findViewById(R.id.attachments);
		if(!dao.isCieHasModule("photo") || task.getAttachmentRefs() == null ||
				task.getAttachmentRefs().getRecordRef().isEmpty() ||
				!dao.hasEntityPermission("TXAttachment", CRUDPermission.read)){
			attachments.setVisibility(View.GONE);
		}else{
			attachments.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					startAttachmentsActivity();
				}
			});
			attachments.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.attachmentsCount))
					.setText(String.format("%s (%d)", getString(R.string.attachments), task.getAttachmentRefs().getRecordRef().size()));
		}

		LinearLayout comments = findViewById(R.id.comments);
		if(!canReadComments() || task.getTaskCommentRefs() == null ||
				task.getTaskCommentRefs().getRecordRef().isEmpty()){
			comments.setVisibility(View.GONE);
		}else{
			comments.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					startCommentsActivity();
				}
			});
			comments.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.commentsCount))
					.setText(String.format("%s (%d)", getString(R.string.comments), task.getTaskCommentRefs().getRecordRef().size()));
		}

		displayDynamicProperties(taskType, task, task);
		showPriorityComment();
		if(autoProgressOnScan){
			manageAutoProgressOnScan();
		}
	}

	/**
	 * Menu items exist only after onCreateOptionsMenu, so these setup methods do nothing before
	 * then. Attachments show when a step below 600 still allows adding them, or when some already
	 * exist.
	 */
	private void setupAttachmentsMenuItem(){
		if(menu != null){
			attachmentsMenuItem = menu.findItem(R.id.attachments);
			attachmentsMenuItem.setVisible(dao.isCieHasModule("photo") &&
					task != null &&
					dao.hasEntityPermission("TXAttachment", CRUDPermission.read) &&
					(
							(currentStep != null && currentStep.getLogicId() < 600) ||
									(task.getAttachmentRefs() != null && !task.getAttachmentRefs().getRecordRef().isEmpty())
					));
			if(task != null && task.getAttachmentRefs() != null){
				attachmentsMenuItem.setTitle(String.format("%s (%d)", getString(R.string.attachments),
						task.getAttachmentRefs().getRecordRef().size()));
			}else{
				attachmentsMenuItem.setTitle(R.string.attachments);
			}
			attachmentsMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_paperclip).actionBarSize().color(Color.WHITE));
		}
	}

	private void setupCommentsMenuItem(){
		if(menu != null){
			commentsMenuItem = menu.findItem(R.id.comments);
			commentsMenuItem.setVisible(canReadComments());
			if(task != null && task.getTaskCommentRefs() != null){
				commentsMenuItem.setTitle(String.format("%s (%d)", getString(R.string.comments),
						task.getTaskCommentRefs().getRecordRef().size()));
			}else{
				commentsMenuItem.setTitle(R.string.comments);
			}
			commentsMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_comment_o).actionBarSize().color(Color.WHITE));
		}
	}

	private boolean canReadComments(){
		if(task == null){
			return false;
		}
		if(!dao.hasEntityPermission("TXComment", CRUDPermission.read)){
			return false;
		}

		return true;
	}

	/**
	 * Uses the record type's name to reach task properties and views by reflection. For a type
	 * whose toString is "CLIENT" it reads clientAddress and clientRef and finds the views
	 * mapClient and infoClient. Any failure on the way is logged and leaves the buttons as they
	 * are.
	 */
	@Override
	protected void initAddressFields(final RecordType type){
		super.initAddressFields(type);

		try{
			final String entityName =
					StringUtils.capitalize(type.toString().toLowerCase(Locale.FRENCH));
			Address address =
					((Address)PropertyUtils.getProperty(task, entityName.toLowerCase(Locale.FRENCH) + "Address"));

			final ImageButton mapBtn = (ImageButton)Utils.findViewById(this, "map" + entityName);
			mapBtn.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_map_marker).sizeDp(24)
					.color(ContextCompat.getColor(this, R.color.defaultText)));

			// The map button is disabled only when the address is missing, or when its text is
			// blank and it has no position.
			if(address == null || (GenericValidator.isBlankOrNull(address.toString()) &&
					address.getPosition() == null)){
				mapBtn.setEnabled(false);
			}else{
				mapBtn.setOnClickListener(new MapButtonListener(this, address));
				mapBtn.setEnabled(true);
			}

			final RecordRef recordRef =
					((RecordRef)PropertyUtils.getProperty(task, type.toString().toLowerCase(Locale.FRENCH) + "Ref"));
			final ImageButton infoBtn = (ImageButton)Utils.findViewById(this, "info" + entityName);

			// Without read permission on the entity, the info button keeps its layout state and
			// gets no icon or listener.
			if(dao.hasEntityPermission(entityName, CRUDPermission.read)){
				infoBtn.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_folder_open).sizeDp(24)
						.color(ContextCompat.getColor(this, R.color.defaultText)));
				if(recordRef == null){
					infoBtn.setEnabled(false);
				}else{
					infoBtn.setEnabled(true);

					infoBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							Intent intent = new Intent(TaskActivity.this, AddressedRecordActivity.class);
							intent.putExtra("task", task);
							intent.putExtra("recordRef", recordRef);
							startActivityForResult(intent, DETAIL);
						}
					});
				}
			}
		}catch(Exception e){
			LOG.error("Unable to read address", e);
		}
	}

	/**
	 * Runs each time the view fills while scan mode is on. On quantity-confirm types a scanned
	 * item is confirmed one unit at a time: quantity 3 with 1 confirmed becomes 2, saved locally
	 * and queued. While items remain unconfirmed, the item list opens instead of progressing.
	 * After that, a single allowed step progresses directly, and several allowed steps are offered
	 * in the dialog.
	 */
	private void manageAutoProgressOnScan(){
		if(progressing){
			return;
		}

		if(taskType.isQuantityConfirm()){
			if(barcodeRecord.getRecordRef() != null &&
					barcodeRecord.getRecordRef().getType() == RecordType.TASK_ITEM){ // from scan
				TaskItem taskItem = (TaskItem)dao.get(barcodeRecord.getRecordRef());
				if(taskItem.getQuantity() != taskItem.getQuantityConfirmed()){
					taskItem.setQuantityConfirmed(taskItem.getQuantityConfirmed() + 1);
					dao.updateFieldValue(
							barcodeRecord.getRecordRef(),
							new RecordField(RecordFieldType.FIELD, "quantity_confirmed", taskItem.getQuantityConfirmed()));

					dao.queueCommand(this, progressionServiceConnection,
							new UpdateRecordFieldCommand("quantityConfirmed", RecordFieldType.FIELD, barcodeRecord.getRecordRef(),
									taskItem.getQuantityConfirmed()), barcodeRecord.getTaskUid(), true);
				}
			}

			boolean isTaskCompletelyConfirmed = dao.isAllItemsConfirmed(RecordsUtils.createRecordRef(task));

			if(!isTaskCompletelyConfirmed){
				Intent intent = new Intent(this, TaskItemListActivity.class);
				intent.putExtra("task", task);
				intent.putExtra("taskType", taskType);
				startActivityForResult(intent, TASK_ITEM_LIST);
				return;
			}
		}

		if(autoProgressOnScanSteps.size() == 1){
			WorkflowStep toStep = autoProgressOnScanSteps.get(0);
			validateQuantityConfirmedAndProgress(toStep);
		}else{
			// ouvrir la boite de StatusList au lieu de progresser automatiquement
			new TransitionDialog(this).show();
		}
	}

	/**
	 * Shows the current step's label and colour. From logic id 600, or for a helper, the status
	 * row is not clickable, the edit button hides, and the menu visibility is recalculated.
	 * Otherwise, when transitions exist, tapping the row or the progress button opens the
	 * transition dialog.
	 */
	private void showStatus(){
		TextView txtStatus = findViewById(R.id.txtStatus);
		if(currentStep == null){
			return;
		}

		txtStatus.setText(currentStep.getStatusLabel());

		int color = Utils.getDefaultColor(this);
		if(!GenericValidator.isBlankOrNull(currentStep.getColor())){
			try{
				color = Color.parseColor(currentStep.getColor());
			}catch(IllegalArgumentException e){
				LOG.error("Unknown color for step :" + currentStep.getStatusLabel());
			}
		}
		LinearLayout rowStatus = findViewById(R.id.rowStatus);
		boolean noTransitions = currentStep.getTransitions() == null ||
				currentStep.getTransitions().getRecord() == null || currentStep.getTransitions().getRecord().isEmpty();
		View.OnClickListener progressDismissListener = null;

		if(currentStep.getLogicId() >= 600 || !isMainHR()){
			findViewById(R.id.rowStatus).setClickable(false);
			findViewById(R.id.fab).setVisibility(View.GONE);
			if(printPreviewMenuItem != null){
				printPreviewMenuItem.setVisible(true);
			}
			if(signatureMenuItem != null){
				signatureMenuItem.setVisible(isButtonSignatureVisible(TaskSignatureType.CLIENT));
			}
			if(signatureHRMenuItem != null){
				signatureHRMenuItem.setVisible(isButtonSignatureVisible(TaskSignatureType.HUMAN_RESOURCE));
			}
			if(signatureOtherMenuItem != null){
				signatureOtherMenuItem.setVisible(isButtonSignatureVisible(TaskSignatureType.OTHER));
			}

			setupAttachmentsMenuItem();
			setPhotoMenuVisibility();
			setItemListMenuVisibility();
			setResourcesMenuVisibility();
		}else if(!noTransitions){
			progressDismissListener = new View.OnClickListener(){
				@Override
				public void onClick(View v){
					new TransitionDialog(TaskActivity.this).show();
				}
			};
			rowStatus.setOnClickListener(progressDismissListener);
		}

		FloatingActionButton btn = findViewById(R.id.progressBtn);
		btn.setOnClickListener(progressDismissListener);
		// A check icon marks a step with no transitions or at 600 or more; the share icon means
		// other steps can be reached. Helpers see no icon. The icon colour is chosen to stay
		// readable on the step colour.
		if(isMainHR()){
			if(noTransitions || currentStep.getLogicId() >= 600){ // CHECK CLOSE STEP TO AVOID USELESS SERVICE
				btn.setImageDrawable((new IconDrawable(this, FontAwesomeIcons.fa_check).color(
						Utils.getReadableColor(this,
								color)).actionBarSize()));
			}else{
				btn.setImageDrawable((new IconDrawable(this, FontAwesomeIcons.fa_share_square_o).color(
						Utils.getReadableColor(this,
								color)).actionBarSize()));
			}
		}else{
			btn.setImageDrawable(null);
		}
		btn.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{color}));

		if(task.getCurrentState() != null && task.getCurrentState().getDatetime() != null){
			final TextView tvDate = findViewById(R.id.txtDate);
			tvDate.setText(RV_FORMAT.format(task.getCurrentState().getDatetime()));

			// when the date wraps, put date and time on separate lines
			ViewTreeObserver.OnGlobalLayoutListener globalListener = new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout(){
					// The listener removes itself first, so it handles only the next layout pass.
					// If moving the time to its own line still gives three lines, the text shrinks
					// to 16sp.
					tvDate.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if(task != null && task.getCurrentState() != null && tvDate.getLineCount() == 2){
						tvDate.setText(
								RV_FORMAT.format(task.getCurrentState().getDatetime()).replace(' ', '\n'));
						if(tvDate.getLineCount() == 3){
							tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						}
					}
				}
			};
			tvDate.getViewTreeObserver().addOnGlobalLayoutListener(globalListener);
		}
	}

	/**
	 * Once the service connects, queues any pending commands and sends a single "opened"
	 * acknowledgment. It sends that only for a task with a server id and no opened date, and
	 * stores the command's time as that date so the acknowledgment is not sent again.
	 */
	@Override
	protected void onServiceBound(){
		if(commandEntries != null){
			dao.queueCommands(this, progressionServiceConnection, commandEntries);
			commandEntries = null;
		}

		if(task != null && task.getId() != null && task.getOpened() == null){
			AcknowledgeTasksCommand command = new AcknowledgeTasksCommand(task, AcknowledgeType.OPENED);
			dao.queueCommand(this, progressionServiceConnection, command, task.getUID(), true);
			task.setOpened(new Date(command.getDatetime()));
			dao.updateFieldValue(RecordsUtils.createRecordRef(task),
					new RecordField(RecordFieldType.FIELD, "opened", task.getOpened()));
		}
	}

	/**
	 * For targets of 600 or more with the product module, it attaches the stored time entries to
	 * the task and bills them, unless the timesheet module config sets disableAutomaticBilling to
	 * "true". When anything was billed, it saves the item list, then queues one command to create
	 * it and one update for each time entry that now refers to an item.
	 */
	protected void billTimeEntriesOnProgress(WorkflowStep progressTo){
		if(progressTo.getLogicId() >= 600 && dao.isCieHasModule("product")){
			Object disableAutomaticBillingMobile = RecordsUtils.getPropertyValue(dao.getModuleConfig("timesheet"),
					"disableAutomaticBilling");
			if("true".equals(disableAutomaticBillingMobile)){
				return;
			}

			List<TimeEntry> timeEntries = dao.getTimeEntriesForTask(task.getUID());
			if(timeEntries == null){
				return;
			}

			if(task.getTimeEntries() == null){
				task.setTimeEntries(new ArrayOfRecord());
			}
			task.getTimeEntries().setRecord(timeEntries);

			boolean billedItems = TimesheetUtils.getInstance().billTimeEntries(this, task);
			if(!billedItems){
				return;
			}

			dao.saveTaskItemList(task, task.getTaskItemList());

			List<CommandEntry> commandEntries = new ArrayList<>();
			commandEntries.add(
					new CommandEntry(new CreateRecordCommand(task.getTaskItemList(), RecordsUtils.createRecordRef(task)), task.getUID()));
			List<Record> newTimeEntries = task.getTimeEntries().getRecord();
			for(Record record : newTimeEntries){
				TimeEntry te = (TimeEntry)record;
				if(te.getItemRef() != null){
					dao.saveTimeEntry(te);
					commandEntries.add(new CommandEntry(new UpdateRecordCommand(te), task.getUID()));
				}
			}

			LOG.debug("Queue commands billing entries");
			dao.queueCommands(this, progressionServiceConnection, commandEntries);
		}
	}

	/**
	 * On small layouts an empty description hides the row; large layouts show it whenever the type
	 * enables it.
	 */
	private boolean isDescriptionVisible(){
		return taskType.isShowDescription() &&
				(isLargeLayout() || !GenericValidator.isBlankOrNull(task.getDescription()));
	}

	/**
	 * Large layouts set client and node fields side by side, so each pair is given matching
	 * heights.
	 */
	@Override
	protected void fixFieldsHeight(){
		if(isLargeLayout()){
			fixFieldHeight(((TextView)findViewById(R.id.txtClientLabel)),
					((TextView)findViewById(R.id.txtNodeLabel)));
			fixFieldHeight(((TextView)findViewById(R.id.txtClientAddress)),
					((TextView)findViewById(R.id.txtNodeAddress)));
			fixFieldHeight(((TextView)findViewById(R.id.txtClientPrimaryContactLabel)),
					((TextView)findViewById(R.id.txtNodePrimaryContactLabel)));
		}

	}

	/**
	 * Fills the primary contact's name, phone and cell for a type whose toString gives the view
	 * prefix, for example "txtClient". A contact without a phone still shows the bare "T: "
	 * prefix, and manageContactVisibility treats that as empty.
	 */
	@Override
	protected void initContactField(RecordType type, RecordRef nodeOrClientRef){
		AddressedRecord nodeOrClient = (AddressedRecord)dao.get(nodeOrClientRef);
		String entityName;
		Contact contact = null;

		if(nodeOrClient != null){
			contact = (Contact)dao.get(nodeOrClient.getPrimaryContactRef());
		}

		entityName = "txt" + StringUtils.capitalize(type.toString().toLowerCase(Locale.FRENCH));

		TextView txt = (TextView)Utils.findViewById(this, entityName + "PrimaryContactLabel");
		txt.setText(contact != null ? contact.getLabel() : "");

		txt = (TextView)Utils.findViewById(this, entityName + "PrimaryContactPhone");
		String addrString = "", contactString = "";
		if(contact == null){
			txt.setText("");
		}else{
			if(contact.getAddress() != null && contact.getAddress().getPhone() != null){
				addrString = contact.getAddress().getPhone();
			}
			txt.setText("T: " + addrString);
		}
		linkifyPhone(txt);

		txt = (TextView)Utils.findViewById(this, entityName + "PrimaryContactCell");
		if(contact == null){
			txt.setText("");
		}else{
			if(contact.getCell() != null){
				contactString = contact.getCell();
			}
			txt.setText("C: " + contactString);
		}
		linkifyPhone(txt);
	}

	/**
	 * Hides contact lines that hold only their prefix or nothing. On large layouts the client and
	 * node fields are shown or hidden together, so the two columns stay aligned.
	 */
	@Override
	protected void manageContactVisibility(){
		String mType;
		TextView tCField, tNField; // Client And Node Fields

		List<String> numberTypeExcluded = Arrays.asList("Address", "Fax", "Email");// ne montre pas Address, Fax et Email
		for(String numberType : CONTACT_FIELDS){
			if(numberTypeExcluded.contains(numberType)){
				return;
			}else{
				tCField = (TextView)Utils.findViewById(this, "txtClientPrimaryContact" + numberType);
				tNField = (TextView)Utils.findViewById(this, "txtNodePrimaryContact" + numberType);
				mType = "";

				switch(numberType.toLowerCase(Locale.FRENCH)){
					case "phone":
						mType = "T: ";
						break;
					case "cell":
						mType = "C: ";
						break;
				}

				if(isLargeLayout()){
					if((tCField.getText().toString().equals(mType) || tCField.getText().toString().equals("")) &&
							(tNField.getText().toString().equals(mType) || tNField.getText().toString().equals(""))){
						// les cases sont identiques, donc aucune cell/phone/fax/email, on la supprime
						tCField.setVisibility(View.GONE);
						tNField.setVisibility(View.GONE);
					}else{ // au moins une case est différente, on l'affiche
						tCField.setVisibility(View.VISIBLE);
						tNField.setVisibility(View.VISIBLE);
					}
				}else{
					if(tCField.getText().toString().equals(mType) || tCField.getText().toString().equals("")){
						tCField.setVisibility(View.GONE);
					}else{
						tCField.setVisibility(View.VISIBLE);
					}
					if(tNField.getText().toString().equals(mType) || tNField.getText().toString().equals("")){
						tNField.setVisibility(View.GONE);
					}else{
						tNField.setVisibility(View.VISIBLE);
					}
				}

			}
		}
	}

	/**
	 * Lists the steps the user can move to, each with its colour and action label; tapping one
	 * starts the progress and closes the dialog.
	 */
	private class TransitionDialog extends Dialog{

		public TransitionDialog(Context context){
			super(context);
			setContentView(R.layout.progress_dialog);
			TableLayout tableLayout = findViewById(R.id.list);

			List<Record> transitions = currentStep.getTransitions().getRecord();

			boolean addedSeparator = false;

			List<WorkflowStep> sortedSteps;
			// Outside scan mode, it drops transitions whose step is unknown, that the user may not
			// take, or that the task hides because its step-hiding property is "true". In scan
			// mode it uses the given steps as they are.
			if(!autoProgressOnScan){
				sortedSteps = new ArrayList<>(currentStep.getTransitions().getRecord().size());
				for(Record ti : transitions){
					WorkflowTransition wt = (WorkflowTransition)ti;
					WorkflowStep item = dao.getWorkflowStep(wt.getToStepRef().getId());
					if(item == null || !wt.isUserCanTransition()){
						continue;
					}
					if("true".equals(RecordsUtils.getPropertyValue(task.getProperties(), item.getHiddingStepPropertyName()))){
						continue;
					}
					sortedSteps.add(item);
				}
				// Sort gap between before and after

				Collections.sort(sortedSteps, new Comparator<WorkflowStep>(){
					@Override
					public int compare(WorkflowStep workflowStep, WorkflowStep workflowStep1){
						// Steps with a higher logic id than the current one come first, then the
						// rest, each group in ascending order. For current 300 and steps 100, 300,
						// 400, 700, the order is 400, 700, 100, 300.
						boolean before = workflowStep.getLogicId() > currentStep.getLogicId();
						boolean after = workflowStep1.getLogicId() > currentStep.getLogicId();

						if(before == after){
							return Integer.compare(workflowStep.getLogicId(), workflowStep1.getLogicId());
						}else if(before){
							return -1;
						}else{
							return 1;
						}
					}
				});
			}else{
				sortedSteps = autoProgressOnScanSteps;
			}

			for(final WorkflowStep toStep : sortedSteps){
				TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.progress_dialog_line, null);
				Button label = row.findViewById(R.id.label);
				label.setText(toStep.getStatusLabel());

				int color = Utils.getDefaultColor(TaskActivity.this);
				if(!GenericValidator.isBlankOrNull(toStep.getColor())){
					try{
						color = Color.parseColor(toStep.getColor());
					}catch(IllegalArgumentException e){
						LOG.error("Unknown color for step : " + toStep.getStatusLabel());
					}
				}
				View.OnClickListener closeDialogListener = new View.OnClickListener(){
					@Override
					public void onClick(View v){
						validateQuantityConfirmedAndProgress(toStep);
						dismiss();
					}
				};

				ImageView statusColor = (ImageView)row.findViewById(R.id.color);
				statusColor.setImageDrawable(CircleDrawable.getCircle(color));
				statusColor.setOnClickListener(closeDialogListener);

				label.setText(toStep.getActionLabel());
				label.setOnClickListener(closeDialogListener);

				// A grey line goes before a step at the current logic id and before the first
				// lower step. In the 400, 700, 100, 300 example there is a line above 100 and
				// another above 300.
				if(toStep.getLogicId() == currentStep.getLogicId()){
					View separator = new View(TaskActivity.this);
					separator.setBackgroundColor(Color.LTGRAY);
					tableLayout.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
				}

				if(toStep.getLogicId() < currentStep.getLogicId() && !addedSeparator){
					View separator = new View(TaskActivity.this);
					separator.setBackgroundColor(Color.LTGRAY);
					tableLayout.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
					addedSeparator = true;
				}


				tableLayout.addView(row);
			}
		}
	}

}
