/*
 * Resolves the app's storage directories as StorageFile objects, mostly from URIs saved in
 * StoragePrefs, and caches each result in a field so later calls skip the lookup. Each URI-backed
 * getter takes the same steps: return the cache if set, resolve the saved URI, and if the
 * directory is reported missing, wait five seconds on the calling thread and resolve once more. A
 * second miss clears the saved URI and caches null. getInternalDirectory and getSdCardDirectory go
 * through findSdCardDirectory and fall back to a plain File path from the inherited device state.
 * A cached non-null directory is kept for the object's lifetime.
 */
package app.settings;

import android.net.Uri;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.DeviceStates;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;

import app.velvetec.DeviceCapabilities;

import java.io.File;

import app.library.StorageLocation;
import app.storage.StorageFile;

public class DirectoryProvider extends DeviceStates.DeviceState
{

    /**
     * Written only by findSdCardDirectory, which serves both StorageLocation values, so whichever
     * location fills it first is also returned for the other.
     */
    private StorageFile sdCardDir;
    /**
     * Cache for the directory behind StoragePrefs.getInternalUri(). Each of the fields below
     * caches one other getter's result the same way, and stays null while no URI is saved or
     * resolution failed.
     */
    private StorageFile documentsDir;
    private StorageFile internalSyncrDir;
    private StorageFile sdCardAltDir;
    private StorageFile sdCardSyncrDir;
    private StorageFile internalAltDir;

    public DirectoryProvider()
    {
        super();
    }

    /**
     * Resolves the directory from the saved SD card URI, but only while StoragePrefs.canUseStorage
     * allows it for loc. Otherwise it returns the cache unchanged, which may be null.
     */
    private StorageFile findSdCardDirectory(StorageLocation loc)
    {
        if (sdCardDir != null)
        {
            return sdCardDir;
        }
        else
        {
            DeviceCapabilities.supportsStorageAccess();
            if (StoragePrefs.canUseStorage(this, loc))
            {
                Uri sdCardUri = StoragePrefs.getSdCardUri();
                StorageFile sdcard = StorageFile.fromUri(ISyncrApp.appContext, sdCardUri);
                // A resolved but missing directory gets one retry after blocking for five seconds.
                // The second lookup's result replaces the first whether or not it exists.
                if(sdcard != null && !sdcard.exists())
                {
                    Logger.log("SD card directory doesn't exist???");

                    try
                    {
                        Thread.sleep(5000L);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    sdcard = StorageFile.fromUri(ISyncrApp.appContext, sdCardUri);
                    if(sdcard != null && !sdcard.exists())
                    {
                        Logger.log("5s later, and the system still won't let us access the SD card, must really be new");
                    }
                }

                // If the URI still gives no usable directory but the plain path for loc exists on
                // disk, the saved URI and internal permission flag are cleared and null is cached.
                // For Internal that is the internal path, for SDCard the SD card path. When that
                // path check fails, a missing StorageFile is cached as it is.
                if(sdcard == null || !sdcard.exists())
                {
                    String sdDir = getSdCardPath();
                    if (loc == StorageLocation.Internal)
                    {
                        sdDir = getInternalPath();
                    }

                    if(sdDir != null && sdDir.length() > 0 && FileUtils.exists(new File(sdDir)))
                    {
                        Logger.log("Detected changed SD card, reload!");
                        StoragePrefs.setSdCardUri(null);
                        StoragePrefs.setInternalPermissionFlag(false);
                        sdcard = null;
                    }
                }

                sdCardDir = sdcard;
            }

            return sdCardDir;
        }
    }

    /**
     * Backed by getInternalUri()/setInternalUri(null). When fromUri returns null, null is cached
     * without any wait, so the next call resolves again.
     */
    public StorageFile getDocumentsDirectory()
    {
        if (documentsDir != null)
        {
            return documentsDir;
        }

        Uri documentsUri = StoragePrefs.getInternalUri();
        if(documentsUri != null)
        {
            StorageFile result = StorageFile.fromUri(ISyncrApp.appContext, documentsUri);
            if(result != null && !result.exists())
            {
                Logger.log("Documents directory doesn't exist???");

                try
                {
                    Thread.sleep(5000L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                result = StorageFile.fromUri(ISyncrApp.appContext, documentsUri);
                if(result != null && !result.exists())
                {
                    Logger.log("5s later, and the system still won't let us access the Documents dir??");
                    // With the saved URI cleared, a later call reads no URI and returns the
                    // still-null cache at once instead of waiting again.
                    StoragePrefs.setInternalUri(null);
                    result = null;
                }
            }

            documentsDir = result;
        }

        return documentsDir;
    }

    /**
     * Same steps as getDocumentsDirectory, backed by getBackupUri() and setBackupUri(null).
     */
    public StorageFile getInternalAltDirectory()
    {
        if (internalAltDir != null)
        {
            return internalAltDir;
        }

        Uri alternate = StoragePrefs.getBackupUri();
        if(alternate != null)
        {
            StorageFile result = StorageFile.fromUri(ISyncrApp.appContext, alternate);
            if(result != null && !result.exists())
            {
                Logger.log("Internal alt syncr directory doesn't exist???");

                try
                {
                    Thread.sleep(5000L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                result = StorageFile.fromUri(ISyncrApp.appContext, alternate);
                if(result != null && !result.exists())
                {
                    Logger.log("5s later, and the system still won't let us access the Internal Alt Syncr dir??");
                    StoragePrefs.setBackupUri(null);
                    result = null;
                }
            }

            internalAltDir = result;

        }

        return internalAltDir;
    }

    /**
     * Uses the storage-access lookup only when internal storage is available and
     * DeviceCapabilities allows it. Otherwise, or when the lookup yields null, it wraps new
     * File(getInternalPath()). Example: with internal storage unavailable, the result is always
     * the File-based directory.
     */
    public StorageFile getInternalDirectory()
    {
        StorageFile result = null;
        if (isInternalAvailable() && DeviceCapabilities.supportsStorageAccess())
        {
            result = findSdCardDirectory(StorageLocation.Internal);
        }

        if (result == null)
        {
            result = StorageFile.fromFile(new File(getInternalPath()));
        }
        return result;
    }

    /**
     * Same steps as getDocumentsDirectory, backed by getExportUri() and setExportUri(null).
     */
    public StorageFile getInternalSyncrDirectory()
    {
        if (internalSyncrDir != null)
        {
            return internalSyncrDir;
        }

        Uri internalUri = StoragePrefs.getExportUri();
        if(internalUri != null)
        {
            StorageFile result = StorageFile.fromUri(ISyncrApp.appContext, internalUri);
            if(result != null && !result.exists())
            {
                Logger.log("Internal syncr directory doesn't exist???");

                try
                {
                    Thread.sleep(5000L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                result = StorageFile.fromUri(ISyncrApp.appContext, internalUri);
                if(result != null && !result.exists())
                {
                    Logger.log("5s later, and the system still won't let us access the Internal Syncr dir??");
                    StoragePrefs.setExportUri(null);
                    result = null;
                }
            }

            internalSyncrDir = result;

        }

        return internalSyncrDir;
    }

    /**
     * Same steps as getDocumentsDirectory, backed by getImportUri() and setImportUri(null).
     */
    public StorageFile getSdCardAltDirectory()
    {
        if (sdCardAltDir != null)
        {
            return sdCardAltDir;
        }

        Uri altUri = StoragePrefs.getImportUri();
        if(altUri != null)
        {
            StorageFile result = StorageFile.fromUri(ISyncrApp.appContext, altUri);
            if(result != null && !result.exists())
            {
                Logger.log("SDCard alt syncr directory doesn't exist???");

                try
                {
                    Thread.sleep(5000L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                result = StorageFile.fromUri(ISyncrApp.appContext, altUri);
                if(result != null && !result.exists())
                {
                    Logger.log("5s later, and the system still won't let us access the SDCard Alt Syncr dir??");
                    StoragePrefs.setImportUri(null);
                    result = null;
                }
            }

            sdCardAltDir = result;
        }

        return sdCardAltDir;
    }

    /**
     * Mirror of getInternalDirectory for the SD card, falling back to getSdCardPath(). Because the
     * lookup cache is shared, a directory first found for Internal is returned here too.
     */
    public StorageFile getSdCardDirectory()
    {
        StorageFile result = null;
        if (isSdCardAvailable() && DeviceCapabilities.supportsStorageAccess())
        {
            result = findSdCardDirectory(StorageLocation.SDCard);
        }

        if (result == null)
        {
            result = StorageFile.fromFile(new File(getSdCardPath()));
        }
        return result;
    }

    /**
     * Same steps as getDocumentsDirectory, backed by getTempUri() and setTempUri(null).
     */
    public StorageFile getSdCardSyncrDirectory()
    {
        if (sdCardSyncrDir != null)
        {
            return sdCardSyncrDir;
        }

        Uri sdUri = StoragePrefs.getTempUri();
        if(sdUri != null)
        {
            StorageFile result = StorageFile.fromUri(ISyncrApp.appContext, sdUri);
            if(result != null && !result.exists())
            {
                Logger.log("SDcard syncr directory doesn't exist???");

                try
                {
                    Thread.sleep(5000L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                result = StorageFile.fromUri(ISyncrApp.appContext, sdUri);
                if(result != null && !result.exists())
                {
                    Logger.log("5s later, and the system still won't let us access the SDcard Syncr dir??");
                    StoragePrefs.setTempUri(null);
                    result = null;
                }
            }

            sdCardSyncrDir = result;

        }

        return sdCardSyncrDir;
    }

    /**
     * Passes source to the DeviceState constructor. The six directory caches declared here start
     * null, so this object resolves its directories afresh.
     */
    public DirectoryProvider(DeviceStates.DeviceState source)
    {
        super(source);
    }
}
