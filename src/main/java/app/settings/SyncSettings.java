/*
 * Stores and reads the app's settings in two preference stores: the default one from getPrefs and
 * a named one from getVPreferences, both reached only after waitForAppContext. Most public methods
 * wrap one key with a typed getter or setter and a fallback. Structured data is kept as JSON
 * strings: per-host playlist locations and known playlists, saved sync errors, the "aas" string
 * list, and host lists, which loadHostList can also recover from a serialized file. Host pins and
 * passwords pass through CryptoUtil, and older plain entries are migrated before each read or
 * write. Storage choices combine stored values with the live DeviceState from SyncManager, and
 * listAvailableHandlers matches the fixed mediaButtonHandlers table against installed media-button
 * receivers. initDefaults fills in missing keys; until it runs, several getters answer with their
 * own fallbacks, and some of these differ from what it writes (delayi, synchronizationtime).
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.library.HostInfo;
import app.library.SettingsStore;
import app.library.StorageLocation;
import app.library.SyncFile;

import app.mediaplayers.AospMusic;
import app.mediaplayers.AospMusicService;
import app.mediaplayers.AudiobookPlayer;
import app.mediaplayers.Avs234;
import app.mediaplayers.CloudSkipper;
import app.mediaplayers.ConfiguredPlayer;
import app.mediaplayers.DellMusicLibrary;
import app.mediaplayers.DoubleTwist;
import app.mediaplayers.FolderPlayer;
import app.mediaplayers.GoogleMusic;
import app.mediaplayers.GoogleMusicAlt;
import app.mediaplayers.HtcMusic;
import app.mediaplayers.ISyncrMusic;
import app.mediaplayers.ISyncrMusicAlt;
import app.mediaplayers.IiivpaPlayer;
import app.mediaplayers.JukeboxMusic;
import app.mediaplayers.LithiumPlayer;
import app.mediaplayers.MediaAppTarget;
import app.mediaplayers.MiuiPlayer;
import app.mediaplayers.MixzingBasic;
import app.mediaplayers.MusicaPlayer;
import app.mediaplayers.PlayerPro;
import app.mediaplayers.PlayerProTrial;
import app.mediaplayers.PowerAmp;
import app.mediaplayers.RbMPlayer;
import app.mediaplayers.RockOnPlayer;
import app.mediaplayers.RomulusMeridian;
import app.mediaplayers.RomulusMeridianConservative;
import app.mediaplayers.SamsungMusicService;
import app.mediaplayers.SamsungMusicVariant;
import app.mediaplayers.SonyEricssonMusic;
import app.mediaplayers.UberMusic;
import app.mediaplayers.Winamp;
import app.mediaplayers.Zimme;

import app.velvetec.AppLogger;
import app.velvetec.CryptoUtil;
import app.velvetec.DeviceCapabilities;
import app.velvetec.LocaleFlags;
import app.velvetec.PreferenceStore;

import app.sync.SyncError;
import json.JsonArrayWrapper;
import json.JsonObjectWrapper;
import state.LibraryStateProvider;
import jsonparser.JsonParseException;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;
import com.valrezo.tools.DeviceStates.DeviceState;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;

/**
 * This provides access to all application settings including the database of
 * devices.
 */
public class SyncSettings
{
    public static boolean pendingSync = false;
    public static boolean ready = true;
    public static String cachedValue = null;
    public static boolean autoSyncEnabled = true;

    /**
     * Runs once when the class is first loaded. The key setup is posted with a 100 ms delay, so
     * this class does not set CryptoUtil.syncKey until that task runs. The key comes from the
     * decrypted string resource whichever way isSyncScheduled answers. isSyncScheduled reads
     * preferences, so the wait for the app context happens inside the delayed task rather than
     * during class loading.
     */
    static
    {
        LocaleFlags.isLocaleUnknown = false;
        ThreadRunner.runDelayed(() -> {
            if (SyncSettings.isSyncScheduled(ISyncrApp.appContext))
            {
                CryptoUtil.syncKey = new AesCipher("iTunes.Sync.Android").decrypt(ISyncrApp.appContext.getString(StringResIds.encryptedSyncKey));
            }
            else
            {
                CryptoUtil.syncKey = new AesCipher("iTunes.Sync.Android").decrypt(ISyncrApp.appContext.getString(StringResIds.encryptedSyncKey));
            }
        }, 100);
    }

    /**
     * Parallel to syncIntervalMillis by index. getSyncIntervalMillis finds the stored label here
     * and returns the value at the same position, so the two arrays must keep the same length and
     * order.
     */
    public static final CharSequence[] syncIntervalLabels = { "Only Manually", "Every Hour", "Every 4 Hours", "Every 8 Hours", "Daily", };

    /**
     * Milliseconds per interval, with -1 for manual only. For example, "Every 8 Hours" at index 3
     * maps to 8 × 3,600,000 = 28,800,000 ms.
     */
    private static final long[] syncIntervalMillis = new long[] { -1, 3600 * 1000, 4 * 3600 * 1000, 8 * 3600 * 1000, 24 * 3600 * 1000, };


    /**
     * Parallel to aggressionValues. getAggressionLevel maps a stored label to the value at the
     * same index, so "Normal" gives 10 and "Aggressive" gives 50.
     */
    public static final CharSequence[] aggressionLabels = { "Normal", "Aggressive" };
    public static final int[] aggressionValues = { 10, 50, };

    /**
     * initDefaults stores index 0 as defaultdrivekey when none is set, and isDefaultOnSdCard
     * compares the stored value against index 1. Reordering or rewording these entries changes how
     * saved choices are read.
     */
    public static final CharSequence[] storageLocationLabels = new CharSequence[] {
            "Internal Memory", // For default option
            "SD Card", };

    /**
     * Each suffix is a colon plus the enum constant name, such as ":SDCard". loadPlaylistLocations
     * strips these from the end of entries in the older one-line-per-playlist format to recover
     * the path and the location.
     */
    public static final String defaultStorageSuffix = ":" + StorageLocation.Default.name();
    public static final String internalStorageSuffix = ":" + StorageLocation.Internal.name();
    public static final String sdCardStorageSuffix = ":" + StorageLocation.SDCard.name();

    /**
     * Sleep policies.
     */
    public static final CharSequence sleepPolicyLabels[] = new CharSequence[] {
            "When screen turns off",
            "Never when plugged in", "Never", };
    /**
     * Stored values that match sleepPolicyLabels by index, from "0" for the first label to "2" for
     * the last.
     */
    public static final CharSequence sleepPolicyValues[] = new CharSequence[] { "0", "1", "2" };

    /**
     * Folder List Styles
     */
    public static final CharSequence folderStyleLabels[] = new CharSequence[] { "Single Folder", "Android Guideline" };
    /**
     * Matches folderStyleLabels by index.
     */
    public static final CharSequence folderStyleValues[] = new CharSequence[] { "SingleFolderStyle", "AndroidStyle" };

    /**
     * Media Button Handlers.
     */
    public static final MediaAppTarget[] mediaButtonHandlers = { new ConfiguredPlayer(), new Avs234(), new AospMusic(), new GoogleMusic(),
            new CloudSkipper(), new SamsungMusicVariant(), new AospMusicService(), new SamsungMusicService(), new RockOnPlayer(),
            new DoubleTwist(), new DellMusicLibrary(), new HtcMusic(), new JukeboxMusic(), new ISyncrMusicAlt(), new ISyncrMusic(),
            new UberMusic(), new LithiumPlayer(), new MusicaPlayer(), new IiivpaPlayer(), new RomulusMeridian(),
            new RomulusMeridianConservative(), new MixzingBasic(), new FolderPlayer(), new AudiobookPlayer(), new MiuiPlayer(),
            new RbMPlayer(), new PlayerPro(), new PlayerProTrial(), new PowerAmp(), new Winamp(), new Zimme(), new GoogleMusicAlt(),
            new SonyEricssonMusic(), };

    /**
     * Get the default storage.
     *
     * @param context Context
     * @return Default StorageLocation
     */
    public static StorageLocation getDefaultStorage(Context context, DeviceState ds)
    {
        // Only the DeviceState is used. The answer is SDCard exactly when isDefaultOnSdCard says
        // so, otherwise Internal; this method never returns Default.
        if (SyncSettings.isDefaultOnSdCard(context, ds))
        {
            return StorageLocation.SDCard;
        }
        else
        {
            return StorageLocation.Internal;
        }
    }

    /**
     * Reads the older line format when its key holds text, and otherwise the JSON format.
     * savePlaylistLocations blanks the older key, so after one save the JSON form is the one read.
     * Any failure is logged, and the map built so far is returned; it may be empty but is never
     * null.
     */
    public static synchronized Map<SyncFile, StorageLocation> loadPlaylistLocations(Context context, HostInfo host)
    {
        Map<SyncFile, StorageLocation> map = new HashMap<SyncFile, StorageLocation>();
        try
        {
            // v1 storage
            String rawText1 = SyncSettings.getStringSetting("playlists" + host.getKey(), "");
            if (!rawText1.equals(""))
            {
                // Each line is a path followed by a location suffix. For example,
                // "Music/Road.m3u:SDCard" gives the path "Music/Road.m3u" with SDCard. Lines that
                // end in none of the three suffixes are skipped, and lastIndexOf keeps any earlier
                // colons inside the path.
                String[] lines = rawText1.split("\n");
                for (String line : lines)
                {
                    if (line.endsWith(SyncSettings.defaultStorageSuffix))
                    {
                        String usablePath = line.substring(0, line.lastIndexOf(SyncSettings.defaultStorageSuffix));
                        SyncFile syncFile = new SyncFile(usablePath);
                        map.put(syncFile, StorageLocation.Default);
                    }
                    else if (line.endsWith(SyncSettings.internalStorageSuffix))
                    {
                        String usablePath = line.substring(0, line.lastIndexOf(SyncSettings.internalStorageSuffix));
                        SyncFile syncFile = new SyncFile(usablePath);
                        map.put(syncFile, StorageLocation.Internal);
                    }
                    else if (line.endsWith(SyncSettings.sdCardStorageSuffix))
                    {
                        String usablePath = line.substring(0, line.lastIndexOf(SyncSettings.sdCardStorageSuffix));
                        SyncFile syncFile = new SyncFile(usablePath);
                        map.put(syncFile, StorageLocation.SDCard);
                    }
                }

            }
            else
            {
                // v2 storage
                rawText1 = SyncSettings.getStringSetting("playlists2" + host.getKey(), "");
                if (!rawText1.equals(""))
                {
                    try
                    {
                        JsonObjectWrapper json = new JsonObjectWrapper(rawText1);
                        JsonArrayWrapper playlistArray = json.getArray("Playlists");
                        for (int i = 0; i < playlistArray.length(); i++)
                        {
                            JsonObjectWrapper playlist = playlistArray.getObject(i);
                            String storedDrive = null;
                            StorageLocation drive = null;
                            storedDrive = playlist.getString("Drive");
                            // valueOf throws for a name that is not a StorageLocation constant,
                            // and for null. That exception is not a JSONException, so it reaches
                            // the outer catch, which ends the loop and keeps the entries read so
                            // far.
                            drive = StorageLocation.valueOf(storedDrive);

                            SyncFile syncFile = new SyncFile(playlist);
                            map.put(syncFile, drive);
                        }
                    }
                    catch (JSONException e)
                    {
                        Logger.logError(e.toString());
                    }
                }
                else
                {
                    Logger.logError("Json is blank");
                }
            }
        }
        catch (Exception e)
        {
            Logger.logException(e);
        }
        return map;
    }

    /**
     * Stores the handler's key prefix under "wifisleeppolicyshadow". getMediaPlayer finds the
     * handler again by comparing prefixes, so the round trip works only for a prefix that appears
     * in mediaButtonHandlers.
     */
    public static void saveMediaPlayer(Context context, MediaAppTarget mediaAppTarget)
    {
        SyncSettings.setStringSetting("wifisleeppolicyshadow", mediaAppTarget.getKeyPrefix());
    }

    public static boolean shouldDeleteAmazonKey(Context context)
    {
        return SyncSettings.getBooleanSetting("deleteAmazonKey", false);
    }

    /**
     * An empty stored string yields null rather than an empty Uri. clearSyncTreeUri removes the
     * key, which gives the same null.
     */
    public static Uri getSyncTreeUri()
    {
        String s = SyncSettings.getStringSetting("st", "");
        if (s.length() > 0)
        {
            return Uri.parse(s);
        }
        return null;
    }

    public static void markMediaScannerStopped(Context appContext)
    {
        // The time is taken on the calling thread before the write is handed to ThreadRunner. The
        // stored value is therefore the moment of the call, even if the write runs later.
        long nowTime = System.currentTimeMillis();
        ThreadRunner.runAsync(() -> setLongSetting("mediascannerstopped", nowTime));
    }

    // Should delete photos
    public static boolean shouldDeletePhotos(Context context)
    {
        return SyncSettings.getBooleanSetting("deletephotos", false);
    }

    public static boolean isSfscEnabled(Context context)
    {
        return SyncSettings.getBooleanSetting("sfsc", true);
    }

    public static void setAmazonLastSyncTime(long time)
    {
        SyncSettings.setLongSetting("aao", time);
    }

    // Should delete videos
    public static boolean shouldDeleteVideos(Context context)
    {
        return SyncSettings.getBooleanSetting("deletevideos", false);
    }

    public static boolean isSyncScheduled(Context context)
    {
        return SyncSettings.getBooleanSetting("ss", true);
    }

    public static void setAddedTrackIds(Set<Long> set)
    {
        // Each id is stored as a decimal string inside a JSON array under "aat", in the set's
        // iteration order. An empty set stores an empty array.
        JsonArrayWrapper holder = new JsonArrayWrapper();
        for (Long id : set)
        {
            holder.put(String.valueOf(id));
        }

        SyncSettings.setStringSetting("aat", holder.toString());
    }

    public static int getDeletedDeviceKey()
    {
        // Returns -1 when the key is absent, which is also the state after clearDeletedDeviceKey.
        return SyncSettings.getIntSetting("ddk", -1);
    }

    public static boolean isManualNotificationEnabled(Context context)
    {
        return SyncSettings.getBooleanSetting("mnk", false);
    }

    public static void setMaxAlbumSize(int maxAlbumSize)
    {
        SyncSettings.setIntSetting("mal", maxAlbumSize);
    }

    public static boolean isAutoAddIncluded()
    {
        return SyncSettings.getBooleanSetting("aai", true);
    }

    /**
     * Reads the automatically found hosts kept under the "hostinfolist" name. See loadHostList for
     * the two formats it tries.
     */
    public static synchronized List<HostInfo> getHostList(Context context)
    {
        return SyncSettings.loadHostList(context, "hostinfolist");
    }

    /**
     * Writes an object with "Count" and an "Errors" array under "nel", one element per error taken
     * from getError(). getSyncErrors reads the same key back and ignores "Count". On failure the
     * error is logged and the previous value stays in place.
     */
    public static void saveSyncErrors(HashSet<SyncError> errors)
    {
        try
        {
            JsonObjectWrapper serializedErrors = new JsonObjectWrapper();
            serializedErrors.put("Count", errors.size());

            JsonArrayWrapper array = new JsonArrayWrapper();
            for (SyncError error : errors)
            {
                array.put(error.getError());
            }
            serializedErrors.put("Errors", array);
            SyncSettings.setStringSetting("nel", serializedErrors.toString());
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
            Logger.logException(e);
        }
    }

    /**
     * Gets a pin for the host.
     * 
     * @param info Host to get pin for
     * @param context Context
     */
    public static String getHostPin(HostInfo info, Context context)
    {
        // Behaves exactly like loadHostPin, including its migration step and the default it
        // returns when no pin is stored.
        return SyncSettings.loadHostPin(info, context);
    }

    /**
     * All the private typed getters and setters go through getPrefs, so each call waits for the
     * app context as getPrefs does.
     */
    private static String getStringSetting(String key, String defaultValue)
    {
        return SyncSettings.getPrefs().getString(key, defaultValue);
    }

    public static void setMediaRetryCount(int i)
    {
        SyncSettings.setIntSetting("mer", i);
    }

    public static boolean isPremiumUser()
    {
        // True for a paid state or a trial state. Only when neither holds is the user treated as
        // not premium.
        if (LibraryStateProvider.getInstance().isPaid())
        {
            return true;
        }
        else if (LibraryStateProvider.getInstance().isTrial())
        {
            return true;
        }
        return false;
    }

    public static boolean isWifiConnected()
    {
        // No network state is read here; the answer is whatever MediaUtils.isLibraryReady reports.
        return MediaUtils.isLibraryReady();
    }

    public static void setMediaLibraryLevel(int i)
    {
        SyncSettings.setIntSetting("mll", i);
    }

    public static boolean isEnabledKey(String key)
    {
        return SyncSettings.getBooleanSetting(key, false);
    }

    public static boolean isSyncAmazonChecked(Context context)
    {
        return SyncSettings.getBooleanSetting("syncAmazonChecked", false);
    }

    public static void setMediaReadErrors(int i)
    {
        SyncSettings.setIntSetting("mre", i);
    }

    public static boolean isHidePlaylists()
    {
        return SyncSettings.getBooleanSetting("hp", false);
    }

    public static boolean isSyncFolder()
    {
        return SyncSettings.getBooleanSetting("sf", false);
    }

    public static void setMediaSongNumber(int i)
    {
        SyncSettings.setIntSetting("msn", i);
    }

    public static boolean isTransferDone()
    {
        return SyncSettings.getBooleanSetting("tmd", false);
    }

    public static String getSyncInterval()
    {
        // The stored value is the label text itself, not an index, and it defaults to the first
        // label.
        return SyncSettings.getStringSetting("synchronizationInterval", syncIntervalLabels[0].toString());
    }

    public static void setLoggingEnabled(Context context, boolean want)
    {
        getVPreferences().putBoolean("enableLogging", want);
    }

    public static boolean isAutoAddEnabled()
    {
        return SyncSettings.getBooleanSetting("aae", false);
    }

    /**
     * Compares the stored text with each label in turn. For "Every 4 Hours" the loop stops at
     * index 2 and returns 4 × 3,600,000 = 14,400,000. Text that matches no label, such as a
     * translated label, also returns -1, the same result as manual.
     */
    public static long getSyncIntervalMillis()
    {
        String val = SyncSettings.getSyncInterval();
        int i = 0;
        for (CharSequence s : syncIntervalLabels)
        {
            if (val.equals(s))
            {
                return syncIntervalMillis[i];
            }
            i++;
        }
        return -1;
    }

    public static void setPlayCountEnabled(Context context, boolean want)
    {
        setBooleanSetting("playcountenabled", want);
    }

    public static int getInstallSelection()
    {
        // This value comes from the named vprefs store, not from the default store that
        // initDefaults fills. A stored -1, or any value other than 1, 2 or 3, passes through the
        // switch unchanged.
        int res = getVPreferences().getInt("install_selection", -1);
        // A paid state overrides the stored choice with 3 before the device check below.
        if (LibraryStateProvider.getInstance().isPaid())
        {
            res = 3;
        }
        DeviceState ds = SyncManager.getInstance();
        // Adjusts the choice to the storage the device actually has. 1 becomes 2 on a device with
        // internal storage but no SD card, and 2 becomes 1 on a device with an SD card but no
        // internal storage. 3 becomes 1 when internal storage is missing and 2 when only the SD
        // card is missing. On a device with neither, 1 and 2 stay as they are and 3 becomes 1.
        switch (res)
        {
        case 1:
            if (!ds.hasSdCard() && ds.hasInternal())
            {
                res = 2;
            }
            break;
        case 2:
            if (!ds.hasInternal() && ds.hasSdCard())
            {
                res = 1;
            }
            break;
        case 3:
            if (!ds.hasInternal() || !ds.hasSdCard())
            {
                if (!ds.hasInternal())
                {
                    res = 1;
                }
                else
                {
                    res = 2;
                }
            }
            break;
        }
        return res;
    }

    public static boolean isSyncOnlyChecked(Context context)
    {
        return SyncSettings.getBooleanSetting("syncOnlyChecked", false);
    }

    public static void setRemoveSunkV2(Context context, boolean b)
    {
        SyncSettings.setBooleanSetting("removepreviouslysunk2", b);
    }

    private static int getIntSetting(String key, int defaultValue)
    {
        return SyncSettings.getPrefs().getInt(key, defaultValue);
    }

    public static String getSyncStatus(Context context)
    {
        // Falls back to a localized default text when no status has been stored.
        return SyncSettings.getStringSetting("syncStatusKey", ResourceStrings.get(StringResIds.defaultSyncStatus));
    }

    public static void setRemoveSunkV3(Context context, boolean b)
    {
        SyncSettings.setBooleanSetting("removepreviouslysunk3", b);
    }

    public static boolean isSyncFolderTransferRequired2(Context context)
    {
        return SyncSettings.getBooleanSetting("syncFolderTransferRequired2", false);
    }

    public static String getSyncTime(Context context)
    {
        // The "12am" fallback applies only while the key is absent; initDefaults stores "00:00"
        // when it finds the key empty.
        return SyncSettings.getStringSetting("synchronizationtime", "12am");
    }

    public static void setSyncFolderTransferRequired3(Context context, boolean b)
    {
        SyncSettings.setBooleanSetting("syncFolderTransferRequired3", b);
    }

    public static String getSyncrFolderName2()
    {
        return SyncSettings.getStringSetting("syncrFolderName2", "syncr");
    }

    public static long getFirstLaunchTime()
    {
        // Without a stored value, each call returns the current time, so the answer changes from
        // call to call until initFirstLaunchTime has stored one.
        return SyncSettings.getLongSetting("flt", System.currentTimeMillis());
    }

    public static void setSyncrFolderName3(String syncrFolderName)
    {
        // An empty name is ignored and the previous name stays. The other folder-name setters in
        // this class follow the same rule.
        if (syncrFolderName.length() > 0)
        {
            setStringSetting("syncrFolderName3", syncrFolderName);
        }
    }

    public static boolean isCmpEnabled()
    {
        return SyncSettings.getBooleanSetting("cmp", false);
    }

    public static boolean isDeviceKeySet()
    {
        return SyncSettings.getBooleanSetting("dkst", false);
    }

    /**
     * Rewrites the host's whole map in JSON form under "playlists2" plus the host key, then blanks
     * the older "playlists" key. The blanking must follow the JSON write, because
     * loadPlaylistLocations reads the older key whenever it holds text and would otherwise never
     * see the new data.
     */
    public static synchronized void savePlaylistLocations(Context context, HostInfo info, Map<SyncFile, StorageLocation> savedPlaylists)
    {
        try
        {
            JsonObjectWrapper serializedPlaylists = new JsonObjectWrapper();
            serializedPlaylists.put("Count", savedPlaylists.size());
            JsonArrayWrapper array = new JsonArrayWrapper();
            for (SyncFile syncFile : savedPlaylists.keySet())
            {
                StorageLocation location = savedPlaylists.get(syncFile);
                // A null location is stored as Default, so every entry gets a Drive name that
                // StorageLocation.valueOf can read back.
                if (location == null)
                {
                    location = StorageLocation.Default;
                }
                JsonObjectWrapper playlist = syncFile.toJson();
                playlist.put("Drive", location.name());
                array.put(playlist);
            }
            serializedPlaylists.put("Playlists", array);

            // Reset old value
            String playlistKey = "playlists2" + info.getKey();
            setStringSetting(playlistKey, serializedPlaylists.toString());
            playlistKey = "playlists" + info.getKey();
            setStringSetting(playlistKey, "");
        }
        catch (JSONException e)
        {
            Logger.logException(e);
        }
    }

    /**
     * Builds a candidate list from mediaButtonHandlers, then walks the installed receivers of the
     * media-button broadcast and keeps the candidates whose package matches. Candidates keep the
     * table's order, so when two share a package name the earlier one is tried first.
     */
    public static List<MediaAppTarget> listAvailableHandlers(Context context)
    {
        List<MediaAppTarget> additionalReceivers = new ArrayList<MediaAppTarget>();
        boolean isFree = LibraryStateProvider.getInstance().isLimited(context);
        for (MediaAppTarget mat : SyncSettings.mediaButtonHandlers)
        {
            // When isLimited reports true, every handler is a candidate. Otherwise the two types
            // that findAvailableHandler looks for are left out.
            if (!isFree)
            {
                if (mat instanceof SamsungMusicVariant)
                {
                    continue;
                }
                else if (mat instanceof AospMusicService)
                {
                    continue;
                }
                additionalReceivers.add(mat);
            }
            else
            {
                additionalReceivers.add(mat);
            }
        }

        List<MediaAppTarget> receivers = new ArrayList<MediaAppTarget>();
        final PackageManager pm = context.getPackageManager();

        Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        
        List<ResolveInfo> objects = pm.queryBroadcastReceivers(broadcastIntent, 0);
        // Sorting by display name fixes the order in which receivers claim candidates, and so the
        // order of the returned list.
        Collections.sort(objects, new ResolveInfo.DisplayNameComparator(pm));
        if (objects != null)
        {
            int size = objects.size();
            for (int i = 0; i < size; i++)
            {
                ActivityInfo ai = objects.get(i).activityInfo;

                String name = ai.packageName;

                MediaAppTarget toRemove = null;
                for (MediaAppTarget mat1 : additionalReceivers)
                {
                    // Package names are compared without regard to case. A receiver consumes at
                    // most one candidate, so a second receiver from the same package can match
                    // only a candidate still left in the list.
                    if (mat1.getPackageName().equalsIgnoreCase(name))
                    {
                        boolean installed = false;
                        String fallback = mat1.getFallbackPackage();
                        // When a fallback package is named, the candidate counts as installed only
                        // if that package can be looked up and lists at least one activity; a
                        // failed lookup leaves it not installed. When no fallback is named, the
                        // matching receiver is enough.
                        if (fallback != null && !fallback.equals(""))
                        {
                            PackageInfo info = null;
                            try
                            {
                                info = context.getPackageManager().getPackageInfo(fallback, PackageManager.GET_ACTIVITIES);
                            }
                            catch (Exception e)
                            {

                            }
                            if (info != null)
                            {
                                try
                                {
                                    ActivityInfo[] activities = info.activities;
                                    if ((activities != null) && (activities.length > 0))
                                    {
                                        installed = true;
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                        else
                        {
                            installed = true;
                        }

                        // If a candidate needs a service and no service resolves, it is marked for
                        // removal and the search moves on to the next candidate. A later matching
                        // candidate of the same package replaces the mark, so only that later
                        // candidate is removed.
                        if (mat1.usesService())
                        {
                            Intent intent = mat1.getServiceIntent();
                            List<?> rInfo = pm.queryIntentServices(intent, 0);
                            if (rInfo == null || rInfo.size() <= 0)
                            {
                                // No service found, keep looking at the other handlers
                                toRemove = mat1;
                                continue;
                            }
                        }
                        // Only an installed candidate records the receiver, detects its main
                        // activity and joins the result. A candidate that is not installed is
                        // still removed from the candidate list.
                        if (installed)
                        {
                            mat1.saveReceiver(context, ai);
                            mat1.detectMainActivity(context);
                            receivers.add(mat1);
                        }
                        toRemove = mat1;
                        break;
                    }
                }
                if (toRemove != null)
                {
                    additionalReceivers.remove(toRemove);
                }
            }
        }
        // Returns an empty list when no receiver matches any candidate.
        return receivers;
    }

    public static boolean isSn2nEnabled(Context context)
    {
        return SyncSettings.getBooleanSetting("sn2n", false);
    }

    public static void resetSfsc(Context context)
    {
        SyncSettings.setBooleanSetting("sfsc", false);
    }

    /**
     * Parses the JSON string array under "aas" into a fresh set, so duplicates collapse and order
     * is lost. A parse failure is swallowed and yields the elements added before it, possibly
     * none. The lock is the key string constant, which addAlbumArtist and saveAlbumArtists also
     * hold, so their steps on this key do not interleave.
     */
    public static Set<String> getAlbumArtists()
    {
        Set<String> returnValue = null;
        synchronized (SyncSettings.aasKey)
        {
            String aas = SyncSettings.getStringSetting(SyncSettings.aasKey, new JsonArrayWrapper().toJsonString());
            returnValue = new HashSet<String>();
            try
            {
                JsonArrayWrapper json = new JsonArrayWrapper(aas);
                for (int i = 0; i < json.length(); i++)
                {
                    returnValue.add(json.getString(i));
                }
            }
            catch (JsonParseException e)
            {
            }
        }
        return returnValue;
    }

    /**
     * Serves both as the preference key and as the lock object of the three "aas" methods. It must
     * stay the same object for those methods to exclude one another.
     */
    private static final String aasKey = "aas";

    public static boolean isShowNotifications(Context context)
    {
        return SyncSettings.getBooleanSetting("show_notifications2", false);
    }

    public static void setSn2nEnabled(Context context, boolean want)
    {
        SyncSettings.setBooleanSetting("sn2n", want);
    }

    /**
     * Reads the list that saveKnownPlaylists wrote under "knownplaylists2" plus the host key,
     * ignoring "Count". A missing key gives an empty list, and a parse error is logged while the
     * entries read so far are returned.
     */
    public static synchronized List<SyncFile> getKnownPlaylists(Context context, HostInfo info)
    {
        List<SyncFile> playlists = new ArrayList<SyncFile>();
        String playlistKey = "knownplaylists2" + info.getKey();
        String s = SyncSettings.getStringSetting(playlistKey, "");

        if (!s.equals(""))
        {
            try
            {
                JsonObjectWrapper json = new JsonObjectWrapper(s);

                JsonArrayWrapper playlistArray = json.getArray("Playlists");
                for (int i = 0; i < playlistArray.length(); i++)
                {
                    JsonObjectWrapper array = playlistArray.getObject(i);
                    SyncFile syncFile = new SyncFile(array);
                    playlists.add(syncFile);
                }

            }
            catch (JSONException e)
            {
                Logger.logException(e);
            }
            catch (JsonParseException e)
            {
                Logger.logException(e);
            }
        }
        return playlists;
    }

    public static boolean isUsePlaylists(Context context)
    {
        return SyncSettings.getBooleanSetting("usp", true);
    }

    public static void setSyncRecentlyUsed(boolean want)
    {
        SyncSettings.setBooleanSetting("sru", want);
    }

    public static String getLastSyncrFolderName2()
    {
        // An empty stored name is replaced by "syncr", so callers never receive an empty folder
        // name.
        String s = SyncSettings.getStringSetting("lastSyncrFolderName2", "syncr");
        if (s.length() == 0)
        {
            s = "syncr";
        }
        return s;
    }

    /**
     * Loads the preferences object for the app.
     * 
     * @return Preferences store
     */
    public static PreferenceStore getVPreferences()
    {
        // This named store is separate from the default store that getPrefs returns. Keys written
        // here, such as enableLogging, showRocketPlayer and install_selection, are not visible
        // through getPrefs.
        ISyncrApp.waitForAppContext();
        return PreferenceStore.getNamed(ISyncrApp.appContext, "vprefs");
    }

    public static void setShowRocketPlayer(Context context, boolean want)
    {
        getVPreferences().putBoolean("showRocketPlayer", want);
    }

    public static int getLastLogDate(Context context)
    {
        return SyncSettings.getIntSetting("lastlogdate", -1);
    }

    public static boolean isKsoEnabled(Context context)
    {
        return SyncSettings.getBooleanSetting("kso", false);
    }

    /**
     * Save the auto add host info.
     * 
     * @param logManager
     * @param host
     */
    public static synchronized void addHostInfo(Context logManager, HostInfo host)
    {
        // When either remove-previously-synced flag is set, the stored list is not loaded, so the
        // list saved below holds only this host. Otherwise an entry equal to the host is replaced
        // only if isSameHost reports a difference, which avoids a write when nothing changed, and
        // a new host is appended.
        List<HostInfo> infos;
        if (SyncSettings.isRemoveSunkV2(logManager) || SyncSettings.isRemoveSunkV3(logManager))
        {
            infos = new ArrayList<HostInfo>();
        }
        else
        {
            infos = SyncSettings.loadHostList(logManager, "hostinfolist");
        }
        if (infos.contains(host))
        {
            HostInfo oldHost = infos.get(infos.indexOf(host));
            if (!oldHost.isSameHost(host))
            {
                // Replace the stored entry with the updated host
                infos.remove(host);
                infos.add(host);
                SyncSettings.saveHostList(logManager, infos, "hostinfolist");
            }
        }
        else
        {
            infos.add(host);
            SyncSettings.saveHostList(logManager, infos, "hostinfolist");
        }
    }

    public static String getLastSyncrFolderName3()
    {
        String s = SyncSettings.getStringSetting("lastSyncrFolderName3", "syncr");
        if (s.length() == 0)
        {
            s = "syncr";
        }
        return s;
    }

    public static float getPlayCountSensitivity()
    {
        // Stored as a whole percentage; the default 75 becomes 75 / 100 = 0.75.
        return (float) SyncSettings.getIntSetting("playcountsense2", 75) / (float) 100;
    }

    public static void setSyncFolder(boolean want)
    {
        SyncSettings.setBooleanSetting("sf", want);
    }

    public static String getLastSyncPath(Context context)
    {
        return SyncSettings.getStringSetting("lsp", "");
    }

    private static void setBooleanSetting(String key, boolean value)
    {
        SyncSettings.getPrefs().putBoolean(key, value);
    }

    public static void setSyncStatus(Context context, String status)
    {
        SyncSettings.setStringSetting("syncStatusKey", status);
    }

    /**
     * Built from resources on each call, in the same order as storageLocationLabels: internal
     * first, then SD card.
     */
    public static CharSequence[] getLocalizedStorageOptions(Context context)
    {
        return new CharSequence[] {
                ResourceStrings.get(StringResIds.internalStorageOption), ResourceStrings.get(StringResIds.sdCardStorageOption) };
    }

    private static void setIntSetting(String key, int value)
    {
        SyncSettings.getPrefs().putInt(key, value);
    }

    public static void setUsePlaylists(Context context, boolean set)
    {
        SyncSettings.setBooleanSetting("usp", set);
    }

    public static CharSequence[] getLocalizedSyncModeOptions(Context context)
    {
        return new CharSequence[] { ResourceStrings.get(StringResIds.syncModeFirstOption), ResourceStrings.get(StringResIds.syncModeSecondOption) };
    }

    public static void setLongSetting(String key, long value)
    {
        SyncSettings.getPrefs().putLong(key, value);
    }

    /**
     * Returns 5.0 when the skip-threshold flag is on, which is also the flag's default, and 0.0
     * otherwise.
     */
    public static float getSkipThreshold()
    {
        if (SyncSettings.isSkipThresholdEnabled())
        {
            return 5.0f;
        }
        else
        {
            return 0.0f;
        }
    }

    public static CharSequence[] getLocalizedIntervalOptions(Context context)
    {
        // Same order as syncIntervalLabels, so position i here corresponds to
        // syncIntervalMillis[i].
        return new CharSequence[] { ResourceStrings.get(StringResIds.intervalManualOption), ResourceStrings.get(StringResIds.intervalHourlyOption), ResourceStrings.get(StringResIds.intervalFourHoursOption),
                ResourceStrings.get(StringResIds.intervalEightHoursOption), ResourceStrings.get(StringResIds.intervalDailyOption) };
    }

    private static void setStringSetting(String key, String value)
    {
        SyncSettings.getPrefs().putString(key, value);
    }

    /**
     * Reconciles the app's folder names with the names kept in each storage's own SettingsStore:
     * the internal root against getSyncrFolderName2, and the SD card root against
     * getSyncrFolderName3. Both blocks hold SettingsStore.lock while a store is open. Exceptions
     * in the SD card block are swallowed, while those in the internal block propagate to the
     * caller.
     */
    public static void migrateSyncFolderNames(Context context) throws Exception
    {
        DeviceState state = SyncManager.getInstance();
        if (state.hasInternal())
        {
            String path = state.getInternalRoot();
            boolean isAvailable = true;
            // Availability is checked only for mounted internal storage; unmounted internal
            // storage counts as available.
            if (state.isInternalMounted())
            {
                isAvailable = StoragePrefs.canUseStorage(state, StorageLocation.Internal);
            }
            synchronized (SettingsStore.lock)
            {
                SettingsStore settings = new SettingsStore(context, path, StorageLocation.Internal);
                if (settings.isLoaded())
                {
                    String currentName = SyncSettings.getSyncrFolderName2();
                    String folderName = settings.getSyncFolderName();
                    // A store that has never had a name takes the app's name, provided the storage
                    // is available. A store with a different name wins: the app adopts that name
                    // and flags a folder transfer for this storage.
                    if (folderName.equals("NOTSET"))
                    {
                        if (isAvailable)
                        {
                            // It hasn't been set so we're OK with setting this
                            // value.
                            settings.setSyncFolderName(context, currentName);
                        }
                    }
                    else
                    {
                        if (!currentName.equals(folderName))
                        {
                            // mark us as needing to sync
                            SyncSettings.setStringSetting("syncrFolderName2", folderName);
                            SyncSettings.setSyncFolderTransferRequired2(context, true);
                        }
                    }
                    // An id of 0 is replaced by a random int, but only when the storage is
                    // available.
                    if (settings.getId() == 0)
                    {
                        if (isAvailable)
                        {
                            // now that we have a folder name, lets generate an
                            // id.
                            settings.setId(context, new Random().nextInt());
                        }
                    }
                }
            }
        }

        if (state.hasSdCard())
        {
            String path = state.getSdCardRoot();
            boolean isAvailable = true;
            // The SD card loses availability only when it is writable, the library is not ready
            // and the storage cannot be used. A card that is not writable counts as available.
            if (state.isSdCardWritable())
            {
                if (!MediaUtils.isLibraryReady() && !StoragePrefs.canUseStorage(state, StorageLocation.SDCard))
                {
                    isAvailable = false;
                }
            }
            try
            {
                synchronized (SettingsStore.lock)
                {
                    SettingsStore settings = new SettingsStore(context, path, StorageLocation.SDCard);
                    if (settings.isLoaded())
                    {
                        String currentName = SyncSettings.getSyncrFolderName3();
                        String folderName = settings.getSyncFolderName();
                        if (folderName.equals("NOTSET"))
                        {
                            if (isAvailable)
                            {
                                // It hasn't been set so we're OK with setting
                                // this
                                // value.
                                settings.setSyncFolderName(context, currentName);
                            }
                        }
                        else
                        {
                            // Unlike the internal block, this block stores the adopted name
                            // through setSyncrFolderName3, which ignores an empty name.
                            if (!currentName.equals(folderName))
                            {
                                // mark us as needing to sync
                                SyncSettings.setSyncrFolderName3(folderName);
                                SyncSettings.setSyncFolderTransferRequired3(context, true);
                            }
                        }
                        if (settings.getId() == 0)
                        {
                            if (isAvailable)
                            {
                                // now that we have a folder name, lets generate
                                // an
                                // id.
                                settings.setId(context, new Random().nextInt());
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public static CharSequence[] getLocalizedAggressionOptions(Context context)
    {
        return new CharSequence[] { ResourceStrings.get(StringResIds.aggressionFirstOption), ResourceStrings.get(StringResIds.aggressionSecondOption), ResourceStrings.get(StringResIds.aggressionThirdOption) };
    }

    public static void clearDeviceKeySet()
    {
        // Removing the key makes isDeviceKeySet return its false default.
        SyncSettings.getPrefs().remove("dkst");
    }

    public static int getDelayInterval(Context context)
    {
        int x = SyncSettings.getIntSetting("delayi", 20);
        // The stored value is doubled on every read; for example, a stored 15 returns 30.
        return x * 2;
    }

    /**
     * Saves the host pin and pass
     * 
     * @param host Host to save
     * @param credential Credential like pin or password
     */
    public static void saveHostCredentials(HostInfo host, String credential, Activity activity)
    {
        // The same credential is stored twice: encrypted as the pin and hashed as the password,
        // each under its own key.
        saveHostPin(host, credential, activity);
        saveHostPassword(host, credential, activity);
    }

    public static boolean isRocketEnabled()
    {
        return SyncSettings.getBooleanSetting("enableRocket", false);
    }

    public static boolean isAutoAddHidden()
    {
        return SyncSettings.getBooleanSetting("aah", true);
    }

    public static boolean isDefaultOnSdCard(Context context, DeviceState deviceState)
    {
        // Checks three things in order. First, a stored default path that matches the SD card's or
        // internal storage's default path. Second, the stored drive label. Third, when neither key
        // exists, whether an SD card is present. A stored path that matches neither device path
        // falls through to the label check.
        PreferenceStore pref = getPrefs();
        if (pref.hasKey("defaultpathkey"))
        {
            String defaultPath = pref.getString("defaultpathkey", "");
            // An empty stored path never selects the SD card. It still selects internal storage if
            // the internal default path is also empty.
            if (defaultPath.length() > 0 && deviceState.hasSdCard() && deviceState.getSdCardDefault().equalsIgnoreCase(defaultPath))
            {
                return true;
            }
            else if (deviceState.hasInternal() && deviceState.getInternalDefault().equalsIgnoreCase(defaultPath))
            {
                return false;
            }
        }
        if (pref.hasKey("defaultdrivekey"))
        {
            // The label is compared with the exact "SD Card" text; any other label means internal
            // storage. Even then the answer is true when the device has no internal storage, so
            // "Internal Memory" on a device with only an SD card returns true.
            String driveKey = pref.getString("defaultdrivekey", "");
            if (driveKey.equals(storageLocationLabels[1]))
            {
                if (deviceState.hasSdCard())
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                // default is internal storage
                return !deviceState.hasInternal();
            }
        }
        else
        {
            // No default, use the SD card when there is one.
            if (deviceState.hasSdCard())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Save a host's password.
     * 
     * @param host Host to save
     * @param pin Pin password
     * @param context Context
     */
    public static void saveHostPassword(HostInfo host, String pin, Context context)
    {
        // Stores a hash of the credential under the host key plus "h5pk", after migrating any old
        // plain entry. An empty credential stores nothing and keeps the previous value, and errors
        // are logged rather than thrown.
        try
        {
            // Migrate old keys
            migrateHostKeys(host, context);

            if (pin.length() > 0)
            {
                String finalString = null;
                finalString = CryptoUtil.hashSecret(pin);
                String pinKey = getPasswordKey(host);
                SyncSettings.setStringSetting(pinKey, finalString);
            }
        }
        catch (Exception e)
        {
            AppLogger.logException(e);
        }

    }

    private static long getLongSetting(String key, long defaultValue)
    {
        return SyncSettings.getPrefs().getLong(key, defaultValue);
    }

    public static boolean isSkipThresholdEnabled()
    {
        return SyncSettings.getBooleanSetting("skipthresholdkey", true);
    }

    /**
     * Save a host's pin.
     * 
     * @param host Host to save
     * @param pin Pin like 1234
     * @param context Context
     */
    public static void saveHostPin(HostInfo host, String pin, Context context)
    {
        // Mirrors saveHostPassword, but stores CryptoUtil.encryptSecret output under the host key
        // plus "hpk".
        try
        {
            // Migrate old keys
            migrateHostKeys(host, context);

            if (pin.length() > 0)
            {
                String finalString = null;
                finalString = CryptoUtil.encryptSecret(pin);
                String pinKey = getHostPinKey(host);
                SyncSettings.setStringSetting(pinKey, finalString);
            }
        }
        catch (Exception e)
        {
            AppLogger.logException(e);
        }

    }

    /**
     * Get a host's password.
     * 
     * @param host Host to get pass for
     * @param context Context
     */
    public static String getHostPassword(HostInfo host, Context context)
    {

        // When no hash is stored, or an empty one is stored, this returns the hash of the text
        // "Password". A NoSuchAlgorithmException yields null.
        String finalString = null;
        String password = null;
        try
        {
            migrateHostKeys(host, context);
            finalString = CryptoUtil.hashSecret("Password");
            password = getStringSetting(getPasswordKey(host), finalString);
            if (password.length() == 0)
            {
                password = finalString;
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            AppLogger.logException(e);
            password = null;
        }
        return password;
    }

    public static boolean isAutoAddLocal()
    {
        return SyncSettings.getBooleanSetting("aal", false);
    }

    /**
     * Converts an entry under the host key plus "password" into the two current keys: encrypted
     * under "hpk" and hashed under "h5pk". The old key is removed last, so after a successful
     * conversion this does nothing more for that host. If an exception occurs first, the old key
     * stays and the next call tries again. Every pin and password read or write in this class
     * calls this first.
     */
    private static void migrateHostKeys(HostInfo host, Context context)
    {
        try
        {
            PreferenceStore prefs = getPrefs();
            String oldPasswordKey = getPasswordSettingKey(host);

            if (prefs.hasKey(oldPasswordKey))
            {
                String newPinKey = getHostPinKey(host);
                String newPasswordKey = getPasswordKey(host);

                String password = prefs.getString(oldPasswordKey, "Password");
                String pin = CryptoUtil.encryptSecret(password);
                String pass2 = CryptoUtil.hashSecret(password);
                prefs.putString(newPinKey, pin);
                prefs.putString(newPasswordKey, pass2);
                prefs.remove(oldPasswordKey);
            }
        }
        catch (Exception e)
        {
            AppLogger.logException(e);
        }
    }

    /**
     * Manually added hosts live under a separate name, "hostinfolistmanual", and are read the same
     * way as the automatic list.
     */
    public static synchronized List<HostInfo> getManualHostList(Context mContext)
    {
        return SyncSettings.loadHostList(mContext, "hostinfolistmanual");
    }

    public static void setAutoAddTime(long time)
    {
        SyncSettings.setLongSetting("aak", time);
    }

    private static String getPasswordKey(HostInfo host)
    {
        return host.getKey() + "h5pk";
    }

    public static long getAmazonAlbumTime()
    {
        return SyncSettings.getLongSetting("aao", 0);
    }

    public static void setAmazonFolderName(String name, Context logManager)
    {
        if (name.length() > 0)
        {
            SyncSettings.setStringSetting("amazonFolderName", name);
        }
    }

    private static String getPasswordSettingKey(HostInfo host)
    {
        return host.getKey() + "password";
    }

    public static int getMaxAlbumSize()
    {
        return SyncSettings.getIntSetting("mal", 0);
    }

    /**
     * Sets the default path to save music on.
     * 
     * @param context Context
     * @param externalSd True for sd card, false for internal storage
     */
    public static void setDefaultPath(Context context, boolean externalSd)
    {
        // Stores the device's current default path for the chosen storage, not a label.
        // isDefaultOnSdCard later compares this text with the live paths; if the device path has
        // changed, it no longer matches and the label check decides.
        DeviceState ds = SyncManager.getInstance();
        if (externalSd)
        {
            SyncSettings.setStringSetting("defaultpathkey", ds.getSdCardDefault());
        }
        else
        {
            SyncSettings.setStringSetting("defaultpathkey", ds.getInternalDefault());
        }
    }

    private static String getHostPinKey(HostInfo host)
    {
        return host.getKey() + "hpk";
    }

    /**
     * Builds one SyncError from each object in the "Errors" array. A missing key gives an empty
     * list, and a parse error is logged while the errors read before it are kept.
     */
    public static synchronized List<SyncError> getSyncErrors()
    {
        List<SyncError> playlists = new ArrayList<SyncError>();
        String serializedErrors = SyncSettings.getStringSetting("nel", "");

        if (!serializedErrors.equals(""))
        {
            try
            {
                JsonObjectWrapper json = new JsonObjectWrapper(serializedErrors);

                JsonArrayWrapper errorArray = json.getArray("Errors");
                for (int i = 0; i < errorArray.length(); i++)
                {
                    JsonObjectWrapper array = errorArray.getObject(i);
                    SyncError syncFile = new SyncError(array);
                    playlists.add(syncFile);
                }

            }
            catch (JSONException e)
            {
                Logger.logException(e);
            }
            catch (JsonParseException e)
            {
                Logger.logException(e);
            }
        }
        return playlists;
    }

    /**
     * Sets the default preferences
     * 
     * @param context Context
     */
    public static void initDefaults(Context context)
    {
        // Folder-name migration runs first, and any exception from it is dropped, so the defaults
        // below are written even when storage cannot be read.
        try
        {
            migrateSyncFolderNames(context);
        }
        catch (Exception e2)
        {
        }
        PreferenceStore pref = PreferenceStore.getDefault(ISyncrApp.appContext);
        // Each put of key and get(key, default) keeps an existing value and writes the default
        // only when the key is missing. Either way the key exists afterwards, which is what
        // hasPlayCountSetting then reports.
        pref.putBoolean("playcountenabled", pref.getBoolean("playcountenabled", true));
        pref.putInt("playcountsense2", pref.getInt("playcountsense2", 75));
        pref.putBoolean("autoclean", pref.getBoolean("autoclean", true));
        pref.putBoolean("skipthresholdkey", pref.getBoolean("skipthresholdkey", true));
        pref.putBoolean("show_notifications2", pref.getBoolean("show_notifications2", false));
        // The older single flag is copied to both storage-specific flags only when neither new
        // flag exists yet. Later runs therefore do not overwrite choices made after the copy.
        if (!pref.hasKey("removepreviouslysunk2") && !pref.hasKey("removepreviouslysunk3") && pref.hasKey("removepreviouslysunk"))
        {
            boolean old = pref.getBoolean("removepreviouslysunk", false);
            pref.putBoolean("removepreviouslysunk2", old);
            pref.putBoolean("removepreviouslysunk3", old);
        }
        if (!pref.hasKey("forceplaylists"))
        {
            // Written only once, from the premium state at that moment. isForcePlaylists still
            // returns true for a paid state whatever is stored here.
            pref.putBoolean("forceplaylists", SyncSettings.isPremiumUser());
        }
        pref.putLong("lastplaydate2", pref.getLong("lastplaydate2", System.currentTimeMillis()));
        pref.putBoolean("askedaboutremovingmaclite", pref.getBoolean("askedaboutremovingmaclite", false));
        pref.putBoolean("askedaboutremovingpclite", pref.getBoolean("askedaboutremovingpclite", false));
        pref.putBoolean("verizon", pref.getBoolean("verizon", false));
        if (!pref.hasKey("install_selection"))
        {
            pref.putInt("install_selection", -1);
        }
        // For these string keys an empty value counts as missing, so a stored empty string is also
        // replaced by the default.
        if (pref.getString("defaultdrivekey", "").equals(""))
        {
            pref.putString("defaultdrivekey", (String) SyncSettings.storageLocationLabels[0]);
        }
        if (pref.getString("synchronizationInterval", "").equals(""))
        {
            pref.putString("synchronizationInterval", SyncSettings.syncIntervalLabels[0].toString());
        }
        if (pref.getString("synchronizationtime", "").equals(""))
        {
            pref.putString("synchronizationtime", "00:00");
        }
        if (pref.getString("beaggressive", "").equals(""))
        {
            pref.putString("beaggressive", (String) SyncSettings.aggressionLabels[0]);
        }
        if (pref.getString("syncrFolderName2", "").equals(""))
        {
            pref.putString("syncrFolderName2", "syncr");
        }
        if (pref.getString("lastSyncrFolderName2", "").equals(""))
        {
            pref.putString("lastSyncrFolderName2", "syncr");
        }
        if (pref.getString("lastSyncrFolderName3", "").equals(""))
        {
            pref.putString("lastSyncrFolderName3", "syncr");
        }
        if (pref.getString("amazonFolderName", "").equals(""))
        {
            pref.putString("amazonFolderName", "music");
        }
        if (pref.getString("lastAmazonFolderName", "").equals(""))
        {
            pref.putString("lastAmazonFolderName", "music");
        }
        if (!pref.hasKey("reversesyncphotos"))
        {
            pref.putBoolean("reversesyncphotos", false);
        }
        if (!pref.hasKey("reversesyncvideos"))
        {
            pref.putBoolean("reversesyncvideos", false);
        }
        if (!pref.hasKey("delayi"))
        {
            // With 10 stored, getDelayInterval returns 20. Before this runs, that getter's own
            // fallback of 20 gives 40.
            pref.putInt("delayi", 10);
        }

    }

    private static int getMediaPlayerIndex(Context context)
    {
        // Returns the index of the first handler in mediaButtonHandlers whose key prefix equals
        // the stored prefix, or -1 when none does. The "Android" fallback applies only while no
        // prefix has been saved, and it finds a handler only if one has that prefix.
        String sPrefix = SyncSettings.getStringSetting("wifisleeppolicyshadow", "Android");
        int actualIndex = 0;
        for (MediaAppTarget mat : SyncSettings.mediaButtonHandlers)
        {
            if (sPrefix.equals(mat.getKeyPrefix()))
            {
                return actualIndex;
            }
            actualIndex++;
        }
        return -1;

    }

    public static int getMediaRetryCount()
    {
        return SyncSettings.getIntSetting("mer", 0);
    }

    public static void setDeleteAmazonKey(Context context, boolean want)
    {
        SyncSettings.setBooleanSetting("deleteAmazonKey", want);
    }

    private static List<HostInfo> loadHostList(Context context, String filename)
    {
        List<HostInfo> res = null;
        boolean okay = true;
        try
        {
            // Tries the serialized list file first. If the file is absent, cannot be read, or
            // holds null, the list is rebuilt from the JSON array under "aaj" plus the same name.
            // saveHostList writes only the JSON key, so within this class the file is only ever
            // read.
            File address2 = context.getFileStreamPath(filename);

            if (FileUtils.exists(address2))
            {
                FileInputStream fis = context.openFileInput(filename);
                ObjectInputStream ois = new ObjectInputStream(fis);
                try
                {
                    // The cast is unchecked, so the element types are not checked at this point.
                    res = (List<HostInfo>) ois.readObject();
                }
                finally
                {
                    ois.close();
                    fis.close();
                }

            }
        }
        catch (Exception e)
        {
            // The file could not be read, so it gets deleted
            okay = false;
        }
        if (res == null)
        {
            res = new ArrayList<HostInfo>();
            String v3List = SyncSettings.getStringSetting("aaj" + filename, "");

            if (v3List.length() > 0)
            {
                try
                {
                    // A parse failure keeps the hosts added before it and is otherwise silent.
                    JsonArrayWrapper array = new JsonArrayWrapper(v3List);
                    for (int i = 0; i < array.length(); i++)
                    {
                        res.add(HostInfo.fromRecord(array.getObject(i)));
                    }
                }
                catch (JsonParseException e)
                {
                }
            }
        }
        // A file that failed to read is deleted, so later calls go straight to the JSON key. The
        // exception is not rethrown, and the caller always gets a list, possibly empty.
        if (!okay)
        {
            context.deleteFile(filename);
        }
        return res;

    }

    public static int getMediaLibraryLevel()
    {
        return SyncSettings.getIntSetting("mll", 0);
    }

    public static void storeBooleanSetting(String key, boolean value)
    {
        SyncSettings.setBooleanSetting(key, value);
    }

    private static void saveHostList(Context logManager, List<HostInfo> hosts, String filename)
    {
        // Nothing is written for an empty list. The stored list can be replaced or grown through
        // this method but never emptied.
        if (hosts.size() > 0)
        {
            String key = "aaj" + filename;
            JsonArrayWrapper array = new JsonArrayWrapper();
            for (HostInfo host : hosts)
            {
                array.put(host.toRecord());
            }

            SyncSettings.setStringSetting(key, array.toJsonString());
        }
    }

    public static int getAggressionLevel(Context context)
    {
        int i = 0;
        // Looks the stored label up in aggressionLabels. "Aggressive" gives 50, and a missing key
        // falls back to "Normal" and so gives 10. Any text that matches neither label, such as a
        // translated label, gives 4.
        String label = SyncSettings.getStringSetting("beaggressive", "Normal");
        for (CharSequence s : SyncSettings.aggressionLabels)
        {
            if (label.equals(s))
            {
                return aggressionValues[i];
            }
            i++;
        }
        return 4;
    }

    public static void setHidePlaylists(boolean want)
    {
        SyncSettings.setBooleanSetting("hp", want);
    }

    public static void addAlbumArtist(String artist)
    {
        synchronized (SyncSettings.aasKey)
        {
            // Appends the string to the JSON array under "aas" only if it is not already there,
            // then writes the array back. If the stored text cannot be parsed, nothing is written,
            // so the unreadable value stays until saveAlbumArtists replaces it.
            String aas = SyncSettings.getStringSetting(SyncSettings.aasKey, new JsonArrayWrapper().toJsonString());
            try
            {
                JsonArrayWrapper json = new JsonArrayWrapper(aas);
                if (!json.contains(artist))
                {
                    json.put(artist);
                }
                SyncSettings.setStringSetting(SyncSettings.aasKey, json.toString());

            }
            catch (JsonParseException e)
            {
            }
        }
    }

    public static int getNotifyCount()
    {
        return SyncSettings.getIntSetting("ntr", 0);
    }

    public static void setTransferDone(boolean done)
    {
        SyncSettings.setBooleanSetting("tmd", done);
    }

    public static void clearDeletedDeviceKey()
    {
        SyncSettings.getPrefs().remove("ddk");
    }

    public static int getMediaReadErrors()
    {
        return SyncSettings.getIntSetting("mre", 0);
    }

    public static void setAutoAddFolder(boolean value)
    {
        SyncSettings.setBooleanSetting("aaf", value);
    }

    public static void saveAlbumArtists()
    {
        synchronized (SyncSettings.aasKey)
        {
            // Replaces the "aas" value with an empty JSON array under the same lock, so
            // getAlbumArtists returns an empty set afterwards.
            SyncSettings.getPrefs().putString(SyncSettings.aasKey, new JsonArrayWrapper().toJsonString());
        }
    }

    public static int getMediaSongNumber()
    {
        return SyncSettings.getIntSetting("msn", 0);
    }

    public static void initFirstLaunchTime()
    {
        // Stores the time only once; later calls keep the first value.
        if (!SyncSettings.getPrefs().hasKey("flt"))
        {
            SyncSettings.setLongSetting("flt", System.currentTimeMillis());
        }
    }

    public static void clearSyncTreeUri()
    {
        SyncSettings.getPrefs().remove("st");
    }

    /**
     * Read from the named vprefs store, where setLoggingEnabled writes. Without a stored value,
     * logging counts as on.
     */
    public static boolean isLoggingEnabled(Context context)
    {
        return getVPreferences().getBoolean("enableLogging", true);
    }

    public static void setSyncFolderTransferRequired2(Context context, boolean b)
    {
        SyncSettings.setBooleanSetting("syncFolderTransferRequired2", b);
    }

    public static void setAutoAddIncluded(boolean included)
    {
        SyncSettings.setBooleanSetting("aai", included);
    }

    public static boolean isPlayCountEnabled()
    {
        return SyncSettings.getBooleanSetting("playcountenabled", true);
    }

    public static void setSyncrFolderName2(String syncrFolderName)
    {
        if (syncrFolderName.length() > 0)
        {
            setStringSetting("syncrFolderName2", syncrFolderName);
        }
    }

    public static boolean isFixupAacEnabled(Context context)
    {
        return SyncSettings.getBooleanSetting("fixupAAC", false);
    }

    public static int getPlaybackLocation()
    {
        // On a restricted device the stored choice is ignored. The result is 2 when internal
        // storage is not mounted, otherwise 1 when the SD card is not writable, otherwise 2.
        if (DeviceCapabilities.isRestricted())
        {
            DeviceState ds = SyncManager.getInstance();
            if (!ds.isInternalMounted())
            {
                return 2;
            }
            if (!ds.isSdCardWritable())
            {
                return 1;
            }
            return 2;
        }
        // Otherwise, 1 and 2 pass through from getInstallSelection. 3 uses the separate
        // playcount_location_selection value from vprefs, where anything but 1 becomes 2. Every
        // other value, including -1, becomes 2.
        int res = SyncSettings.getInstallSelection();
        switch (res)
        {
        case 1:
            res = 1;
            break;
        case 2:
            res = 2;
            break;
        case 3:
            res = SyncSettings.getVPreferences().getInt("playcount_location_selection", -1);
            if (res != 1)
            {
                res = 2;
            }
            break;
        default:
            res = 2;
            break;
        }

        // The same device check as in getInstallSelection, limited to 1 and 2. For example, 1 on a
        // device with internal storage but no SD card becomes 2.
        DeviceState ds = SyncManager.getInstance();
        switch (res)
        {
        case 1:
            if (!ds.hasSdCard() && ds.hasInternal())
            {
                res = 2;
            }
            break;
        case 2:
            if (!ds.hasInternal() && ds.hasSdCard())
            {
                res = 1;
            }
            break;
        default:
            break;
        }
        return res;
    }

    public static void setCmpEnabled(boolean want)
    {
        SyncSettings.setBooleanSetting("cmp", want);
    }

    public static boolean isForcePlaylists(Context context)
    {
        // A paid state returns true before the stored flag is read.
        if (LibraryStateProvider.getInstance().isPaid())
        {
            return true;
        }
        return SyncSettings.getBooleanSetting("forceplaylists", false);
    }

    /**
     * Loads the preferences object.
     * 
     * @return PreferenceStore
     */
    public static PreferenceStore getPrefs()
    {
        // Calls waitForAppContext before each lookup of the default store. This is the same store
        // that initDefaults fills.
        ISyncrApp.waitForAppContext();
        return PreferenceStore.getDefault(ISyncrApp.appContext);
    }

    /**
     * Writes an object with "Count" and a "Playlists" array under "knownplaylists2" plus the host
     * key, replacing the previous list. A JSON error is logged, and the old value stays.
     */
    public static synchronized void saveKnownPlaylists(Context context, HostInfo info, List<SyncFile> playlists)
    {
        try
        {
            JsonObjectWrapper serializedPlaylists = new JsonObjectWrapper();
            serializedPlaylists.put("Count", playlists.size());

            JsonArrayWrapper array = new JsonArrayWrapper();
            for (SyncFile syncFile : playlists)
            {
                JsonObjectWrapper playlist = syncFile.toJson();
                array.put(playlist);
            }
            serializedPlaylists.put("Playlists", array);

            String playlistKey = "knownplaylists2" + info.getKey();
            setStringSetting(playlistKey, serializedPlaylists.toString());

        }
        catch (JSONException e)
        {
            Logger.logError(e.toString());
        }
    }

    public static boolean isEscapeEnabled()
    {
        return SyncSettings.getBooleanSetting("esc", true);
    }

    public static boolean isReverseSyncPhotos(Context context)
    {
        return SyncSettings.getBooleanSetting("reversesyncphotos", false);
    }

    public static void setAmazonAlbumMode(String value)
    {
        SyncSettings.setStringSetting("aam", value);
    }

    public static String getAmazonFolderName(Context context)
    {
        return SyncSettings.getStringSetting("amazonFolderName", "music");
    }

    public static boolean isReverseSyncVideos(Context context)
    {
        return SyncSettings.getBooleanSetting("reversesyncvideos", false);
    }

    public static void setLastSyncrFolderName2(String syncrFolderName, Context logManager)
    {
        if (syncrFolderName.length() > 0)
        {
            setStringSetting("lastSyncrFolderName2", syncrFolderName);
        }
    }

    public static boolean isAutoClean()
    {
        return SyncSettings.getBooleanSetting("autoclean", true);
    }

    public static boolean isRemoveSunkV2(Context context)
    {
        return getBooleanSetting("removepreviouslysunk2", false);
    }

    public static void setLastLogDate(Context context, int dateProc)
    {
        SyncSettings.setIntSetting("lastlogdate", dateProc);
    }

    private static boolean getBooleanSetting(String key, boolean defaultValue)
    {
        return SyncSettings.getPrefs().getBoolean(key, defaultValue);
    }

    public static boolean isRemoveSunkV3(Context context)
    {
        return getBooleanSetting("removepreviouslysunk3", false);
    }

    public static void setLastSyncrFolderName3(String syncrFolderName, Context logManager)
    {
        if (syncrFolderName.length() > 0)
        {
            setStringSetting("lastSyncrFolderName3", syncrFolderName);
        }
    }

    public static MediaAppTarget getMediaPlayer(Context context)
    {
        // Returns null when the stored prefix matches no handler, so callers must handle null. The
        // returned object is the shared table entry itself.
        int c = getMediaPlayerIndex(context);
        if (c == -1)
        {
            return null;
        }
        return SyncSettings.mediaButtonHandlers[c];
    }

    public static boolean isSyncFolderTransferRequired3(Context context)
    {
        return SyncSettings.getBooleanSetting("syncFolderTransferRequired3", false);
    }

    public static void setLastSyncPath(Context context, String syncFolderPath)
    {
        SyncSettings.setStringSetting("lsp", syncFolderPath);

    }

    public static boolean hasPlayCountSetting()
    {
        // True once initDefaults or setPlayCountEnabled has written the key.
        return SyncSettings.getPrefs().hasKey("playcountenabled");
    }

    public static String getSyncrFolderName3()
    {
        // Refreshes device capabilities before checking storage. When the SD card is usable and
        // the stored name equals a specific path resolved by DeviceState, this returns "syncr"
        // instead. The stored value itself is not changed.
        String currentName = SyncSettings.getStringSetting("syncrFolderName3", "syncr");

        DeviceState ds = SyncManager.getInstance();

        DeviceCapabilities.refresh();

        if (StoragePrefs.canUseStorage(ds, StorageLocation.SDCard))
        {
            if (currentName.equals(ds.resolveSdPath("iTunes.Sync.Android")))
            {
                currentName = "syncr";
            }
        }

        return currentName;

    }

    public static void setTrackPlayCount(Context context, int count)
    {
        SyncSettings.setIntSetting("tpk", count);
    }

    public static MediaAppTarget findAvailableHandler(Context context)
    {
        MediaAppTarget bestTarget = null;
        final PackageManager pm = context.getPackageManager();
        // Returns null at once unless isLimited reports true, which is the case in which
        // listAvailableHandlers keeps these two types as candidates. Otherwise it picks the first
        // of the two types, in table order, whose service intent resolves; later matches do not
        // replace it.
        boolean isFree = LibraryStateProvider.getInstance().isLimited(context);

        if (!isFree)
        {
            return bestTarget;
        }

        for (MediaAppTarget mat1 : SyncSettings.mediaButtonHandlers)
        {
            if (mat1 instanceof SamsungMusicVariant || mat1 instanceof AospMusicService)
            {
                if (mat1.usesService())
                {
                    Intent intent = mat1.getServiceIntent();
                    List<?> rInfo = pm.queryIntentServices(intent, 0);
                    if (rInfo != null && rInfo.size() > 0)
                    {
                        if (bestTarget == null)
                        {
                            bestTarget = mat1;
                        }
                    }
                }
            }
        }

        return bestTarget;
    }

    public static String loadHostPin(HostInfo info, Context context)
    {
        // Returns the encrypted pin stored under the host key plus "hpk". When none is stored, or
        // an empty one is stored, it returns the encryption of "Password". A
        // NoSuchAlgorithmException gives null.
        String finalString = null;
        String pin = null;
        try
        {
            migrateHostKeys(info, context);

            finalString = CryptoUtil.encryptSecret("Password");
            String pinKey = getHostPinKey(info);
            pin = getStringSetting(pinKey, finalString);
            if (pin.length() == 0)
            {
                pin = finalString;
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            AppLogger.logException(e);
            pin = null;
        }
        return pin;
    }

    /**
     * Save a manual host.
     * 
     * @param logManager
     * @param info
     */
    public static synchronized void addManualHost(Context logManager, HostInfo info)
    {
        // Removes any equal entry first and then appends the new one. A re-added host therefore
        // moves to the end, and the list keeps one entry per equal host.
        List<HostInfo> manualHosts = loadHostList(logManager, "hostinfolistmanual");
        if (manualHosts.contains(info))
        {
            manualHosts.remove(info);
        }
        manualHosts.add(info);
        saveHostList(logManager, manualHosts, "hostinfolistmanual");

    }

    // The names the sync engine, the storage code and the screens use for the settings above.
    public static String getSyncrFolderName() { return getSyncrFolderName2(); }
    public static String getInternalFolder() { return getSyncrFolderName2(); }
    public static String getInternalSyncrFolderName() { return getSyncrFolderName2(); }
    /**
     * The SD card name can differ from the stored value, because getSyncrFolderName3 maps one
     * resolved path to "syncr".
     */
    public static String getSdCardFolder() { return getSyncrFolderName3(); }
    public static void setPreviousInternalFolder(String name, Context context) { setLastSyncrFolderName2(name, context); }
    public static void setPreviousSdCardFolder(String name, Context context) { setLastSyncrFolderName3(name, context); }
    public static boolean isInternalFolderChanged(Context context) { return isSyncFolderTransferRequired2(context); }
    public static boolean isSdCardFolderChanged(Context context) { return isSyncFolderTransferRequired3(context); }
    public static void setInternalFolderChanged(Context context, boolean b) { setSyncFolderTransferRequired2(context, b); }
    public static void setSdCardFolderChanged(Context context, boolean b) { setSyncFolderTransferRequired3(context, b); }
    public static boolean isRemoveAbandonedInternal(Context context) { return isRemoveSunkV2(context); }
    public static boolean isRemoveAbandonedSdCard(Context context) { return isRemoveSunkV3(context); }
    // Removing previously synced files needs the storage even when no playlist goes there.
    public static boolean alwaysUseInternal(Context context) { return isRemoveSunkV2(context); }
    public static boolean alwaysUseSdCard(Context context) { return isRemoveSunkV3(context); }
    // "aal" is the playlists switch of the reverse sync page.
    public static boolean isReverseSyncPlaylists() { return isAutoAddLocal(); }
    public static boolean isUploadPhotos(Context context) { return isReverseSyncPhotos(context); }
    public static boolean isUploadVideos(Context context) { return isReverseSyncVideos(context); }
    public static boolean isUploadAmazonMp3s(Context context) { return isSyncAmazonChecked(context); }
    public static boolean isDeletePhotos(Context context) { return shouldDeletePhotos(context); }
    public static boolean isDeleteVideos(Context context) { return shouldDeleteVideos(context); }
    public static boolean isDeleteAmazonMp3s(Context context) { return shouldDeleteAmazonKey(context); }
    /**
     * Returns the doubled delay from getDelayInterval, which is 20 after initDefaults has run.
     */
    public static int getUploadDelaySeconds(Context context) { return getDelayInterval(context); }
    // "aas" holds the paths of the playlist files a sync wrote.
    public static void addPlaylistFile(String path) { addAlbumArtist(path); }
    // The last sync's counts, as SyncStatsFragment reads them.
    public static void setLastSongsAdded(int count) { setMediaSongNumber(count); }
    /**
     * Like setLastSongsAdded, each of these setters writes a key that an older getter also reads.
     * getMaxAlbumSize, getMediaRetryCount, getMediaReadErrors and getMediaLibraryLevel return
     * these counts.
     */
    public static void setLastSkipped(int count) { setMaxAlbumSize(count); }
    public static void setLastErrors(int count) { setMediaRetryCount(count); }
    public static void setLastFilesDeleted(int count) { setMediaReadErrors(count); }
    public static void setLastLiteLimited(int count) { setMediaLibraryLevel(count); }
    /**
     * getSyncErrors reads these back from the same "nel" key.
     */
    public static void setLastUncheckedTracks(HashSet<SyncError> errors) { saveSyncErrors(errors); }
    public static void setLastSyncClean(boolean clean) { setSyncRecentlyUsed(clean); }
    public static boolean isSkipCountEnabled() { return isEscapeEnabled(); }
    /**
     * True for both paid and trial states.
     */
    public static boolean isFullVersion() { return isPremiumUser(); }
    // "sfsc" marks that no sync page has been shown yet (UsbSyncFragment uses it the same way).
    public static boolean isFirstWifiSync(Context context) { return isSfscEnabled(context); }
    /**
     * Sets "sfsc" to false, so isFirstWifiSync returns false from then on; while the key is unset
     * it returns true.
     */
    public static void clearFirstWifiSync(Context context) { resetSfsc(context); }
    // Values of the older settings store that StoragePrefs moves over.
    public static int getLegacyStorageType() { return getDeletedDeviceKey(); }
    public static void clearLegacyStorageType() { clearDeletedDeviceKey(); }
    /**
     * Returns null when no Uri text is stored.
     */
    public static Uri getLegacySdCardUri() { return getSyncTreeUri(); }
    public static void clearLegacySdCardUri() { clearSyncTreeUri(); }
    /**
     * False once clearLegacyInternalPermission has removed the key.
     */
    public static boolean hasLegacyInternalPermission() { return isDeviceKeySet(); }
    public static void clearLegacyInternalPermission() { clearDeviceKeySet(); }

    public static long getLastUpgradePromptTime()
    {
        // Returns 0 when no prompt time has been stored.
        return SyncSettings.getLongSetting("lupt", 0);
    }

    public static boolean isUpgradePromptEnabled()
    {
        // Returns true until the key is written.
        return SyncSettings.getBooleanSetting("upe", true);
    }
}
