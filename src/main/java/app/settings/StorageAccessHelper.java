/*
 * Obtains and stores persistent Storage Access Framework tree grants, and answers path questions
 * for the app's storage roots. requestVolumeAccess stores mode 1 and the SD card directory in the
 * static fields before asking for access, and accessCallback.handleAccessResult reads that same
 * state when the result arrives, so setStorage has to run before each request whose result should
 * be checked. A result that passes validation gets persistable read and write permission and is
 * saved in the StoragePrefs slot chosen by the access mode, after which SyncManager is reset. The
 * other accessCallback methods map a file to a root path, a DocumentRef or an access answer by
 * testing known syncr folders in a fixed order, then falling back to the storage location from
 * FileOps.
 */
package app.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.widget.Toast;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.DeviceStates;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import app.velvetec.DeviceCapabilities;

import app.documents.DocumentRef;

import java.io.File;

import app.library.StorageLocation;

public class StorageAccessHelper {
    /**
     * Root whose expected tree URI the next result is compared against; handleAccessResult clears
     * it after each comparison, so a later result without a new setStorage skips that comparison.
     */
    private static File storageDir = null;

    private static StorageVolume storageVolume = null;
    /**
     * Selects the StoragePrefs slot for a granted URI, 0 to 5; mode 1 also replaces the URI
     * comparison with its own checks.
     */
    private static int accessMode = 0;
    private static String storageLabel = null;

    static int getAccessMode() {
        return accessMode;
    }

    static String getStorageLabel() {
        return storageLabel;
    }

    static File getStorageDir() {
        return storageDir;
    }

    static void setStorageDir(File dir) {
        StorageAccessHelper.storageDir = dir;
    }

    /**
     * Does nothing unless the device supports volume access and an SD card path is known. The
     * static state is set before the request is made, so it is in place when the result comes
     * back; the label stays null.
     */
    public static void requestVolumeAccess(Fragment frag) {
        DeviceStates.DeviceState state = SyncManager.getInstance();

        if (DeviceCapabilities.supportsVolumeAccess()) {
            if (state.getSdCardPath() != null) {
                setStorage(1, new File(SyncManager.getInstance().getSdCardPath()), null);
                storageVolume = ActivityResults.requestStorageAccess(frag, new File(state.getSdCardPath()));
            }
        }
    }


    /**
     * Overwrites all three fields together with no checks; a null dir turns off the URI comparison
     * in handleAccessResult.
     */
    public static void setStorage(int mode, File dir, String label) {
        storageDir = dir;
        storageLabel = label;
        accessMode = mode;
    }

    public static FileUtils.PathHandler accessCallback = new FileUtils.PathHandler() {

        @Override
        public String getRootPath(File file) {
            String rootPath = null;


            if (MediaUtils.isLibraryReady()) {
                File documentsDirPublic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File internalPublic = new File(documentsDirPublic, "syncr");

                if (file.getAbsolutePath().startsWith(internalPublic.getAbsolutePath()))
                    rootPath = internalPublic.getAbsolutePath() + "/";
                else {
                    DeviceStates.DeviceState ds = SyncManager.getInstance();

                    if (ds.hasInternal()) {
                        File internalNew = new File(new File(ds.getInternalPath()), "syncr");

                        if (file.getAbsolutePath().startsWith(internalNew.getAbsolutePath()))
                            rootPath = internalNew.getAbsolutePath() + "/";
                        else {
                            File internalTest = new File(new File(ds.getInternalPath()), SyncSettings.getSyncrFolderName2());

                            if (file.getAbsolutePath().startsWith(internalTest.getAbsolutePath()))
                                rootPath = internalTest.getAbsolutePath() + "/";
                            else if (StoragePrefs.getCustomUri() != null) {
                                File internal = new File(new File(ds.getInternalBase()), SyncSettings.getLastSyncrFolderName2());

                                if (file.getAbsolutePath().startsWith(internal.getAbsolutePath()))
                                    rootPath = internal.getAbsolutePath() + "/";
                            }
                        }
                    }
                    // SD card folders are tested only when the internal tests found nothing,
                    // including when the device has no internal storage.
                    if (rootPath == null && ds.hasSdCard()) {
                        File externalNew = new File(new File(ds.getSdCardPath()), "syncr");

                        if (file.getAbsolutePath().startsWith(externalNew.getAbsolutePath()))
                            rootPath = externalNew.getAbsolutePath() + "/";
                        else {
                            File externalTest = new File(new File(ds.getSdCardPath()), SyncSettings.getSyncrFolderName3());

                            if (file.getAbsolutePath().startsWith(externalTest.getAbsolutePath()))
                                rootPath = externalTest.getAbsolutePath() + "/";
                            else if (StoragePrefs.getLegacyUri() != null) {
                                File external = new File(new File(ds.getSdCardPath()), SyncSettings.getLastSyncrFolderName3());

                                if (file.getAbsolutePath().startsWith(external.getAbsolutePath()))
                                    rootPath = external.getAbsolutePath() + "/";
                            }
                        }
                    }
                }
            }
            // Fallback, also used when the library is not ready: the SD card or internal base, as
            // FileOps classifies the path, returned without an added slash.
            if (rootPath == null) {
                DeviceStates.DeviceState ds = SyncManager.getInstance();
                StorageLocation storageType = FileOps.getStorageLocation(file.getAbsolutePath());

                switch (storageType) {
                    case SDCard:
                        rootPath = ds.getSdCardBase();
                        break;
                    case Internal:
                    case Default:
                    default:
                        rootPath = ds.getInternalBase();
                }
            }
            return rootPath;
        }

        @Override
        public void handleAccessResult(Activity activity, int requestCode, Intent bundle, FileUtils.ResultCallback callback) {
            // All work, including the toast and the callback, runs inside the lambda given to
            // ThreadRunner.runAsync.
            ThreadRunner.runAsync(() -> {
                Uri uri = bundle.getData();
                boolean validLocation = false;

                if (getStorageDir() != null) {
                    try {
                        DirectoryProvider dirs = SyncManager.getInstance();
                        File root = getStorageDir();
                        Uri actualUri = ActivityResults.getTreeUri(root, dirs, getStorageLabel());

                        // the granted tree must point at the expected document root
                        String uriString = uri.toString();
                        String actualString = actualUri.toString();
                        if (uriString.replace("/tree", "").equals(actualString.replace("/document", ""))) {
                            validLocation = true;
                        } else {
                            Logger.logInfo(uri.toString() + " != " + actualUri.toString());
                        }
                    } catch (Throwable t) {
                        Logger.logException(t);
                    }
                    setStorageDir(null);
                }
                // Mode 1 replaces the comparison result entirely. The location becomes Internal
                // only when the primary volume is internal rather than external. Once
                // SyncSettings.ready is set, a URI is rejected if it contains an encoded colon
                // (%3A) that is not at its end, as when a folder below a volume root was picked,
                // or if it names the primary tree while the location is not Internal. For example
                // tree/ABCD%3A passes but tree/ABCD%3AMusic fails. Before settings are ready,
                // every mode-1 URI is accepted.
                StorageLocation locationOption = StorageLocation.SDCard;
                if (getAccessMode() == 1) {
                    DeviceStates.DeviceState ds = SyncManager.getInstance();
                    if (!ds.isPrimaryExternal() && ds.isPrimaryInternal())
                        locationOption = StorageLocation.Internal;

                    String stringUri = uri.toString();
                    if (SyncSettings.ready && ((stringUri.contains("%3A") && !stringUri.endsWith("%3A")) || (stringUri.contains("tree/primary") && locationOption != StorageLocation.Internal)))
                        validLocation = false;
                    else
                        validLocation = true;
                }
                if (validLocation) {
                    // Taken as persistable so the grant outlasts this process; if this call
                    // throws, the lambda ends before any URI is stored.
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    ContentResolver resolver = activity.getContentResolver();
                    resolver.takePersistableUriPermission(uri, takeFlags);

                    // Modes outside 0 to 5 store nothing, yet still reset SyncManager and report
                    // success.
                    switch (getAccessMode()) {
                        case 0:
                            StoragePrefs.setInternalUri(uri);
                            StoragePrefs.setSdCardPermissionFlag(false);
                            break;
                        case 1:
                            StoragePrefs.setSdCardUri(uri);
                            // Mode 1 also records the location chosen above as the storage type.
                            StoragePrefs.setInternalPermissionFlag(true);

                            StoragePrefs.setStorageType(locationOption);
                            break;
                        case 2:
                            StoragePrefs.setExportUri(uri);
                            break;
                        case 3:
                            StoragePrefs.setBackupUri(uri);
                            break;
                        case 4:
                            StoragePrefs.setTempUri(uri);
                            break;
                        case 5:
                            StoragePrefs.setImportUri(uri);
                            break;
                    }
                    // Runs after the URI is stored and before success is reported.
                    SyncManager.reset(activity);
                    Logger.logInfo("Access Granted");
                    ActivityResults.showToast(ResourceStrings.get(StringResIds.msgAccessGranted), Toast.LENGTH_LONG);
                    if (callback != null)
                        callback.onResult(true);

                } else {
                    // No permission is taken for a rejected URI; the user sees the wrong-directory
                    // message and the callback gets false.
                    Logger.logInfo("Wrong directory");
                    ActivityResults.showToast(ResourceStrings.get(StringResIds.msgWrongDirectory), Toast.LENGTH_LONG);
                    if (callback != null)
                        callback.onResult(false);
                }
            });
        }

        @Override
        public DocumentRef getDocumentRef(File file) {
            DocumentRef docRef = null;
            DirectoryProvider dirs = SyncManager.getInstance();

            if (MediaUtils.isLibraryReady()) {
                File documentsDirPublic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File internalPublic = new File(documentsDirPublic, "syncr");

                if (file.getAbsolutePath().startsWith(internalPublic.getAbsolutePath()))
                    docRef = dirs.getDocumentsDirectory();
                else  {
                    if (dirs.hasInternal()) {
                        File internalNew = new File(new File(dirs.getInternalPath()), "syncr");

                        if (file.getAbsolutePath().startsWith(internalNew.getAbsolutePath()))
                            docRef = dirs.getInternalSyncrDirectory();
                        else {
                            File internalTest = new File(new File(dirs.getInternalPath()), SyncSettings.getSyncrFolderName2());

                            if (file.getAbsolutePath().startsWith(internalTest.getAbsolutePath()))
                                docRef = dirs.getInternalAltDirectory();
                            else {
                                Uri customUri = StoragePrefs.getCustomUri();

                                if (customUri != null) {
                                    File internal = new File(new File(dirs.getInternalBase()), SyncSettings.getLastSyncrFolderName2());

                                    if (file.getAbsolutePath().startsWith(internal.getAbsolutePath()))
                                        docRef = DocumentRef.fromUri(ISyncrApp.appContext, customUri);
                                }
                            }
                        }
                    }
                    if (docRef == null && dirs.hasSdCard()) {
                        File externalNew = new File(new File(dirs.getSdCardPath()), "syncr");

                        if (file.getAbsolutePath().startsWith(externalNew.getAbsolutePath()))
                            docRef = dirs.getSdCardSyncrDirectory();
                        else {
                            File externalTest = new File(new File(dirs.getSdCardPath()), SyncSettings.getSyncrFolderName3());

                            if (file.getAbsolutePath().startsWith(externalTest.getAbsolutePath()))
                                docRef = dirs.getSdCardAltDirectory();
                            else {
                                Uri legacyUri = StoragePrefs.getLegacyUri();
                                if (legacyUri != null) {
                                    File external = new File(new File(dirs.getSdCardPath()), SyncSettings.getLastSyncrFolderName3());

                                    if (file.getAbsolutePath().startsWith(external.getAbsolutePath()))
                                        docRef = DocumentRef.fromUri(ISyncrApp.appContext, legacyUri);
                                }
                            }
                        }
                    }
                }
            }
            if (docRef == null) {
                StorageLocation loc = FileOps.getStorageLocation(file.getAbsolutePath());

                switch (loc) {
                    case SDCard:
                        docRef = dirs.getSdCardDirectory();
                        break;
                    case Internal:
                    case Default:
                    default:
                        docRef = dirs.getInternalDirectory();
                        break;
                }
            }
            return docRef;
        }

        @Override
        public boolean canAccessPath(File file) {
            if (MediaUtils.isLibraryReady()) {
                File documentsDirPublic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File internalPublic = new File(documentsDirPublic, "syncr");

                if (file.getAbsolutePath().startsWith(internalPublic.getAbsolutePath()))
                    return StoragePrefs.getInternalUri() != null;

                DeviceStates.DeviceState ds = SyncManager.getInstance();
                if (ds.hasInternal()) {
                    File internalNew = new File(new File(ds.getInternalPath()), "syncr");

                    if (file.getAbsolutePath().startsWith(internalNew.getAbsolutePath()))
                        return StoragePrefs.getExportUri() != null;
                    else {

                        File internalTest = new File(new File(ds.getInternalPath()), SyncSettings.getSyncrFolderName2());

                        if (file.getAbsolutePath().startsWith(internalTest.getAbsolutePath()))
                            return StoragePrefs.getBackupUri() != null;
                        else if (StoragePrefs.getCustomUri() != null) {
                            File internal = new File(new File(ds.getInternalBase()), SyncSettings.getLastSyncrFolderName2());

                            if (file.getAbsolutePath().startsWith(internal.getAbsolutePath()))
                                return true;
                        }
                    }
                }

                if (ds.hasSdCard()) {
                    File externalNew = new File(new File(ds.getSdCardPath()), "syncr");

                    if (file.getAbsolutePath().startsWith(externalNew.getAbsolutePath()))
                        return StoragePrefs.getTempUri() != null;
                    else {

                        File externalTest = new File(new File(ds.getSdCardPath()), SyncSettings.getSyncrFolderName3());

                        if (file.getAbsolutePath().startsWith(externalTest.getAbsolutePath()))
                            return StoragePrefs.getImportUri() != null;
                        else if (StoragePrefs.getLegacyUri() != null) {
                            File external = new File(new File(ds.getSdCardPath()), SyncSettings.getLastSyncrFolderName3());

                            if (file.getAbsolutePath().startsWith(external.getAbsolutePath())) {
                                return true;
                            }
                        }
                    }
                }
            }
            return StoragePrefs.canUseStorage(SyncManager.getInstance(), FileOps.getStorageLocation(file.getAbsolutePath()));
        }
    };
}
