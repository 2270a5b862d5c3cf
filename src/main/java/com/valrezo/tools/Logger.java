/*
 * Sends every message through one write path: logcat always gets it, under the Config's tag or
 * "Logger" before init, and the file gets it with a timestamp and a priority letter unless it is a
 * debug line that neither the build nor the Config allows. The Config and the file are static and
 * replaced by init. The file is created lazily by the first line that gets past the debug filter,
 * and only once per init, so a failed creation is not retried. The public names are aliases over
 * four priorities.
 */
package com.valrezo.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application log. Every line goes to logcat and, once the application has set its Config,
 * to the log file the Config creates (opened at the first line, which is preceded by the Config's
 * header). The names come in three families:
 * info (log, logInfo, info, logMessage), debug (debug, logDebug; written to the file only when the
 * Config is verbose or the build is a debug build) and error (logException, error, logError,
 * log(Throwable), e, warn).
 */
public class Logger {

    /** What the application supplies: the file, its header, the tag and the error reporter. */
    public interface Config {
        void writeHeader();

        LogFile createLogFile();

        void reportError(Throwable error);

        String getTag();

        boolean isVerbose();
    }

    private static Config config;
    private static boolean debugBuild;
    private static LogFile logFile;
    /**
     * Set before createLogFile is asked, so after one attempt, failed or not, the file is not
     * requested again until the next init.
     */
    private static boolean fileRequested;

    /** Called by ResourceStrings.onCreate. The file itself is opened at the first line. */
    static synchronized void init(Config newConfig, boolean isDebugBuild) {
        config = newConfig;
        debugBuild = isDebugBuild;
        // Dropping the old file here makes the next line open the new Config's file.
        logFile = null;
        fileRequested = false;
    }

    /** The file the application logs to, in the app's files folder; its folder is created. */
    public static File getLogFile(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "logs");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        return new File(dir, "app_log.txt");
    }

    // ---- info

    public static void log(String message) {
        write(Log.INFO, message, null);
    }

    public static void logInfo(String message) {
        log(message);
    }

    public static void info(String message) {
        log(message);
    }

    public static void logMessage(String message) {
        log(message);
    }

    // ---- debug

    public static void debug(String message) {
        write(Log.DEBUG, message, null);
    }

    public static void logDebug(String message) {
        debug(message);
    }

    // ---- errors

    public static void logException(Throwable error) {
        write(Log.ERROR, String.valueOf(error), error);
    }

    public static void error(Throwable error) {
        logException(error);
    }

    public static void logError(Throwable error) {
        logException(error);
    }

    public static void log(Throwable error) {
        logException(error);
    }

    public static void logError(String message) {
        write(Log.ERROR, message, null);
    }

    public static void e(String message) {
        logError(message);
    }

    public static void warn(String message) {
        write(Log.WARN, message, null);
    }

    // ---- output

    private static void write(int priority, String message, Throwable error) {
        // A null message becomes the text "null" instead of failing.
        String text = String.valueOf(message);
        if (error != null)
            text = text + '\n' + Log.getStackTraceString(error);
        // Read once into a local, so the tag and the verbose check come from the same Config even
        // if init runs meanwhile.
        Config c = config;
        Log.println(priority, c != null ? c.getTag() : "Logger", text);
        // Debug lines have already reached logcat above; only the file copy is skipped.
        if (priority == Log.DEBUG && !(debugBuild || (c != null && c.isVerbose())))
            return;
        LogFile file = openFile();
        if (file != null) {
            // A new formatter per line, because SimpleDateFormat isn't thread-safe and this method
            // isn't synchronized.
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try {
                // Log priorities run from 2 (VERBOSE) to 7 (ASSERT), so indexing this string gives
                // the letter: INFO 4 gives 'I', ERROR 6 gives 'E'; the dashes only fill indices 0
                // and 1.
                file.write(stamp + " " + "--VDIWEA".charAt(priority) + " " + text);
            } catch (IOException ignored) {
                // the line stays in logcat
            }
        }
    }

    /**
     * Asks the Config for the file once. The header is written into the new file before the line
     * that opened it; its own lines find the file already set.
     */
    private static synchronized LogFile openFile() {
        // The synchronized method makes concurrent first lines ask for the file only once.
        if (!fileRequested && config != null) {
            fileRequested = true;
            try {
                logFile = config.createLogFile();
                // Lines logged by writeHeader re-enter this lock on the same thread, find
                // fileRequested set and logFile assigned, and go straight into the file ahead of
                // the line that opened it.
                if (logFile != null)
                    config.writeHeader();
            } catch (RuntimeException ex) {
                // If createLogFile threw, logFile stays null and later lines go to logcat only; if
                // only the header failed, the file is still used.
                Log.e(config.getTag(), "Cannot open the log file", ex);
            }
        }
        return logFile;
    }
}
