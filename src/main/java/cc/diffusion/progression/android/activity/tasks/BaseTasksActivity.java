/*
 * Abstract base for the screens that list tasks. Subclasses supply the task list, the refresh
 * indicator, the list filling and whether batch progress is offered. This class opens the task
 * screen from list taps, deep links, camera scans, scanner broadcasts and keyboard-style scans,
 * and starts new tasks from the action button. It asks the bound service to sync and redraws the
 * list when a sync broadcast arrives. Two flags hold shared state: isRunning gates every redraw,
 * and skipCancelNotification stops one notification clear-out after a new task is saved.
 */
package cc.diffusion.progression.android.activity.tasks;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.batch.BatchProgressActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.intelcom.Progression;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.service.NotificationMode;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.service.SyncUpdater;
import cc.diffusion.progression.android.utils.BarcodeRecord;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base activity for the screens that display a list of tasks
 */
public abstract class BaseTasksActivity extends ProgressionActivity implements ActionMenuActivity, BarcodeAwareActivity {

	private static final Logger LOG = Logger.getLogger(BaseTasksActivity.class);

	/**
	 * Starts at the setting's default and is replaced in onCreate by the profile's value;
	 * subclasses show it in the invalid-sort alert.
	 */
	protected String sort = MobileSetting.TX_SORT.getDefaultValue();

	/**
	 * Gate for refresh(): set true in onCreate and onResume, and false by the startActivity
	 * override, so sync broadcasts that arrive while a screen opened that way is in front do not
	 * rebuild the list.
	 */
	private boolean isRunning;

	/**
	 * Uid of the task last opened from this screen, written by a list tap, a deep link or a saved
	 * new task.
	 */
	private String txUID;

	/**
	 * Buffer for keys typed by a keyboard-style scanner: onKeyDown appends to it, and
	 * dispatchKeyEvent consumes and resets it on ENTER.
	 */
	private StringBuilder barcode;

	/**
	 * Set after a new task is saved so the next onResume or onServiceBound keeps notifications;
	 * whichever of them runs first with the service available clears it again.
	 */
	private boolean skipCancelNotification = false;

	/**
	 * Decides whether the batch progress menu item is shown.
	 */
	protected abstract boolean isBatchProgressVisible();

	/**
	 * List handed to BatchProgressActivity as the "tasks" extra.
	 */
	protected abstract ArrayList<HashMap> getTasks();

	/**
	 * Shows or hides the pull-to-refresh spinner; it is turned off when a sync broadcast arrives
	 * or when no network is available.
	 */
	protected abstract void setRefreshing(boolean flag);

	/**
	 * Rebuilds the list; it is called only through refresh(), so it never runs while isRunning is
	 * false.
	 */
	protected abstract void fillData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tasks);

		barcode = new StringBuilder();

		isRunning = true;

		// The profile's sort replaces the default before any list is drawn.
		sort = RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.TX_SORT);

		// Only the notification permission is tested, but when it is missing one request also asks
		// for storage and camera access.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// Permission not granted, request it
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ActivityCompat.requestPermissions(BaseTasksActivity.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.CAMERA,
									Manifest.permission.POST_NOTIFICATIONS},
							Progression.PERMISSION_REQUEST);
				}
			});
		}

		// Sync broadcasts show a success toast only when their "force" extra is true, and show the
		// "error" extra whenever one is present. The list is redrawn and the spinner stopped for
		// every broadcast, even one without extras.
		registerManagedReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					boolean force = intent.getExtras().getBoolean("force");
					if (intent.getExtras().getString("error") == null) {
						if (force) {
							Toast.makeText(BaseTasksActivity.this, R.string.syncCompleted,
									Toast.LENGTH_LONG).show();
						}
					} else {
						String message = intent.getExtras().getString("error");
						Toast.makeText(BaseTasksActivity.this, message, Toast.LENGTH_LONG)
								.show();
					}
				}
				refresh();
				setRefreshing(false);
			}
		}, new IntentFilter("android.intent.action.SYNC") {{
			addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
		}});

		// Set up Motorola data wedge
		MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
			@Override
			public void process(String code) {
				if (code != null) {
					code = code.trim();
				}
				processBarcode(code);
			}
		});
		// Handles a task link that launched the screen; links that arrive later go through
		// onNewIntent.
		openTaskFromIntent(getIntent());
	}

	/**
	 * Subclasses call this with their own layout; a pull starts syncTasks, and the spinner is
	 * stopped by the sync receiver or by syncTasks itself.
	 */
	protected void addSwipeRefresh(SwipeRefreshLayout swipeRefreshLayout) {
		swipeRefreshLayout.setColorSchemeResources(R.color.plive, R.color.pliveDark);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				syncTasks();
			}
		});
	}

	/**
	 * Each list item is a HashMap, and its "uid" entry becomes the txUID extra for TaskActivity.
	 */
	protected void addOnClickListener(ListView lv) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(BaseTasksActivity.this, TaskActivity.class);

				HashMap task = (HashMap) parent.getItemAtPosition(position);

				txUID = (String) task.get("uid");

				i.putExtra("txUID", txUID);

				startActivity(i);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		//Get current task from intent
		openTaskFromIntent(intent);
	}

	/**
	 * Open the task referenced by the data URI of an intent
	 *
	 * @param newIntent intent carrying a task link with an "id" or "code" parameter
	 */
	private void openTaskFromIntent(Intent newIntent) {
		if (newIntent == null) {
			return;
		}
		Uri dataUri = newIntent.getData();
		if (dataUri != null) {
			// A link is accepted only with host "task" and exactly one query parameter. For
			// example, a link with host task and query code=ABC has no "id", so "ABC" is looked
			// up. A link with both id and code has two parameter names and is rejected as an
			// invalid request.
			if ("task".equals(dataUri.getHost()) && dataUri.getQueryParameterNames().size() == 1) {
				if ((dataUri.getQueryParameterNames().contains("id")
						|| dataUri.getQueryParameterNames().contains("code"))) {
					String id = dataUri.getQueryParameter("id");
					if (id == null) {
						id = dataUri.getQueryParameter("code");
					}
					// The dao resolves the id or code to a task uid; a null result shows the
					// not-found toast with the value that was searched for.
					txUID = dao.getTaskUid(id);
					if (txUID == null) {
						Toast.makeText(this, getString(R.string.taskNotFound, id), Toast.LENGTH_LONG)
								.show();
					} else {
						Intent i = new Intent(this, TaskActivity.class);
						i.putExtra("txUID", txUID);
						startActivity(i);
					}
				} else {
					Toast.makeText(this, R.string.invalidRequest, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.invalidRequest, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		// One-entry ColorStateList, so the button is tinted with the plive color in every state.
		ColorStateList colorStates = new ColorStateList(
				new int[][]{
						new int[]{0}
				},
				new int[]{
						getResources().getColor(R.color.plive)
				}
		);
		fab.setBackgroundTintList(colorStates);
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));

		// Without permission to create tasks ("TX" create), the button is hidden rather than
		// disabled.
		if (dao.hasEntityPermission("TX", CRUDPermission.create)) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callCreateTaskActivity(getNewTaskRv());
				}
			});
		} else {
			fab.hide();
		}
	}

	/**
	 * Overridable date for a new task, sent as the "rv" extra; by default it is the current time.
	 */
	protected Calendar getNewTaskRv() {
		return Calendar.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Notifications are cleared here only if the service is already bound; otherwise
		// onServiceBound does the same work once binding completes.
		if (progressionServiceConnection.isBinded() && progressionServiceConnection.getProgressionService() != null) {
			if (!skipCancelNotification) {
				progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.OTHER);
				progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.NEW_TASK);
			}
			skipCancelNotification = false;
		}

		setTitle();
		// Static data is reloaded only when the network is available and the scheduled time has
		// passed.
		if (isNetworkAvailable(this, true, R.string.noNetwork, null) && isReloadNeeded()) {
			reloadStaticData();
		}

		isRunning = true;
		refresh();
	}

	/**
	 * Load static data from server
	 */
	private void reloadStaticData() {
		try {
			// The reload runs only for a stored profile UID. A failed job asks the user to retry,
			// and a retry calls reloadStaticData again, binding the service again if needed.
			Runnable onServiceBoundRunnable = new Runnable() {
				@Override
				public void run() {
					String profileId = Utils.getPreference(BaseTasksActivity.this, ProgressionPreference.UID,
							"");
					if (!"".equals(profileId)) {
						progressionServiceConnection.getProgressionService()
								.reloadDatabase(AsyncJob.create(BaseTasksActivity.this, false, new AsyncJobCallback() {
									@Override
									public void execute(AsyncJob job, boolean isSuccess) {
										if (!isSuccess) {
											askForRetryLoadingStaticData(new Runnable() {
												@Override
												public void run() {
													reloadStaticData();
												}
											});
										}
									}
								}));
					}
				}

			};

			if (progressionServiceConnection == null) {
				progressionServiceConnection = new ProgressionServiceConnection();
			}
			// If the service is not yet bound, the runnable waits for the bind; otherwise it runs
			// at once on the calling thread.
			if (progressionServiceConnection.getProgressionService() == null
					|| !progressionServiceConnection.isBinded()) {
				progressionServiceConnection.bindToContext(this, onServiceBoundRunnable, null);
			} else {
				onServiceBoundRunnable.run();
			}
		} catch (Exception e) {
			LOG.warn("Unable to reload static data", e);
		}
	}

	/**
	 * Check if need to load or refresh data from server
	 *
	 * @return true if a reloadStaticData is needed, false otherwise
	 */
	private boolean isReloadNeeded() {
		// The preference holds an epoch time in milliseconds. If it is empty, the next sync is
		// scheduled and no reload happens. For example, a stored 1000 with the current time at
		// 1500 gives true.
		String nextSchedule = Utils.getPreference(this, ProgressionPreference.NEXT_STATIC_DATA_SYNC);
		if (nextSchedule.isEmpty()) {
			SyncUpdater.updateNextSync(this);
			return false;
		} else {
			return Calendar.getInstance().getTimeInMillis() >= Long.parseLong(nextSchedule);
		}
	}

	protected void setTitle() {
		setTitle(R.string.tasks);
	}

	public boolean canCreate() {
		// A task can be created only when a current human resource exists; otherwise the dialog's
		// OK button just closes it and false is returned.
		if (dao.getCurrentHumanResource() == null) {
			DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(R.string.noHumanResource);
			builder.setPositiveButton(android.R.string.ok, ocl);
			builder.show();
			return false;
		} else {
			return true;
		}
	}

	private void callCreateTaskActivity(Calendar rv) {
		if (!canCreate()) {
			return;
		}

		Intent i = new Intent(this, TaskEditActivity.class);

		// An empty txUID tells TaskEditActivity to create a new task, and the result comes back
		// under TASK_EDIT.
		i.putExtra("txUID", "");

		i.putExtra("rv", rv);

		startActivityForResult(i, TASK_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent); 

		if (requestCode == TASK_EDIT) {
			// After a new task is saved, the screen opens it by the uid TaskEditActivity returns,
			// and the next resume keeps notifications.
			if (resultCode == RESULT_OK) {
				skipCancelNotification = true; // avoid canceling notification when coming back from TaskEditActivity
				Intent i = new Intent(this, TaskActivity.class);

				txUID = intent.getStringExtra("txUID");

				i.putExtra("txUID", txUID);

				startActivity(i);
			}
		} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				if (scanResult != null && scanResult.getContents() != null) {
					processBarcode(scanResult.getContents());
				}
			}
		}
	}

	@Override
	public void processBarcode(String barcode) {
		// Looks up the task for the code. The auto-progress steps must come back as an ArrayList
		// for the cast below, and an empty list sets autoProgressOnScan to false.
		BarcodeRecord brc = dao.getTaskUIDFromBarcode(barcode, true);

		if (brc != null) {
			List<WorkflowStep> stepList = dao.getAutoProgressOnScanSteps(brc.getTaskUid());
			Intent i = new Intent(this, TaskActivity.class);

			i.putExtra("txUID", brc.getTaskUid());
			i.putExtra("barcodeRecord", brc);
			i.putExtra("autoProgressOnScanSteps", (ArrayList<WorkflowStep>) stepList);
			i.putExtra("autoProgressOnScan", !stepList.isEmpty());

			startActivity(i);
		} else {
			// An unknown code is logged and shown in a short toast; nothing is opened.
			LOG.warn("Barcode [" + barcode + "] not found");
			Toast.makeText(this, String
							.format(getString(R.string.barcodeNotFound), barcode),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Every launch that goes through this method stops list redraws until onResume sets
		// isRunning again.
		isRunning = false;
		super.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Sync is always added; the "no rv" shortcut is added only on the calendar screen.
		menu.add(0, MENU_SYNC, 0, R.string.sync);

		if (this instanceof TasksCalendarActivity) {
			menu.add(0, MENU_TASKS_NO_RV, 0, R.string.tasksNoRvShort);
		}

		MenuItem scanBarcodeMenuItem = menu.findItem(R.id.scan);
		IconDrawable scanIconDrawable = new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(
				Color.WHITE);
		scanBarcodeMenuItem.setIcon(scanIconDrawable);
		// The scan item is shown only when BARCODE_ACTIVE equals "true", ignoring case.
		scanBarcodeMenuItem.setVisible("true".equalsIgnoreCase(RecordsUtils
				.getMobileSettingValue(BaseTasksActivity.this, MobileSetting.BARCODE_ACTIVE)));

		MenuItem batchProgressMenuItem = menu.findItem(R.id.batchProgress);
		IconDrawable batchIconDrawable = new IconDrawable(this, FontAwesomeIcons.fa_list).actionBarSize().color(
				Color.WHITE);
		batchProgressMenuItem.setIcon(batchIconDrawable);
		batchProgressMenuItem.setVisible(isBatchProgressVisible());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SYNC) {
			syncTasks();

			return true;
		} else if (item.getItemId() == MENU_TASKS_NO_RV) {
			openTasksList(false, true);
			return true;
		} else if (item.getItemId() == R.id.scan) {
			IntentIntegrator intentIntegrator = new IntentIntegrator(this);
			intentIntegrator.initiateScan();
			return true;
		} else if (item.getItemId() == R.id.batchProgress) {
			Intent intent = new Intent(this, BatchProgressActivity.class);
			// The current list is sent to batch progress, which reports back under BATCH_PROGRESS.
			ArrayList<HashMap> tasks = getTasks();
			intent.putExtra("tasks", tasks);
			startActivityForResult(intent, BATCH_PROGRESS);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void refresh() {
		// Skip refreshing while another activity has been started from this one
		if (!isRunning) {
			return;
		}

		fillData();
	}

	protected void showInvalidSortSetting() {
		// The alert appears once per installation: the flag is saved before the dialog is shown,
		// so later sort failures stay silent.
		if (!"true".equals(Utils.getPreference(this,
				ProgressionPreference.INVALID_SORT_ALERT))) {
			Utils.savePreference(this, ProgressionPreference.INVALID_SORT_ALERT, "true");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(String.format(
					getString(R.string.invalidSort),
					sort));
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		}
	}

	private void syncTasks() {
		// With no network, the spinner is stopped at once and no sync is asked for.
		if (!isNetworkAvailable(this, true, R.string.noNetwork, null)) {
			setRefreshing(false);
			return;
		}

		setRefreshing(true);

		// Asks the service for a forced sync and marks the connection status 1. On an exception,
		// the status becomes 2 and the toast is posted on the UI thread, because this runnable may
		// run on another thread.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					progressionServiceConnection.getProgressionService().fireSyncTasks(true);
					SyncStatus.getInstance(BaseTasksActivity.this).setConnectionStatusId(1);
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SyncStatus.getInstance(BaseTasksActivity.this).setConnectionStatusId(2);
							Toast.makeText(BaseTasksActivity.this, R.string.errorWebService,
									Toast.LENGTH_LONG).show();
						}
					});
					LOG.error("Problem fetching tasks", e);
				}
			}
		};

		// An unbound service is bound first and the sync runs once binding completes; a bound one
		// runs the sync through Utils.run.
		if (!progressionServiceConnection.isBinded() || progressionServiceConnection.getProgressionService() == null) {
			progressionServiceConnection.bindToContext(this, r, null);
		} else {
			Utils.run(r);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is passed on without being added to the scan buffer.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}

		if (barcode == null) {
			barcode = new StringBuilder();
		}

		// Every other key adds its display label, so a scanner that types "A", "1", "2" builds
		// "A12".
		barcode.append(event.getDisplayLabel());

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			// ENTER with a non-empty buffer finishes the scan. The code has control characters
			// stripped and is trimmed, the buffer is reset and the event is consumed; an ENTER
			// with an empty buffer is handled normally.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && barcode != null && barcode.length() > 0) {
				String code = Utils.stripControlChars(barcode).trim();

				processBarcode(code);

				barcode = new StringBuilder();

				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		} catch (IllegalStateException e) {
			LOG.error("Problem calling dispatchKeyEvent", e);
			return true;
		}
	}

	@Override
	public int getMenuId() {
		return R.menu.tasks;
	}

	@Override
	protected void onServiceBound() {
		if (progressionServiceConnection != null && progressionServiceConnection.getProgressionService() != null) {
			if (!skipCancelNotification) {
				progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.OTHER);
				progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.NEW_TASK);
			}
			skipCancelNotification = false;
		}
	}
}
