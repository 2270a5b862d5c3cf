/*
 * Application base class that makes itself reachable through static fields and splits its start
 * around the subclass's own onCreate. The first half sets the statics and the main-thread handler,
 * applies the forced locale, gives Logger its Config and installs the crash handler. The second
 * half, finishCreate, has to be called by the subclass once its own state is ready. Both halves
 * are gated by shouldInitialize. The other helpers pass service intents, crash reports and storage
 * questions to the subclass's hooks.
 */
package com.valrezo.tools;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import app.velvetec.ConnectionProvider;
import app.velvetec.IntentCallback;

import java.util.Locale;

/**
 * The application base. onCreate publishes the application in the static fields and a main-thread
 * Handler, applies the forced locale, hands createLogConfig() to Logger, installs the
 * uncaught-exception handler and calls beforeInit(). The subclass sets its own state after
 * super.onCreate() and then calls finishCreate(), which runs initPreferences(), initScrobbler(),
 * afterInit() and, in the background, performCleanup(). Low memory calls clearCaches().
 */
public abstract class ResourceStrings extends Application {

    /** The running application; all of these name the same object. */
    public static ResourceStrings instance;
    /**
     * All null until onCreate runs, so get() and startService fail with NullPointerException if
     * called earlier.
     */
    public static ResourceStrings context;
    public static ResourceStrings app;
    public static ResourceStrings application;
    public static Context appContext;
    /** Posts to the main thread. */
    public static Handler handler;

    private Logger.Config logConfig;

    /** The application's string with that resource id. */
    public static String get(int id) {
        return app.getString(id);
    }

    /**
     * Hands the intent to the service. A running instance that takes intents gets it at once;
     * otherwise the service is bound (and so created), its binder's connection gets the intent,
     * and the binding is dropped again.
     */
    public static void startService(Service running, Class<?> cls, final Intent intent) {
        // A running service that implements IntentCallback is called directly on the caller's
        // thread, with no binding.
        if (running instanceof IntentCallback) {
            ((IntentCallback) running).onIntent(intent);
            return;
        }
        final Context c = app;
        // BIND_AUTO_CREATE creates the service if needed; the connection callback comes later on
        // the main thread, after this method has returned.
        c.bindService(new Intent(c, cls), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // A binder that is not a ConnectionProvider gets no intent, but the binding is
                    // still dropped below.
                    if (binder instanceof ConnectionProvider)
                        ((ConnectionProvider) binder).getConnection().onIntent(intent);
                } catch (RemoteException e) {
                    Logger.logException(e);
                } finally {
                    // Unbinding in finally drops the binding whether the intent was delivered, the
                    // call threw, or the binder didn't match.
                    c.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate() {
        // The statics are set right after super, so every later step and hook can use them and
        // Logger.
        super.onCreate();
        instance = this;
        context = this;
        app = this;
        application = this;
        appContext = this;
        handler = new Handler(Looper.getMainLooper());

        // Setting both the JVM default and the resources' configuration makes formatting and
        // getString use the same locale.
        Locale forced = getForcedLocale();
        if (forced != null) {
            Locale.setDefault(forced);
            Configuration config = getResources().getConfiguration();
            config.setLocale(forced);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        logConfig = createLogConfig();
        // Must come before installErrorHandler, because the handler logs through Logger.
        Logger.init(logConfig, isDebugBuild());
        installErrorHandler();

        // A false answer here and in finishCreate leaves only the statics, locale, logger and
        // crash handler set up.
        if (shouldInitialize())
            beforeInit();
    }

    /** The second half of the start, called by the subclass at the end of its onCreate. */
    protected void finishCreate() {
        if (!shouldInitialize())
            return;
        initPreferences();
        initScrobbler();
        afterInit();
        // Runs on a ThreadRunner worker after afterInit returns, so it can overlap whatever the
        // app does next.
        ThreadRunner.runInBackground(this::performCleanup);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearCaches();
    }

    /**
     * An uncaught error is logged and passed to onUncaughtError. If shouldReportError agrees
     * (given the class and the text of the top stack frame), it is reported and handed on to the
     * previous handler, which ends the process; otherwise the thread just ends.
     */
    private void installErrorHandler() {
        // Captured before being replaced, so a crash that should be reported still reaches the
        // earlier handler.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            StackTraceElement[] trace = error.getStackTrace();
            // With an empty stack trace, the error's own class name and text stand in for the top
            // frame.
            String className = trace.length > 0 ? trace[0].getClassName() : error.getClass().getName();
            String lineItem = trace.length > 0 ? trace[0].toString() : String.valueOf(error);
            Logger.logException(error);
            onUncaughtError(error);
            // When this says no, the previous handler is never called, so it doesn't end the
            // process; only the crashed thread ends.
            if (shouldReportError(className, lineItem, error)) {
                reportError(error);
                if (previous != null)
                    previous.uncaughtException(thread, error);
            }
        });
    }

    /** True while the application supplies a storage provider, through which file access goes. */
    public boolean hasStorageAccess() {
        return getStorageProvider() != null;
    }

    /**
     * From Android 11 on, media the app does not own is deleted through the system's delete
     * request, unless the app has all-files access.
     */
    public boolean useDeleteRequests() {
        // isExternalStorageManager exists only from API 30 (R); the && short-circuit keeps it from
        // being called on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager();
    }

    /** Hands the error to the log Config's reporter. */
    public void reportError(Throwable error) {
        // Errors reported before onCreate has set logConfig are dropped.
        if (logConfig != null)
            logConfig.reportError(error);
    }

    // ---- hooks of the subclass

    protected abstract void initPreferences();

    /** Flags the subclass reports about its start. */
    public abstract int getStartupFlags();

    public abstract void clearCaches();

    /** The locale the application always uses, or null for the device's. */
    public abstract Locale getForcedLocale();

    /**
     * Asked in onCreate and again in finishCreate; an answer that changes between them runs one
     * half of the start without the other.
     */
    protected abstract boolean shouldInitialize();

    public abstract void onUncaughtError(Throwable error);

    public abstract boolean shouldReportError(String className, String lineItem, Throwable error);

    public abstract boolean isDebugBuild();

    protected abstract void initScrobbler();

    protected abstract void beforeInit();

    protected abstract void afterInit();

    protected abstract void performCleanup();

    protected abstract FileUtils.StorageProvider getStorageProvider();

    public abstract Logger.Config createLogConfig();
}
