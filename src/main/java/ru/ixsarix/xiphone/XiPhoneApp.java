/*
 * Application subclass that stores itself in a static field, installs a process-wide
 * uncaught-exception handler, saves any pending crash file and cleans the log at most once per
 * calendar day before logging startup. The logger, log directories and web daemon client are
 * static and shared; the logger and client are built on first request.
 */
package ru.ixsarix.xiphone;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;

import ru.ixsarix.utils.ExceptionHandler;
import ru.ixsarix.utils.Logger;

public class XiPhoneApp extends Application {

    private File libDir = null;
    private static Logger logger;

    private static File logDir;
    private static File crashDir;

    public static XiPhoneApp instance;
    public static String logTag;
    private static WebDaemonClient wdClient;

    public XiPhoneApp() {
        instance = this;
        logTag = "XiPhone.App";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // logDir must be set before the first getLogger call below, because the logger is built
        // from whatever logDir holds at that moment.
        logDir = getDataDir();
        crashDir = new File(logDir, "crash");

        Thread.setDefaultUncaughtExceptionHandler(
                new ExceptionHandler(XiPhoneApp.getLogger()));

        // Collects the crash-save and rotation messages so they are logged together after
        // rotation, as one debug entry.
        StringBuilder sb = new StringBuilder();
        if (XiPhoneApp.getLogger().getCrashFile().exists()) {
            XiPhoneApp.getLogger().saveCrashFile(crashDir, sb);
        }

        logRotate(this, sb);

        XiPhoneApp.getLogger().d(XiPhoneApp.logTag, "=== create");
        if (sb.length() > 0) {
            XiPhoneApp.getLogger().d(XiPhoneApp.logTag, sb.toString().trim());
        }
    }

    // Cleans the log once per day, remembering the last rotation time in preferences
    public static void logRotate(Context ctx, StringBuilder sb) {
        File xiPhoneLogFile = getLogger().getLogFile();
        if (xiPhoneLogFile.exists()) {
            long now = System.currentTimeMillis();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // With no stored value this is 0, so on first run the saved date is the epoch day.
            long lrTime = prefs.getLong("last_log_rotated", 0);
            ZonedDateTime lr = new Timestamp(lrTime).toInstant().atZone(TimeZone.getDefault().toZoneId());
            ZonedDateTime zdt = ZonedDateTime.now();
            // Only the day-of-year in the default zone is compared; for example, a last rotation
            // on day 40 and today being day 41 trigger a clean and store the new time.
            if (lr.getDayOfYear() != zdt.getDayOfYear()) {
                sb.append(String.format(Locale.ROOT, "\nlast rotate date at %s -> clean", lr));
                getLogger().clean(true, sb);
                prefs.edit().putLong("last_log_rotated", now).apply();
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        XiPhoneApp.getLogger().d(XiPhoneApp.logTag, "=== terminate");
    }

    /**
     * Creates the private "libs" directory once per instance and caches it.
     */
    public File getLibDir() {
        if (libDir == null) {
            libDir = getDir("libs", Context.MODE_PRIVATE);
            if (!libDir.exists()) libDir.mkdirs();
        }

        return libDir;
    }

    public static File getLogDir() {
        return logDir;
    }

    public static Logger getLogger() {
        if (logger == null) {
            logger = new Logger(logDir, "xiphone");
        }

        return logger;
    }

    /**
     * Built once and shared, using the same logger as the rest of the app.
     */
    public static WebDaemonClient getWebDaemonClient() {
        if (wdClient == null) {
            wdClient = new WebDaemonClient("YOUR_WEB_DAEMON_APP_KEY", getLogger());
        }

        return wdClient;
    }

}
