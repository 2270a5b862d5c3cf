package app.settings;

import android.content.Context;

import app.library.StorageLocation;
import app.velvetec.DeviceCapabilities;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.DeviceStates;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.StorageDirs;
import com.valrezo.tools.ThreadRunner;

import java.io.File;

/**
 * Helper to create iTunes.Sync.Android folder on the appropriate
 * storage device. This class will check if the folder needs to be created.
 */
public class SyncManager {

  /**
   * True means no rebuild is running; reset() clears it for the duration of one rebuild.
   */
  private static boolean initialized = true;
  private static DirectoryProvider manager;

  /**
   * Rewrites entry 0 or 1 of the storage paths only when neither the SD card nor an existing
   * folder is ready. Each setFirstPath/setSecondPath call is paired with an in-place write to the
   * array so both stay in step.
   */
  private static void configureStorage(Context context, DirectoryProvider directories) {
    boolean useLollipopSdCard = false;
    if (DeviceCapabilities.supportsSdCard()) {
      // See if we can start using the SDCard file location or not.
      if (DeviceCapabilities.supportsSdCard())
        directories.isStorageReady();
      DeviceCapabilities.isLegacyStorage();
      useLollipopSdCard = StoragePrefs.canUseStorage(directories, StorageLocation.SDCard);
      Logger.logDebug("use lollipop sdcard = " + useLollipopSdCard);
    }

    // When the SD card is usable, the path rework below is skipped.
    boolean readyWithLegacyFolder = useLollipopSdCard;

    readyWithLegacyFolder = readyWithLegacyFolder || (
        MediaUtils.isLibraryReady()
            && directories.isStorageReady()
            && directories.getSdCardSyncrDirectory() != null
    );

    if (!readyWithLegacyFolder) {
      // Requires at least two entries, because index 1 may be written below.
      if (DeviceCapabilities.isLegacyStorage()
          && (directories.isInternalStorage() || directories.isSdCardStorage())
          && directories.getStoragePaths().length > 1) {
        if (directories.isInternalStorage()) {
          if (!SyncSettings.isTransferDone()) {
            String syncrDir = directories.getSyncrPath();
            String syncrFolderStr = StorageDirs.getSyncrFolder(syncrDir);
            File syncrFolder = new File(syncrFolderStr);
            syncrFolder.mkdirs();
            // Whether the folder exists after mkdirs decides the branch: keep the old path, or
            // mark the transfer done and switch to the new root.
            if (FileUtils.exists(syncrFolder)) {
              // the old folder exists, keep using it
              if (syncrDir != null) {
                directories.setSecondPath(syncrDir);
                directories.getStoragePaths()[1] = syncrDir;
              }
            } else {
              // flag that internal storage has been transferred
              SyncSettings.setTransferDone(true);
              // no old folder, set the second path to the new location
              String rootDir = directories.resolvePath("iTunes.Sync.Android");
              // A null root leaves the existing second path in place.
              if (rootDir != null) {
                directories.setSecondPath(rootDir);
                directories.getStoragePaths()[1] = rootDir;
              }
            }
          } else {
            // already transferred, use the new location
            String rootDir = directories.resolvePath("iTunes.Sync.Android");
            if (rootDir != null) {
              directories.setSecondPath(rootDir);
              directories.getStoragePaths()[1] = rootDir;
            }
          }
        } else // is sdcard
        {
          String rootDir = null;
          if (!DeviceCapabilities.isLegacyStorage()
              && DeviceCapabilities.supportsSdCard()) {
            rootDir = directories.resolveSdPath("iTunes.Sync.Android");
          }

          if (rootDir != null) {
            directories.setFirstPath(rootDir);
            directories.getStoragePaths()[0] = rootDir;
          }
        }
      } else if (DeviceCapabilities.supportsSdCard()
          && directories.isInternalStorage()
          && directories.getStoragePaths().length > 1) {
        String rootDir = directories.resolvePath("iTunes.Sync.Android");
        if (rootDir != null) {
          directories.setSecondPath(rootDir);
          directories.getStoragePaths()[1] = rootDir;
        }
      }
    }
  }

  /**
   * Builds the provider lazily on first use with the application context. Synchronized so two
   * concurrent callers do not both build it.
   */
  public static synchronized DirectoryProvider getInstance() {
    if (manager == null)
      return createInstance(ISyncrApp.appContext, false);
    else
      return manager;
  }

  // INTERNALS

  private static synchronized DirectoryProvider createInstance(Context context, boolean overwrite) {
    // overwrite forces a fresh provider even when one already exists.
    if (manager == null || overwrite) {
      manager = new DirectoryProvider(DeviceStates.current());
      configureStorage(context, manager);
    }
    return manager;
  }

  /**
   * Rebuilds the directory provider and its storage configuration.
   */
  public static void reset(final Context context) {
    // skip while a rebuild is already in progress
    if (initialized) {
      // disable initialization until we are done with one instance
      initialized = false;
      // Checked against the main thread id so the rebuild never blocks the UI thread.
      if (Thread.currentThread().getId() == ISyncrApp.mainThreadId) {
        // if running on the UI thread we need to start this as a background thread
        ThreadRunner.runInBackground(() -> {
          try {
            createInstance(context, true);

          } catch (Exception ex) {
            // On failure the previous provider stays in use; the finally block still re-enables
            // reset.
            ErrorLogger.logException(ex);
            return;
          } finally {
            initialized = true;
          }

        });
      } else {
        // already off the UI thread, rebuild directly
        try {
          // Exceptions propagate to the caller here, but initialized is still restored.
          createInstance(context, true);

        } finally {
          initialized = true;
        }
      }
    }
  }


}
