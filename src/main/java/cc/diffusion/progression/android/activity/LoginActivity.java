/*
 * Login screen that lets the user pick or type a server, enter credentials and sign in through a
 * bound ProgressionService. onCreate binds the service and enables the login button only once it
 * connects, and onResume rebinds when needed. Each resume also fetches the environment list in the
 * background and falls back to the built-in table. login validates the fields and sends a
 * LoginCommand; on success it forces a password change if one is due, then loadStaticData reloads
 * the database, applies the profile language and finishes. A server name without a dot gets the
 * fixed domain suffix appended, both for login and for the forgotten-password page.
 */
package cc.diffusion.progression.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ComboBox;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.LoginCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.intelcom.Progression;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.message.LoginResponse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.log4j.Logger;

/**
 * Implements View.OnClickListener so clicks on the login button, registered in onCreate, go
 * through onClick to login.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final Logger LOG = Logger.getLogger(LoginActivity.class);

	/**
	 * Used only in onCreate to format the timestamp in the version label; SimpleDateFormat is not
	 * thread-safe, so it stays a per-instance field touched on the UI thread.
	 */
	private final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Shared by onCreate, which sets its initial text, and JsonTask.onPostExecute, which replaces
	 * its adapter; onResume starts the task after onCreate has assigned the field.
	 */
	private ComboBox serverField;

	/**
	 * Called from every onResume, so each return to this screen issues a new request; the result,
	 * or the fallback list, replaces the server dropdown's entries.
	 */
	private void getEnvironmentsRemote() {
		new JsonTask().execute("https://environments.service.example/server/mobile_environments.jsp");
	}

	// environment
	private static final Environment[] ENVIRONMENTS = new Environment[] {
			new Environment("AU", "Australia-EAST", "dragonflyaueast"),
			new Environment("CA", "Canada-QC/NEPE/OTTA", "intelcom-qc"),
			new Environment("CA", "Canada-ON", "intelcom-on"),
			new Environment("CA", "Canada-NB/NS/PE/NL", "intelcom-east"),
			new Environment("CA", "Canada-AB/BC", "intelcom-west") };

	/**
	 * Fallback list when the remote fetch fails, keeping entries whose country code is in "CA,US";
	 * with the current table the four CA entries pass, the AU entry is dropped and US matches
	 * nothing.
	 */
	private List<Environment> getEnvironments() {
		List<Environment> env = new ArrayList<>();
		List<String> countryCode = Arrays.asList("CA,US".split(","));
		for (Environment environment : ENVIRONMENTS) {
			if (countryCode.contains(environment.countryCode)) {
				env.add(environment);
			}
		}
		return env;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Masks screenLayout down to its size bits, so only small and normal screens are locked to
		// portrait while large and xlarge screens keep rotating.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Any exception from hiding the action bar is swallowed so that a theme without one cannot
		// abort onCreate.
		try {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} catch (Exception e) {
		}
		setContentView(R.layout.login);
		this.progressionServiceConnection = new ProgressionServiceConnection();
		// The login button stays as the layout defines it until this runnable fires on connection,
		// because login() needs getProgressionService to be non-null.
		this.progressionServiceConnection.bindToContext(this, new Runnable() {
			@Override
			public void run() {
				setLoginButtonEnable(true);
			}
		}, null);

		// If any one of the three permissions is missing, all three are requested together; the
		// answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ActivityCompat.requestPermissions(LoginActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS }, Progression.PERMISSION_REQUEST);
				}
			});
		}

		String username = Utils.getPreference(this, ProgressionPreference.USERNAME, "");
		EditText usernameField = (EditText) findViewById(R.id.username);
		usernameField.setText(username);

		serverField = (ComboBox) findViewById(R.id.server);
		// The stored server has its domain suffix removed so that it can match a bare endpoint in
		// the table; "xyz.service.example" becomes "xyz" and then shows as that environment's
		// description.
		final String server = Utils.getPreference(this, ProgressionPreference.SERVER).replace(".service.example", "");
		serverField.setText(getLabelFromEndpoint(server));

		final Button btn = (Button) findViewById(R.id.btnLogin);

		btn.setOnClickListener(this);

		final EditText passwordField = (EditText) findViewById(R.id.password);
		// Enter triggers login only while the button is enabled, that is with the service bound
		// and no request in flight; it still returns true, so Enter is consumed rather than typed.
		passwordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					if (btn.isEnabled()) {
						btn.performClick();
					}
					return true;
				}
				return false;
			}
		});

		// When both a username and a server were remembered, focus goes straight to the password
		// field.
		if (!GenericValidator.isBlankOrNull(username) && !GenericValidator.isBlankOrNull(server)) {
			passwordField.requestFocus();
		}

		final TextView txtVersion = (TextView) findViewById(R.id.version);
		try {

			// Builds the version label from the package's versionName and versionCode; any failure
			// leaves the layout's default text.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			String appName = String.format("Version: %s (%d)", packageInfo.versionName, packageInfo.versionCode) + " "
					+ DF.format(new Date(1724691544194L));
			txtVersion.setText(appName);
		} catch (Exception e) {
		}

		// Make Send device Log link
		View.OnClickListener contactSupport = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.sendLog(LoginActivity.this);
			}
		};

		// The button and the underlined text share one listener, so either one sends the device
		// log.
		findViewById(R.id.btnContactSupport).setOnClickListener(contactSupport);
		TextView btnContactSupport = (TextView) findViewById(R.id.contactSupport);
		SpannableString text = new SpannableString(getString(R.string.contactSupport));
		text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		btnContactSupport.setText(text);
		btnContactSupport.setOnClickListener(contactSupport);

		TextView privacyPolicyLink = (TextView) findViewById(R.id.privacyPolicy);
		privacyPolicyLink.setText(R.string.privacyPolicyLink);
		// LinkMovementMethod makes links inside the privacy policy string resource clickable.
		privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());

		TextView forgottenPassword = (TextView) findViewById(R.id.forgottenPassword);
		SpannableString textPassword = new SpannableString(getString(R.string.forgottenPassword));
		textPassword.setSpan(new UnderlineSpan(), 0, textPassword.length(), 0);
		forgottenPassword.setText(textPassword);
		forgottenPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPlightForgotPassword();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		getEnvironmentsRemote();

		Utils.savePreference(this, ProgressionPreference.ACTIVE_ACTIVITY, this.getClass().getSimpleName());

		if (progressionServiceConnection == null) {
			progressionServiceConnection = new ProgressionServiceConnection();
		}

		// Rebinds when the connection was never bound or has lost its service, and re-enables the
		// login button once the service connects.
		if (!progressionServiceConnection.isBinded() || progressionServiceConnection.getProgressionService() == null) {
			progressionServiceConnection.bindToContext(this, new Runnable() {
				@Override
				public void run() {
					setLoginButtonEnable(true);
				}
			}, null);
		}
	}

	@Override
	public void onBackPressed() {

		// Broadcasts the close-login action and category before finishing, so receivers registered
		// for them learn that login was abandoned.
		Intent intent = new Intent();
		intent.setAction("cc.diffusion.progression.android.ACTION_CLOSE_LOGIN");
		intent.addCategory("cc.diffusion.progression.android.CLOSE_LOGIN");

		sendBroadcast(intent);

		finish();
	}

	private void login() {
		if (!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
			return;
		}

		String envName = getServerName();
		// Saves the combo text rather than the resolved endpoint, so the next launch restores
		// exactly what was shown.
		Utils.savePreference(this, ProgressionPreference.SERVER, ((ComboBox) findViewById(R.id.server)).getText());
		if (!envName.contains(".")) {
			envName = String.format("%s.service.example", envName);
		}

		EditText text = (EditText) findViewById(R.id.password);

		if (GenericValidator.isBlankOrNull(text.getText().toString())) {
			switch (envName) {
				case "qa.service.example":
				case "support.service.example":
					text.setText("QA_PASSWORD_PLACEHOLDER");
					break;
				default:
					if (envName.startsWith("192.168.")) {
						text.setText("LOCAL_PASSWORD_PLACEHOLDER");
					}
					break;
			}
		}

		String userName = ((EditText) findViewById(R.id.username)).getText().toString();
		String password = ((EditText) findViewById(R.id.password)).getText().toString();

		// Checks the server, username and password in that order; the first blank one gets focus
		// and a toast naming its label, and the login stops there.
		int[] ids = new int[] { R.id.server, R.id.username, R.id.password };
		int[] labels = new int[] { R.string.server, R.string.username, R.string.password };
		for (int i = 0; i < ids.length; i++) {
			View component = findViewById(ids[i]);
			String value = component instanceof EditText ? ((EditText) component).getText().toString() : ((ComboBox) component).getText();
			if (StringUtils.isBlank(value)) {
				component.requestFocus();
				Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getText(labels[i])), Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Nothing happens when the service is not bound. The button is disabled for the request
		// and the callback re-enables it whatever the result.
		if (progressionServiceConnection != null && progressionServiceConnection.getProgressionService() != null) {
			setLoginButtonEnable(false);
			LoginCommand login = LoginCommand.create(envName, userName, password);
			progressionServiceConnection.getProgressionService().login(login, AsyncJob.create(this, false, new AsyncJobCallback() {
				@Override
				public void execute(AsyncJob job, boolean result) {
					if (result) {
						LoginResponse response = (LoginResponse) job.getExtraData("response");

						// An expired password must be changed first; loadStaticData then runs from
						// the changePassword callback instead of directly.
						if (response.isPasswordExpired()) {
							changePassword(new Runnable() {
								@Override
								public void run() {
									loadStaticData();
								}
							});
						} else {
							loadStaticData();
						}
					}
					// Runs on success too, while loadStaticData may still be reloading the
					// database.
					setLoginButtonEnable(true);
				}
			}));
		}
	}

	/**
	 * A record picked from the dropdown wins and its endpoint is returned; otherwise the free text
	 * typed in the combo is used as the server.
	 */
	public String getServerName() {
		// Use the endpoint of the selected environment, otherwise the typed server
		ComboBox cb = (ComboBox) findViewById(R.id.server);

		Environment e = (Environment) cb.getSelectedRecord();
		if (e != null) {
			return e.endpoint;
		}

		return cb.getText();
	}

	/**
	 * Maps a bare endpoint to its description; an unknown endpoint is returned unchanged, so a
	 * custom server is shown as it was typed.
	 */
	private String getLabelFromEndpoint(String endpoint) {
		for (Environment environment : ENVIRONMENTS) {
			if (environment.endpoint.equals(endpoint)) {
				return environment.description;
			}
		}
		return endpoint;
	}

	/**
	 * Clears the session label and asks the service to reload the database. On success the
	 * callback shows the new session uid, applies the profile language, may open the task list and
	 * finishes this screen.
	 */
	private void loadStaticData() {
		final TextView txtSessionUid = (TextView) findViewById(R.id.txtSessionUid);
		txtSessionUid.setText("");
		AsyncJob loadJob = AsyncJob.create(this, false, new AsyncJobCallback() {
			@Override
			public void execute(AsyncJob job, boolean result) {
				if (result) {
					txtSessionUid.setText("NEW SESSION: " + job.getExtraData("uid"));
					//
					// set Locale as soon as the dictionary is loaded.
					final Profile profile = ProgressionDao.getInstance(LoginActivity.this).getProfile(false);
					if (profile != null && !GenericValidator.isBlankOrNull(profile.getLanguage())) {
						// The profile language becomes the default Locale and overrides the
						// resources configuration when it differs. GpsService is started only
						// inside this branch, so only when the profile has a language.
						Locale locale = new Locale(profile.getLanguage());
						Locale.setDefault(locale);
						Configuration config = getBaseContext().getResources().getConfiguration();
						if (config.locale == null || !config.locale.getLanguage().equals(locale.getLanguage())) {
							// The system language is different to the app language.
							// App language becomes dominant.
							config.locale = locale;
							getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
						}
						startService(new Intent(LoginActivity.this, GpsService.class));
					}

					final Context context = LoginActivity.this;
					String altEntryScreen = RecordsUtils.getMobileSettingValue(context, MobileSetting.ALT_ENTRY_SCREEN);
					// When the alternate entry screen setting names the task list screen, that
					// list is opened before finishing; otherwise the activity simply finishes.
					if (altEntryScreen.equals("GUI.TxListScreen")) {
						LoginActivity.this.openTasksList(false, false);
					}
					LoginActivity.this.finish();
				}

				LoginActivity.this.setLoginButtonEnable(true);
			}
		});

		progressionServiceConnection.getProgressionService().reloadDatabase(loadJob);
	}

	@Override
	public void onClick(View view) {
		this.login();
	}

	private void setLoginButtonEnable(boolean enable) {
		findViewById(R.id.btnLogin).setEnabled(enable);

	}

	@Override
	protected void onDestroy() {
		// Releases the service connection and clears the field when the activity is destroyed.
		this.unbindService(this.progressionServiceConnection);
		this.progressionServiceConnection = null;
		super.onDestroy();
	}

	public static void showLoginActivity(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Holds one selectable server. The field names are the keys Gson fills from the remote JSON,
	 * and toString returns the description, so ArrayAdapter shows descriptions in the dropdown.
	 */
	public static class Environment {
		String countryCode;
		String description;
		String endpoint;

		public Environment(String countryCode, String description, String endpoint) {

			this.countryCode = countryCode;
			this.description = description;
			this.endpoint = endpoint;
		}

		public String toString() {
			return description;
		}

	}

	/**
	 * Builds the forgotten-password page URL with the same suffix rule and protocol as login. It
	 * checks that the base URL answers inside Utils.run, then posts back with runOnUiThread to
	 * open a browser or show an invalid-server toast.
	 */
	private void openPlightForgotPassword() {
		String envName = getServerName();
		if (!envName.contains(".")) {
			envName = String.format("%s.service.example", envName);
		}
		final String baseUrl = String.format("%s://%s", ProgressionService.getProtocol(envName), envName);
		final String url = String.format("%s://%s/web/mobile/login/forgotten_password", ProgressionService.getProtocol(envName), envName);
		Utils.run(new Runnable() {

			@Override
			public void run() {
				boolean isValidUrl = isValidUrl(baseUrl);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isValidUrl) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} else {
							Toast.makeText(LoginActivity.this, R.string.invalidServer, Toast.LENGTH_LONG).show();
						}

					}
				});

			}
		});

	}

	/**
	 * Rejects anything that is not an http or https URL, then sends a HEAD request. Any response
	 * code counts as valid and only an exception, such as an unreachable host, returns false.
	 * Because this is network I/O it must stay off the main thread.
	 */
	private boolean isValidUrl(String url) {
		UrlValidator urlValidator = new UrlValidator(new String[] { "http", "https" });
		if (!urlValidator.isValid(url)) {
			return false;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("HEAD");
			connection.getResponseCode();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, java.lang.String[] permissions, int[] grantResults) {
		// Only a granted storage-write permission matters here: it makes the application
		// reconfigure logging, and the other grants are ignored.
		if (requestCode == Progression.PERMISSION_REQUEST) {
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED
						&& Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
					((Progression) getApplication()).reconfigureLog();
				}
			}
		}
	}

	/**
	 * Downloads the environment list as text and builds the dropdown's adapter on the UI thread.
	 */
	private class JsonTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			try {
				URL url = new URL(params[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();
				InputStream stream = urlConnection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(stream));
				StringBuffer buffer = new StringBuffer();

				String line = "";
				while ((line = reader.readLine()) != null) {
					// Reads the body line by line and adds a newline after each line, so the
					// joined text keeps line breaks for the JSON parser.
					buffer.append(line + "\n");
					LOG.debug("Response: > " + line);
				}

				return buffer.toString();

			} catch (Exception e) {
				// Any failure is logged and falls through to return null, which makes
				// onPostExecute use the built-in list.
				LOG.error("unable to fetch environments infos", e);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			List<Environment> response = null;
			if (result != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<Environment>>() {
				}.getType();
				// Gson maps the JSON array into Environment objects; a null result or a JSON null
				// falls back to getEnvironments.
				response = gson.fromJson(result, type);
			}
			if (response == null) {
				response = getEnvironments();
			}
			ArrayAdapter adapter = new ArrayAdapter<Environment>(LoginActivity.this, android.R.layout.simple_spinner_item, response);
			serverField.setAdapter(adapter);
		}

	}
}
