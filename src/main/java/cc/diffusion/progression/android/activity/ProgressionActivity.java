/*
 * Base activity for the app's screens, holding the lifecycle wiring and shared helpers. onCreate
 * applies the profile language, colors the action bar from the sync status, gets the DAO, checks
 * the session, binds the service and registers managed broadcast receivers. onResume re-checks the
 * session and records this class as the active screen, and onDestroy unbinds the service and
 * removes every managed receiver. Subclasses hook in through onServiceBound, onSyncCompleted and
 * setupActionButton, and through the BarcodeAwareActivity and ActionMenuActivity interfaces. The
 * shared helpers cover the options menu, message and progress dialogs, logout, rendering a type's
 * dynamic property groups, Play Store version checks, network checks and task-item helpers.
 */
package cc.diffusion.progression.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.AboutDialog;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.InvalidSessionHandler;
import cc.diffusion.progression.android.activity.component.MapButtonListener;
import cc.diffusion.progression.android.activity.component.ProgressionLinkify;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.component.PropertiesOrderDisplay;
import cc.diffusion.progression.android.activity.component.StatusDialog;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.intelcom.Progression;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.android.utils.Version;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.Position;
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
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public abstract class ProgressionActivity extends BaseActivity {

	/**
	 * Column indices into each TX_STATIC_FIELDS row: index 0 holds the widget view id, 1 the
	 * property key such as "tx.summary", and 2 the label string resource.
	 */
	public static final int WIDGET = 0;
	public static final int PROP_NAME = 1;
	public static final int STRING_ID = 2;

	/**
	 * Item ids for the common options-menu entries; onCreateOptionsMenu adds them and
	 * onOptionsItemSelected dispatches on them.
	 */
	public static final int MENU_STATUS = 101;
	public static final int MENU_ABOUT = 102;
	public static final int MENU_LOG = 103;
	public static final int MENU_CHANGE_PASSWORD = 104;
	public static final int MENU_LOGOUT = 105;
	public static final int MENU_TASKS_NO_RV = 106;
	public static final int MENU_SYNC = 100;

	/**
	 * Codes used as activity request codes or mode values; DETAIL is the request code passed when
	 * a client or node group's details button opens AddressedRecordActivity.
	 */
	public static final int TAKE_PHOTO = 2;
	public static final int PREVIEW_PHOTO = 3;

	public static final int LABEL_ID = 4;
	public static final int SEARCH = 5;
	public static final int BTPICKER = 6;
	public static final int DETAILS = 7;
	public static final int MANDATORY_FIELDS = 7;
	public static final int RESULT_ERROR = 1000;
	public static final int PRODUCT_SEARCH = 8;
	public static final int PRINT_PREVIEW = 8;
	public static final int EMAIL = 9;
	public static final int BATCH_PROGRESS = 9;
	public static final int DETAIL = 10;
	public static final int SELECT_PHOTO = 19;
	public static final int BLUETOOTH = 17;
	public static final int COMMENT = 20;
	public static final int TASK_ITEM = 16;
	public static final int HR_SEARCH = 14;
	public static final int TIMESHEET = 12;
	public static final int TIME_ENTRY = 13;

	/**
	 * task item list
	 */
	public static final int TASK_ITEM_LIST = 1;

	public static final int TASK_EDIT = 0;

	public static final int ATTACHMENT = 4;

	public static final int DELETE = 4;

	public static final int INSERT = 1;

	public static final int UPDATE = 2;
	public static final int SAVE = 3;
	public static final int FIELD = 3;

	public static final int CANCEL = 0;

	public final static int TASK_RESOURCES = 5;

	public final static int TASK_SIGNATURE = 6;

	/**
	 * Built once in onCreate and reused on the map and details buttons of every rendered property
	 * group.
	 */
	private IconDrawable mapIcon;
	private IconDrawable openIcon;

	private static final Logger LOG = Logger.getLogger(ProgressionActivity.class);

	/**
	 * Shared by runLogout, showProgressDialog, dismissProgressDialog and onPause; only
	 * dismissProgressDialog sets it back to null, and runLogout navigates only while it is still
	 * set.
	 */
	protected ProgressDialog progressDialog = null;
	/**
	 * Registered in onResume only when null, and cleared in onPause or onStop; resetting it to
	 * null keeps the second of those two from unregistering it again.
	 */
	private BroadcastReceiver invalidSessionReceiver;

	/**
	 * Static, so the id is generated once and every whitespace spacer added by addWhiteSpace
	 * carries the same id.
	 */
	protected static int WHITESPACE_ID = ViewCompat.generateViewId();

	/**
	 * Each row holds the value widget id, the property key, the label string, the bean property
	 * name on the task and the label view id, in that order.
	 */
	public static final Object[][] TX_STATIC_FIELDS = { { R.id.txtSummary, "tx.summary", R.string.summary, "summary", R.id.lblSummary },
			{ R.id.txtDescription, "tx.description", R.string.description, "description", R.id.lblDescription },
			{ R.id.taxConfig, "tx.taxConfig", R.string.taxes, "taxConfigRef", R.id.lblTaxConfig },
			{ R.id.productPriceList, "tx.priceList", R.string.priceList, "productPriceListRef", R.id.lblProductPriceList },
			{ R.id.txtClientLabel, "tx.client", R.string.client, "clientRef", R.id.lblClient },
			{ R.id.txtNodeLabel, "tx.node", R.string.node, "nodeRef", R.id.lblNode } };

	protected ProgressionDao dao;

	/**
	 * Receivers added through registerManagedReceiver; onDestroy unregisters each of them, and the
	 * capacity of 4 only sizes the list.
	 */
	protected List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>(4);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.debug("onCreate: " + getClass().getSimpleName());

		// Applied before super.onCreate so views and strings loaded during creation use the
		// profile's language.
		Utils.setLanguageFromProfile(this);

		super.onCreate(savedInstanceState);

		SyncStatus.getInstance(this).setActionBarColor();

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mapIcon = new IconDrawable(this, FontAwesomeIcons.fa_map_marker).sizeDp(24).colorRes(R.color.defaultText);
		openIcon = new IconDrawable(this, FontAwesomeIcons.fa_folder_open).sizeDp(24).colorRes(R.color.defaultText);

		dao = ProgressionDao.getInstance(this);

		// check if session is valid.
		if (!(this instanceof MainActivity) && !Utils.validateCurrentSession(this, false)) {
			// Every screen except MainActivity sends the user to the login screen when the current
			// session fails validation; onResume repeats the same check.
			InvalidSessionHandler.popLoginScreen(this);
		}

		// The Runnable calls the onServiceBound hook once the service connection is established,
		// so subclasses should not use the service before then.
		progressionServiceConnection = new ProgressionServiceConnection();
		progressionServiceConnection.bindToContext(this, new Runnable() {
			public void run() {
				onServiceBound();
			}
		}, null);

		// Only activities implementing BarcodeAwareActivity listen for scanner broadcasts. Each
		// broadcast is ignored unless this class is the one onResume recorded as active, so
		// screens lower in the back stack do not also handle the scan. The barcode is trimmed, and
		// a null barcode is passed on unchanged.
		if (this instanceof BarcodeAwareActivity) {
			registerManagedReceiver(new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (isActiveActivity()) {
						String barcode = intent.getStringExtra("data");
						LOG.info("sonim processing barcode : [" + barcode + "]");
						if (barcode != null) {
							barcode = barcode.trim();
						}
						((BarcodeAwareActivity) ProgressionActivity.this).processBarcode(barcode);
					}
				}
			}, new IntentFilter("com.sonim.barcode_read"));

		}

		// Called after the DAO and service connection are set, so overrides can use both.
		setupBroadcastReceivers();

	}

	public ProgressionServiceConnection getProgressionServiceConnection() {
		return progressionServiceConnection;
	}

	protected void onServiceBound() {
	}

	protected boolean isActiveActivity() {
		// Compares this class's simple name with the name onResume saved, so two live instances of
		// the same class would both count as active.
		String activeActivity = Utils.getPreference(this, ProgressionPreference.ACTIVE_ACTIVITY);
		return this.getClass().getSimpleName().equals(activeActivity);

	}

	protected void setupBroadcastReceivers() {
		// The broadcast must carry both this action and the STATUS category to match; on receipt
		// the action bar color is refreshed before the onSyncCompleted hook runs.
		IntentFilter syncStatusFilter = new IntentFilter("cc.diffusion.progression.android.ACTION_SYNC_STATUS");
		syncStatusFilter.addCategory("cc.diffusion.progression.android.STATUS");
		registerManagedReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				SyncStatus.getInstance(ProgressionActivity.this).setActionBarColor();
				onSyncCompleted(intent);
			}

		}, syncStatusFilter);
	}

	protected void onSyncCompleted(Intent intent) {
	};

	@Override
	protected void onPause() {
		super.onPause();

		// A dialog still showing when the activity pauses is dismissed, and failures are logged
		// rather than thrown.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				LOG.warn("Problem dismissing progress dialog", e);
			}
		}

		// Unregistering here and nulling the field lets onResume register a fresh receiver and
		// makes onStop skip it.
		if (invalidSessionReceiver != null) {
			try {
				unregisterReceiver(invalidSessionReceiver);
			} catch (Exception e) {
				LOG.warn("Problem unregistering invalidSessionReceiver", e);
			}
			invalidSessionReceiver = null;
		}

	}

	@Override
	protected void onResume() {
		// The language is set again before super.onResume in case the profile language changed
		// while this screen was in the background.
		Utils.setLanguageFromProfile(this);

		super.onResume();

		// Failures in the version check are caught so they cannot abort onResume.
		try {
			alertOutOfDate();
		} catch (Exception e) {
			LOG.error("Unable to alert out of date", e);
		}

		// Stored as the active screen; isActiveActivity and the barcode receiver read this
		// preference.
		Utils.savePreference(this, ProgressionPreference.ACTIVE_ACTIVITY, this.getClass().getSimpleName());

		if (invalidSessionReceiver == null) {
			invalidSessionReceiver = InvalidSessionHandler.setupReceiver(this);
		}

		if (!(this instanceof MainActivity) && !Utils.validateCurrentSession(this, false)) {
			InvalidSessionHandler.popLoginScreen(this);
		}
		// Hook run on every resume, after the session check.
		setupActionButton();
	}

	protected void setupActionButton() {

	}

	@Override
	protected void onStop() {
		// Reached only if onPause did not already unregister the receiver; unlike onPause, errors
		// here are not caught.
		if (invalidSessionReceiver != null) {
			unregisterReceiver(invalidSessionReceiver);
			invalidSessionReceiver = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Unbinding errors are ignored, and the field is nulled so the connection is not reused.
		if (progressionServiceConnection != null) {
			try {
				unbindService(progressionServiceConnection);
			} catch (Exception e) {
			}
			progressionServiceConnection = null;
		}

		// Errors are swallowed for each receiver so one failed unregister does not stop the rest;
		// the list itself is not cleared.
		for (BroadcastReceiver broadcastReceiver : receivers) {
			try {
				unregisterReceiver(broadcastReceiver);
			} catch (Exception e) {
			}
		}

		LOG.debug("onDestroy: " + getClass().getSimpleName());

		super.onDestroy();

	}

	public Intent registerManagedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Added to the list before registering so onDestroy removes it; registration goes through
		// the registerReceiver override below, which picks the flag form on newer API levels.
		receivers.add(receiver);
		return registerReceiver(receiver, filter);
	}

	/**
	 * Creates the menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Cleared first so repeated calls do not pile up duplicate items.
		menu.clear();

		// First the normal menu
		if (this instanceof ActionMenuActivity) {
			// Subclasses implementing ActionMenuActivity supply their own menu resource, which is
			// inflated ahead of the common items.
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(((ActionMenuActivity) this).getMenuId(), menu);
		}

		// Common items get order values 1000 to 1004 so they sort after the subclass's items, in
		// this sequence.
		menu.add(Menu.NONE, MENU_LOG, 1000, R.string.contactSupport);
		menu.add(Menu.NONE, MENU_STATUS, 1001, R.string.status);
		menu.add(Menu.NONE, MENU_ABOUT, 1002, R.string.about);
		menu.add(Menu.NONE, MENU_CHANGE_PASSWORD, 1003, R.string.changePassword);
		menu.add(Menu.NONE, MENU_LOGOUT, 1004, R.string.logout);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handle selection of menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids handled here consume the event by returning true; any other id goes to the
		// superclass.
		switch (item.getItemId()) {

		case MENU_STATUS:
			Dialog status = new StatusDialog(this);
			status.setTitle(R.string.status);
			status.show();
			return true;

		case MENU_ABOUT:
			Dialog about = new AboutDialog(this);
			// Title spans two lines: the "about" label, then the application name.
			about.setTitle(String.format("%s\n%s", getString(R.string.about), getString(R.string.appName)));
			about.show();
			return true;

		case MENU_LOG:
			Utils.sendLog(this);
			return true;

		case MENU_CHANGE_PASSWORD:
			changePassword(null);
			return true;

		case MENU_LOGOUT:
			logout();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	protected void showMessageDialog(final int msgId, final boolean finishOnOk) {
		this.showMessageDialog(this.getString(msgId), finishOnOk);
	}

	/**
	 * @param msg
	 *            The message to show
	 */
	protected void showMessageDialog(final String msg, final boolean finishOnOk) {

		// With finishOnOk the OK button closes this activity; the dialog is cancelable, so
		// dismissing it with back leaves the activity open.
		OnClickListener okListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finishOnOk) {
					ProgressionActivity.this.finish();
				}
			}
		};

		try {
			Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(msg);
			builder.setPositiveButton(android.R.string.ok, okListener);
			builder.show();
		} catch (BadTokenException e) {
			LOG.error("Problem showing message dialog", e);
		}

	}

	protected void showMessageDialog(final String msg, final boolean finishOnOk, ProgressionActivity parent) {

		// The runnable is posted to the parent's UI thread, but the dialog is built on this
		// activity.
		parent.runOnUiThread(new Runnable() {
			public void run() {
				ProgressionActivity.this.showMessageDialog(msg, finishOnOk);
			}
		});
	}

	public void showMessageDialog(int msgId, OnClickListener okListener) {
		showMessageDialog(getString(msgId), okListener);
	}

	protected void showMessageDialog(final String msg, final OnClickListener okListener) {

		try {
			Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the user must press OK, which runs okListener.
			builder.setCancelable(false);
			builder.setMessage(msg);
			builder.setPositiveButton(android.R.string.ok, okListener);
			builder.show();
		} catch (BadTokenException e) {
			LOG.error("Problem showing message dialog", e);
		}

	}

	public void logout() {
		String message = null;
		// When the DAO reports queued command entries, the confirmation is prefixed with a warning
		// that commands are still waiting.
		if (!ProgressionDao.getInstance(this).hasCommandEntry(null)) {
			message = getString(R.string.confirmLogout);
		} else {
			message = String.format("%s\n%s", getString(R.string.commandsWaiting), getString(R.string.confirmLogout));
		}
		OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				// Only the Yes button starts the logout; No just closes the dialog.
				if (button == DialogInterface.BUTTON_POSITIVE) {
					runLogout();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNegativeButton(R.string.no, dialogClickListener);
		builder.show();

	}

	private void runLogout() {
		// Shows an indeterminate dialog, then runs the service logout on a background thread
		// through Utils.run. Back on the UI thread it goes to MainActivity with CLEAR_TOP and
		// finishes this screen, but only if progressDialog is still set; if dismissProgressDialog
		// cleared it meanwhile, no navigation happens.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.logoutProgress), true);
		Utils.run(new Runnable() {

			public void run() {
				ProgressionActivity.this.progressionServiceConnection.getProgressionService().logout();

				runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
							Intent main = new Intent(ProgressionActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							finish();
							startActivity(main);
						}
					}

				});

			}
		});
	}

	public boolean isLargeLayout() {
		int screenLayout = this.getResources().getConfiguration().screenLayout;
		// Keeps only the size bits; values above 2 (SCREENLAYOUT_SIZE_NORMAL) are large or xlarge,
		// e.g. 3 returns true.
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayout > 2;
	}

	protected boolean isLandscapeLayout() {
		return this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
	}

	public void underlineText(TextView txt) {
		// Null or empty text is replaced with an empty string; otherwise one underline span covers
		// the whole text.
		if (txt.getText() == null || txt.getText().length() == 0) {
			txt.setText("");
			return;
		}
		SpannableString content = new SpannableString(txt.getText());
		content.setSpan(new UnderlineSpan(), 0, txt.getText().length(), 0);
		txt.setText(content, TextView.BufferType.SPANNABLE);
	}

	protected TaskItem createTaskItemFromProduct(Product product, Task task) {
		// Builds a new, unsaved item with id 0 and a fresh UID, quantity 1 and nothing confirmed.
		// The price comes from the task's price list and the rebate from the DAO's client rebate
		// for the task. The tax config is taken from the product, or else from its category.
		// computeTotal runs last because it depends on all of these.
		TaskItem ti = new TaskItem();
		ti.setCreatorRef(dao.getCurrentUserRef());
		ti.setLabel(product.getLabel());
		ti.setDescription(product.getDescription());
		ti.setTaxable(product.isTaxable());
		ti.setQuantity(1);
		ti.setQuantityConfirmed(0);
		ti.setPrice(dao.getProductPrice(product, task.getProductPriceListRef()));
		ti.setProductRef(RecordsUtils.createRecordRef(product));
		ti.setTaskItemTypeRef(product.getTaskItemTypeRef());
		ti.setUID(Utils.createUID());
		ti.setId(0L);
		ti.setRebate(dao.getClientRebate(task));
		if (product.getTaxConfigRef() != null)
			ti.setTaxConfigRef(product.getTaxConfigRef());

		// retrieve from product category
		if (ti.getTaxConfigRef() == null && product.getProductCategoryRef() != null) {
			ProductCategory pc = (ProductCategory) dao.get(product.getProductCategoryRef());
			ti.setTaxConfigRef(pc.getTaxConfigRef());
		}

		ti.computeTotal(dao);
		return ti;
	}

	public void displayBrowser(String type, String param) {
		// Builds the mobile web URL from the protocol preference (default "http"), the server
		// preference, the type path and the current uid. param is appended raw after '&', so with
		// type "task" and param "id=5" the query ends "uid=<uid>&id=5"; the caller must encode it.
		String uri = String.format("%s://%s/web/mobile/%s?uid=%s&%s", Utils.getPreference(this, ProgressionPreference.PROTOCOL, "http"), Utils.getPreference(this, ProgressionPreference.SERVER), type,
				progressionServiceConnection.getProgressionService().getCurrentUid(), param);
		Intent execute = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(execute);
	}

	protected void displayDynamicProperties(final Type type, Record record, final Task task) {
		ViewGroup propGroupView = (ViewGroup) findViewById(R.id.propGroupView);

		// A null type hides the whole container. Otherwise the container is emptied first so
		// re-rendering does not duplicate groups.
		if (type == null) {
			propGroupView.setVisibility(View.GONE);
			return;
		}

		propGroupView.removeAllViews();

		if (type.getPropertyGroups() == null) {
			return;
		}

		// Groups with no entity name and no property definitions, or with visibility NONE, produce
		// no view.
		for (Record rec : type.getPropertyGroups().getRecord()) {
			final PropertyGroup pg = (PropertyGroup) rec;
			if (GenericValidator.isBlankOrNull(pg.getEntityName()) && (pg.getPropertyDefinitions() == null || pg.getPropertyDefinitions().getRecord().isEmpty())) {
				continue;
			}

			if (pg.getVisibility().equals(Visibility.NONE)) {
				continue;
			}

			ViewGroup propGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group, null);

			// On large layouts, rows are collected here and split into two columns after the
			// group's rows are built; otherwise each row goes straight into the properties
			// container.
			List<ViewGroup> orderProperties = null;
			if (isLargeLayout()) {
				orderProperties = new ArrayList<ViewGroup>();
			}

			TextView txtPropGroupLabel = (TextView) propGroup.findViewById(R.id.txtPropGroupLabel);
			txtPropGroupLabel.setText(pg.getLabel());

			ViewGroup properties = (ViewGroup) propGroup.findViewById(R.id.properties);

			ImageButton details = (ImageButton) propGroup.findViewById(R.id.details);

			// Counts the rows shown for this group; it drives ruler placement, the column split
			// and whether the group is added at all.
			int count = 0;

			if (GenericValidator.isBlankOrNull(pg.getEntityName())) {
				details.setVisibility(View.GONE);
			} else {

				// Entity values are read under the group's name; for a group named "client" these
				// are "client.id", "client.uid" and "client".
				String entityIdStr = (String) RecordsUtils.getPropertyValue(record, pg.getName() + ".id");
				String entityUid = (String) RecordsUtils.getPropertyValue(record, pg.getName() + ".uid");
				String entityName = (String) RecordsUtils.getPropertyValue(record, pg.getName());

				// The details button appears only for CLIENT or NODE groups that have an id or a
				// uid.
				if (GenericValidator.isBlankOrNull(entityIdStr) && GenericValidator.isBlankOrNull(entityUid)
						|| (!"CLIENT".equalsIgnoreCase(pg.getEntityName()) && !"NODE".equalsIgnoreCase(pg.getEntityName()))) {
					details.setVisibility(View.GONE);
				} else {
					details.setVisibility(View.VISIBLE);
					details.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// A missing or unparsable id becomes 0; a uid alone is enough, and
							// with neither the click does nothing.
							long entityId = 0;
							try {
								entityId = Long.parseLong(entityIdStr);
							} catch (NumberFormatException e) {
							}
							if (entityId == 0 && GenericValidator.isBlankOrNull(entityUid)) {
								return;
							}

							Intent intent = new Intent(ProgressionActivity.this, AddressedRecordActivity.class);
							intent.putExtra("task", task);
							intent.putExtra("recordRef", RecordsUtils.createRecordRef(RecordType.valueOf(pg.getEntityName().toUpperCase()), entityId, entityUid));
							// This listener is only installed for CLIENT or NODE groups, so the
							// code resolves to DETAIL here.
							int requestCode = "CLIENT".equalsIgnoreCase(pg.getEntityName()) || "NODE".equalsIgnoreCase(pg.getEntityName()) ? DETAIL : 0;
							startActivityForResult(intent, requestCode);
						}
					});
				}
				
				// The entity's name is the group's first row and counts toward count like any
				// other row.
				if (!GenericValidator.isBlankOrNull(entityName)) {
					count++;

					ViewGroup prop = (ViewGroup) getLayoutInflater().inflate(R.layout.prop, null);

					TextView txtPropLabel = (TextView) prop.findViewById(R.id.txtPropLabel);
					txtPropLabel.setText(getText(R.string.name) + ":");

					TextView txtPropValue = (TextView) prop.findViewById(R.id.txtPropValue);
					txtPropValue.setText(FieldFactory.formatProperty(null, entityName, this));

					if (!isLargeLayout()) {
						properties.addView(prop);
					} else {
						orderProperties.add(prop);
					}

				}
				
			}

			// Address parts are gathered per group across its definitions; a non-null address
			// enables the map button.
			Address address = null;
			for (final Record def : pg.getPropertyDefinitions() == null ? new ArrayList<Record>() : pg.getPropertyDefinitions().getRecord()) {
				PropertyDefinition pd = (PropertyDefinition) def;

				// Coordinates are read before the visibility check below, so hidden longitude and
				// latitude definitions still feed the map position; non-numeric values are logged
				// and skipped.
				if (pd.getName().endsWith(".lon") || pd.getName().endsWith(".longitude")) {
					Object obj = RecordsUtils.getPropertyValue(record, pd.getName());
					try {
						String value = (String) obj;
						if (!GenericValidator.isBlankOrNull(value)) {
							if (address == null) {
								address = new Address();
							}
							if (address.getPosition() == null) {
								address.setPosition(new Position());
							}
							address.getPosition().setLongitude(Double.parseDouble(value));
						}
					} catch (NumberFormatException e) {
						LOG.warn("Problem converting " + obj + " into a double.");
					}
				}

				if (pd.getName().endsWith(".lat") || pd.getName().endsWith(".latitude")) {
					Object obj = RecordsUtils.getPropertyValue(record, pd.getName());
					try {
						String value = (String) obj;
						if (!GenericValidator.isBlankOrNull(value)) {
							if (address == null) {
								address = new Address();
							}
							if (address.getPosition() == null) {
								address.setPosition(new Position());
							}
							address.getPosition().setLatitude(Double.parseDouble(value));
						}
					} catch (NumberFormatException e) {
						LOG.warn("Problem converting " + obj + " into a double.");
					}
				}

				// The row is inflated before the NONE check, so hidden definitions skip display
				// but still contributed coordinates above.
				final ViewGroup prop = (ViewGroup) getLayoutInflater().inflate(R.layout.prop, null);

				if (pd.getVisibility().equals(Visibility.NONE)) {
					continue;
				}

				TextView txtPropLabel = (TextView) prop.findViewById(R.id.txtPropLabel);
				txtPropLabel.setText(pd.getLabel() + ":");

				TextView txtPropValue = (TextView) prop.findViewById(R.id.txtPropValue);

				// The first record property with exactly this name supplies the value; found tells
				// a present but empty value apart from an absent one.
				String value = "";
				boolean found = false;
				if (record.getProperties() != null)
					for (Property p : record.getProperties().getProperty()) {
						String pName = p.getName();
						if (pName.equals(pd.getName())) {
							value = (String) p.getValue();
							found = true;
							break;
						}
					}

				if (!GenericValidator.isBlankOrNull(value)) {

					// Matching uses French and English suffixes. Civic number and address set the
					// address text, and street appends to it, so civic "12" followed by street
					// "Main" gives "12 Main". A street before the civic number is overwritten by
					// it. The last check also matches names ending in "postalcode" without a dot.
					String propName = pd.getName().toLowerCase(Locale.FRENCH);
					if (propName.endsWith(".civic") || propName.endsWith(".civique") || propName.endsWith(".no")) {
						if (address == null) {
							address = new Address();
						}
						address.setAddress(value);
					} else if (propName.endsWith(".street") || propName.endsWith(".rue")) {
						if (address == null) {
							address = new Address();
						}
						String addr = address.getAddress();
						addr = (addr == null ? "" : addr);
						address.setAddress(addr + " " + value);
					} else if (propName.endsWith(".address") || propName.endsWith(".adresse")) {
						if (address == null) {
							address = new Address();
						}
						address.setAddress(value);
					} else if (propName.endsWith(".city") || propName.endsWith(".ville")) {
						if (address == null) {
							address = new Address();
						}
						address.setCity(value);
					} else if (propName.endsWith(".country") || propName.endsWith(".pays")) {
						if (address == null) {
							address = new Address();
						}
						address.setCountry(value);
					} else if (propName.endsWith(".state") || propName.endsWith(".province")) {
						if (address == null) {
							address = new Address();
						}
						address.setProvince(value);
					} else if (propName.endsWith(".postal_code") || propName.endsWith(".code_postal") || propName.endsWith(".codepostal") || propName.endsWith(".zip")
							|| propName.endsWith(".zipcode") || propName.endsWith("postalcode")) {
						if (address == null) {
							address = new Address();
						}
						address.setPostalCode(value);
					}

				}

				// only a matching record property is formatted and linkified
				if (found) {
					String formatted = FieldFactory.formatProperty(pd, value, this);
					txtPropValue.setText(formatted);

					// Link widgets show a "show" label that opens a confirmation dialog. Date,
					// datetime and time widgets skip Linkify, and phone widgets get an extra pass
					// with the app's own phone pattern.
					if ("link".equalsIgnoreCase(pd.getWidget())) {
						displayWidgetLink(txtPropValue, formatted);
					} else if (!"date".equalsIgnoreCase(pd.getWidget()) && !"datetime".equalsIgnoreCase(pd.getWidget()) && !"time".equalsIgnoreCase(pd.getWidget())) {
						try {
							Linkify.addLinks(txtPropValue, Linkify.ALL);
							if ("phone".equalsIgnoreCase(pd.getWidget())) {
								linkifyPhone(txtPropValue);
							}
						} catch (Exception e) {
							LOG.warn("Unable to linkify");
						}
					}
					// Links take the label's color instead of the default link color.
					txtPropValue.setLinkTextColor((txtPropLabel.getCurrentTextColor()));
				}

				// Rows with blank values are not shown. On small layouts a ruler goes before every
				// row but the first.
				if (!GenericValidator.isBlankOrNull(value)) {
					if (!isLargeLayout()) {
						if (count > 0) {
							addRuler(properties);
						}
						properties.addView(prop);
					} else {
						orderProperties.add(prop);
					}
					count++;
				}

			}

			// A group with no visible rows is never added to the container.
			if (count > 0) {

				ImageButton map = (ImageButton) propGroup.findViewById(R.id.map);

				details = (ImageButton) propGroup.findViewById(R.id.details);
				details.setImageDrawable(openIcon);

				map.setImageDrawable(mapIcon);

				// With an address the map button opens it. Without one, the button stays visible
				// but disabled when details is shown, and is hidden otherwise.
				if (address != null) {
					map.setEnabled(true);
					map.setOnClickListener(new MapButtonListener(this, address));
				} else {
					if (propGroup.findViewById(R.id.details).getVisibility() != View.GONE) {
						map.setEnabled(false);
					} else {
						map.setVisibility(View.GONE);
					}
				}

				if (isLargeLayout()) {
					ViewGroup leftCol = (ViewGroup) properties.findViewById(R.id.leftCol);
					ViewGroup rightCol = (ViewGroup) properties.findViewById(R.id.rightCol);
					int currentColIdx = 0;
					ViewGroup[] cols = new ViewGroup[] { leftCol, rightCol };

					// Only TaskType supplies an order, by its uppercased enum name; other types
					// use VERTICAL.
					PropertiesOrderDisplay propertiesOrderDisplay = PropertiesOrderDisplay.VERTICAL;
					if (type instanceof TaskType) {
						TaskType tt = (TaskType) type;
						String propertiesDisplayOrder = tt.getPropertiesDisplayOrder();
						propertiesOrderDisplay = PropertiesOrderDisplay.valueOf(propertiesDisplayOrder.toUpperCase());

					}

					// The left column holds half the rows, rounded up, e.g. count 5 gives
					// Math.round(2.5) = 3.
					long verticalMaxPerColumn = Math.round((count) / 2.0);
					int verticalColCount = 0;
					// HORIZONTAL alternates columns: left, right, left, and so on. VERTICAL fills
					// the left column until the counter reaches the maximum, then switches right
					// and resets. With count 4 and a maximum of 2, rows 0 and 1 go left and rows 2
					// and 3 go right.
					for (int i = 0; i < orderProperties.size(); i++) {
						switch (propertiesOrderDisplay) {
						case HORIZONTAL:
							currentColIdx = verticalColCount % 2;
							verticalColCount++;
							break;
						case VERTICAL:
							if (verticalColCount == verticalMaxPerColumn) {
								currentColIdx++;
								verticalColCount = 0;

							} else {
								verticalColCount++;
							}
							break;
						default:
							break;
						}

						// A ruler separates each row from the previous one in the same column.
						if (cols[currentColIdx].getChildCount() > 0) {
							addRuler(cols[currentColIdx]);
						}
						cols[currentColIdx].addView(orderProperties.get(i));

					}

				}
				propGroupView.addView(propGroup);
			}

		}

		// A trailing spacer is added only when at least one group was rendered.
		if (propGroupView.getChildCount() > 0) {
			addWhiteSpace(propGroupView);
		}

	}

	private void displayWidgetLink(TextView propValue, final String url) {
		// The formatted URL is hidden behind the "show" label and only displayed in the dialog.
		propValue.setText(R.string.show);
		propValue.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showLinkDialog(url);
			}
		});
	}

	private void showLinkDialog(final String link) {

		final String finalLink = (link.startsWith("http://") || link.startsWith("https://")) ? link : "http://" + link;

		// open external browser
		OnClickListener listener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink));
					startActivity(intent);
					return;
				}
			}
		};

		Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.link_dialog, null);
		((TextView) view.findViewById(R.id.link)).setText(link);
		builder.setView(view);
		builder.setPositiveButton(R.string.open, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.show();

	}

	public static boolean isBluetoothEnabled() {
		// False when the device has no adapter, when it is disabled, or when querying it throws.
		boolean isBluetoothEnabled = false;
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				isBluetoothEnabled = true;
			}
		} catch (Exception e) {

		}
		return isBluetoothEnabled;
	}

	protected File getExternalTempFile() {
		// Always the same image.jpg under the pictures directory, so each capture replaces the
		// previous file; directories are created on demand.
		File cacheFolder = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/progression/taskAttachments/");
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
		return new File(cacheFolder, "image.jpg");
	}

	protected File getTempFile(Context context) {
		// Same fixed file name, but under the root of the app's external files directory.
		File cacheFolder = new File(getExternalFilesDir(null).getAbsolutePath() + "/taskAttachments/");
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
		return new File(cacheFolder, "image.jpg");
	}

	protected String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to this activity's lifecycle; the path is read from the
		// first row's DATA column.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public static boolean isNetworkAvailable(Context context, final boolean alert, final int message, final Runnable alertCallback) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isAvailable = false;
		// Only a connected Wi-Fi or mobile network counts; any other network type reports
		// unavailable.
		if (activeNetworkInfo != null) {
			int networkType = activeNetworkInfo.getType();
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				isAvailable = activeNetworkInfo.isConnected();
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				isAvailable = activeNetworkInfo.isConnected();
			}
		}

		// Sets the shared connection status id to 2 when offline. When online, it resets to 1 only
		// from 2, and other values are left alone. The dialog is shown only when alert is
		// requested and the context is an Activity.
		if (!isAvailable) {
			SyncStatus.getInstance(context).setConnectionStatusId(2);
			if (alert && context instanceof Activity) {
				alertMissingNetwork((Activity) context, message, alertCallback);
			}
		} else {
			if (SyncStatus.getInstance(context).getConnectionStatusId() == 2) {
				SyncStatus.getInstance(context).setConnectionStatusId(1);
			}
		}

		return isAvailable;
	}

	public static final void alertMissingNetwork(Activity a, final int message, final Runnable alertCallback) {
		Builder builder = new AlertDialog.Builder(a);
		builder.setCancelable(true);
		builder.setMessage(message);
		// The callback runs only from OK; dismissing the cancelable dialog with back skips it.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (alertCallback != null) {
					alertCallback.run();
				}
			}
		});
		builder.show();
	}

	protected void askForRetryLoadingStaticData(final Runnable runnable) {
		// A non-cancelable dialog: Retry runs the runnable, and Logout opens the logout
		// confirmation. If the dialog cannot be shown, the runnable runs directly as a retry.
		try {
			OnClickListener retryListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						runnable.run();
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						logout();
					}
				}

			};

			Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.errorLoad));
			builder.setPositiveButton(getText(R.string.retry), retryListener);
			builder.setNegativeButton(getText(R.string.logout), retryListener);
			builder.show();
		} catch (Exception e) {
			LOG.error("Unable to show dialog", e);
			runnable.run();
		}

	}

	protected void addRuler(ViewGroup properties) {
		addRuler(properties, true);
	}

	protected void addRuler(ViewGroup properties, boolean highContrast) {
		// Adds a 10 px spacer, a 2 px line and another 10 px spacer, sized in pixels rather than
		// dp; with highContrast false the line is invisible but still takes up space.
		properties.addView(new View(this), new LayoutParams(LayoutParams.MATCH_PARENT, 10));
		View ruler = new View(this);
		ruler.setBackgroundColor(Color.parseColor("#7d000000"));
		if (!highContrast) {
			ruler.setVisibility(View.INVISIBLE);
		}
		properties.addView(ruler, new LayoutParams(LayoutParams.MATCH_PARENT, 2));
		properties.addView(new View(this), new LayoutParams(LayoutParams.MATCH_PARENT, 10));
	}

	protected boolean isOfflinePrint() {
		return Utils.isOfflinePrint(ProgressionDao.getInstance(this).getProfile(false));
	}

	public boolean isGooglePlayInstalled() {
		// True only when the Play Store package is found and its label is not "Market".
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			PackageInfo info = pm.getPackageInfo("com.android.vending", 1);
			String label = (String) info.applicationInfo.loadLabel(pm);
			app_installed = (label != null && !label.equals("Market"));
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	protected void alertOutOfDate() {
		// Skipped entirely without the Play Store. The work runs on a background thread and only
		// the dialog goes back to the UI thread.
		if (!isGooglePlayInstalled()) {
			return;
		}
		final Progression app = (Progression) this.getApplication();

		Utils.run(new Runnable() {

			@Override
			public void run() {
				try {
					PackageInfo packageInformation = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
					// The installed version is recorded on the application before any network
					// check, so it is set even when the store check is skipped.
					app.setActualVersion(packageInformation.versionName);
				} catch (Exception e) {
					LOG.error("Unable to fetch version: " + e.toString());
					return;
				}

				if (!isNetworkAvailable(ProgressionActivity.this, false, R.string.noNetwork, null)) {
					return;
				}

				String lastVersionCheckStr = Utils.getPreference(ProgressionActivity.this, ProgressionPreference.LAST_VERSION_CHECK);
				// The new timestamp is saved before the comparison and before the fetch. A check
				// therefore runs at most once per 21600000 ms (6 hours), even when the fetch
				// fails, and a missing or non-numeric stored value counts as 0, so the check runs.
				Utils.savePreference(ProgressionActivity.this, ProgressionPreference.LAST_VERSION_CHECK, String.valueOf(System.currentTimeMillis()));

				long lastVersionCheck = GenericValidator.isLong(lastVersionCheckStr) ? Long.parseLong(lastVersionCheckStr) : 0;
				if (lastVersionCheck > 0) {
					if (System.currentTimeMillis() - lastVersionCheck < 21600000l) {
						return;
					}
				}

				try {
					// Reads the version from the store page's softwareVersion element and keeps it
					// only when exactly one element matches.
					Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=cc.diffusion.progression.android").get();
					Elements elements = doc.select("div [itemProp=\"softwareVersion\"]");
					if (elements.size() == 1) {
						app.setPlayStoreVersion(elements.get(0).html());
					}

				} catch (Exception e) {
					LOG.error("Unable to fetch version: " + e.toString());
					return;
				}

				Version currentAppVersion = new Version(app.getPlayStoreVersion());
				// The dialog appears only when the store version compares greater than the
				// installed one.
				if (currentAppVersion.compareTo(app.getActualVersion()) > 0) {
					OnClickListener dialogClickListener = new OnClickListener() {
						public void onClick(DialogInterface dialog, int opt) {
							switch (opt) {
							case DialogInterface.BUTTON_POSITIVE:
								String appName = getPackageName();
								try {
									// Tries the store app's market: URI first, then falls back to
									// the web page, then to a toast.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
								} catch (ActivityNotFoundException anfe) {
									try {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
									} catch (Exception e) {
										LOG.error("Unable to open play store", e);
										Toast.makeText(ProgressionActivity.this, R.string.errorOpeningGooglePlay, Toast.LENGTH_LONG).show();
									}
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								dialog.dismiss();
							}
						}
					};

					final Builder builder = new AlertDialog.Builder(ProgressionActivity.this);
					builder.setCancelable(true);
					builder.setMessage(R.string.outOfDate);
					builder.setPositiveButton(android.R.string.ok, dialogClickListener);
					builder.setNegativeButton(android.R.string.cancel, dialogClickListener);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								builder.show();
							} catch (Exception e) {
								LOG.warn("Unable to show out of date dialog", e);
							}
						}
					});

				}
			}
		});
	}

	/**
	 * A button whose picker dialog is kept in its tag under R.integer.picker;
	 * onConfigurationChanged uses it to rebuild an open picker.
	 */
	protected Button pickerButton;

	public Button getPickerButton() {
		return pickerButton;
	}

	public void setPickerButton(Button s) {
		this.pickerButton = s;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Utils.setLanguageFromProfile(this);

		super.onConfigurationChanged(newConfig);
		if (getPickerButton() != null) {
			// An open picker is dismissed and reopened by clicking the button again, so it is
			// rebuilt for the new configuration and language.
			Dialog d = (Dialog) pickerButton.getTag(R.integer.picker);
			if (d != null) {
				try {
					d.dismiss();
				} catch (Exception e) {
				}
				pickerButton.performClick();
			}
		}
	}

	protected boolean addWhiteSpace(ViewGroup properties) {

		// Only screens with a floating action button get the spacer: an invisible block with an 80
		// dp top margin after the content, leaving scroll room beneath it. The return value tells
		// whether it was added.
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

		if (fab != null) {
			LinearLayout whiteSpace = new LinearLayout(ProgressionActivity.this);
			whiteSpace.setId(WHITESPACE_ID);
			whiteSpace.setVisibility(View.INVISIBLE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = Utils.dipToPixels(ProgressionActivity.this, 80);
			whiteSpace.setLayoutParams(lp);
			properties.addView(whiteSpace);
			return true;
		} else {
			return false;
		}

	}

	protected boolean isTimesheetModuleActive() {
		// Both conditions are needed: the company has the timesheet module and the user has the
		// web timesheet permission.
		if (!dao.isCieHasModule("timesheet"))
			return false;

		if (!dao.hasPermission(Permission.web_timesheet))
			return false;

		return true;
	}

	protected File getLastModified(File dir) {
		if (dir != null) {
			// Recursively returns the newest file with ".jpg" or ".JPG" after its first character.
			// For example, "a.jpg.bak" matches but ".jpg" alone does not. The result is null for a
			// null directory or when nothing matches.
			File[] files = dir.listFiles();
			File chosenFile = null;
			if (files != null)
				for (File file : files) {
					if (file.isDirectory()) {
						file = getLastModified(file);
						if (file != null) {
							if ((chosenFile == null) || (file.lastModified() > chosenFile.lastModified())) {
								chosenFile = file;
							}
						}
					} else if ((file.getName().indexOf(".jpg") > 0) || (file.getName().indexOf(".JPG") > 0)) {
						if ((chosenFile == null) || (file.lastModified() > chosenFile.lastModified())) {
							chosenFile = file;
						}
					}
				}
			return chosenFile;
		} else {
			return null;
		}
	}

	protected void deleteItem(Task task, TaskItem item) {

		// Removing the item with the task's tax config lets the item list update the task's
		// amounts.
		TaxConfig taxConfig = (TaxConfig) dao.get(task.getTaxConfigRef());
		task.getTaskItemList().removeTaskItem(dao, item, taxConfig);

		// NB : remove item ref on time entry.
		TimeEntry entry = dao.getTimeEntryForItem(item.getUID());
		// A linked time entry has its item link cleared locally as "itemRef", and a command
		// clearing "item" is queued on the server, tied to the task's UID.
		if (entry != null) {
			RecordRef itemRef = RecordsUtils.createRecordRef(entry);
			dao.updateFieldValue(itemRef, new RecordField(RecordFieldType.FIELD, "itemRef", null));
			dao.queueCommand(this, progressionServiceConnection, new UpdateRecordFieldCommand(RecordsUtils.createRecordRef(entry), new RecordField(RecordFieldType.FIELD,
					"item", null)), task.getUID(), true);
		}

	}

	protected boolean isPropMandatoryForProgress(String prop, Record record, WorkflowStep newLogic) {
		boolean mandatory = false;
		Type type = null;
		// typeRef is read by reflection, so any record type with that property works; any
		// reflection failure means not mandatory.
		try {
			type = (Type) dao.get((RecordRef) PropertyUtils.getProperty(record, "typeRef"));
		} catch (IllegalAccessException e) {
			return mandatory;
		} catch (InvocationTargetException e) {
			return mandatory;
		} catch (NoSuchMethodException e) {
			return mandatory;
		}
		PropertyConfigurations propertyConfigurations = RecordsUtils.getPropertyConfigurations(type);
		if (propertyConfigurations == null) {
			return false;
		}
		PropertyConfiguration propConfig = RecordsUtils.getPropertyConfiguration(propertyConfigurations, prop);
		if (propConfig == null) {
			return false;
		}
		// Mandatory only when the property's configuration lists the target step's logic id; a
		// missing type configuration, property configuration or list gives false.
		if (propConfig.getMandatoryInLogicIds() != null) {
			List<Integer> mandatoryInLogicIds = propConfig.getMandatoryInLogicIds().getValue();
			if (mandatoryInLogicIds != null && mandatoryInLogicIds.contains(newLogic.getLogicId())) {
				mandatory = true;
			}
		}

		return mandatory;
	}

	protected boolean isOverrideMandatorySignature(Task task) {
		// Task, then client, then node: the first one that allows an override wins.
		if (task.isOverrideMandatorySignature()) {
			return true;
		}
		Client client = (Client) dao.get(task.getClientRef());
		if (client != null && client.isOverrideMandatorySignature()) {
			return true;
		}
		Node node = (Node) dao.get(task.getNodeRef());
		return node != null && node.isOverrideMandatorySignature();
	}

	public Bitmap captureBitmap(WebView v) {
		// Measuring with UNSPECIFIED specs sizes the view to its full content. A zero width or
		// height returns null; otherwise the view is drawn into an RGB_565 bitmap, which has no
		// alpha channel.
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		if (v.getMeasuredWidth() == 0 || v.getMeasuredHeight() == 0) {
			return null;
		}
		Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.RGB_565);

		Canvas c = new Canvas(b);
		Paint paint = new Paint();
		c.drawBitmap(b, 0, b.getHeight(), paint);
		v.draw(c);

		return b;
	}

	public void showMsgDialog(final int msgKey) {
		// Runs on the UI thread; the OK button has no listener and only closes the dialog.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(ProgressionActivity.this);
					builder.setMessage(msgKey).setPositiveButton(android.R.string.ok, null);
					builder.create().show();
				} catch (Exception e) {
					LOG.error("Problem showing msg dialog", e);
				}
			}
		});
	}

	public void showMsgDialog(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Any progress dialog is dismissed first; since this already runs on the UI
					// thread, the dismissal happens right away.
					dismissProgressDialog();
					AlertDialog.Builder builder = new AlertDialog.Builder(ProgressionActivity.this);
					builder.setMessage(msg).setPositiveButton(android.R.string.ok, null);
					builder.create().show();
				} catch (Exception e) {
					LOG.error("unable to show dialog", e);
				}
			}
		});
	}

	@Override
	public ProgressDialog getProgressDialog() {
		return this.progressDialog;
	}

	@Override
	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	@Override
	public void dismissProgressDialog() {
		LOG.debug("dismissProgressDialog");
		// Callable from any thread; the field is nulled so later calls and runLogout see no
		// dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception e) {
					LOG.warn("Problem dismissing progress dialog", e);
				}
			}
		});
	}

	/**
	 * Shows the progress dialog with this message, or changes the message of the one shown.
	 */
	public void showProgressDialog(final int msgId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A showing dialog only gets its message replaced; otherwise a new
					// indeterminate, non-cancelable one is shown and stored.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.setMessage(getString(msgId));
					} else {
						progressDialog = ProgressDialog.show(ProgressionActivity.this, "", getString(msgId), true, false);
					}
				} catch (Exception e) {
					LOG.error("Unable to show progress dialog", e);
				}
			}
		});
	}

	/**
	 * @return the title of the screen
	 */
	protected String getTitleString() {
		// A null title gives the string "null".
		return String.valueOf(getTitle());
	}

	public void showToast(final int iResId) {
		// Callable from any thread; the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ProgressionActivity.this, iResId, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void displayRemoteSearchException(Exception e) {
		// The message joins the load-error text with the exception's toString; it is logged with
		// the stack trace and shown as a long toast.
		final String msg = getString(R.string.errorLoad) + " " + e.toString();
		LOG.error(msg, e);
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ProgressionActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void hideSoftKeyboard() {
		try {
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// A focused view is needed for the window token; with no focus the keyboard is left as
			// is.
			View v = getCurrentFocus();
			if (inputMgr != null && v != null) {
				inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		} catch (Exception e) {
			LOG.error("Unable to hide soft keyboard", e);
		}
	}

	public boolean isShowProductImage() {
		String showProductImage = RecordsUtils.getMobileSettingValue(this, MobileSetting.SHOW_PRODUCT_IMAGE);
		// Only the exact string "true" enables images; anything else, including null, disables
		// them.
		return "true".equals(showProductImage);
	}
	
	protected void linkifyPhone(TextView view) {
		try {
			// Turns the app's phone pattern into "tel:" links using its match and transform
			// filters; failures are logged and the text stays unlinked.
			Linkify.addLinks(view, ProgressionLinkify.PHONE, "tel:", ProgressionLinkify.phoneNumberMatchFilter, ProgressionLinkify.phoneNumberTransformFilter);
		} catch (Exception e) {
			LOG.warn("Unable to linkify");
		}

	}

	@Override
	public File getFilesDir() {
		// Every getFilesDir call on these activities returns the external app-specific files
		// directory instead of internal storage.
		return getExternalFilesDir(null);
	}
	
	protected boolean isBluetoothPermissionsGranted() {
		// From API 31 both Bluetooth connect and scan permissions must be granted; earlier
		// versions always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		    return (ContextCompat.checkSelfPermission(this,
	                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
	                && ContextCompat.checkSelfPermission(this,
	                Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
		}
		return true;
	}
	
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the flag form is used, marking every receiver registered through these
		// activities as exported. This lets broadcasts from other apps, such as the scanner's
		// barcode intent, reach them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }else {
            return super.registerReceiver(receiver, filter);
        }
	}

	

}
