/*
 * Static helpers used across the Android client: colour, date, currency, duration and file-size
 * formatting, string padding, splitting and hashing, stream and file copying, preference access,
 * directory management under the app's external files directory, and diagnostics. Preferences come
 * from two stores: the ProgressionDao singleton and Android's default SharedPreferences. The
 * log-report path starts with sendLog(Activity), which collects a problem description and calls
 * sendLog(Activity, String). That method, on a background thread, zips the log files and the
 * vacuumed database through zipLog and mails them through sendEmail, whose body is built from
 * getStatusDetails. The only shared mutable state is the static date formats and CURRENCY_FORMAT,
 * which the static initializer configures.
 */
package cc.diffusion.progression.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.LoginActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.GpsStatus;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.tasks.TasksCalendarActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.ws.mobile.auth.Cie;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public final class Utils {

	/**
	 * Shared format instances reused by every caller; getStatusDetails formats the last location
	 * update with DATETIME_FORMAT.
	 */
	public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Two-digit year, month and day with no separators, always six characters long.
	 */
	public static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("yyMMdd");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	
	private static final Logger log = Logger.getLogger(Utils.class);

	/**
	 * Left null here and filled in by the static block below, so it is ready before any static
	 * method can run.
	 */
	public static DecimalFormat CURRENCY_FORMAT = null;

	static {
		// Starts from the US number format, then takes the French-Canadian symbols but forces '.'
		// as decimal and a space as grouping separator. With 2 to 5 fraction digits and HALF_UP,
		// 1234.5 formats as "1 234.50" and 0.123456 as "0.12346".
		CURRENCY_FORMAT = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		DecimalFormatSymbols df = new DecimalFormatSymbols(Locale.CANADA_FRENCH);
		df.setDecimalSeparator('.');
		df.setGroupingSeparator(' ');
		CURRENCY_FORMAT.setDecimalFormatSymbols(df);
		CURRENCY_FORMAT.setMaximumFractionDigits(5);
		CURRENCY_FORMAT.setMinimumFractionDigits(2);
		CURRENCY_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
	}
	
	/**
	 * Private constructor so the class is only used through its static members.
	 */
	private Utils() {
	}
	
	public static int getDefaultColor(Context context) {
		return context.getResources().getColor(R.color.defaultText);
	}
	
	/**
	 * Computes perceived brightness Y with the 0.299/0.587/0.114 weights and inverts it. If 255 -
	 * Y is below 105 (Y above 150) the background is light and the default text colour is used;
	 * otherwise text is white. Yellow (255,255,0) gives Y≈226 and 29, so default text; dark blue
	 * (0,0,128) gives Y≈15 and 240, so white. A value of 0 is treated as no background colour.
	 */
	public static int getReadableColor(Context context, int bgColor) {
		if (bgColor == 0) {
			return context.getResources().getColor(R.color.defaultText);
		}
		
		double Y = Color.red(bgColor) * 0.299 + Color.green(bgColor) * 0.587 + Color.blue(bgColor) * 0.114;
		int color = 255 - (int) Math.round(Y);
		color = (color < 105) ? context.getResources().getColor(R.color.defaultText) : Color.WHITE;
		return color;
	}

	/**
	 * The mobile setting names a property path that is resolved on the task. Only when that path
	 * is "duration" and the result parses as a long is it read as milliseconds and shown with
	 * days. For example, 90000000 becomes "1 <day label> 1h00".
	 */
	public static String getTaskTxListNumber(ProgressionDao dao, Task task, ProgressionActivity progressionActivity) {
		String txListNumber = RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.TX_LIST_NUMBER);
		String value = getTaskPropertyPathNullSafe(dao, task, txListNumber);
		if ("duration".equalsIgnoreCase(txListNumber)) {
			if (GenericValidator.isLong(value)) {
				value = formatDurationWithDays(Long.parseLong(value), progressionActivity);
			}
		}
		return value;
	}

	/**
	 * Any failure while resolving the path is swallowed, and so is a null result. In both cases
	 * the caller gets "N/A", so the result is never null.
	 */
	public static String getTaskPropertyPathNullSafe(ProgressionDao dao, Task task, String txListNumber) {
		String value = "N/A";
		try {
			Object obj = RecordsUtils.getPropertyPathValue(dao, task, txListNumber);
			if (obj != null) {
				value = String.valueOf(obj);
			}
		} catch (Exception e) {}
		return value;
	}
	
	public static String createUID() {
		return UUID.randomUUID().toString();
	}
	
	public static boolean isDateInRange(Calendar validationDate, Calendar source) {
		// Uses the current time as "now"; the three-argument form lets callers pass a fixed
		// instant.
		return isDateInRange(validationDate, source, Calendar.getInstance());
	}
	
	/**
	 * Both bounds are inclusive, and equal bounds always match whatever "now" is. When
	 * validationDate precedes source, the window is validationDate..source. Otherwise the window
	 * wraps around: it matches anything up to source or from validationDate on. For example, with
	 * validation at 22:00 and source at 06:00 on the same day, 23:00 and 05:00 match and 12:00
	 * does not.
	 */
	public static boolean isDateInRange(Calendar validationDate, Calendar source, Calendar now) {
	
		if (validationDate.equals(source)) {
			return true;
		}
	
		if (validationDate.before(source)) {
	
			// if validationDate <= today <= source
	
			return (now.after(validationDate) || now.equals(validationDate)) && (now.before(source) || now.equals(source));
		}
	
		// validationDate > source
	
		// if today <= source or today >= validationDate
	
		return validationDate.after(source) && (now.before(source) || now.equals(source) || now.after(validationDate) || now.equals(validationDate));
	}

	/**
	 * Parses through BigDecimal from the string so the amount is not first rounded through a
	 * binary double. Text that GenericValidator does not accept as a double yields an empty
	 * string.
	 */
	public static String formatCurrency(String amount) {
		if (GenericValidator.isDouble(amount)) {
			return CURRENCY_FORMAT.format(new BigDecimal(amount));
		}
		return "";
	}

	/**
	 * Prepends '0' characters up to maxSize; input already at or beyond maxSize comes back
	 * unchanged. Example: ("7", 3) gives "007".
	 */
	public static String padLeft(String s, int maxSize) {

		if (s.length() >= maxSize) {
			return s;
		}

		int remaining = maxSize - s.length();

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < remaining; i++) {
			sb.append('0');
		}

		sb.append(s);

		return sb.toString();
	}

	/**
	 * Appends '0' characters after the input up to maxSize. Example: ("7", 3) gives "700".
	 */
	public static String padRight(String s, int maxSize) {

		if (s.length() >= maxSize) {
			return s;
		}

		int remaining = maxSize - s.length();

		StringBuffer sb = new StringBuffer(s);

		for (int i = 0; i < remaining; i++) {
			sb.append('0');
		}

		return sb.toString();
	}

	/**
	 * FNV-1 64-bit prime and offset basis used by fnv_1_hash.
	 */
	private static final long fnv_hash_prime = 1099511628211L;
	private static final long fnv_hash_offset_basis = 0xcbf29ce484222325L;
	/**
	 * Hashes the string's bytes in the platform default charset, so non-ASCII input hashes
	 * according to that charset.
	 */
	public static long hashcode64(String token) {
		return fnv_1_hash(token.getBytes());
	}

	/**
	 * FNV-1 order: each byte is first multiplied in and then XORed, and long overflow wraps as the
	 * algorithm expects. An empty array returns the offset basis.
	 */
	private static long fnv_1_hash(byte[] token) {
		long hash = fnv_hash_offset_basis;
		for (int i = 0; i < token.length; i++) {
			hash *= fnv_hash_prime;
			hash ^= token[i];
		}
		return hash;
	}

	/**
	 * Fire-and-forget: the thread is unnamed and never joined, and uncaught exceptions go to the
	 * thread's default handler.
	 */
	public static void run(Runnable runnable) {
		Thread t = new Thread(runnable);
		t.start();
	}

	/**
	 * Builds a Calendar for today with the given hour and minute and zeroed seconds and
	 * milliseconds; "9:05" gives 09:05:00.000. Input without ':' makes substring(0, -1) throw, and
	 * non-numeric parts throw NumberFormatException.
	 */
	public static Calendar parseTime(String time) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		int index = time.indexOf(":");
		String hour = time.substring(0, index);
		String minutes = time.substring(index + 1);
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		c.set(Calendar.MINUTE, Integer.parseInt(minutes));

		return c;
	}

	/**
	 * The thresholds are inclusive: 1024 shows as "1024 b" and 1025 as "1.00 kb". Dividing without
	 * a MathContext is exact here because 1024 and 1048576 are powers of two, so the quotient
	 * always terminates before being rounded HALF_DOWN to two places. For example, 1536 gives
	 * "1.50 kb".
	 */
	public static String formatFileSize(long b) {
		String out = "";
		if (b <= 1024) {
			out = b + " b";
		} else if (b <= 1024 * 1024) {
			out = newBigDecimal(b).divide(newBigDecimal(1024)).setScale(2, BigDecimal.ROUND_HALF_DOWN) + " kb";
		} else {
			out = newBigDecimal(b).divide(newBigDecimal(1024 * 1024)).setScale(2, BigDecimal.ROUND_HALF_DOWN) + " mb";
		}
		return out;
	}

	/**
	 * Returns null when the package lookup fails; the error is logged.
	 */
	public static String getVersionName(Context context) {
		String version = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log.error("Error", e);
		}
		return version;
	}

	/**
	 * Check if user successfully logged on
	 *
	 * @param context
	 *            The application context
	 * @return {@code true} if there is a profile and there is a valid uid
	 */
	public static boolean validateCurrentSession(Context context) {
		return validateCurrentSession(context, true);
	}

	/**
	 * Check if user successfully logged on
	 *
	 * @param context
	 *            The application context
	 * @param showLoginActivity
	 *            {@code true} if the login activity should be launched in case
	 *            the user is not logged in
	 * @return {@code true} if there is a profile and there is a valid uid
	 *
	 */
	public static boolean validateCurrentSession(Context context, boolean showLoginActivity) {
		// The check short-circuits: a blank UID returns false without loading the profile. Both a
		// missing UID and a missing profile count as logged out.
		if (GenericValidator.isBlankOrNull(getPreference(context, ProgressionPreference.UID, null))
				|| ProgressionDao.getInstance(context).getProfile(true) == null) {
			if (showLoginActivity) {
				LoginActivity.showLoginActivity(context);
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the double value represented by {@code value} or {@code null} if
	 * {@code value} does not represent a double.
	 *
	 * @param value
	 *            the double representation.
	 * @return the double value of {@code value}.
	 */
	public static Double parseDouble(String value) {
		// Only NumberFormatException is caught; Double.parseDouble(null) throws
		// NullPointerException, which propagates.
		try {
			return new Double(Double.parseDouble(value));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the long value represented by {@code value} or {@code null} if
	 * {@code value} does not represent a long.
	 *
	 * @param value
	 *            the long representation.
	 * @return the long value of {@code value}.
	 */
	public static Long parseLong(String value) {
		// Long.parseLong(null) throws NumberFormatException, so null input returns null here.
		try {
			return new Long(Long.parseLong(value));
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * The first character is upper-cased in the default locale and the rest lower-cased in French;
	 * "hELLO" gives "Hello". Null, empty or whitespace-only input comes back unchanged.
	 */
	public static String capitalize(String input) {
		if (GenericValidator.isBlankOrNull(input)) {
			return input;
		}
		return input.substring(0, 1).toUpperCase() + input.substring(1).toLowerCase(Locale.FRENCH);
	}
	
	private static final int EOF = -1;
	
	/**
	 * Copies the whole stream even when it is large, but reports -1 once the count exceeds
	 * Integer.MAX_VALUE. Neither stream is closed.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException {
	    long count = copyLarge(input, output);
	    if (count > Integer.MAX_VALUE) {
	        return -1;
	    }
	    return (int) count;
	}
	
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	
	public static long copyLarge(InputStream input, OutputStream output)
	        throws IOException {
	    return copyLarge(input, output, new byte[DEFAULT_BUFFER_SIZE]);
	}
	
	/**
	 * Reads until read() returns -1, writing exactly the n bytes read each time. The caller's
	 * buffer is reused for every chunk, and neither stream is closed.
	 */
	public static long copyLarge(InputStream input, OutputStream output, byte[] buffer) throws IOException {
	    long count = 0;
	    int n = 0;
	    while (EOF != (n = input.read(buffer))) {
	        output.write(buffer, 0, n);
	        count += n;
	    }
	    return count;
	}
	
	/**
	 * Copy a file
	 *
	 * @param srFile currently file path
	 * @param dtFile target file path
	 */
	public static void copyfile(String srFile, String dtFile){
	    try{
	      File f1 = new File(srFile);
	      File f2 = new File(dtFile);
	      
	      copyfile(new FileInputStream(f1), new FileOutputStream(f2));
	    }
	    catch(FileNotFoundException ex){
	      log.error(ex.getMessage() + " in the specified directory.");
	    }
	  }
	
	/**
	 * Copy a File
	 *
	 * @param in
	 * @param out
	 */
	public static void copyfile(InputStream in, OutputStream out) {
		// Copying stops when read returns 0 or less. Streams are closed explicitly on success and
		// again quietly in finally, so they are also closed when an IOException is logged.
		try {

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			System.out.println("File copied.");
		} catch (FileNotFoundException ex) {
			log.error(ex.getMessage() + " in the specified directory.");
		} catch (IOException e) {
			log.error("Error copy file", e);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Goes through String.valueOf so that a double such as 0.1 becomes exactly "0.1" rather than
	 * its binary expansion; null becomes "null" and throws NumberFormatException.
	 */
	public static BigDecimal newBigDecimal(Object o) {
		return new BigDecimal(String.valueOf(o));
	}

	/**
	 * Replaces all latin characters with accents by latin characters without
	 * accents
	 *
	 */
	public static String replaceAccents(CharSequence input) {
		if (input == null) {
			return null;
		}
		// NFD decomposition splits "é" into "e" plus a combining accent, and the regex then drops
		// every non-ASCII character. Letters with no ASCII base, such as "œ", are removed rather
		// than transliterated.
		final String nrml = Normalizer.normalize(input, Normalizer.Form.NFD);
		return nrml.replaceAll("[^\\p{ASCII}]", "");
	}

	/**
	 * These overloads use the ProgressionDao-backed store, and ProgressionPreference keys go
	 * through toString(). The two-argument getters default to "".
	 */
	public static void savePreference(Context context, ProgressionPreference keyForSettings, String value) {
		ProgressionDao.getInstance(context).savePreference(keyForSettings.toString(), value);
	}
	
	public static void savePreference(Context context, String keyForSettings, String value) {
		ProgressionDao.getInstance(context).savePreference(keyForSettings, value);
	}

	public static String getPreference(Context context, ProgressionPreference keyForSettings) {
		return ProgressionDao.getInstance(context).getPreference(keyForSettings.toString(), "");
	}
	
	public static String getPreference(Context context, ProgressionPreference keyForSettings, String defaultValue) {
		return getPreference(context, keyForSettings.toString(), defaultValue);
	}
	
	public static String getPreference(Context context, String keyForSettings) {
		return getPreference(context, keyForSettings, "");
	}
	
	public static String getPreference(Context context, String keyForSettings, String defaultValue) {
		return ProgressionDao.getInstance(context).getPreference(keyForSettings, defaultValue);
	}

	/**
	 * Reads Android's default SharedPreferences, a separate store from the DAO-backed preferences
	 * above.
	 */
	public static String getSharedPreference(Context context, ProgressionPreference keyForSettings, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(keyForSettings.toString(), defaultValue);
	}

	public static boolean getSharedPreferenceBoolean(Context context, ProgressionPreference keyForSettings, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(keyForSettings.toString(), defaultValue);
	}

	/**
	 * Glue goes only between elements: ["a","b"] with "," gives "a,b", and an empty list gives "".
	 */
	public static String join(List<String> list, String glue) {
		String myGlue = "";
		StringBuilder sb = new StringBuilder();
		for (String string : list) {
			sb.append(myGlue);
			sb.append(string);
			myGlue = glue;
		}
		return sb.toString();
	}

	/**
	 * Empty pieces are kept: "a,,b" gives ["a","","b"] and "a," gives ["a",""]. Null or
	 * whitespace-only input gives an empty list.
	 */
	public static List<String> split(String subject, char delimiter) {

		List<String> out = new ArrayList<String>();

		if (GenericValidator.isBlankOrNull(subject)) {
			return out;
		}

		while (subject.indexOf(delimiter) >= 0) {
			out.add(subject.substring(0, subject.indexOf(delimiter)));
			subject = subject.substring(1 + subject.indexOf(delimiter));
		}

		// end of text
		out.add(subject);

		return out;
	}

	/**
	 * Returns "<external files>/tmp/", creating it on first use; the mkdirs result is not checked.
	 */
	public static File getTempDirectory(Context context) {
		String path = context.getExternalFilesDir(null).getAbsolutePath() + "/tmp/";
		File tmpDir = new File(path);
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		return tmpDir;
	}
	
	/**
	 * The returned name ends with '/', so callers can append a file name directly.
	 */
	public static String getStaticDirectoryName(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + "/static/";
	}
	
	public static File getStaticDirectory(Context context) {
		File tmpDir = new File(getStaticDirectoryName(context));
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		return tmpDir;
	}
	
	/**
	 * With clearDefaultFiles true, the logo and signature names are added to the caller's list, so
	 * those files survive and the caller sees the additions. The public temp directory is emptied
	 * with no exclusions. Any exception, such as listFiles returning null, silently ends the pass.
	 */
	public static void deleteTempFiles(Context context, boolean clearDefaultFiles, List<String> excludedFiles) {
		
		if (excludedFiles == null) {
			excludedFiles = new ArrayList<String>();
		}
		
		if (clearDefaultFiles) {
			excludedFiles.add("cie_logo.png");
			excludedFiles.add("my_signature");
		}
		
		try {
			for (File file : getTempDirectory(context).listFiles()) {
				if (!excludedFiles.contains(file.getName())) {
					file.delete();
				}
			}
			
			for (File file : new File(Utils.getPublicTempDirectory(context)).listFiles()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only top-level files whose names exactly match an entry are deleted; failures, including a
	 * null list, are swallowed.
	 */
	public static void deleteTempFilesFromList(Context context, List<String> filesToDelete) {
		try {
			for (File file : getTempDirectory(context).listFiles()) {
				if (filesToDelete.contains(file.getName())) {
					file.delete();
				}
			}
		} catch (Exception e) {
		}	
	}

	public static void getTextFileFromWeb(Context context, String remoteFileName, String remoteFilesDirectory, File localFilesDirectory, LineProcessor lineProc) {
		
		String protocol = getPreference(context, ProgressionPreference.PROTOCOL, "http");
		String url;
		if (remoteFilesDirectory.startsWith("http:") || remoteFilesDirectory.startsWith("https")) {
			url = String.format("%s/%s", remoteFilesDirectory, remoteFileName);
		} else {
			url = String.format("%s://%s/%s/%s",
					protocol,
					Utils.getPreference(context, ProgressionPreference.SERVER),
					remoteFilesDirectory,
					remoteFileName);
		}
		if (log.isDebugEnabled()) {
			log.debug("url=" + url);
		}
		try {
			URL remoteUrl = new URL(url);
			File localFile = null;
			if (localFilesDirectory != null) {
				localFile = new File(localFilesDirectory, remoteFileName);
			}
			if (localFile != null && log.isDebugEnabled()) {
				log.debug("Saving file " + remoteFileName + " to " + localFile.getAbsoluteFile());
			}
			
			URLConnection urlConnection = remoteUrl.openConnection();
			// Only the read timeout is set: 30 seconds of silence between reads aborts the
			// transfer.
			urlConnection.setReadTimeout(30 * 1000);
			PrintWriter writer = null;
			try {
				if (localFile != null) {
					writer = new PrintWriter(localFile);
				}
				InputStream inputStream = urlConnection.getInputStream();
				Scanner scanner = new Scanner(inputStream);
				try {
					while (scanner.hasNextLine()) {
						String currentLine = scanner.nextLine();
						if (lineProc != null) {
							currentLine = lineProc.processLine(currentLine);
						}
						// Save to local file
						if (localFile != null) {
							writer.println(currentLine);
						}
					}
				} finally {
					scanner.close();
				}
				inputStream.close();
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		} catch (Exception e) {
			log.error("Error fetching static files for offline print", e);
		}
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return 0;
	}

	/**
	 * Produces "Client - Android <release> Version: <name> (<code>) (<Brand> <model> <product>)".
	 * The brand is capitalized, and if the package lookup fails the version part is empty.
	 */
	public static String getClientVersion(Context context) {
		String clientVersion = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			clientVersion = String.format("Version: %s (%d)", pInfo.versionName, pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String brand = Utils.capitalize(Build.BRAND);

		return String.format("Client - Android %s %s (%s %s %s)",
				Build.VERSION.RELEASE,
				clientVersion,
				brand,
				Build.MODEL,
				Build.PRODUCT);
	}

	/**
	 * Builds ordered name/value rows for the status screen and for sendEmail. Rows named "-----"
	 * with null values act as separators. With no profile, the HR and User rows are omitted and
	 * the other profile-based rows hold "".
	 */
	public static List<Property> getStatusDetails(Context context) {

		ProgressionDao dao = ProgressionDao.getInstance(context);
		Profile profile = dao.getProfile(false);

		List<Property> statusDetails = new ArrayList<Property>();

		String username = getPreference(context, ProgressionPreference.USERNAME);
		statusDetails.add(new Property("Username", username));

		if (profile != null && profile.getHumanResource() != null) {
			String hr = profile.getHumanResource().getLabel();
			statusDetails.add(new Property("HR", hr));
		}
		
		if (profile != null && profile.getUserRef() != null) {
			String userName = profile.getUserRef().getLabel();
			statusDetails.add(new Property("User", userName));
		}

		// Phone language
		String phoneLang = Locale.getDefault().toString();
		statusDetails.add(new Property("Phone Lang", phoneLang));

		// Timezone and offset
		try {
			TimeZone timeZone = TimeZone.getDefault();
			// The offset is truncated to whole hours. -5h gives "GMT-5" and +5:30 gives "GMT+5";
			// zero gives "GMT0" because the plus sign is added only for positive values.
			long hours = TimeUnit.MILLISECONDS.toHours(timeZone.getOffset(System.currentTimeMillis()));
			String timeZoneId = timeZone.getID() + " [GMT" + ((hours > 0) ? "+" : "") + hours + "]";
			statusDetails.add(new Property("Timezone", timeZoneId));
		} catch (Exception e) {
			log.error("Unable to read timezone info");
			statusDetails.add(new Property("Timezone", "Unable to read time zone info"));
		}

		// Server
		String server = context.getString(R.string.server);
		String protocol = getPreference(context, ProgressionPreference.PROTOCOL, "http");
		String serverName = String.format("%s://%s", protocol, getPreference(context, ProgressionPreference.SERVER));
		statusDetails.add(new Property(server, serverName));

		// CIE
		String shortCompany = context.getString(R.string.shortCompany);
		String cieName = (profile != null && profile.getCie() != null) ? profile.getCie().getDescription() : "";
		statusDetails.add(new Property(shortCompany, cieName));

		// Role
		String role = (profile != null && profile.getRole() != null) ? profile.getRole().getLabel() : "";
		statusDetails.add(new Property("Role", role));

		// Language
		String language = (profile != null) ? profile.getLanguage() : "";
		statusDetails.add(new Property("Lang", language));

		// Version
		String version = "";
		// The mobile configuration version is shown as a date-time only when it is a positive
		// timestamp.
		if (profile != null && profile.getMobileConf() != null && profile.getMobileConf().getVersion() != null && profile.getMobileConf().getVersion() > 0L) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			version = dateFormat.format(new Date(profile.getMobileConf().getVersion()));
		}
		statusDetails.add(new Property("MobileConf", version));

		// UID
		String uid = getPreference(context, ProgressionPreference.UID, "");
		statusDetails.add(new Property("UID", uid));

		// PIN
		String pin = getPreference(context, ProgressionPreference.DEVICE_ID, "");
		statusDetails.add(new Property("PIN", pin));

		statusDetails.add(new Property("-----", null));

		// Tracking
		StringBuilder value = new StringBuilder();
		GpsStatus gpsStatus = GpsService.getGpsStatus();
		if (gpsStatus != null) {
			value.append(gpsStatus.name());
		}
		// The interval is shown only in the two scheduled tracking states, converted from
		// milliseconds to whole minutes; 300000 gives " (5 min)".
		if ((gpsStatus == GpsStatus.ACTIVE_HOURS || gpsStatus == GpsStatus.QUIET_HOURS)
			&& GpsService.getInterval() > 0L) {
			value.append(" (");
			value.append(GpsService.getInterval() / 60000L);
			value.append(" min)");
		}
		statusDetails.add(new Property("Tracking", value.toString()));

		// Last location
		value = new StringBuilder();
		Location location = GpsService.getLastLocation();
		if (location != null) {
			value.append(location.getLatitude());
			value.append("/");
			value.append(location.getLongitude());
			value.append(" [");
			value.append(location.getSource());
			value.append("]");
		}
		statusDetails.add(new Property("Last location", value.toString()));

		// Last location update
		String lastLocationUpdate = "";
		if (GpsService.getLastLocationUpdate() != null) {
			lastLocationUpdate = DATETIME_FORMAT.format(new Date(GpsService.getLastLocationUpdate().getTimeInMillis()));
		}
		statusDetails.add(new Property("Last location update", lastLocationUpdate));

		// Current provider
		String currentProvider = GpsService.getCurrentProvider();
		statusDetails.add(new Property("Location provider", currentProvider));

		// GPS permission
		String gpsPermission = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")
				== PackageManager.PERMISSION_GRANTED ? "X" : "";
		statusDetails.add(new Property("GPS permission", gpsPermission));

		statusDetails.add(new Property("-----", null));

		// Outbox
		Integer outbox = dao.getCommandEntriesCount(null);
		// Outbox holds the DAO's count of command entries, queried with a null argument.
		statusDetails.add(new Property("Outbox", outbox));

		statusDetails.add(new Property("-----", null));

		// Storage permission
		String storagePermission = ContextCompat
				.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
				? "X" : "";
		statusDetails.add(new Property("Write storage permission", storagePermission));

		// Camera permission
		String cameraPermission = ContextCompat.checkSelfPermission(context, "android.permission.CAMERA")
				== PackageManager.PERMISSION_GRANTED ? "X" : "";
		statusDetails.add(new Property("Camera permission", cameraPermission));

		statusDetails.add(new Property("-----", null));

		// Free memory
		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			long availableMegs = mi.availMem / 1048576L;

			// Available memory as a percentage of total, truncated to a whole number; if anything
			// fails, a "Memory" row with "N/A" takes its place.
			double percentageAvailable = mi.availMem * 1.0 / mi.totalMem * 100.0;

			String freeMemory = (long) percentageAvailable + " %";
			statusDetails.add(new Property("Free memory", freeMemory));
		} catch (Exception e) {
			statusDetails.add(new Property("Memory", "N/A"));
		}
		
		statusDetails.add(new Property("-----", null));
		
		// Offline Status Details related
		String lastStaticDataSyncDateTime = ProgressionDao.getInstance(context).getPreference(ProgressionPreference.LAST_STATIC_DATA_SYNC, "");
		statusDetails.add(new Property("Last static data sync", lastStaticDataSyncDateTime));
		
		return statusDetails;
	}

	/**
	 * Recurses into directories, creating each target directory one level at a time as it
	 * descends. Plain files are copied byte for byte.
	 */
	public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation)
			throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < sourceLocation.listFiles().length; i++) {

				copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {

			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = null;
			try {
				out = new FileOutputStream(targetLocation);

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		}
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty directory; failures are
	 * not reported.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete(); // file only or empty dir
	}

	/**
	 * Looks only at the stored UID, unlike validateCurrentSession, which also requires a profile.
	 */
	public static boolean isLoggedIn(Context context) {
		return StringUtils.isNotBlank(getPreference(context, ProgressionPreference.UID));
	}

	public static String getLogLocation(Context context) {
		String server = getPreference(context, ProgressionPreference.SERVER, "");
		// The debug flag is stored as text and counts only when it is exactly "true".
		boolean debug = "true".equals(getPreference(context, ProgressionPreference.LOG_DEBUG, "false"));
		String location = context.getExternalFilesDir(null).getAbsolutePath() + "/log/progression.log";
		
		// Debug logging on a development server uses the alternate log location
		if (debug && (server.contains("qa.fieldservice.example")
				|| server.contains("support.fieldservice.example")
				|| server.contains("192.168."))) {
			location = context.getExternalFilesDir(null).getAbsolutePath() + "/progression/log/progression.log";
		}
		return location;
	}

	/**
	 * Returns the path as a string ending in '/', creating the directory if needed.
	 */
	public static String getPublicTempDirectory(Context context) {
		String outstr = context.getExternalFilesDir(null).getAbsolutePath() + "/progression/temp/";
		File tempDir = new File(outstr);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		return outstr;
	}
	
	/**
	 * Blank input is rejected without parsing; otherwise the address must both parse and pass
	 * InternetAddress.validate().
	 */
	public static boolean isValidEmailAddress(String email)
	{
		if (GenericValidator.isBlankOrNull(email)) {
			return false;
		} else {
			try
			{
			    InternetAddress emailAddr = new InternetAddress(email);
			    emailAddr.validate();
			    return true;
			}
			catch (AddressException ex)
			{
			  return false;
			}
		}
	}
	
	
	public static void sendLog(final Activity activity) {
		
		// Returns before showing anything when no network is available.
		if (!ProgressionActivity.isNetworkAvailable(activity, true, R.string.noNetwork, null)) {
			return;
		}
		
		final Dialog inputDialog = new Dialog(activity, R.style.dialogWithTitle);
		inputDialog.setTitle(R.string.problemDescription);
		inputDialog.setContentView(R.layout.input_multi_line_box);
		inputDialog.setCancelable(true);

		final EditText input = (EditText) inputDialog.findViewById(R.id.field);
		input.setMinLines(3);
		Button okBtn = (Button) inputDialog.findViewById(R.id.okButton);
		okBtn.setText(android.R.string.ok);
		// An empty description keeps the dialog open and shows a mandatory-field alert; otherwise
		// the dialog closes and the two-argument sendLog runs. Backing out of the cancelable
		// dialog sends nothing.
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (input.getText().length() == 0) {
					AlertDialog.Builder adb = new AlertDialog.Builder(activity);
					adb.setCancelable(false);
					adb.setMessage(R.string.mandatoryProblemDescription);
					adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					});
					adb.show();
				} else {
					inputDialog.dismiss();
					sendLog(activity, input.getText().toString());
				}
			}
		});
		inputDialog.show();
		
		// Forces the soft keyboard up so the description can be typed right away.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * Send log file to support
	 *
	 * @param activity
	 * @param message
	 */
	public static void sendLog(final Activity activity, final String message) {
		// get cie
		ProgressionDao dao = ProgressionDao.getInstance(activity);
		Cie cie;
		Profile profile = dao.getProfile(false);
		if (profile != null) {
			cie = profile.getCie();
		} else {
			cie = null;
		}
	
		final ProgressDialog mProgress = ProgressDialog.show(activity, "", activity.getString(R.string.pleaseWait), true, true);
	
		final Cie cieToEmail = cie;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// Records the receipt files and their sizes in the log before it is zipped, so
				// they appear in the report.
				File receiptOfflineDirectory = new File(getTempDirectory(activity) + "/receipt/");
				if (receiptOfflineDirectory.exists()) {
					log.info("Receipt files found : ");
					for (File file : receiptOfflineDirectory.listFiles()) {
						log.info(file.getAbsolutePath() + " ==> size : " + FileUtils.byteCountToDisplaySize(file.length()));
					}
				}
				
				
				String zipFileName = getZipLocation(activity );
	
				
				String fileToZip = getLogLocation(activity);
	
	
				// A zip failure is reported with a toast, but the email is still attempted
				// afterwards.
				try {
					zipLog(activity, fileToZip, zipFileName);
				} catch (Exception e) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, R.string.errorLogRead, Toast.LENGTH_LONG).show();
						}
					});
					log.error("problem zipping log files", e);
				}
	
				try {
					// sendEmail blocks on the network, which is why it runs here; its result and
					// any exception are posted back to the UI thread for the toasts.
					final boolean emailSent = sendEmail(activity, cieToEmail, null, null, message, zipFileName, null);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (emailSent) {
								Toast.makeText(activity, R.string.emailSent, Toast.LENGTH_LONG).show();
								log.debug("Email was sent successfully.");
							} else {
								Toast.makeText(activity, R.string.emailNotSent, Toast.LENGTH_LONG).show();
								log.error("Email was not sent.");
							}
						}
					});
				} catch (final Exception e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, activity.getString(R.string.emailNotSent) + " : " + e.toString(), Toast.LENGTH_LONG)
									.show();
							log.error("There was a problem sending the email.", e);
						}
					});
				}
				mProgress.dismiss();
			}
		}).start();
	}

	/**
	 * Creates the zip's parent directory first, then adds every file in the log's directory whose
	 * name starts with "progression.log", so rolled files are included too. The zip itself is
	 * named "progression.zip", so the filter skips it even when it shares that directory. The
	 * database is vacuumed and added as "progression.db"; if that step fails, the zip still holds
	 * the logs. A missing log directory makes listFiles return null and the loop throw.
	 */
	public static void zipLog(Context activity, String logLocation, String zipFileName) throws Exception {
		File zipFile = new File(zipFileName);
		File zipFileDirectory = new File(zipFile.getParent());
	
		zipFileDirectory.mkdirs();
	
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileName));
		try {
			File logFile = new File(logLocation);
			File logDir = new File(logFile.getParent());
			File[] logList = logDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith("progression.log");
				}
			});
			for (File logFileToZip : logList) {
				zos.putNextEntry(new ZipEntry(logFileToZip.getName()));
				InputStream logIn = new FileInputStream(logFileToZip);
				try {
					Utils.copy(logIn, zos);
				} finally {
					IOUtils.closeQuietly(logIn);
				}
				zos.closeEntry();
			}
	
			try {
	
				ProgressionDao dao = ProgressionDao.getInstance(activity);
				log.debug("db path = " + dao.getDbFilename());
	
				dao.vacuum();
	
				zos.putNextEntry(new ZipEntry("progression.db"));
				InputStream dbIn = new FileInputStream(dao.getDbFilename());
				try {
					Utils.copy(dbIn, zos);
				} finally {
					IOUtils.closeQuietly(dbIn);
				}
				zos.closeEntry();
			} catch (Exception e) {
				log.error("Unable to include database in zip file" + e.toString());
			}
	
			zos.close();
		} finally {
			IOUtils.closeQuietly(zos);
		}
	}

	/**
	 * Sends synchronously on port 465. Without an explicit recipient, the address depends on
	 * whether the SERVER preference is an IP address according to IPAddressValidator. The default
	 * subject is "<company> (<id>) - android - <username>", with the company part left out when
	 * cie is null. runnableWhenDone runs only if send returns without throwing.
	 */
	public static boolean sendEmail(Context activity, Cie cie, String to, String subject, String body, String attachmentFileName,
			Runnable runnableWhenDone) throws Exception {
	
		// send log
		MailSender sender = new MailSender();
	
		sender.setSecure();
		sender.setPort(465);
		if (GenericValidator.isBlankOrNull(to)) {
			String server = getPreference(activity, ProgressionPreference.SERVER);
	
			String []test_addresses = {
					"dev@fieldservice.example"
			};
			String []production_addresses = {
					"android-support@fieldservice.example"
			};
			
			if (IPAddressValidator.isIPAddress(server)) {
				sender.setTo(test_addresses);
			} else {
				sender.setTo(production_addresses);
			}
	
		} else {
			sender.setTo(new String[] {to});
		}
		sender.setFrom("android_log@fieldservice.example");
	
		if (subject == null) {
			StringBuilder sb = new StringBuilder();
	
			if (cie != null) {
				sb.append(cie.getDescription());
				sb.append(" (");
				sb.append(cie.getId());
				sb.append(") - ");
			}
			
			sb.append("android");
			sb.append(" - ");
			sb.append(getPreference(activity, ProgressionPreference.USERNAME, ""));
	
			sender.setSubject(sb.toString());
		} else {
			sender.setSubject(subject);
		}
	
		// body contains initial message
		StringBuilder sb = new StringBuilder();
		// The body starts with the user's description, then the client version, login-screen
		// fields when sent from LoginActivity, and one "Name: value" line per status row;
		// separator rows are printed bare.
		sb.append("Probl\u00e8me : ");
		sb.append(body);
	
		sb.append("\n\n-------------------------\n\n");
		sb.append("Version info : ");
		sb.append(Utils.getClientVersion(activity));
		sb.append("\n");
	
		if (activity instanceof LoginActivity) {
			LoginActivity loginActivity = (LoginActivity) activity;
			sb.append("\n\n-------------------------\n\n");
			sb.append("LoginActivity - servername: ");
			sb.append(loginActivity.getServerName());
			sb.append("\nLoginActivity - username: ");
			sb.append(((EditText) loginActivity.findViewById(R.id.username)).getText());
			sb.append("\n\n\n-------------------------\n");
		}
	
		for (Property statusDetail : getStatusDetails(activity)) {
			sb.append(statusDetail.getName());
			if (!"-----".equals(statusDetail.getName())) {
				sb.append(": ");
				if (statusDetail.getValue() != null) {
					sb.append(statusDetail.getValue());
				}
			}
			sb.append('\n');
		}
	
		sender.setBody(sb.toString());
	
		if (attachmentFileName != null) {
			sender.addAttachment(attachmentFileName);
		}
	
		boolean sent = sender.send();
	
		if (runnableWhenDone != null) {
			runnableWhenDone.run();
		}
	
		return sent;
	}

	public static String getZipLocation(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + "/progression/log/progression.zip";
	}

	public static final String stripControlChars(StringBuilder must) {
		return stripControlChars(must.toString());
	}

	/**
	 * Drops every char below 0x20, including tab, CR and LF, so "a\tb\n" gives "ab"; DEL and all
	 * other characters are kept. Null or empty input is returned as is.
	 */
	public static final String stripControlChars(final String must) {
		String valid = must;
		if (must != null && !must.isEmpty()) {
			final char[] toCheck = must.toCharArray();
			StringBuilder output = new StringBuilder();
			char c;
	
			for (int i = 0; i < toCheck.length; i++) {
				c = toCheck[i];
				if (c >= 0x20) {
					output.append(c);
				}
			}
			valid = output.toString();
		}
		return valid;
	}

	/**
	 * The result is truncated, not rounded: 10dp at density 1.5 gives 15, and 1dp at 0.75 gives 0.
	 */
	public static int dipToPixels(Context context, float inputDip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, inputDip, context.getResources().getDisplayMetrics());
	}

	/**
	 * Whole days are subtracted first. Hours come from the remainder when days > 0, or from the
	 * full time otherwise, and minutes come from what is left. Minutes under 10 are zero-padded
	 * after "h": 3900000 ms gives "1h05", and 2700000 gives "45 min.". The whole builder,
	 * including any day label already in it, is lower-cased.
	 */
	private static String formatDuration(long time, StringBuilder sb, long days) {
		long timeRemaining = time - TimeUnit.DAYS.toMillis(days);
		int hours = (int) ((days > 0) ? TimeUnit.MILLISECONDS.toHours(timeRemaining) : TimeUnit.MILLISECONDS.toHours(time));
		int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(timeRemaining - TimeUnit.HOURS.toMillis(hours)));

		if (hours > 0) {
			sb.append(hours);
			sb.append("h");
			if (minutes < 10) {
				sb.append("0");
			}
			sb.append(minutes);
		} else {
			sb.append(minutes);
			sb.append(" min.");
		}
		return sb.toString().toLowerCase();
	}

	/**
	 * With days fixed at 0, hours can exceed 24: 90000000 ms gives "25h00".
	 */
	public static String formatDuration(long time) {

		return formatDuration(time, new StringBuilder(), 0);
	}

	/**
	 * The day count and label come first, followed by a line break only on large layouts outside
	 * TasksCalendarActivity. The same day count is passed on so the hours exclude it.
	 */
	public static String formatDurationWithDays(long time, ProgressionActivity progressionActivity) {
		StringBuilder sb = new StringBuilder();

		long days = TimeUnit.MILLISECONDS.toDays(time);
		if (days > 0) {
			sb.append(days);
			sb.append(" ");
			sb.append(progressionActivity.getString(R.string.dayFormat));
			sb.append(" ");
			if (progressionActivity.isLargeLayout() && !(progressionActivity instanceof TasksCalendarActivity)) {
				sb.append("\n");
			}
		}
		return formatDuration(time, sb, days);
	}

	/**
	 * Does nothing without a profile language. Otherwise it always sets the JVM default locale,
	 * but updates the application and given context resources only when their configured language
	 * differs.
	 */
	public static void setLanguageFromProfile(Context c) {
		ProgressionDao dao = ProgressionDao.getInstance(c);
		Profile profile = dao.getProfile(false);
		
		if (profile == null || GenericValidator.isBlankOrNull(profile.getLanguage())) {
			return;
		}

		Locale locale = new Locale(profile.getLanguage());
		Locale.setDefault(locale);
		Configuration config = c.getApplicationContext().getResources().getConfiguration();
		if (config.locale == null || !config.locale.getLanguage().equals(locale.getLanguage())) {
			config.locale = locale;
			c.getApplicationContext().getResources().updateConfiguration(config, c.getApplicationContext().getResources().getDisplayMetrics());
			c.getResources().updateConfiguration(config, c.getApplicationContext().getResources().getDisplayMetrics());
		}
	}
	
	
	/**
	 * Equal segments are skipped by string comparison, and the first differing pair is compared as
	 * integers. "1.10" vs "1.9" gives 1, and "1.02" vs "1.2" gives 0. When one version is a prefix
	 * of the other, the longer wins: "1.2" vs "1.2.0" gives -1. A non-numeric differing segment
	 * throws NumberFormatException.
	 */
	public static int versionCompare(String str1, String str2) {
		String[] vals1 = str1.split("\\."); // \\. is the regex representation
		String[] vals2 = str2.split("\\.");
		int i = 0;
		// set index to first non-equal ordinal or length of shortest version string
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
			i++;
		}
		// compare first non-equal ordinal number
		if (i < vals1.length && i < vals2.length) {
			return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
		} else {
			return Integer.signum(vals1.length - vals2.length);
		}
	}

	/**
	 * Resolves the R.id field of that name by reflection. An unknown name, an inaccessible field
	 * or a view missing from the layout all end in the same IllegalArgumentException, since the
	 * inner throw is caught and rethrown.
	 */
	public static View findViewById(Activity activity, String viewName) {
		try {
			Field f = R.id.class.getField(viewName);
			View view = activity.findViewById(f.getInt(null));
			if (view == null) {
				throw new IllegalArgumentException("Field not found "+viewName);
			}
			return view;
		}
		catch (Exception ex) {
			throw new IllegalArgumentException("Field not found "+viewName);
		}
	}

	public static View findViewById(ViewGroup viewGroup, String viewName) {
		try {
			Field f = R.id.class.getField(viewName);
			View view = viewGroup.findViewById(f.getInt(null));
			if (view == null) {
				throw new IllegalArgumentException("Field not found "+viewName);
			}
			return view;
		}
		catch (Exception ex) {
			throw new IllegalArgumentException("Field not found "+viewName);
		}
	}

	/**
	 * Offline printing is on only when the company config value is exactly "true", case-sensitive.
	 */
	public static boolean isOfflinePrint(Profile profile) {
		CieConfig offlineConfig = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.tx_mobile_print_offline);
		
		return offlineConfig != null && "true".equals(offlineConfig.getValue());
	}

	/**
	 * The configured default is in minutes and is returned in milliseconds: "90" gives 5400000. A
	 * missing or non-numeric value gives 0.
	 */
	public static Long getTaskDurationDefaultValue(Profile profile) {
		CieConfig durationDefaultConfig = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.tx_duration);
		Long defaultDuration = 0L;
		if (durationDefaultConfig != null) {
			long value;
			if (GenericValidator.isLong(durationDefaultConfig.getValue())) {
				value = Long.parseLong(durationDefaultConfig.getValue());
			} else {
				value = 0L;
			}
			defaultDuration = TimeUnit.MINUTES.toMillis(value);
		}
		return defaultDuration;
	}
	
	/**
	 * Listed hosts must match exactly, while any server containing "192.168." also counts.
	 * getPreference defaults to "", so server is never null here.
	 */
	public static boolean isDevelopment(Context context) {
		String server = getPreference(context, ProgressionPreference.SERVER);
		return server.equals("qa.fieldservice.example") || 
				server.equals("support.fieldservice.example") ||
				server.equals("client-test.fieldservice.example") ||
				server.equals("client-staging.fieldservice.example") ||
				server.equals("client-stg-qc.fieldservice.example") ||
				server.equals("client-stg-on.fieldservice.example") ||
				server.equals("client-stg-west.fieldservice.example") ||
				server.contains("192.168.");
	}
	
}
