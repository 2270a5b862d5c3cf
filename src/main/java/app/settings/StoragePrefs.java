/*
 * Stores the app's storage settings in the PreferenceStore named "tmp", which prefs() fetches
 * after waiting for the app context. The settings are eight location Uris, two permission flags
 * and the chosen StorageLocation. Each Uri setter stores the Uri's string form, or removes the key
 * when given null. Each Uri getter parses that string back and returns null when the key is
 * missing or empty. getStorageType, getSdCardUri and hasInternalPermission first move any value
 * still held by SyncSettings into this store and clear it there. canUseStorage combines device
 * support with these stored values to decide whether a storage location is usable.
 */
package app.settings;

import android.net.Uri;

import com.valrezo.iSyncr.ActivityMain;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.DeviceStates;

import app.velvetec.PreferenceStore;
import app.velvetec.DeviceCapabilities;

import app.library.StorageLocation;

public class StoragePrefs {

    /**
     * Each private helper goes through prefs(), so every read or write waits for the app context
     * and looks up the store again instead of keeping a reference.
     */
    private static String getStringPref(String key, String def)
    {
        return prefs().getString(key, def);
    }

    private static void putStringPref(String key, String value)
    {
        prefs().putString(key, value);
    }

    private static void removePref(String key)
    {
        prefs().remove(key);
    }

    private static void putIntPref(String key, int value)
    {
        prefs().putInt(key, value);
    }

    private static int getIntPref(String key, int def)
    {
        return prefs().getInt(key, def);
    }

    private static void putBooleanPref(String key, boolean value)
    {
        prefs().putBoolean(key, value);
    }

    private static boolean getBooleanPref(String key, boolean def)
    {
        return prefs().getBoolean(key, def);
    }

    public static void setSdCardUri(final Uri uri)
    {
        // Only this setter and setInternalUri reset ActivityMain.storageChecked; the other Uri
        // setters leave it alone.
        ActivityMain.storageChecked = false;
        // A null Uri removes the key instead of storing an empty string. The getter treats a
        // missing key and an empty value the same way and returns null for both.
        if (uri == null)
        {
            removePref(_sdCardPath);
        }
        else
        {
            putStringPref(_sdCardPath, uri.toString());
        }
    }

    public static void setTempUri(final Uri uri)
    {
        if (uri == null)
        {
            removePref(_tempPath);
        }
        else
        {
            putStringPref(_tempPath, uri.toString());
        }
    }

    public static void setLegacyUri(final Uri uri)
    {
        if (uri == null)
        {
            removePref(_legacyPath);
        }
        else
        {
            putStringPref(_legacyPath, uri.toString());
        }
    }

    public static void setCustomUri(final Uri uri)
    {
        if (uri == null)
        {
            removePref(_customPath);
        }
        else
        {
            putStringPref(_customPath, uri.toString());
        }
    }

    public static void setImportUri(final Uri uri)
    {
        if (uri == null)
        {
            removePref(_importPath);
        }
        else
        {
            putStringPref(_importPath, uri.toString());
        }
    }

    public static void setBackupUri(final Uri uri)
    {
        if (uri == null)
        {
            removePref(_backupPath);
        }
        else
        {
            putStringPref(_backupPath, uri.toString());
        }
    }

    public static void setExportUri(final Uri uri)
    {
        if (uri == null)
        {
            removePref(_exportPath);
        }
        else
        {
            putStringPref(_exportPath, uri.toString());
        }
    }

    public static void setInternalUri(final Uri uri)
    {
        ActivityMain.storageChecked = false;
        if (uri == null)
        {
            removePref(_internalPath);
        }
        else
        {
            putStringPref(_internalPath, uri.toString());
        }
    }

    public static void setSdCardPermissionFlag(boolean value)
    {
        // The value is stored as is; a missing key reads back as false in the getters below.
        putBooleanPref(_sdCardPermission, value);
    }

    public static void setInternalPermissionFlag(boolean value)
    {
        putBooleanPref(_intPermission, value);
    }

    public static boolean isSdCardPermissionFlag()
    {
        return getBooleanPref(_sdCardPermission, false);
    }

    public static void setStorageType(StorageLocation storageType)
    {
        // The enum is stored by ordinal. Reordering or inserting StorageLocation constants changes
        // which location an already stored number maps to.
        putIntPref(_storageType, storageType.ordinal());
    }

    public static StorageLocation getStorageType()
    {
        // Move a value from the older settings store over, then clear it there
        int temp = SyncSettings.getLegacyStorageType();
        // A value of -1 means SyncSettings holds no older value. Any other number is copied here
        // before it is cleared there, so it is never missing from both stores.
        if (temp != -1)
        {
            putIntPref(_storageType, temp);
            SyncSettings.clearLegacyStorageType();
        }

        // When nothing is stored, the default is SDCard's ordinal. A stored number outside the
        // range of StorageLocation.values() throws ArrayIndexOutOfBoundsException.
        return StorageLocation.values()[getIntPref(_storageType, StorageLocation.SDCard.ordinal())];
    }

    public static Uri getSdCardUri()
    {
        // A Uri migrated from SyncSettings is written through setSdCardUri, so the migration also
        // resets ActivityMain.storageChecked.
        Uri temp = SyncSettings.getLegacySdCardUri();
        if (temp != null)
        {
            setSdCardUri(temp);
            SyncSettings.clearLegacySdCardUri();
        }

        String s = getStringPref(_sdCardPath, "");
        // The length test maps both the "" default and an empty stored value to null. Any other
        // string goes to Uri.parse.
        if (s.length() > 0)
            return Uri.parse(s);
        return null;
    }

    public static Uri getTempUri()
    {
        String s = getStringPref(_tempPath, "");
        if (s.length() > 0)
            return Uri.parse(s);
        return null;
    }

    public static Uri getLegacyUri()
    {
        String s = getStringPref(_legacyPath, "");
        if (s.length() > 0)
            return Uri.parse(s);
        return null;
    }

    public static Uri getCustomUri()
    {
        String s = getStringPref(_customPath, "");
        if (s.length() > 0)
            return Uri.parse(s);
        return null;
    }

    public static Uri getImportUri()
    {
        String s = getStringPref(_importPath, "");
        if (s.length() > 0)
            return Uri.parse(s);
        return null;
    }

    public static Uri getBackupUri()
    {
        String s = getStringPref(_backupPath, "");
        if (s.length() > 0)
            return Uri.parse(s);
        return null;
    }

    public static Uri getExportUri()
    {
        String s = getStringPref(_exportPath, "");
        if (s.length() > 0)
            return Uri.parse(s);
        return null;
    }

    public static Uri getInternalUri()
    {
        String s = getStringPref(_internalPath, "");
        if (s.length() > 0)
            return Uri.parse(s);
        return null;
    }

    public static boolean hasSdCardUri()
    {
        // This goes through getSdCardUri, so even a plain presence check runs the legacy migration
        // first.
        Uri sd = getSdCardUri();
        return sd != null;
    }

    public static boolean hasInternalPermission()
    {
        // Carry over the flag from the older settings store
        if (SyncSettings.hasLegacyInternalPermission())
        {
            // Only a legacy value of true is carried over, and it replaces the flag here. When
            // SyncSettings reports none, the stored flag is left unchanged and defaults to false.
            SyncSettings.clearLegacyInternalPermission();
            setInternalPermissionFlag(true);
        }
        return getBooleanPref(_intPermission, false);
    }

    /**
     * Tests to see if we can access the selected storage mode
     */
    public static boolean canUseStorage( DeviceStates.DeviceState deviceState, StorageLocation location)
    {
        // Capabilities are initialized before any check runs. Because && short-circuits,
        // getStorageType, hasSdCardUri and hasInternalPermission, each of which may migrate legacy
        // values, run only while the earlier tests hold.
        DeviceCapabilities.ensureInitialized();
        boolean canUse = false;
        if (deviceState.supportsSdCard() && location == StorageLocation.SDCard)
        {
            // Example: the device supports an SD card, location is SDCard, the stored type is
            // SDCard and a Uri is stored, but the permission flag is false. This test fails, the
            // Internal test below also fails because location is not Internal, and the method
            // returns false.
            if (getStorageType() == location && hasSdCardUri() && hasInternalPermission())
            {
                canUse = true;
            }
        }

        if (!canUse)
        {
            if (deviceState.supportsInternal() && location == StorageLocation.Internal)
            {
                // The Internal case requires the same three stored conditions as the SD card case,
                // including a stored SD card Uri.
                if (getStorageType() == location && hasSdCardUri() && hasInternalPermission())
                {
                    canUse = true;
                }
            }
        }
        return canUse;
    }

    public static PreferenceStore prefs()
    {
        ISyncrApp.waitForAppContext();

        // ISyncrApp.appContext is read only after waitForAppContext returns, and the store name
        // "tmp" is passed on every call.
        return PreferenceStore.getInstance(ISyncrApp.appContext, "tmp");
    }

    /**
     * Each key is a distinct short string, and each Uri setter and getter pair shares one key.
     * Changing a key's value leaves data saved under the old key unread.
     */
    private static final String _sdCardPath = "ab";
    private static final String _internalPath = "ac";
    private static final String _tempPath = "ah";
    private static final String _storageType = "ad";
    private static final String _backupPath = "ag";
    private static final String _exportPath = "af";
    private static final String _legacyPath = "aj";
    private static final String _importPath = "ai";
    private static final String _customPath = "ak";

    /**
     * The keys for the two boolean flags are also distinct from every Uri key and from the storage
     * type key.
     */
    private static final String _sdCardPermission = "aa";
    private static final String _intPermission = "ae";
}
