/*
 * The application class. It keeps the app context, a main-thread handler and the main thread id in
 * static fields that other code reads. It loads the two asset fonts lazily, caches them, and
 * applies them to text views. onCreate starts the app's startup work: background storage-directory
 * probes, delayed resolution of the preferred player package, sync scheduling, a media info update
 * and premium setup. It also supplies the logger configuration, which writes a device header and
 * refreshes the log file when the day of the month changes.
 */
package com.valrezo.iSyncr;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.widget.TextView;

import com.valrezo.iSyncr.WiFi.BootCompleteReceiver;

import app.library.SyncRunner;
import app.velvetec.AppLogger;
import app.velvetec.DeviceCapabilities;
import app.velvetec.PlayerPackages;
import app.velvetec.PreferenceStore;
import app.settings.ErrorLogger;
import app.settings.MediaTrackResolver;
import app.settings.MediaUtils;
import app.settings.PremiumFacade;
import app.settings.StorageAccessHelper;
import app.settings.SupportMailer;
import app.settings.SyncManager;
import app.settings.SyncSettings;
import com.valrezo.MusicTracker.ScrobbleManager;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogFile;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import startup.AppInitializer;

public class ISyncrApp extends ResourceStrings {

  /**
   * Assigned in onCreate and null until then. waitForAppContext polls it for threads that may run
   * before that.
   */
  public static Context appContext;
  public static long mainThreadId;
  public static Handler mainHandler;

  private static Typeface regularTypeface;
  private static Typeface boldTypeface;
  /**
   * Both font loaders share this flag. One failure in either loader stops all later attempts, so a
   * font not yet cached stays null for the life of the process.
   */
  private static boolean typefaceLoadEnabled = true;

  static {
    AppLogger.setTag("iSyncr");
  }

  /**
   * Loads fontBold.ttf on the first call and returns the cached typeface after that. It returns
   * null if loading failed.
   */
  public static Typeface getBoldTypeface(Context c) {
    if (boldTypeface == null && typefaceLoadEnabled) {
      try {
        boldTypeface = Typeface.createFromAsset(c.getAssets(), "fontBold.ttf");
      } catch (Throwable ignored) {
        typefaceLoadEnabled = false;
      }
    }
    return boldTypeface;
  }

  public static Typeface getRegularTypeface(Context c) {
    if (regularTypeface == null && typefaceLoadEnabled) {
      try {
        regularTypeface = Typeface.createFromAsset(c.getAssets(), "font.ttf");
      } catch (Throwable ignored) {
        typefaceLoadEnabled = false;
      }
    }
    return regularTypeface;
  }

  /**
   * The result is discarded and failures are ignored, so MediaUtils.notifyMediaScanIfChanged() always runs.
   */
  private void initExternalMediaDirs() {
    if (DeviceCapabilities.supportsMediaDirs()) {
      try {
        getExternalMediaDirs();
      } catch (Exception ignored) {
      }
    }

    MediaUtils.notifyMediaScanIfChanged();
  }

  /**
   * Run on a background thread from onCreate, and only on devices that report support for multiple
   * files dirs. The returned array is discarded and exceptions are swallowed.
   */
  private void initExternalFiles() {
    if (DeviceCapabilities.supportsMultipleFilesDirs()) {
      try {
        getExternalFilesDirs(null);
      } catch (Exception ignored) {
      }
    }
  }

  public static void logEvent(String category, String action, String label, long value) {
    logFullEvent("Unknown", category, action, label, value);
  }

  public static void logFullEvent(String key, String category, String action, String label, long value) {
  }
  public static void logValue(Object v) {
  }
  public static void logMessage(String key) {
    logFullEvent(key, "", "", "", 0);
  }

  /**
   * Uses the bold asset font when it is available. Otherwise it falls back to the default typeface
   * with BOLD style, so the text still looks bold.
   */
  public static void applyBoldFont(Context context, TextView text) {
    if (context != null && text != null) {
      Typeface boldTypeface = ISyncrApp.getBoldTypeface(context);
      if (boldTypeface != null) {
        text.setTypeface(boldTypeface);
      } else {
        text.setTypeface(null, Typeface.BOLD);
      }
    }
  }

  /**
   * Applies ITALIC style to the regular asset font when it loads, or to the default typeface when
   * it doesn't.
   */
  public static void applyItalicFont(Context context, TextView text) {
    if (context != null && text != null) {
      if (ISyncrApp.getRegularTypeface(context) != null) {
        text.setTypeface(ISyncrApp.getRegularTypeface(context), Typeface.ITALIC);
      } else {
        text.setTypeface(null, Typeface.ITALIC);
      }
    }
  }

  /**
   * Unlike the bold and italic variants, this leaves the view's typeface untouched when the asset
   * font is unavailable.
   */
  public static void applyRegularFont(Context context, TextView text) {
    if (context != null && text != null) {
      if (ISyncrApp.getRegularTypeface(context) != null) {
        text.setTypeface(ISyncrApp.getRegularTypeface(context));
      }
    }
  }

  /**
   * Polls every millisecond for up to about one second, measured by LogSink. It returns even if
   * appContext is still null, so callers must handle null.
   */
  public static void waitForAppContext() {
    if (appContext == null) {
      LogSink t = new LogSink();
      while (appContext == null && (t.elapsedSeconds() < 1)) {
        try {
          Thread.sleep(1);
        } catch (Exception ignored) {
        }
      }
    }
  }


  @Override
  public String getPackageName() {
    // Returns a fixed package string. writeHeader uses the same string to look up the version
    // name.
    return "iTunes.Sync.Android";
  }

  @Override
  protected void initPreferences() {
    PreferenceStore.getInstance();
    PreferenceStore.load(appContext, "vprefs");
  }

  @Override
  public int getStartupFlags() {
    return 0;
  }

  @Override
  public void clearCaches() {
  }

  @Override
  public Locale getForcedLocale() {
    return null;
  }

  @Override
  protected boolean shouldInitialize() {
    return true;
  }

  @Override
  public void onUncaughtError(Throwable message) {
  }

  @Override
  public boolean shouldReportError(String className, String lineItem, Throwable error) {
    // Errors whose line item contains "nsd" are logged locally and not reported. All other errors
    // are reported.
    if (lineItem.contains("nsd")) {
      Logger.log("NSD Manager is down");
      return false;
    }
    return true;
  }

  @Override
  public boolean isDebugBuild() {
    return false;
  }


  @Override
  protected void initScrobbler() {
    ScrobbleManager.setScrobbler(new MediaTrackResolver(), true);
  }

  @Override
  protected void beforeInit() {
  }

  @Override
  protected void afterInit() {
  }

  @Override
  protected void performCleanup() {
  }

  @Override
  protected FileUtils.StorageProvider getStorageProvider() {
    return StorageAccessHelper.accessCallback;
  }

  @SuppressLint({"NewApi", "InvalidPremiumHelperConfiguration"})
  @Override
  public void onCreate() {
    super.onCreate();
    // appContext is set right after super.onCreate and before AppInitializer and the tasks below,
    // which read ISyncrApp.appContext.
    appContext = this;
    // Created on the thread running onCreate, so posts to it run on that thread's looper.
    ISyncrApp.mainHandler = new Handler();

    AppInitializer.init(this);

    ISyncrApp.mainThreadId = Thread.currentThread().getId();

    // Set before the delayed task below reads it, so hasPlayers is true unless other code clears
    // the flag within that second.
    SyncSettings.autoSyncEnabled = true;

    ThreadRunner.runInBackground(this::initExternalMediaDirs);

    // Runs one second after startup. With autoSync on, iap equals the premium state; with autoSync
    // off, iap is true. For example, autoSync on and not premium gives iap false, which is passed
    // to resolvePreferredPackage.
    ThreadRunner.runDelayed(() -> {
      boolean hasPlayers = SyncSettings.autoSyncEnabled;

      boolean iap;
      if (hasPlayers && PremiumFacade.isPremium()) {
        iap = true;
      } else {
        iap = !hasPlayers;
      }

      SyncSettings.cachedValue = (PreferenceStore.getInstance().getString("ugnavs3", PlayerPackages.getJrtMusicPackage(appContext)));
      SyncSettings.cachedValue = (PlayerPackages.resolvePreferredPackage(iap, false));
    }, 1000);

    ThreadRunner.runInBackground(this::initExternalFiles);

    try {
      // Loads and initializes the AsyncTask class from the thread running onCreate. A
      // ClassNotFoundException is only printed.
      Class.forName("android.os.AsyncTask");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    SyncManager.reset(this);
    // Sync scheduling runs through runSerial. Any exception is logged to ErrorLogger instead of
    // reaching the caller.
    ThreadRunner.runSerial(() -> {
      try {
        SyncRunner.schedule(false);
      } catch (Exception e) {
        ErrorLogger.logException(e);
      }
    });

    if (DeviceCapabilities.supportsMediaDirs()) {
      ComponentName receiver = new ComponentName(ISyncrApp.appContext, BootCompleteReceiver.class);
      PackageManager pm = getPackageManager();
      // On devices that support media dirs, the boot receiver is disabled. DONT_KILL_APP keeps the
      // running process alive across the change.
      pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    // With force false, the service starts only if rating files exist.
    MediaInfoService.requestUpdate(false);

    ThreadRunner.runInBackground(() -> {
      SyncSettings.getSyncTime(appContext);
      ThreadRunner.runLowPriority(SupportMailer::startBackgroundWork);
    });

    // finishCreate runs before premium is initialized, and the promo dialog is shown only after
    // that.
    finishCreate();
    PremiumFacade.initPremium(this);
    PremiumFacade.showPromoDialog();
  }

  @Override
  public Logger.Config createLogConfig() {
    return new Logger.Config() {

      @Override
      public void writeHeader() {
        try {
          String version = ISyncrApp.appContext.getPackageManager().getPackageInfo("iTunes.Sync.Android", 0).versionName;
          Logger.info("iSyncr IAP Version: " + version);
        } catch (PackageManager.NameNotFoundException e) {
          Logger.logException(e);
        }
        String AndroidVersion = Build.VERSION.RELEASE;
        Logger.info("Device: " + android.os.Build.MODEL + " (" + android.os.Build.DEVICE.toUpperCase() + ") by " + Build.MANUFACTURER + " on Android " + AndroidVersion);
        Logger.info("Flavor: " + "PlayStore" + " " + " - Dark");
      }

      @Override
      public LogFile createLogFile() {
        boolean forceRefresh = false;
        // Compares the stored day of the month with today's. For example, stored 14 and today 15
        // stores 15 and forces a refresh of the log file.
        int lastLogDate = SyncSettings.getLastLogDate(appContext);
        int currentLogDate = new Date().getDate();
        if (currentLogDate != lastLogDate) {
          SyncSettings.setLastLogDate(appContext, currentLogDate);
          forceRefresh = true;
        }
        try {
          File f = Logger.getLogFile(appContext);
          // Returns null when there is no log file, on an IOException (which is logged) or on a
          // NullPointerException (which is ignored).
          if (f != null) {
            return new LogFile(appContext, f, forceRefresh);
          }
        } catch (IOException ex) {
          Logger.logException(ex);
        } catch (NullPointerException ignored) {
        }

        return null;
      }

      @Override
      public void reportError(Throwable ex) {
        ErrorLogger.logException(ex);
      }

      @Override
      public String getTag() {
        return "iSyncr";
      }

      @Override
      public boolean isVerbose() {
        return false;
      }
    };
  }
}
