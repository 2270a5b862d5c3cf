/*
 * Runs each remote operation against a sync host over a fresh WifiSyncSession. Most public methods
 * wrap one call in a small SessionAction and pass it to runWithRetries. That method checks the
 * host, connects, authenticates with the host PIN, runs the action and disconnects, retrying
 * failed attempts; the caller then reads the result the action stored in its own field.
 * getPlaylistItems on newer hosts and transferItem open a session directly, without that loop.
 * Every session built by an instance shares the one buffer sized in the constructor, while the
 * static queryInfo uses its own small buffer.
 */
package com.valrezo.iSyncr.WiFi;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.DeviceStates.DeviceState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.settings.StringResIds;
import app.settings.SyncManager;
import app.settings.SyncSettings;

import app.library.HostInfo;
import app.library.LibraryItem;
import app.library.ProtocolException;
import app.library.StorageLocation;
import app.library.StringPair;
import app.library.SyncFile;
import app.library.VersionChecks;
import app.library.WifiSyncSession;

public class WiFiSyncSession {
    /**
     * Shared by every WifiSyncSession this instance creates, both inside runWithRetries and in the
     * direct sessions.
     */
    private byte[] buffer;
    /**
     * Overwritten in the constructor by the aggression level. It is passed to each WifiSyncSession
     * and also serves as the attempt count in runWithRetries.
     */
    private int maxParallel = 4;
    protected HostInfo syncSettings;
    protected ISyncrWiFiService service;
    protected ExecutorService executor = Executors.newCachedThreadPool();
    protected DeviceState cacheStore = null;

    WiFiSyncSession(HostInfo settings, ISyncrWiFiService svc, DeviceState cacheStore) {
        this.syncSettings = settings;
        this.service = svc;
        this.maxParallel = SyncSettings.getAggressionLevel(svc);
        this.cacheStore = cacheStore;
        ActivityManager am = (ActivityManager) service.getSystemService("activity");
        // Targets a fiftieth of the app's memory class, capped at 3 MB. A 64 MB class gives
        // 64*1048576/50 = 1,342,177 bytes, while a 256 MB class would give about 5.4 MB and is cut
        // to 3,145,728.
        int tryBytes = Float.valueOf(Math.min(am.getMemoryClass() * 1024 * 1024 / 50f, 3f * 1024 * 1024)).intValue();
        // After each OutOfMemoryError the size drops to an eighth and allocation is tried again
        // until it succeeds, for example 3,145,728 to 393,216 to 49,152.
        do {
            try {
                //Attempt to allocate the buffer
                buffer = new byte[tryBytes];
            } catch (OutOfMemoryError t) {
                buffer = null;
                //Use 1/8th the bufer size
                tryBytes /= 8;
            }

        } while (buffer == null);
    }

    /**
     * Runs before any session is built. With no host it throws with the HOST_NOT_SET message;
     * otherwise the host runs its compatibility check against the service.
     */
    private void ensureReady() throws ProtocolException {
        if (syncSettings == null) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.HOST_NOT_SET), 11, 1);
        }
        syncSettings.checkCompatibility(service);
    }

    /**
     * With maxParallel at 4, attempts 0 to 3 run, and canRetry is false on the last one, so a
     * fourth failure is rethrown. With a level of zero or less, no attempt runs and the method
     * returns without running the action.
     */
    private void runWithRetries(SessionAction action) throws Exception {
        ensureReady();
        WifiSyncSession executeSession = null;
        try {
            for (int retry = 0; retry < maxParallel; retry++) {
                boolean canRetry = retry < maxParallel - 1;
                try {
                    // The first attempt connects straight away. Only later attempts check WiFi
                    // first, failing with the WIFI_DISABLED message when WiFi is off and not
                    // available, or WIFI_NOT_CONNECTED when the connection info has no SSID.
                    if (retry > 0) {
                        WifiManager manager = (WifiManager) ISyncrApp.appContext.getSystemService("wifi");
                        if (manager != null) {
                            if (!manager.isWifiEnabled()) {
                                if (!ActivityResults.isWifiAvailable(manager))
                                    throw new ProtocolException(ResourceStrings.get(StringResIds.WIFI_DISABLED), 65, 10);
                            }
                            if (manager.isWifiEnabled()) {
                                WifiInfo info = manager.getConnectionInfo();
                                if (info.getSSID() == null)
                                    throw new ProtocolException(ResourceStrings.get(StringResIds.WIFI_NOT_CONNECTED), 66, 10);

                            }
                        }
                    }
                    // Each attempt gets a new session; a failed one has already been disconnected
                    // before the loop continues.
                    executeSession = new WifiSyncSession(service, syncSettings, maxParallel, cacheStore, buffer);
                    executeSession.connect(32768, false);
                    if (!executeSession.isConnected()) {
                        // The action's getLocation value is formatted into the connection-failed
                        // message, so each action reports its own number.
                        throw new ProtocolException(String.format(ResourceStrings.get(StringResIds.CONNECTION_FAILED), action.getLocation()), 12, 1);
                    }
                    executeSession.authenticate(SyncSettings.getHostPin(syncSettings, service));
                    action.run(executeSession);
                } catch (ProtocolException error) {
                    // Only errors of category 1 are worth another attempt
                    if (error.category != 1 || !canRetry) throw error;
                    // Waits one second, then closes the failed session so that its connection is
                    // not left open during the next attempt.
                    Thread.sleep(1000);
                    if (executeSession != null) {
                        try {
                            executeSession.disconnect();
                        } catch (IOException ignored) {
                        }
                    }
                    continue;
                } catch (Exception error) {
                    // Any other exception is retried whatever its type, until the last attempt.
                    if (!canRetry) throw error;
                    Thread.sleep(1000);
                    if (executeSession != null) {
                        try {
                            executeSession.disconnect();
                        } catch (IOException ignored) {
                        }
                    }
                    continue;
                }
                try {
                    // Reached only after the action completes; the session is closed and the
                    // method returns, ending the loop.
                    executeSession.disconnect();
                } catch (IOException ignored) {
                }
                return;
            }
        } catch (Throwable error) {
            //Close the last session before propagating the exception
            if (executeSession != null) {
                try {
                    executeSession.disconnect();
                } catch (IOException ignored) {
                }
            }
            throw error;
        }
    }

    /**
     * Connects with a throwaway 1 KB buffer and the SyncManager instance, then asks the host to
     * identify itself; there is no retry and no authenticate call. The finally block disconnects
     * whether or not identification succeeds.
     */
    public static String queryInfo(Context context, HostInfo serverSettings) throws Exception {
        WifiSyncSession session = null;
        try {
            session = new WifiSyncSession(context, serverSettings, SyncSettings.getAggressionLevel(context), SyncManager.getInstance(), new byte[1024]);
            session.connect(1024, true);
            if (!session.isConnected()) {
                throw new ProtocolException(ResourceStrings.get(StringResIds.CONNECTION_FAILED), 14, 1);
            }
            return session.identifyHost();
        } finally {
            if (session != null) {
                try {
                    session.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The new instance re-reads the aggression level and allocates its own buffer, so a copy never
     * shares this instance's buffer.
     */
    public WiFiSyncSession copy() {
        return new WiFiSyncSession(syncSettings, service, cacheStore);
    }

    /**
     * Each action writes its outcome to a field, and the wrapping method reads that field on the
     * same thread after runWithRetries returns; a later attempt overwrites what an earlier one
     * stored.
     */
    class SyncResultCheck implements SessionAction {
        private LibraryItem item;
        public boolean result = false;

        SyncResultCheck(LibraryItem item) {
            this.item = item;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            this.result = session.doesTrackExist(item);
        }

        @Override
        public int getLocation() {
            return 4;
        }
    }

    public boolean containsItem(LibraryItem item) throws Exception {
        SyncResultCheck action = new SyncResultCheck(item);
        runWithRetries(action);
        return action.result;
    }

    class SetItemAction implements SessionAction {
        private LibraryItem item;
        private StorageLocation st;
        private int index;

        SetItemAction(LibraryItem item, StorageLocation st, int index) {
            this.item = item;
            this.st = st;
            this.index = index;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            session.sendAlbumArt(item, st, service, index);
        }

        @Override
        public int getLocation() {
            return 2;
        }
    }

    /**
     * No result is kept, and a failure of sendAlbumArt on the last attempt is thrown to the
     * caller.
     */
    public void setItemState(LibraryItem item, StorageLocation st, int index) throws Exception {
        SetItemAction action = new SetItemAction(item, st, index);
        runWithRetries(action);
    }

    class GetItemsAction implements SessionAction {
        public List<SyncFile> items = new ArrayList<SyncFile>();

        @Override
        public void run(WifiSyncSession session) throws Exception {
            // Cleared first so that a retried attempt does not append names twice.
            items.clear();
            // Hosts passing isAfter400 are asked for the JSON listing, and older hosts for the
            // plain one.
            if (VersionChecks.isAfter400(syncSettings))
                items.addAll(session.getPlaylistNamesJson());
            else
                items.addAll(session.getPlaylistNames());
        }

        @Override
        public int getLocation() {
            return 0;
        }
    }

    public List<SyncFile> listItems() throws Exception {
        GetItemsAction action = new GetItemsAction();
        runWithRetries(action);
        return action.items;
    }

    class GetPlaylistAction implements SessionAction {
        public List<LibraryItem> items = new ArrayList<LibraryItem>();
        private SyncFile playlist;

        GetPlaylistAction(SyncFile playlist) {
            this.playlist = playlist;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            items.clear();
            // On these hosts the simple query is tried first. On a ProtocolException the older
            // query runs within the same attempt; any other exception goes back to the retry loop.
            if (VersionChecks.isAfter400(syncSettings)) {
                try {
                    Logger.log("Attempting to get playlist 2");
                    items.addAll(session.getSongsInPlaylistSimple(service, playlist));
                } catch (ProtocolException e) {
                    Logger.log("Attempting to get playlist 1 after 2 failed");
                    items.addAll(session.getSongsInPlaylist(service, playlist));
                }
            } else {
                Logger.log("Attempting to get playlist 1");
                items.addAll(session.getSongsInPlaylist(service, playlist));
            }
        }

        @Override
        public int getLocation() {
            return 1;
        }
    }

    public List<LibraryItem> getPlaylistItems(SyncFile playlist) throws Exception {
        // Hosts passing isAfter401 bypass runWithRetries: a single session calls
        // getSongsInPlaylistWithRetry and is disconnected in finally whatever the outcome.
        if (VersionChecks.isAfter401(syncSettings)) {
            ensureReady();
            WifiSyncSession session = new WifiSyncSession(service, syncSettings, maxParallel, cacheStore, buffer);
            try {
                return session.getSongsInPlaylistWithRetry(service, playlist);
            } finally {
                try {
                    session.disconnect();
                } catch (IOException ignored) {
                }
            }
        } else {
            GetPlaylistAction action = new GetPlaylistAction(playlist);
            runWithRetries(action);
            return action.items;
        }
    }

    class GetTracksAction implements SessionAction {
        public List<StringPair> tracks = null;
        private List<StringPair> inputTracks;

        GetTracksAction(List<StringPair> tracks) {
            this.inputTracks = tracks;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            // tracks stays null until run completes, so getTracks returns null if no attempt ran.
            tracks = session.filterPhotosToUpload(inputTracks);
        }

        @Override
        public int getLocation() {
            return 8;
        }
    }

    public List<StringPair> getTracks(List<StringPair> tracks) throws Exception {
        GetTracksAction action = new GetTracksAction(tracks);
        runWithRetries(action);
        return action.tracks;
    }

    /**
     * Returns the DeviceState given to the constructor, which is the same object passed to every
     * session built here.
     */
    public DeviceState getCallbackStore() {
        return cacheStore;
    }

    /**
     * Uses a single session with no retry loop; a failure from sendFile reaches the caller after
     * the session is disconnected in finally.
     */
    public void transferItem(LibraryItem file, final int disk, final int track, StorageLocation st, final int index) throws Exception {
        ensureReady();
        WifiSyncSession session = new WifiSyncSession(service, syncSettings, maxParallel, cacheStore, buffer);
        try {
            session.sendFile(service, file, disk, track, st, index);
        } finally {
            try {
                session.disconnect();
            } catch (IOException ignored) {
            }
        }
    }

    class UpdateTracksAction implements SessionAction {
        public List<StringPair> tracks = null;
        private List<StringPair> inputTracks;

        UpdateTracksAction(List<StringPair> tracks) {
            this.inputTracks = tracks;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            tracks = session.filterVideosToUpload(inputTracks);
        }

        @Override
        public int getLocation() {
            return 9;
        }
    }

    /**
     * Follows the same pattern as getTracks, but filters with filterVideosToUpload.
     */
    public List<StringPair> updateTracks(List<StringPair> tracks) throws Exception {
        UpdateTracksAction action = new UpdateTracksAction(tracks);
        runWithRetries(action);
        return action.tracks;
    }

    class FolderExistsAction implements SessionAction {
        private String path;
        public boolean result = false;

        FolderExistsAction(String path) {
            this.path = path;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            this.result = session.receiveBookmarks(path);
        }

        @Override
        public int getLocation() {
            return 12;
        }
    }

    /**
     * result starts false and becomes the session's answer only when run completes; isFileSynced,
     * isPlaylistSynced and isTrackSynced below behave the same way.
     */
    public boolean isFolderPresent(String path) throws Exception {
        FolderExistsAction action = new FolderExistsAction(path);
        runWithRetries(action);
        return action.result;
    }

    class FileSyncedAction implements SessionAction {
        private String file;
        public boolean result = false;

        FileSyncedAction(String file) {
            this.file = file;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            this.result = session.receivePlayCounts(file);
        }

        @Override
        public int getLocation() {
            return 5;
        }
    }

    public boolean isFileSynced(String file) throws Exception {
        FileSyncedAction action = new FileSyncedAction(file);
        runWithRetries(action);
        return action.result;
    }

    class PlaylistSyncedAction implements SessionAction {
        private String name;
        public boolean result = false;

        PlaylistSyncedAction(String name) {
            this.name = name;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            this.result = session.receivePlaylists(name);
        }

        @Override
        public int getLocation() {
            return 11;
        }
    }

    public boolean isPlaylistSynced(String name) throws Exception {
        PlaylistSyncedAction action = new PlaylistSyncedAction(name);
        runWithRetries(action);
        return action.result;
    }

    class TrackSyncedAction implements SessionAction {
        private String key;
        public boolean result = false;

        TrackSyncedAction(String key) {
            this.key = key;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            this.result = session.receiveSongRatings(key);
        }

        @Override
        public int getLocation() {
            return 6;
        }
    }

    public boolean isTrackSynced(String key) throws Exception {
        TrackSyncedAction action = new TrackSyncedAction(key);
        runWithRetries(action);
        return action.result;
    }

    class ItemSyncedAction implements SessionAction {
        private LibraryItem item;
        private int index;
        public boolean result = false;
        private int total;

        ItemSyncedAction(LibraryItem item, int index, int total) {
            this.item = item;
            this.index = index;
            this.total = total;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            this.result = session.uploadAmazonMp3(item, index, total, service);
        }

        @Override
        public int getLocation() {
            return 3;
        }
    }

    /**
     * disk and track are handed to ItemSyncedAction as its index and total, which run then passes
     * to uploadAmazonMp3.
     */
    public boolean isItemSynced(LibraryItem item, int disk, int track) throws Exception {
        ItemSyncedAction action = new ItemSyncedAction(item, disk, track);
        runWithRetries(action);
        return action.result;
    }


    /**
     * Contract for work done inside runWithRetries. run receives a session that has already
     * connected and authenticated, and it may be invoked once per attempt; getLocation supplies
     * the number shown in the connection-failed message.
     */
    interface SessionAction {
        void run(WifiSyncSession session) throws Exception;

        int getLocation();
    }

    class TrackUpToDateAction implements SessionAction {
        private StringPair item;
        private int index;
        public boolean result = false;
        private int total;

        TrackUpToDateAction(StringPair item, int index, int total) {
            this.item = item;
            this.index = index;
            this.total = total;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            this.result = session.uploadPhoto(item, index, total, service);
        }

        @Override
        public int getLocation() {
            return 7;
        }
    }

    /**
     * index and total pass unchanged to uploadPhoto, and the returned flag is the one stored by
     * the last attempt that completed run.
     */
    public boolean isTrackUpToDate(StringPair item, int index, int total) throws Exception {
        TrackUpToDateAction action = new TrackUpToDateAction(item, index, total);
        runWithRetries(action);
        return action.result;
    }

    class TrackStateAction implements SessionAction {
        private StringPair item;
        private int index;
        public boolean result = false;
        private int total;

        TrackStateAction(StringPair item, int index, int total) {
            this.item = item;
            this.index = index;
            this.total = total;
        }

        @Override
        public void run(WifiSyncSession session) throws Exception {
            this.result = session.uploadVideo(item, index, total, service);
        }

        @Override
        public int getLocation() {
            return 10;
        }
    }

    /**
     * Works like isTrackUpToDate, but the action calls uploadVideo.
     */
    public boolean isTrackStateSet(StringPair item, int index, int total) throws Exception {
        TrackStateAction action = new TrackStateAction(item, index, total);
        runWithRetries(action);
        return action.result;
    }
}
