/*
 * Shows a print preview of one task, or a list of tasks, in a WebView, then either prints it over
 * Bluetooth or, before a signature, hands a confirmation result back to the caller. The page comes
 * from a report URL, inline receipt HTML, or a TXPrintGenerator preview. When online with pending
 * command entries, a sync is fired first, and the preview loads on the sync broadcast or after a
 * 60-second fallback. Printing goes through the application-wide PrinterManager: connect, then
 * print either a bitmap of the WebView for local drivers or a file downloaded from the server. A
 * shared cancel flag, set from dialogs, stops the download.
 */
package cc.diffusion.progression.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.component.SelectPrintTxDialog;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.intelcom.Progression;
import cc.diffusion.progression.android.print.PrinterManager;
import cc.diffusion.progression.android.print.PrinterManagerCallback;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.utils.TXPrintGenerator;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class PrintPreviewActivity extends BaseTaskActivity implements ActionMenuActivity {

	private static final Logger LOG = Logger.getLogger(PrintPreviewActivity.class);

	private Task task;
	private ArrayList<Task> tasks;
	private WebView webView;
	private WorkflowStep toStep;
	/**
	 * When true, the fab becomes a check mark that returns result 3 instead of printing, and the
	 * printer configuration menu item is hidden.
	 */
	private boolean beforeSignature;
	/**
	 * A non-blank value takes priority over receiptHtml and the generator, and onCreate loads it
	 * at once without waiting for any sync.
	 */
	private String reportUrl;
	private String receiptHtml;
	private TaskSignatureType taskSignatureType;

	/**
	 * Built only once the sync has answered or is not needed; load() with blank reportUrl and
	 * receiptHtml calls it, so it must be set before such a load.
	 */
	private TXPrintGenerator txPrintGenerator;
	/**
	 * Shared between UI-thread dialog listeners and the background download thread; cancel paths
	 * set it, and doPrint and getRawData reset it to false.
	 */
	private boolean cancel = false;
	/**
	 * Handed to every PrinterManager connect and print call, so the printer code can ask the user
	 * whether to keep printing.
	 */
	private Runnable onCancel;
	private boolean debug = false;
	/**
	 * Non-null means a sync wait is pending; whichever of the sync receiver or the timer sees it
	 * first clears it and loads, so the preview loads once.
	 */
	private ProgressDialog syncProgressDialog;

	@Override
	protected void onServiceBound() {

		// Same condition under which onCreate skips its initial load, so in this case the preview
		// is loaded only from the sync receiver or the timer below.
		if (!isOfflinePrint() && dao.hasCommandEntry(null)) {

			LOG.info("Trigger sync");
			progressionServiceConnection.getProgressionService().fireSyncTasks(false);

			runOnUiThread(new Runnable() {
				public void run() {
					syncProgressDialog = ProgressDialog.show(PrintPreviewActivity.this, "",
							getString(R.string.loading), true);
					// Fall back to loading the preview if the sync does not answer in time
					TimerTask task = new TimerTask() {
						public void run() {

							runOnUiThread(new Runnable() {
								public void run() {
									if (syncProgressDialog != null) {
										syncProgressDialog.dismiss();
										syncProgressDialog = null;
										txPrintGenerator = new TXPrintGenerator(PrintPreviewActivity.this, dao,
												webView, PrintPreviewActivity.this.task, PrintPreviewActivity.this.tasks);
										load();
									}
								}
							});

						}
					};
					Timer timer = new Timer();
					// The TimerTask runs on the Timer's own thread, hence the hop back with
					// runOnUiThread; after 60000 ms (60 s) it loads only if the receiver has not
					// already cleared syncProgressDialog.
					timer.schedule(task, 60000L);
				}
			});
		}

	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Called before the layout creates the WebView so that drawing covers the whole
			// document; any exception is ignored and the preview still works.
			WebView.enableSlowWholeDocumentDraw();
		} catch (Exception e) {
		}

		setContentView(R.layout.print_preview);

		// With no extras, every field keeps its default of null or false, which leads to the
		// generator path in load().
		if (getIntent().getExtras() != null) {
			task = (Task) getIntent().getExtras().getSerializable("task");
			tasks = (ArrayList<Task>) getIntent().getExtras().getSerializable("tasks");
			toStep = (WorkflowStep) getIntent().getExtras().getSerializable("toStep");
			beforeSignature = getIntent().getExtras().getBoolean("beforeSignature", false);
			reportUrl = getIntent().getExtras().getString("reportUrl");
			receiptHtml = getIntent().getStringExtra("receiptHtml");
			taskSignatureType = (TaskSignatureType) getIntent().getSerializableExtra("taskSignatureType");
		}

		addWhiteSpace((ViewGroup) findViewById(R.id.rootView));

		IntentFilter filter = new IntentFilter("android.intent.action.SYNC");
		filter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");

		registerManagedReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {

				@SuppressWarnings("unchecked")
				ArrayList<Integer> errorsUid = (ArrayList<Integer>) intent.getSerializableExtra("errorsUid");

				if (syncProgressDialog != null) {
					syncProgressDialog.dismiss();
					syncProgressDialog = null;
					// The server-problem toast appears only when this task's UID is in the sync
					// error list; the preview is loaded either way.
					if (errorsUid != null && task != null && errorsUid.contains(task.getUID())) {
						Toast.makeText(PrintPreviewActivity.this, R.string.serverSideProblem, Toast.LENGTH_LONG).show();
						Utils.sendLog(PrintPreviewActivity.this, "** PrintPreview : sync fail");
					}

					txPrintGenerator = new TXPrintGenerator(PrintPreviewActivity.this, dao, webView, task, tasks);
					load();
				}

			}
		}, filter);

		webView = (WebView) this.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setAllowFileAccess(true);
		try {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		} catch (Exception e) {
			LOG.error("Error : setMixedContentMode: " + e.toString());
		}

		// Clearing the cache, including disk files, makes a reopened report come from the server
		// rather than a stored copy.
		webView.clearCache(true);

		webView.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Only report pages, mobile transaction pages and local files show the loading
				// dialog; other navigations start without it.
				if (url.contains("/web/mobile/reports/") || url.contains("/web/exe/tx/mobile/")
						|| url.startsWith("file://")) {
					try {
						progressDialog = ProgressDialog.show(PrintPreviewActivity.this, "",
								getString(R.string.loading), true);
					} catch (Exception e) {
						LOG.error("Unable to show dialog", e);
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
				// Undoes the disable done in load(), so the user can act only once the page has
				// finished or failed.
				fab.setEnabled(true);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				LOG.warn("Webview error : " + errorCode + " " + description);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
				fab.setEnabled(true);
			}

			// Every link the page opens goes to an external browser, and returning true keeps the
			// WebView on the preview; with a target step, the fab is re-enabled as well.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (toStep != null) {
					FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
					fab.setEnabled(true);
				}
				// load the default browser with the url
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				try {
					startActivity(i);
					return true;
				} catch (ActivityNotFoundException e) {
					// could not open url return false to let 'webView' show an error page
					return false;
				}
			}
		});

		// Asks whether to keep printing; answering "no" cancels the print job
		onCancel = new Runnable() {
			public void run() {
				DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonId) {
						// Only the negative "no" answer cancels; the positive button just closes
						// the dialog and printing goes on.
						if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
							LOG.info("Printing canceled ! ");
							cancel = true;
							PrinterManager printerManager = getPrinterManager();
							if (printerManager != null) {
								printerManager.setCancel(true);
								printerManager.close();
							}
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(PrintPreviewActivity.this);
				builder.setMessage(R.string.continuePrinting);
				builder.setPositiveButton(R.string.yes, itemListener);
				builder.setNegativeButton(R.string.no, itemListener);
				builder.show();
			}
		};

		// Three cases: a report URL loads at once; otherwise the load happens now when printing
		// offline or when there is nothing to sync; else it waits for the sync started in
		// onServiceBound.
		if (GenericValidator.isBlankOrNull(reportUrl)) {
			if (isOfflinePrint() || !dao.hasCommandEntry(null)) {
				txPrintGenerator = new TXPrintGenerator(this, dao, webView, task, tasks);
				load();
			}
		} else {
			load();
		}

	}

	private void load() {
		LOG.info("Calling load preview ... ");
		// Disabled fab on load
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null) {
			fab.setEnabled(false);
		}

		// Priority order is report URL, then receipt HTML, then the generator's preview.
		if (!GenericValidator.isBlankOrNull(reportUrl)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("opening url  : " + reportUrl);
			}
			webView.loadUrl(reportUrl);
		} else if (!GenericValidator.isBlankOrNull(receiptHtml)) {
			webView.loadData(receiptHtml, "text/html; charset=utf-8", "utf-8");
		} else {
			txPrintGenerator.loadPreview();
		}
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setBackgroundTintList(new ColorStateList(new int[][] { new int[] { 0 } },
				new int[] { getResources().getColor(R.color.plive) }));
		fab.show();

		if (!beforeSignature) {

			fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_print).color(Color.WHITE));
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Printing needs both a printer address and a driver; if either is blank, the
					// printer configuration screen opens instead.
					if (GenericValidator.isBlankOrNull(Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_ADDRESS))
							|| GenericValidator.isBlankOrNull(Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_DRIVER))) {
						Toast.makeText(PrintPreviewActivity.this, R.string.noPrinterConfig, Toast.LENGTH_SHORT)
								.show();
						startActivityForResult(new Intent(PrintPreviewActivity.this, PrintConfigActivity.class), 0);
					} else
						try {
							doPrint();
						} catch (Exception e) {
							showMessageDialog(e.toString(), true);
						}
				}
			});

		} else {

			fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_check).color(Color.WHITE));
			fab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("beforeSignature", beforeSignature);
					intent.putExtra("toStep", toStep);
					intent.putExtra("taskSignatureType", taskSignatureType);
					// Result code 3 carries beforeSignature, the target step and the signature
					// type back to the caller, which continues its signature flow.
					setResult(3, intent);
					finish();
				}
			});

		}
	}

	@Override
	public int getMenuId() {
		return R.menu.print_preview;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem printerConfigMenuItem = menu.findItem(R.id.config);
		printerConfigMenuItem.setIcon(createActionBarIcons(FontAwesomeIcons.fa_wrench));
		printerConfigMenuItem.setVisible(!beforeSignature);

		MenuItem openBrowserMenuItem = menu.findItem(R.id.openBrowser);
		openBrowserMenuItem.setIcon(createActionBarIcons(FontAwesomeIcons.fa_external_link));
		// Shown only when online and no report URL is set; its handler uses txPrintGenerator and
		// task.getCode().
		openBrowserMenuItem.setVisible(!isOfflinePrint() && GenericValidator.isBlankOrNull(reportUrl));

		MenuItem downloadMenuItem = menu.findItem(R.id.download);
		// The template download item is visible only when Utils.isDevelopment is true and printing
		// is offline.
		if (Utils.isDevelopment(this) && isOfflinePrint()) {
			downloadMenuItem.setIcon(createActionBarIcons(FontAwesomeIcons.fa_download));
			downloadMenuItem.setVisible(true);
		} else {
			downloadMenuItem.setVisible(false);
		}

		return true;
	}

	protected IconDrawable createActionBarIcons(FontAwesomeIcons iconAwesomeIcon) {
		return new IconDrawable(this, iconAwesomeIcon).actionBarSize().color(Color.WHITE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		if (menuItem.getItemId() == R.id.config) {
			Intent intentPrintConfig = new Intent(this, PrintConfigActivity.class);
			startActivityForResult(intentPrintConfig, 0);
			return true;
		}
		if (menuItem.getItemId() == R.id.download) {
			downloadTemplate();

			return true;
		}
		if (menuItem.getItemId() == R.id.openBrowser) {

			SelectPrintTxDialog dialog = new SelectPrintTxDialog(this, txPrintGenerator, task.getCode());
			dialog.show();

			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	private void downloadTemplate() {
		// Stops early when isNetworkAvailable reports no network; the noNetwork string is passed
		// for its message.
		if (!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
			return;
		}

		updateProgressStatus(getString(R.string.loading), "", false, false);
		// RELOAD_STATIC is set to an empty value before the template reload, and the preview is
		// loaded again only when the job reports success.
		dao.savePreference(ProgressionPreference.RELOAD_STATIC, "");

		Utils.run(new Runnable() {
			public void run() {
				progressionServiceConnection.getProgressionService().reloadPrintOfflineTemplate(AsyncJob.create(PrintPreviewActivity.this, false, new AsyncJobCallback() {
					@Override
					public void execute(AsyncJob job, boolean success) {
						if (success) {
							load();
						}
					}
				}));
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Clearing the field makes a still-pending sync timer or broadcast do nothing after the
		// activity is destroyed.
		syncProgressDialog = null;
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// The dialog is dismissed but not nulled, so a later sync broadcast or timer still
			// sees it as pending and loads the preview.
			if (syncProgressDialog != null && syncProgressDialog.isShowing()) {
				syncProgressDialog.dismiss();
			}
		} catch (Exception e) {
			// Ignore
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Null arrays are dropped before reaching the superclass.
		if (permissions == null)
			return;
		if (grantResults == null)
			return;
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == Progression.PERMISSION_REQUEST) {
			for (int i = 0; i < permissions.length; i++) {
				// Only the BLUETOOTH_CONNECT result is handled: granted retries doPrint, refused
				// shows a toast.
				if (Objects.equals(permissions[i], android.Manifest.permission.BLUETOOTH_CONNECT)) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						doPrint();
					} else {
						Toast.makeText(this, R.string.title_bluetooth_not_permitted, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The manager lives on the Application object so a Bluetooth connection can outlast this
	 * activity; doPrint rebinds its context each time.
	 */
	private PrinterManager getPrinterManager() {
		return ((Progression) getApplication()).getPrinterManager();
	}

	private void setPrinterManager(PrinterManager printerManager) {
		((Progression) getApplication()).setPrinterManager(printerManager);
	}

	private void doPrint() {
		if (!isBluetoothPermissionsGranted()) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, Progression.PERMISSION_REQUEST);
			return;
		}
		if(!isBluetoothEnabled()){
			Toast.makeText(this, R.string.title_bluetooth_disabled, Toast.LENGTH_LONG).show();
			return;
		}

		cancel = false;
		final String printerDriver = Utils.getPreference(this, ProgressionPreference.PRINTER_DRIVER);

		// Creating printerManager
		if (getPrinterManager() == null) {
			setPrinterManager(new PrinterManager(Utils.getPreference(this, ProgressionPreference.PRINTER_ADDRESS),
					this, printerDriver));
		} else {
			getPrinterManager().setContext(this);
			getPrinterManager().setBluetoothAddress(Utils.getPreference(this, ProgressionPreference.PRINTER_ADDRESS));
			getPrinterManager().setPrinterDriver(printerDriver);
		}

		final PrinterManager printerManager = getPrinterManager();

		final Runnable printJob = new Runnable() {
			public void run() {
				// Local drivers print a bitmap from captureBitmap on the WebView; any other driver
				// first downloads the rendered file with getRawData and prints that file.
				if (PrinterManager.LOCAL_DRIVERS.contains(printerDriver)) {
					printerManager.printImage(captureBitmap(webView), onCancel);
				} else {
					updateProgressStatus(getString(R.string.loading), null, false);
					getRawData(new LoadCallback() {

						public void doCallback(File file) {
							printerManager.printFile(file, onCancel);
						}

					});
				}
			}
		};

		// The callback is replaced on every print; a connect runs the job, and the connection is
		// closed once a file or image has been printed.
		printerManager.setCallback(new PrinterManagerCallback() {
			public void onConnect() {
				printJob.run();
			}

			public void onFilePrinted() {
				printerManager.close();
			}

			public void onImagePrinted() {
				printerManager.close();
			}

			public void onDisconnect() {
				// Ignore
			}
		});

		// When not yet connected, the job waits for onConnect; an existing connection prints at
		// once.
		if (!printerManager.isConnected()) {
			printerManager.connect(onCancel);
		} else {
			printJob.run();
		}
	}

	/**
	 * Same as the four-argument form with logging turned off.
	 */
	private void updateProgressStatus(final String message, final String error, final boolean isFinished) {
		updateProgressStatus(message, error, false, isFinished);
	}

	private void updateProgressStatus(final String message, final String error, boolean log, final boolean isFinished) {
		if (log) {
			LOG.info(message);
		}

		runOnUiThread(new Runnable() {

			public void run() {

				// A non-blank error closes the dialog and shows a toast, and the message argument
				// is then ignored.
				if (!GenericValidator.isBlankOrNull(error)) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(PrintPreviewActivity.this, getString(R.string.error) + ": " + error,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The dialog is reused if already showing; cancelling it sets the cancel flag,
				// which ends the download loop and tells the printer manager to stop.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(PrintPreviewActivity.this, "",
							getString(R.string.loading), true);
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							cancel = true;
							PrinterManager printerManager = getPrinterManager();
							if (printerManager != null) {
								printerManager.setCancel(true);
							}
						}
					});
				}
				progressDialog.setMessage(message);

				// The message is set first, then the dialog is closed and dropped, so the next
				// call creates a fresh one.
				if (isFinished) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});

	}

	private void getRawData(final LoadCallback callback) {
		updateProgressStatus(getString(R.string.loading), null, false);

		final String tmpDirPath = getFilesDir().getAbsolutePath() + "/tmp/";
		final File tmpDir = new File(tmpDirPath);

		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}

		// The file is named after the task code under files/tmp, for example task "T1" gives
		// tmp/T1.tmp, so printing the same task again overwrites the file.
		final String filePath = String.format("%s/%s.tmp", tmpDir.getAbsolutePath(), task.getCode());
		final File file = new File(filePath);

		Utils.run(new Runnable() {
			public void run() {
				cancel = false;
				FileOutputStream fos = null;
				InputStream is = null;
				try {
					// Parameters are URL-encoded, for example a page size "A 4" is appended as
					// "&pagesize=A+4"; page size and color mode are added only when set.
					StringBuilder url = new StringBuilder(txPrintGenerator.getUrl(task.getCode()));
					url.append("&mode=download&format=");
					url.append(URLEncoder.encode(Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_DRIVER), "UTF-8"));

					String size = Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_PAGE_SIZE);
					if (!GenericValidator.isBlankOrNull(size)) {
						url.append("&pagesize=");
						url.append(URLEncoder.encode(size, "UTF-8"));
					}
					String colorMode = Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_COLOR);
					if (!GenericValidator.isBlankOrNull(colorMode)) {
						url.append("&colormodel=");
						url.append(URLEncoder.encode(colorMode, "UTF-8"));
					}
					LOG.info("url=" + url);

					URL theURL = new URL(url.toString());

					if (LOG.isDebugEnabled()) {
						LOG.debug("download begin");
						LOG.debug("download url:" + theURL);
					}

					URLConnection ucon = theURL.openConnection();
					ucon.setReadTimeout(30000);
					fos = new FileOutputStream(file);
					// A non-200 status shows the serverSidePrintProblem error and returns; the
					// finally block still closes the output stream.
					int statusCode = ((HttpURLConnection) ucon).getResponseCode();
					if (statusCode != HttpURLConnection.HTTP_OK) {
						String errorMessage = getString(R.string.serverSidePrintProblem);
						LOG.error("An error occured downloading: " + errorMessage);
						updateProgressStatus(null, errorMessage, false);
						return;
					}

					is = ucon.getInputStream();
					// getContentLength gives -1 when the server sends no length, and that value is
					// then shown as the total.
					int totalSize = ucon.getContentLength();
					int downloadedSize = 0;

					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					// Stops at end of stream or once cancel is set; progress is updated per
					// 1024-byte chunk, so 3000 bytes give counts of 1024, 2048 and 3000.
					while (!cancel && (bufferLength = is.read(buffer)) > 0) {
						fos.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;
						updateProgressStatus(String.format("%s\n%s / %s", getString(R.string.loading),
										Utils.formatFileSize(downloadedSize), Utils.formatFileSize(totalSize)), null,
								false);
					}
					is.close();
					fos.close();

					// A cancelled download leaves no partial file behind.
					if (cancel) {
						file.delete();
					}

				} catch (Exception e) {
					LOG.error("An error occured downloading", e);
					updateProgressStatus(null, e.getMessage(), false);
					showMsgDialog(R.string.serverSidePrintProblem);
					return;
				} finally {
					// Runs after the explicit closes as well, and any exception from a second
					// close is swallowed.
					closeQuietly(is);
					closeQuietly(fos);
				}

				// Only a download that was not cancelled closes the dialog and hands the file to
				// the print callback; a cancelled one resets the flag for the next attempt.
				if (!cancel) {
					updateProgressStatus(getString(R.string.loadCompleted), null, true);
					callback.doCallback(file);
				} else {
					cancel = false;
				}
			}
		});
	}

	private interface LoadCallback {
		public void doCallback(File file);
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns RESULT_CANCELED with beforeSignature and the target step, passes the
		// payment and card transaction extras from the launching intent through unchanged, and
		// deletes temp files except those dao.getFileToKeep names.
		Intent intent = new Intent();
		intent.putExtra("beforeSignature", beforeSignature);
		intent.putExtra("toStep", toStep);
		intent.putExtra("payment", getIntent().getSerializableExtra("payment"));
		intent.putExtra("cardTransactionResponse", getIntent().getSerializableExtra("cardTransactionResponse"));
		setResult(RESULT_CANCELED, intent);
		Utils.deleteTempFiles(this, true, dao.getFileToKeep());
		super.finish();
	}
}
