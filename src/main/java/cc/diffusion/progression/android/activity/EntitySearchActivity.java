/*
 * Lets the user find and pick one record of a given entity kind, then returns it to the calling
 * activity as an intent result. onCreate reads the intent extras, wires the search controls, and
 * restores the persisted search mode (text, location or "mine"). A search goes through
 * searchRecords, which may first fetch a location under a 60-second timer, then launchSearch,
 * which runs doRemoteSearch or doLocalSearch on a background thread. Both build a filter string
 * and end in displayResults on the UI thread. The isSearching flag, progressDialog and
 * searchThread are shared by these steps, the cancel listener and onDestroy. A tapped row goes
 * through save and innerSave, which may fetch a missing contact or type before finishing with
 * RESULT_OK.
 */
package cc.diffusion.progression.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.EntityArrayAdapter;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.component.SearchType;
import cc.diffusion.progression.android.activity.equipment.EquipmentSearchActivity;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.BaseCommand;
import cc.diffusion.progression.android.command.mobile.SearchRecordRefsCommand;
import cc.diffusion.progression.android.command.mobile.SearchRecordsCommand;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.service.CurrentLocationGetter;
import cc.diffusion.progression.android.service.GpsServiceConnection;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.LocalizedSearch;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.LabeledRecord;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.message.FaultType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchLocation;
import cc.diffusion.progression.ws.mobile.report.ReportParam;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.task.Task;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.InterruptedIOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class EntitySearchActivity extends BaseTaskActivity implements DirtyAware {

	/**
	 * Local column names searched next to label_search in buildLocalQuery. Each adds one "LIKE ?"
	 * placeholder, so a non-resource text search has 1 + 8 + 1 = 10 placeholders, and a resource
	 * search has 2.
	 */
	public static String[] LOCAL_ADDRESS_FIELDS = new String[] { "address_search", "city_search",
	    "province_search", "country_search", "postal_code_search",
	    "phone_search", "fax_search", "email_search" };

	/**
	 * Remote field names in the same order as the local list. buildRemoteQuery prefixes each with
	 * "address." and uses them only for node and client searches.
	 */
	private static String[] REMOTE_ADDRESS_FIELDS = new String[] { "address", "city", "province",
	    "country", "postalCode", "phone", "fax", "email" };

	private static final Logger LOG = Logger.getLogger(EntitySearchActivity.class);

	/**
	 * Second logger for the same class; it writes to the same category as LOG.
	 */
	private static final Logger log = Logger.getLogger(EntitySearchActivity.class);

	/**
	 * Shows the current results. Its selected position is what isDirty and the back-press save
	 * dialog read.
	 */
	protected ListView resultsList;

	/**
	 * Entity kind being searched, compared without regard to case against "node", "client" and
	 * "resource". It also decides offline support, and a "DynamicEntity_" prefix carries a type id
	 * after the underscore.
	 */
	protected String entityName;

	/**
	 * Property group on the selected record whose values are copied back into the caller's props.
	 * In buildRemoteQuery it is also searched when not blank.
	 */
	private String entityPropGroupName;

	/**
	 * When set, the search picks an entity to copy into this property group. innerSave then
	 * returns the label and id under this name, and buildRemoteQuery switches to its type-filtered
	 * branch.
	 */
	private String propGroupName;

	/**
	 * Raw list of property names shaped "group.suffix". Only the part from the first dot onward is
	 * reused, in the remote query and in innerSave.
	 */
	private ArrayList props;

	/**
	 * Falls back to 0 when the extra is missing. Only a positive value filters the local query,
	 * while the remote property-copy branch writes it unconditionally.
	 */
	private Long entityTypeId;

	/**
	 * Task the search is made for, taken from the "task" extra or else from the first target
	 * record when that record is a Task. Used for the client, node and human-resource filters.
	 */
	private Task task;

	/**
	 * Current search mode. It is only set by the option toggles or the saved preference, so it
	 * stays null when the options are hidden, and then every mode comparison is false and the
	 * search behaves as text.
	 */
	protected SearchType searchType;

	/**
	 * Handed back unchanged in the result intent, like targetEntityName, targetRecords and
	 * propDefName.
	 */
	private ReportParam reportParam;

	private String targetEntityName;

	private ArrayList<Record> targetRecords;

	/**
	 * When non-null for an entity without offline support, the search returns record references
	 * instead of full records (see isSearchRecordRefs).
	 */
	private String propDefName;

	private LocationManager manager;

	private GpsServiceConnection gpsServiceConnection;

	/**
	 * Most recent background search thread. It is interrupted on cancel, on an info message in
	 * displayResults, and in onDestroy.
	 */
	private Thread searchThread;

	/**
	 * Resolved from entityName in onCreate except in record-ref mode, where it stays null.
	 */
	private RecordType recordType;

	/**
	 * Maximum number of results requested. A result list of exactly this size triggers the limit
	 * warning.
	 */
	private final int SEARCH_LIMIT = 100;

	/**
	 * Volatile because the UI thread reads it while the search thread clears it. It keeps two
	 * searches from running at once.
	 */
	private volatile boolean isSearching = false;

	/**
	 * Wires every way of starting a search and reads the intent extras. It then shows the mode
	 * toggles when allowed and restores the saved mode.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entity_search);

		ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);

		Drawable magnifyIcon = new IconDrawable(this, FontAwesomeIcons.fa_search).actionBarSize().colorRes(
		    R.color.defaultText);

		searchButton.setImageDrawable(magnifyIcon);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The network check picks remote or local search. With no network, searchRecords
				// runs a local search, or alerts for entities that have no offline table.
				boolean isNetworkAvailable = isNetworkAvailable(EntitySearchActivity.this, false,
				    R.string.noNetwork, null);
				searchRecords(isNetworkAvailable, false);
			}
		});

		EditText search = (EditText) findViewById(R.id.search);

		resultsList = (ListView) findViewById(R.id.results);
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// A tap returns the row as the selection at once, without going through the
				// dirty/confirm path.
				save(parent.getItemAtPosition(position));
			}
		});

		search.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					boolean isNetworkAvailable = isNetworkAvailable(EntitySearchActivity.this, false,
					    R.string.noNetwork, null);
					searchRecords(isNetworkAvailable, false);
					return true;
				}
				return false;
			}
		});

		gpsServiceConnection = new GpsServiceConnection();
		// Runs once the GPS service is bound. The start-up search in onServiceBound returns
		// silently in LOCATION mode while GPS is unbound, so this repeats it for that mode only.
		gpsServiceConnection.bindToContext(this, new Runnable() {

			@Override
			public void run() {
				if (getSavedSearchType() == SearchType.LOCATION) {
					boolean isNetworkAvailable = isNetworkAvailable(EntitySearchActivity.this, false,
					    R.string.noNetwork, null);
					searchRecords(isNetworkAvailable, false);
				}
			}
		}, null);
		manager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);

		Intent intent = getIntent();
		props = (ArrayList) intent.getSerializableExtra("props");
		// A value already present is kept; only a blank one is replaced by the intent extra.
		if (GenericValidator.isBlankOrNull(entityName)) {
			entityName = intent.getStringExtra("entityName");
		}
		entityPropGroupName = intent.getStringExtra("entityPropGroupName");
		propGroupName = intent.getStringExtra("propGroupName");
		entityTypeId = intent.getLongExtra("entityTypeId", 0);
		targetRecords = (ArrayList<Record>) intent.getSerializableExtra("records");
		propDefName = intent.getStringExtra("propDefName");

		// getExtras() must be non-null here. When no task extra is given, the first target record
		// stands in if it is a Task.
		task = (Task) intent.getExtras().getSerializable("task");
		if ( task == null ) {
			if ( targetRecords != null ) {
				Record taskRecord = targetRecords.get(0);
				if ( taskRecord instanceof Task ) {
					task = (Task) taskRecord;
				}
			}
		}

		reportParam = (ReportParam) intent.getExtras().getSerializable("reportParam");
		targetEntityName = intent.getExtras().getString("targetEntityName");

		if ( !isSearchRecordRefs() ) {
			recordType = RecordType.getRecordType(entityName);
		}

		Profile profile = dao.getProfile(false);
		boolean displayProximitySearch;
		// An allow_proximity_search value that is blank falls back to the key's default. With no
		// such config at all, the option is shown; otherwise Boolean.valueOf gives true only for
		// "true", ignoring case.
		CieConfig cieConfig = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.allow_proximity_search);
		if (cieConfig != null) {
			String value = cieConfig.getValue();
			if ( GenericValidator.isBlankOrNull(value)) {
				value = cieConfig.getCieConfigKey().getDefaultValue();
			}
			displayProximitySearch = Boolean.valueOf(value);
		} else {
			displayProximitySearch = true;
		}

		// Toggles appear when proximity search is allowed and the screen is not in property-copy
		// or prop-def mode. They always appear for resources, where the alternate toggle means "my
		// equipments" instead of location.
		if ((displayProximitySearch && (propDefName == null) && (propGroupName == null)) || "Resource".equalsIgnoreCase(entityName)) {
			findViewById(R.id.searchOptions).setVisibility(View.VISIBLE);
			final ToggleButton textButton = (ToggleButton) findViewById(R.id.text);
			// Forcing the button back to checked keeps a second press from unchecking it. With the
			// change listeners below, the two toggles act as a radio pair.
			textButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					textButton.setChecked(true);
				}
			});
			textButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Choosing text only unchecks the other toggle and persists TEXT; it does not
					// start a search.
					if (isChecked) {
						((ToggleButton) findViewById(R.id.altSearch)).setChecked(false);
						saveSearchType(SearchType.TEXT);
					}
				}
			});
			final ToggleButton altSearchButton = (ToggleButton) findViewById(R.id.altSearch);
			altSearchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					altSearchButton.setChecked(true);
				}
			});
			if ("Resource".equalsIgnoreCase(entityName)) {
				altSearchButton.setTextOff(getString(R.string.myEquipments));
				altSearchButton.setTextOn(getString(R.string.myEquipments));
			}
			altSearchButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Choosing the alternate mode persists LOCATION, or MINE for resources, and
					// searches at once.
					if (isChecked) {
						((ToggleButton) findViewById(R.id.text)).setChecked(false);
						if (!"Resource".equalsIgnoreCase(entityName)) {
							saveSearchType(SearchType.LOCATION);
						} else {
							saveSearchType(SearchType.MINE);
						}

						boolean isNetworkAvailable = isNetworkAvailable(EntitySearchActivity.this, false,
						    R.string.noNetwork, null);
						searchRecords(isNetworkAvailable, false);
					}
				}
			});

			// setChecked calls the listeners above when the state changes. Restoring LOCATION or
			// MINE therefore also calls searchRecords, which returns early if the service is not
			// bound yet.
			searchType = getSavedSearchType();
			switch (searchType) {
				case TEXT:
					textButton.setChecked(true);
					break;
				case LOCATION:
					altSearchButton.setChecked(true);
					break;
				case MINE:
					altSearchButton.setChecked(true);
					break;
			}
		}
	}

	/**
	 * First automatic search once the main service is bound. searchOnStart true makes a LOCATION
	 * search skip quietly if GPS is not bound yet.
	 */
	@Override
	protected void onServiceBound() {
		super.onServiceBound();

		boolean isNetworkAvailable = isNetworkAvailable(EntitySearchActivity.this, false,
		        R.string.noNetwork, null);
		searchRecords(isNetworkAvailable, true);
	}

	/**
	 * Returns true when either the GPS or the network provider is enabled. Otherwise it shows a
	 * dialog whose yes opens the location settings and whose no finishes the activity, and it
	 * returns false so the caller stops.
	 */
	private boolean askForEnableGPS() {
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
		        && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.gpsDisable);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create().show();

			return false;
		}
		return true;
	}

	/**
	 * Checks every precondition in order, then shows a cancelable progress dialog. LOCATION mode
	 * first requests a position before launching; other modes launch directly. remoteSearch true
	 * means server search, false means local database search.
	 */
	private void searchRecords(final boolean remoteSearch, boolean searchOnStart) {
		LOG.debug("SearchRecords ...");
		// Also refuses while a search is running, although the warning text only names the binding
		// case.
		if (isSearching || !progressionServiceConnection.isBinded()) {
			LOG.warn("SearchRecords : ProgressionServiceConnection is not binded");
			return;
		}
		if ((searchType == SearchType.LOCATION) && !gpsServiceConnection.isBinded()) {
			if ( searchOnStart ) {
			    return;
		    }
			String errorString = String.format("%s: %s", getText(R.string.error),
			    getText(R.string.getLocationFailed));
			log.error(errorString + " gpsServiceConnection not binded");

			Toast.makeText(EntitySearchActivity.this, errorString, Toast.LENGTH_LONG).show();
			return;
		}

		if ((searchType == SearchType.LOCATION) && !askForEnableGPS()) {
			return;
		}

		// Local search exists only for client, node and resource (OfflineEntity). For other
		// entities without network, the user gets an alert instead.
		if (!remoteSearch && !isOfflineSearchAvailable()) {
			alertMissingNetwork(this, R.string.onlineSearchOnlyAlert, null);
			return;
		}

		// Cancelling the dialog stops the location request, interrupts the search thread and, in
		// LOCATION mode, the timeout timer.
		OnCancelListener onCancelListener = new OnCancelListener();
		progressDialog = ProgressDialog.show(this, "", getText(R.string.pleaseWait), true, true,
		    onCancelListener);

		if (searchType == SearchType.LOCATION) {
			LOG.debug("launching gpsServiceConnection.getGPSConnection");
			// Fires after 60 * 1000 = 60000 ms. If the dialog still shows by then, it cancels the
			// location request and reports failure through displayResults, which moves the work to
			// the UI thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						LOG.warn("No GPS point after 1 minute");
						if (gpsServiceConnection != null && gpsServiceConnection.getGpsService() != null) {
							gpsServiceConnection.getGpsService().cancelGetCurrentLocation();
						}
						displayResults(null, getString(R.string.getLocationFailed));
					}
				}
			}, 60 * 1000);

			onCancelListener.setTimer(timer);

			gpsServiceConnection.getGpsService().getCurrentLocation(new CurrentLocationGetter() {

				@Override
				public void gotLocation(Location location) {
					// The timer is stopped first so it cannot report a failure after a position
					// has arrived.
					try {
						timer.cancel();
						timer.purge();
					} catch (Exception e) {
						LOG.error("Unable to cancel timer", e);
					}
					SearchLocation searchLocation = new SearchLocation();
					// A null location leaves the position unset, and both search paths then report
					// "location failed". The radius setting must be an integer string, as parseInt
					// requires.
					if (location != null) {
						log.info("gotLocation : " + location.getLatitude() + ", " + location.getLongitude());
						searchLocation.setPositionFromLocation(location);
						String value = RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.SEARCH_RADIUS_IN_METRES);
						searchLocation.setRadiusInMetres(Integer.parseInt(value));
					}
					launchSearch(searchLocation, remoteSearch);
				}
			});
		} else {
			launchSearch(null, remoteSearch);
		}
	}

	/**
	 * Reads the search text, hides the keyboard on the UI thread, and runs the chosen search on a
	 * new thread. A call made while isSearching is true only logs a warning.
	 */
	private void launchSearch(final SearchLocation searchLocation, final boolean remoteSearch) {
		if ( !isSearching ) {
			// Set before the thread starts so a second call arriving in between is refused. The
			// finally block clears it even when the search throws.
			isSearching = true;
			final String search = ((EditText) findViewById(R.id.search)).getText().toString();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					hideSoftKeyboard();
				}
			});

			searchThread = new Thread() {

				@Override
				public void run() {
					isSearching = true;
					try {
						if (remoteSearch) {
							doRemoteSearch(searchLocation, search);
						} else {
							doLocalSearch(searchLocation, search);
						}
					} finally {
						isSearching = false;
					}
				}
			};
			try {
				searchThread.start();
			} catch (Exception ise ) {
				LOG.warn("SearchThread already running");
				isSearching = false;
			}
		} else {
			LOG.warn("launchSearch isSearching true... exiting " );
		}
	}

	/**
	 * Runs on the search thread. In record-ref mode it sends a reference search on the raw text
	 * wrapped in wildcards. Otherwise it sends a record search built by buildRemoteQuery. Both
	 * commands end in processResponse.
	 */
	private void doRemoteSearch(SearchLocation searchLocation, String search) {
		LOG.debug("doRemoteSearch : Start");

		SearchLimit limit = new SearchLimit();
		limit.setCount(SEARCH_LIMIT);
		BaseCommand command;
		if ( isSearchRecordRefs() ) {
			// For example "abc" becomes "%abc%".
			search = "%" + search + "%";
			command = new SearchRecordRefsCommand(entityName, limit, search) {
				@Override
				public void processResponse(List<RecordRef> results) {
					EntitySearchActivity.this.processResponse(results);
				}
			};
		}	else {
			command = new SearchRecordsCommand(recordType, buildRemoteQuery(search), limit, searchLocation, null) {

				@Override
				public void processResponse(List<Record> result) {
					// Results for offline-capable entities are cached locally, so a later local
					// search can find them. Location results keep the server's order, while all
					// others are sorted by label.
					if (isOfflineSearchAvailable()) {
						dao.saveRecords(result);
					}
					if (searchType != SearchType.LOCATION) {
						sortResult(result);
					}
					EntitySearchActivity.this.processResponse(result);
				}
			};
		}

		try {
			if (searchType == SearchType.LOCATION) {
				// The searchLocation argument is non-null in LOCATION mode because gotLocation
				// always builds one. Its position is null only when no location was obtained.
				if (searchLocation.getPosition() != null) {
					LOG.info("Invoking search ... " + command.getClass().getSuperclass().getSimpleName());

					progressionServiceConnection.getProgressionService().runCommand(command);
				} else {
					String locationErrorString = getString(R.string.getLocationFailed);
					log.error(locationErrorString + " doRemoteSearch : searchLocation.getPosition null");
					String resultDesc = String.format("%s: %s", getText(R.string.error), locationErrorString);
					displayResults(null, resultDesc);
				}
			} else {
				try {
					progressionServiceConnection.getProgressionService().runCommand(command);
				} catch (UndeclaredThrowableException e) {
					// A wrapped exception with no cause, or with an InterruptedIOException cause,
					// is dropped without showing anything. Any other cause is rethrown to the
					// generic handler below.
					if (e.getUndeclaredThrowable() == null || e.getUndeclaredThrowable() instanceof InterruptedIOException) {

					} else {
						throw e;
					}
				}
			}
		} catch (ProgressionWebServiceFault e) {
			// An invalid session dismisses the dialog and hands control to the service's session
			// handling. Any other fault is shown as an error message.
			if (e.getFaultInfo().getType() == FaultType.INVALID_SESSION) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressionServiceConnection.getProgressionService().manageInvalidSession();
			} else {
				displayResults(null, String.format("%s %s", getText(R.string.error), e.getMessage()));
				log.error("Error", e);
			}
		} catch (Exception e) {
			displayResults(null, String.format("%s %s", getText(R.string.error), e.toString()));
			log.error("Error", e);
		}
	}

	/**
	 * Called from the command callbacks. The limit warning appears only when the search text is
	 * not blank: 100 results for "a" warn, 100 results for an empty search do not.
	 */
	private void processResponse(List results) {
	  String search = ((EditText) findViewById(R.id.search)).getText().toString();

	  String errorString = null;
	  if ((results.size() == SEARCH_LIMIT) && StringUtils.isNotBlank(search)) {
	  	errorString = SEARCH_LIMIT + " " + getText(R.string.searchLimit);
	  }
	  displayResults(results, errorString);
  }

	/**
	 * Sorts by label without accents, lowercased in the French locale. The type of the first
	 * object decides how both labels are read: getLabel for LabeledRecord, or the "label" property
	 * for a plain Record.
	 */
	protected void sortResult(List<Record> result) {
	  Collections.sort(result, new Comparator<Object>() {

			@Override
			public int compare(Object object1, Object object2) {
				String label1 = null;
				String label2 = null;
				if (object1 instanceof LabeledRecord) {
					label1 = ((LabeledRecord) object1).getLabel();
					label2 = ((LabeledRecord) object2).getLabel();
				} else if ( object1 instanceof Record ) {
					label1 = (String)((Record) object1).getPropertyValue("label");
					label2 = (String)((Record) object2).getPropertyValue("label");
				}
				return Utils.replaceAccents(label1).toLowerCase(Locale.FRENCH)
				    .compareTo(Utils.replaceAccents(label2).toLowerCase(Locale.FRENCH));
			}
		});
  }

	/**
	 * Runs on the search thread against the local database. LOCATION mode needs a position, which
	 * is wrapped in a LocalizedSearch and passed to the query, and the results are formatted by it
	 * afterwards. The limit warning here ignores whether text was given.
	 */
	private void doLocalSearch(SearchLocation searchLocation, String search) {
		LOG.debug("doLocalSearch : Start");
		LocalizedSearch localizedSearch = null;

		if (searchType == SearchType.LOCATION) {
			if ((searchLocation == null) || (searchLocation.getPosition() == null)) {
				String errorDescription = getString(R.string.getLocationFailed);
				log.warn(errorDescription + " doLocalSearch searchLocation null " );

				String resultDesc = String.format("%s: %s", getText(R.string.error), errorDescription);
				displayResults(null, resultDesc);
				return;
			} else {
				localizedSearch = new LocalizedSearch(searchLocation);
			}
		}
		try {
			// Gson only serializes the location filter for the log line. Any failure there is
			// logged and does not stop the search.
			Gson gson = new GsonBuilder().create();
			LOG.info("Calling dao.searchRecords : localizedSearch = " + gson.toJson(localizedSearch));
		} catch (Exception e) {
			LOG.error("Error logging dao.searchRecords call");
		}
		List<Record> results = dao.searchRecords(search, buildLocalQuery(search), recordType,
		    localizedSearch, SEARCH_LIMIT);
		if (localizedSearch != null) {
			localizedSearch.formatResults(results);
		}
		String errorDesc = null;
		if (results.size() == SEARCH_LIMIT) {
			errorDesc = SEARCH_LIMIT + " " + getText(R.string.searchLimit);
		}
		displayResults(results, errorDesc);
	}

	/**
	 * Builds the local WHERE clause, with the text left as "?" placeholders. For entityName
	 * "node", entityTypeId 5 and text "ab": "node_type_id = 5 AND (label_search LIKE ?  OR
	 * address_search LIKE ? … OR prop.value_search like ? ) AND  removed IS NULL". With no filters
	 * the result is " removed IS NULL".
	 */
	private String buildLocalQuery(String text) {
		StringBuilder builder = new StringBuilder();

		if (entityTypeId > 0) {
			builder.append(entityName.toLowerCase(Locale.FRENCH)).append("_type_id = ").append(entityTypeId);
		}
		if (text.length() > 0) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			builder.append("(label_search LIKE ? ");
			if ( !"resource".equalsIgnoreCase(entityName)) {
				for (String field : LOCAL_ADDRESS_FIELDS) {
					builder.append(" OR ").append(field).append(" LIKE ? ");
				}
			}
			builder.append("OR prop.value_search like ? )");
		}

		// Nodes picked for a task, outside property-copy mode, are limited to the task's client or
		// to nodes with no client.
		if ((propGroupName == null) && entityName.equalsIgnoreCase("node") && "task".equalsIgnoreCase(targetEntityName)) {
			if ((task != null) && (task.getClientRef() != null)) {
				if (builder.length() > 0) {
					builder.append(" AND ");
				}
				builder.append("(client_id = ").append(task.getClientRef().getId()).append(" OR client_id IS NULL)");
			}
		}

		// For resources, MINE limits results to the task's human resource. Otherwise the equipment
		// search limits them to the task's client and node, and an id of 0 adds no condition.
		if (recordType == RecordType.RESOURCE) {
			if ( (searchType == SearchType.MINE) && (task != null) ) {
				if (builder.length() > 0) {
					builder.append(" AND ");
				}
				builder.append(" hr_id = ").append(task.getHumanResourceRef().getId());
			} else if ( (this instanceof EquipmentSearchActivity) && (task != null) ) {
				long clientId = getClientOrNodeId("client", "clientRef");
				long nodeId = getClientOrNodeId("node", "nodeRef");

				if (clientId > 0) {
					if (builder.length() > 0) {
						builder.append(" AND ");
					}
					builder.append("( client_id = ").append(clientId).append(" OR client_id IS NULL )");
				}
				if (nodeId > 0) {
					if (builder.length() > 0) {
						builder.append(" AND ");
					}
					builder.append("( node_id = ").append(nodeId).append(" OR node_id IS NULL )");
				}
			}
		}

		if (builder.length() > 0) {
			builder.append(" AND ");
		}
		builder.append(" removed IS NULL");

		if (LOG.isDebugEnabled()) {
			LOG.debug("query = " + builder);
		}
		return builder.toString();
	}

	/**
	 * Returns the task's client or node id, or 0 when none is found. When isCieUseSpecificField is
	 * false, the id comes from the task type's property groups. When it is true, the id comes from
	 * the task property propName read as a RecordRef.
	 */
	private long getClientOrNodeId(String entity, String propName) {
	  long id = 0;

	  if ( !dao.isCieUseSpecificField() ) {
	  	id = getSpecificClientOrNodeId(entity);
	  } else {
	  	RecordRef recordRef = (RecordRef) task.getPropertyValue(propName);
	  	if (recordRef != null) {
				id = recordRef.getId();
			}
	  }
	  return id;
  }


	/**
	 * Walks the property groups of the task's type as loaded from the dao. The first group whose
	 * entity name matches decides the result: it looks for a task property "<group name>.id" and
	 * parses it as a long. For example, group "site" for entity "node" reads "site.id". If that
	 * property is missing, it returns 0 without checking later groups.
	 */
	private long getSpecificClientOrNodeId(String entity) {
	  List<Record> propertyGroups = ((Type) dao.get(task.getTypeRef())).getPropertyGroups()
			  .getRecord();
	  for (Record r : propertyGroups) {
	  	PropertyGroup propertyGroup = (PropertyGroup) r;
	  	// A group with a blank entity name but with definitions still fails the match below, so
	  	// only groups naming an entity can match.
	  	if ( GenericValidator.isBlankOrNull(propertyGroup.getEntityName() ) &&
	  		( (propertyGroup.getPropertyDefinitions() == null) || propertyGroup.getPropertyDefinitions().getRecord().isEmpty() )) {
	  		continue;
	  	} else if ( entity.equalsIgnoreCase(propertyGroup.getEntityName()) ) {
	  		String property = propertyGroup.getName() + ".id";
	  		for ( Property taskProp : task.getProperties().getProperty() ) {
	  			if ( property.equalsIgnoreCase(taskProp.getName())) {
	  				return Long.parseLong((String) taskProp.getValue());
	  			}
	  		}
	  		return 0;
	  	}
	  }
	  return 0;
  }

	/**
	 * Builds the server filter with the text inlined as '%text%' after escapeSql, which doubles
	 * single quotes. Each block is joined with " AND " only when something precedes it.
	 */
	private String buildRemoteQuery(String text) {
		StringBuilder builder = new StringBuilder();
		text = StringEscapeUtils.escapeSql(text);

		// Record types whose name ends in "_TYPE" skip the "removed IS NULL" filter, except
		// TASK_TYPE. For example CLIENT_TYPE gets no removed filter, while TASK_TYPE and CLIENT
		// do.
		boolean onlyActive = recordType.toString().endsWith("_TYPE") && (recordType != RecordType.TASK_TYPE) ? false : true;

		// Property-copy branch: always filtered by type id, with the text matched against the
		// label, the address fields for node and client, and the copied properties.
		if (propGroupName != null) { // Select entity to copy properties
			builder.append("type.id = ").append(entityTypeId).append(" AND (label LIKE '%").append(text)
			    .append("%'");
			if (entityName.equalsIgnoreCase("node") || entityName.equalsIgnoreCase("client")) {
				for (String field : REMOTE_ADDRESS_FIELDS) {
					builder.append(" OR address.").append(field).append("  LIKE '%").append(text).append("%' ");
				}
			}
			if (!GenericValidator.isBlankOrNull(entityPropGroupName)) {
				for (String prop : (ArrayList<String>) props) {
					// For prop "x.phone" the suffix is ".phone", giving
					// "PROP.<entityPropGroupName>.phone LIKE '%text%'".
					String propSuffix = prop.substring(prop.indexOf("."));
					builder.append(" OR PROP.").append(entityPropGroupName).append(propSuffix).append("  LIKE '%")
					    .append(text).append("%'");
				}
			}
			if ("client".equalsIgnoreCase(entityName) || "node".equalsIgnoreCase(entityName)
			    || "resource".equalsIgnoreCase(entityName)) {
				builder.append(" OR PROP.* LIKE '%").append(text).append("%'");
			}
			builder.append(")");
		} else {
			// Plain branch: empty text adds no text clause, so only the later filters apply.
			if (text.length() > 0) {
				builder.append("(label LIKE '%").append(text).append("%'");
				if (entityName.equalsIgnoreCase("node") || entityName.equalsIgnoreCase("client")) {
					for (String field : REMOTE_ADDRESS_FIELDS) {
						builder.append(" OR address.").append(field).append("  LIKE '%").append(text).append("%' ");
					}
				}
				if ("client".equalsIgnoreCase(entityName) || "node".equalsIgnoreCase(entityName)
				    || "resource".equalsIgnoreCase(entityName)) {
					builder.append(" OR PROP.* LIKE '%").append(text).append("%'");
				}
				builder.append(")");
			}

			if (entityName.equalsIgnoreCase("node") && "task".equalsIgnoreCase(targetEntityName)) {
				if ((task != null) && (task.getClientRef() != null)) {
					if (builder.length() > 0) {
						builder.append(" AND ");
					}
					builder.append("(client.id = ").append(task.getClientRef().getId()).append(" OR client.id IS NULL)");
				}
			}
		}

		// Same resource rules as buildLocalQuery, using remote field paths.
		if (recordType == RecordType.RESOURCE) {
			if ( (searchType ==  SearchType.MINE) && (task != null) ) {
				if (builder.length() > 0) {
					builder.append(" AND ");
				}
				builder.append(" humanResource.id = ").append(task.getHumanResourceRef().getId());
			} else if ( (this instanceof EquipmentSearchActivity) && (task != null) ) {
				long clientId = getClientOrNodeId("client", "clientRef");
				long nodeId = getClientOrNodeId("node", "nodeRef");

				if (clientId > 0) {
					if (builder.length() > 0) {
						builder.append(" AND ");
					}
					builder.append("( client.id = ").append(clientId).append(" OR client.id IS NULL )");
				}
				if (nodeId > 0) {
					if (builder.length() > 0) {
						builder.append(" AND ");
					}
					builder.append("( node.id = ").append(nodeId).append(" OR node.id IS NULL )");
				}
			}
		}

		if (onlyActive) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			builder.append("removed IS NULL");
		}

		// When the first lookup gives no profile or no human resource, the dao is asked again with
		// true.
		Profile profile = dao.getProfile(false);
		if (profile == null || profile.getHumanResource() == null) {
			profile = dao.getProfile(true);
		}

		HumanResource hr = null;
		if (profile != null) {
			hr = profile.getHumanResource();
		}

		// Filtre de la recherche client par la ressource humaine de l'utilisateur
		if ((entityName.equalsIgnoreCase("client")) && (hr != null)
		    && ("true".equals(RecordsUtils.getMobileSettingValue(this, MobileSetting.FILTER_CLIENTS_BY_HR)))) {
			builder.append(" AND humanResources.id = ").append(hr.getId());
		}

		// "DynamicEntity_12" splits on '_' into "12", adding " type.id = 12".
		if (entityName.startsWith("DynamicEntity_")) {
			String id = StringUtils.split(entityName, '_')[1];
			if (builder.length() > 0) {
				builder.append(" and ");
			}
			builder.append(" type.id = ").append(id);
		}

		if (LOG.isDebugEnabled()){
			LOG.debug("query = " + builder);
		}

		return builder.toString();
	}

	/**
	 * May be called from any thread, since all work is posted to the UI thread. It closes the
	 * progress dialog and puts the result count in the title. An info message is shown and
	 * interrupts the search thread. A null or empty list clears the current adapter; otherwise a
	 * new adapter replaces it. Exceptions are only logged.
	 */
	private void displayResults(final List results, final String info) {
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					if (results != null) {
						setTitle(getString(R.string.appName) + " - [" + results.size() + "]");
					} else {
						setTitle(getString(R.string.appName));
					}

					if (!GenericValidator.isBlankOrNull(info)) {
						Toast.makeText(EntitySearchActivity.this, info, Toast.LENGTH_LONG).show();
						if (searchThread != null) {
						  searchThread.interrupt();
					  }
					}
					if (results == null || results.isEmpty()) {
						if (resultsList.getAdapter() != null) {
							((EntityArrayAdapter) resultsList.getAdapter()).clear();
						}
						return;
					}
					ListAdapter adapter = new EntityArrayAdapter(searchType, EntitySearchActivity.this,
							results, propGroupName, entityPropGroupName, props);
					resultsList.setAdapter(adapter);
				} catch (Exception e) {
					LOG.error("Problem displaying results", e);
				}
			}
		});
	}

	/**
	 * Cancels any pending search. With no selected row it returns RESULT_CANCELED. Otherwise it
	 * asks whether to save: yes saves the selected row, no finishes, and cancel only closes the
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		isSearching = false;
		if (!isDirty()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEUTRAL:
							finish();
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the list's selected item, not a tap, which matches how isDirty
							// is defined.
							int position = resultsList.getSelectedItemPosition();
							if (position != AdapterView.INVALID_POSITION) {
								save(resultsList.getItemAtPosition(position));
								// no finish, save call it when server call done (callback)
							}
							break;
					}
				}
			};

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setCancelable(false);
			dialog.setMessage(R.string.saveChanges);
			dialog.setPositiveButton(R.string.yes, clickListener);
			dialog.setNeutralButton(R.string.no, clickListener);
			dialog.setNegativeButton(R.string.cancel, clickListener);
			dialog.show();
		}
	}

	/**
	 * When the selected record has a primary contact not yet stored locally and the network is up,
	 * it fetches that contact first and then saves. On a fetch error it closes the dialog, sets
	 * connection status 2, shows a message, and does not save. Without network it saves at once.
	 */
	protected void save(final Object selected) {
		if ((selected instanceof AddressedRecord) &&
				(((AddressedRecord) selected).getPrimaryContactRef() != null) &&
				!dao.isRecordExists(((AddressedRecord) selected).getPrimaryContactRef()) ) {
			if (isNetworkAvailable(this, false, R.string.noNetwork, null)) {
				progressDialog = ProgressDialog.show(this, null, getString(R.string.pleaseWait), true, true);
				progressionServiceConnection.getProgressionService().getRecord(this,
				    ((AddressedRecord) selected).getPrimaryContactRef(), new Runnable() {
					public void run() {
						innerSave(selected);
					}
				}, new ProgressionService.ExceptionRunnable() {

					public void run(Exception error) {
						progressDialog.dismiss();
						SyncStatus.getInstance(EntitySearchActivity.this).setConnectionStatusId(2);
						Toast.makeText(EntitySearchActivity.this, R.string.errorWebService, Toast.LENGTH_LONG)
						    .show();
						log.error("Error occured fetching primary contact", error);
					}
				});
			} else {
				innerSave(selected);
			}
		} else {
			innerSave(selected);
		}
	}

	/**
	 * Builds the result intent. In property-copy mode it adds a map holding the label under
	 * propGroupName, the id under propGroupName + ".id", and each prop read from the record under
	 * entityPropGroupName plus the prop's suffix, skipping blank values.
	 */
	private void innerSave(final Object selected) {
		Record tmpSelectedRecord;
		if (selected instanceof Record) {
			tmpSelectedRecord = (Record) selected;
		} else {
			tmpSelectedRecord = null;
		}
		final Record selectedRecord = tmpSelectedRecord;
		final Intent result = new Intent();
		if (selectedRecord != null && propGroupName != null) {
			HashMap<String, Object> propsValue = new HashMap<String, Object>();
			propsValue.put(propGroupName, selectedRecord.getPropertyValue("label"));
			propsValue.put(propGroupName + ".id", String.valueOf(selectedRecord.getId()));

			for (String prop : (ArrayList<String>) props) {
				String propSuffix = prop.substring(prop.indexOf("."));
				String propValue = (String)RecordsUtils.getPropertyValue(selectedRecord, entityPropGroupName + propSuffix);
				if (!GenericValidator.isBlankOrNull(propValue)) {
					propsValue.put(prop, propValue);
				}
			}
			result.putExtra("propGroupName", propGroupName);
			result.putExtra("props", propsValue);
		}
		result.putExtra("entityName", entityName);

		// Uses a reference built from the record, or the selected object itself when record-ref
		// search returned a RecordRef. It adds the pass-through extras, sets RESULT_OK and
		// finishes.
		final Runnable completeSave = new Runnable() {

			@Override
			public void run() {
				RecordRef ref;
				if (selectedRecord != null) {
					ref = RecordsUtils.createRecordRef(selectedRecord);
				} else {
					ref = selected instanceof RecordRef ? (RecordRef) selected : null;
				}
				result.putExtra("selectedRecord", selectedRecord);
				result.putExtra("recordRef", ref);
				result.putExtra("reportParam", reportParam);
			    result.putExtra("records", targetRecords);
			    result.putExtra("targetEntityName", targetEntityName);
			    result.putExtra("propDefName", propDefName);
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		};

		// A typed record whose type is not stored locally gets the type fetched on a background
		// thread first. The finally block completes the save on the UI thread whether or not the
		// fetch succeeded. Without network, the save completes immediately.
		if ((selectedRecord instanceof TypedRecord)
		        && isNetworkAvailable(this, false, R.string.noNetwork, null)) {
			TypedRecord typedRecord = (TypedRecord) selectedRecord;
			if ((typedRecord.getTypeRef() != null) && !dao.isRecordExists(typedRecord.getTypeRef())) {
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(this, null, getString(R.string.pleaseWait), true, true);
				}

				// Has to be asynchroneous because of http call
				Utils.run(new Runnable() {

					@Override
					public void run() {
						try {
							ProgressionService.saveType(dao, progressionServiceConnection.getProgressionService()
							    .getWebService(),
							    new Credentials(Utils.getPreference(EntitySearchActivity.this, ProgressionPreference.UID)), (TypedRecord) selectedRecord);
						} catch (ProgressionWebServiceFault e) {
							LOG.error("Unable to fetch type", e);
						} finally {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dismissProgressDialog();
									completeSave.run();
								}
							});
						}
					}
				});
				return;
			}
		}
		dismissProgressDialog();
		completeSave.run();
	}

	/**
	 * Persisted in preferences so the next opening of the screen restores the same mode.
	 */
	private void saveSearchType(SearchType searchType) {
		this.searchType = searchType;
		Utils.savePreference(this, ProgressionPreference.SEARCH_TYPE, searchType.name());
	}

	private SearchType getSavedSearchType() {
		// Defaults to TEXT. A stored name must match a SearchType constant, as valueOf requires.
		return SearchType.valueOf(Utils.getPreference(EntitySearchActivity.this, ProgressionPreference.SEARCH_TYPE, SearchType.TEXT.name()));
	}

	/**
	 * Stops the search thread and any pending location request, then unbinds GPS. Nulling the
	 * connection is why the cancel listener and the timer check it for null.
	 */
	@Override
	protected void onDestroy() {
		if ( searchThread != null ) {
		  searchThread.interrupt();
	  }
	  if (gpsServiceConnection.getGpsService() != null) {
	    if (gpsServiceConnection.isBinded()) {
	      gpsServiceConnection.getGpsService().cancelGetCurrentLocation();
      }
    }
	  unbindService(gpsServiceConnection);
	  gpsServiceConnection = null;
	  super.onDestroy();
  }

// Sync Menu
	public int getMenuId() {
		return R.menu.entity_search;
	}

	/**
	 * The sync menu exists only for entities with a local table.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (isOfflineSearchAvailable()) {
			getMenuInflater().inflate(getMenuId(), menu);
			MenuItem item = menu.findItem(R.id.sync);
			Drawable syncIcon = new IconDrawable(this, FontAwesomeIcons.fa_refresh).actionBarSize().color(Color.WHITE);
			item.setIcon(syncIcon);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.sync) {
			try {
				if (!isNetworkAvailable(this, true, R.string.noNetwork, null)) {
					return true;
				}
				// After a confirmed network check, the sync dialog is shown and the alternate
				// search toggle is re-enabled.
				syncEntityList();
				findViewById(R.id.altSearch).setEnabled(true);
			} catch (Exception e) {
				log.error("Unable to sync " + entityName + " !! ", e);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for confirmation, then reloads the whole entity table through the service. The callback
	 * waits until all jobs are done, then warns if the table is still empty or runs a local
	 * search.
	 */
	private void syncEntityList() {
		if (!isNetworkAvailable(this, true, R.string.noNetwork, null)) {
			return;
		}

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == Dialog.BUTTON_POSITIVE) {
					try {
						progressionServiceConnection.getProgressionService().loadEntity(recordType,
						    AsyncJob.create(EntitySearchActivity.this, true, new AsyncJobCallback() {

							    @Override
							    public void execute(AsyncJob asyncJob, boolean allDone) {
							    	if ( !allDone ) {
							    		return;
							    	}
							    	if ( dao.isTableEmpty(recordType.toString())) {
										Toast.makeText(EntitySearchActivity.this, R.string.emptyResearchResult, Toast.LENGTH_LONG).show();
									} else {
										searchRecords(false, false);
									}
							    }
						    }));
					} catch (ProgressionWebServiceFault e) {
						Toast.makeText(EntitySearchActivity.this, R.string.error, Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.reloadList);
		builder.setPositiveButton(R.string.yes, clickListener);
		builder.setNegativeButton(R.string.no, clickListener);
		builder.show();
	}

	/**
	 * Attached to the search progress dialog. The timer is set only for LOCATION searches, so it
	 * may be null here.
	 */
	private class OnCancelListener implements DialogInterface.OnCancelListener {

		private Timer timer;

		public void setTimer(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			LOG.info("Cancel search...");
			if ((gpsServiceConnection != null) && (gpsServiceConnection.getGpsService() != null)) {
				gpsServiceConnection.getGpsService().cancelGetCurrentLocation();
			}

			if ( searchThread != null ) {
			  searchThread.interrupt();
		  }
			if (timer != null) {
				try {
					timer.cancel();
					timer.purge();
				} catch (Exception e) {
					LOG.error("Unable to cancel timer ", e);
				}
			}
		}
	}

	/**
	 * Dirty means the list has a selected item. Taps never make it dirty because they save at
	 * once.
	 */
	public boolean isDirty() {
		return resultsList.getSelectedItemPosition() != AdapterView.INVALID_POSITION;
	}

	private boolean isOfflineSearchAvailable() {
		// Case-insensitive match of entityName against CLIENT, NODE and RESOURCE.
		return OfflineEntity.contains(entityName);
	}

	private enum OfflineEntity {
		CLIENT, NODE, RESOURCE;

		static boolean contains(String value) {
			for (OfflineEntity i : OfflineEntity.values()) {
				if (i.name().equalsIgnoreCase(value)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Record-ref mode applies when a property definition is targeted on an entity with no local
	 * table. Its results are RecordRef objects that are neither sorted nor cached.
	 */
	private boolean isSearchRecordRefs() {
		return ( (propDefName != null) && !isOfflineSearchAvailable());
	}

	@Override
	public void setDirty(boolean dirty) {
		; // everything is dealt with by the resultsList adapter... not much we can do here
	}

	@Override
	public void setDirty() {
		; // everything is dealt with by the resultsList adapter... not much we can do here
	}
}
