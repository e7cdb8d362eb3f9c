/*
 * Application subclass that sets up process-wide behaviour at startup: multidex, a crash handler,
 * file logging through log4j, the icon font module and a forced overflow menu. The crash handler
 * either passes a crash straight to the previous default handler or first emails the stack trace
 * and zipped logs, then hands the crash on. That choice depends on actualVersion and
 * playStoreVersion, which other code sets through their setters. The class also holds a shared
 * PrinterManager and reports whether the configured server counts as production.
 */
package cc.diffusion.progression.android.intelcom;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.ViewConfiguration;

import androidx.multidex.MultiDex;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.print.PrinterManager;
import cc.diffusion.progression.android.utils.IPAddressValidator;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Progression extends Application {
	public static final int PERMISSION_REQUEST = 100;

	private static final Logger log = Logger.getLogger(Progression.class);

	private LogConfigurator logConfigurator;

	private PrinterManager printerManager;
	/**
	 * Both versions start empty, so the crash handler treats them as blank until they are set.
	 */
	private String actualVersion = "";
	private String playStoreVersion = "";

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
		// loaded by the rest of startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The previous handler is kept so that every path below ends by passing the crash to it,
		// letting the default crash behaviour still happen.
		final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread thread, final Throwable e) {
				log.error("Uncaught error", e);
				Utils.run(new Runnable() {
					@Override
					public void run() {
						log.info("Playstore version: " + playStoreVersion);
						log.info("Actual version: " + getActualVersion());
						// When the store version is known and the running version is blank, or
						// versionCompare(store, running) returns 1, the crash is passed on without
						// a report; otherwise a report is built and emailed first.
						if (StringUtils.isNotBlank(getPlayStoreVersion()) && (GenericValidator.isBlankOrNull(getActualVersion()) || Utils.versionCompare(playStoreVersion, getActualVersion()) == 1)) {
							originalHandler.uncaughtException(thread, e);
						} else {
							try {
								Profile profile = ProgressionDao.getInstance(Progression.this).getProfile(false);

								// Generate the stacktrace into a string
								final StringWriter stringWriter = new StringWriter();
								final PrintWriter printWriter = new PrintWriter(stringWriter, true);
								e.printStackTrace(printWriter);
								printWriter.flush();
								stringWriter.flush();

								String zipFile = Utils.getZipLocation(Progression.this);
								try {
									String logFile = Utils.getLogLocation(Progression.this);
									Utils.zipLog(Progression.this, logFile, zipFile);
								} catch (Exception ex) {
									log.error("Unable to zip logs");
									// If zipping fails, zipFile is null, so the report goes on
									// without a log archive path.
									zipFile = null;
								}

								// Format message
								String messageBody = "";
								String server = Utils.getPreference(Progression.this, ProgressionPreference.SERVER);
								if (server != null) {
									// Servers given as an IP address or as one of the listed test
									// host names get a "DEV - " prefix on the message.
									if (IPAddressValidator.isIPAddress(server) || "qa".equals(server) || "qa.app.example".equals(server) || "support".equals(server) || "support.app.example".equals(server))
										messageBody += "DEV - ";
								}
								messageBody += e.toString();

								// Here the original handler runs in the callback given to
								// sendEmail; if anything in the report path throws, the catch
								// below runs it directly instead.
								Utils.sendEmail(Progression.this, profile != null ? profile.getCie() : null, "android_crash@app.example", messageBody, stringWriter.toString(), zipFile, new Runnable() {
									@Override
									public void run() {
										originalHandler.uncaughtException(thread, e);
									}
								});
							} catch (Exception ex) {
								log.error("Unable to send email", ex);
								originalHandler.uncaughtException(thread, e);
							}
						}
					}
				});
			}
		});

		reconfigureLog();

		Iconify.with(new FontAwesomeModule());

		// Make the overflow menu show even on devices with a hardware menu key
		try {
			final ViewConfiguration configuration = ViewConfiguration.get(this);
			final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				// Any failure, such as the field being absent, is ignored and the device default
				// stays.
				menuKeyField.setBoolean(configuration, false);
			}
		} catch (final Exception ex) {
		}

	}

	public void reconfigureLog() {
		try {
            logConfigurator = new LogConfigurator();
			logConfigurator.setFileName(Utils.getLogLocation(Progression.this));
            // Log files roll over at 1 MiB with a backup size of 10. The level is DEBUG only when
            // the LOG_DEBUG preference is exactly "true", and INFO otherwise.
            logConfigurator.setMaxFileSize(1024 * 1024);
            logConfigurator.setMaxBackupSize(10);
        	boolean debugMode = "true".equals(Utils.getPreference(Progression.this, ProgressionPreference.LOG_DEBUG, ""));
            logConfigurator.setRootLevel(debugMode ? Level.DEBUG : Level.INFO);
            logConfigurator.setFilePattern("[%d{ISO8601}][%-5p][%t][%C{1}] %m%n");
            logConfigurator.configure();
        }
        catch ( Exception e )
        {
            Log.d( "Progression", "Cannot initialize log4j : ", e );
            // On failure the configurator is cleared, so getLogConfigurator returns null.
            logConfigurator = null;
        }
	}

	public PrinterManager getPrinterManager() {
		return printerManager;
	}

	public void setPrinterManager(final PrinterManager printerManager) {
		this.printerManager = printerManager;
	}

	public LogConfigurator getLogConfigurator() {
		return logConfigurator;
	}

	/**
	 * A server whose name contains either test host name or "192.168." counts as non-production.
	 */
	public boolean isProductionServer() {
		String server = Utils.getPreference(Progression.this, ProgressionPreference.SERVER);
		return !server.contains("qa.app.example") &&
				!server.contains("support.app.example") &&
				!server.contains("192.168.");
	}

	public String getActualVersion() {
		return actualVersion;
	}

	public void setActualVersion(String actualVersion) {
		this.actualVersion = actualVersion;
	}

	public String getPlayStoreVersion() {
		return playStoreVersion;
	}

	public void setPlayStoreVersion(String playStoreVersion) {
		this.playStoreVersion = playStoreVersion;
	}
}
