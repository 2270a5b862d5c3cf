/*
 * Coordinates Wi-Fi syncing with one host: it tracks which playlists are queued or scheduled and
 * where each one goes, saves that through SyncSettings and publishes it through SyncNotifier2.
 * PendingQueue holds the host's playlist list, ItemStateStore holds each playlist's action and
 * storage location, and ItemChangeCache holds the library items of the playlist being viewed.
 * SyncTask does the actual transfer on a background thread with WifiSyncEngine, and it can hold
 * the static syncLock for only one run at a time across all controllers. The queue and schedule
 * methods set syncRequested, so a sync that is already running makes another pass.
 */
package com.valrezo.iSyncr.WiFi;

import android.content.Intent;

import com.valrezo.iSyncr.ActivityMain;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.StorageDirs;

import app.velvetec.DeviceCapabilities;
import app.velvetec.LockGuard;

import java.net.SocketException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import listener.SyncListener;

import app.settings.AnalyticsEvents;
import app.settings.DirectoryProvider;
import app.settings.PremiumFacade;
import app.settings.StringResIds;
import app.settings.StoragePrefs;
import app.settings.SyncManager;
import app.settings.SyncSettings;

import app.library.HostDiscovery;
import app.library.HostInfo;
import app.library.ConnectionState;

import app.library.LibraryItem;
import app.library.ProtocolException;
import app.library.SyncAction;
import app.library.SyncFile;
import app.library.SyncNotifier2;
import app.library.SyncStorage;
import app.library.StorageLocation;

public class WifiSyncController implements SyncListener {
    /**
     * Shared by every controller; startSync, startSyncThread and finishSync branch on it.
     */
    private static SyncMode mode = SyncMode.Browse;
    /**
     * Taken with tryLock for a whole run, so a second SyncTask gives up instead of waiting.
     */
    private static final ReentrantLock syncLock = new ReentrantLock();
    /**
     * Non-null only while a SyncTask holds syncLock; currentState reports it.
     */
    private static HostInfo activeSession = null;
    /**
     * Guards the threads list, so starting and interrupting threads do not overlap.
     */
    private static final ReentrantLock threadLock = new ReentrantLock();
    public HostInfo session = null;
    private WiFiSyncSession connection = null;
    private volatile PendingQueue pending = null;
    /**
     * Set by each request method and cleared at the start of every sync pass; if it is set again
     * during a pass, the loop repeats, and canContinue hands it to the engine's listener.
     */
    private volatile boolean syncRequested = false;
    private ISyncrWiFiService service = null;
    private volatile List<Thread> threads = new ArrayList<Thread>();
    private volatile ItemChangeCache changeCache = null;
    private volatile ItemStateStore itemStates = new ItemStateStore();
    private volatile SyncFile activeItem;

    /**
     * The queue and the cache share the same WiFiSyncSession, and loadState has to run last
     * because it fills the queue.
     */
    public WifiSyncController(HostInfo session, ISyncrWiFiService service2) {
        this.session = session;
        this.service = service2;
        DirectoryProvider provider = SyncManager.getInstance();
        this.connection = new WiFiSyncSession(session, service2, provider);
        this.pending = new PendingQueue(this.connection);
        this.changeCache = new ItemChangeCache(this.connection);
        this.loadState();
    }

    /**
     * In Sync mode it starts the task on a new thread without waiting for it. Otherwise it merges
     * the saved hosts into the discovered ones, skipping any that are equal, and publishes the
     * list.
     */
    public static void startSync(ISyncrWiFiService.SyncRunnable task, ISyncrWiFiService service1) {
        List<HostInfo> hosts;
        if (mode == SyncMode.Sync) {
            (new Thread(task)).start();
        } else {
            try {
                hosts = HostDiscovery.getDiscoveredHosts();
            } catch (Exception ignored) {
                hosts = new ArrayList<HostInfo>();
            }

            List<HostInfo> list = SyncSettings.getHostList(service1);

            for (HostInfo info : list) {
                if (!hosts.contains(info)) {
                    hosts.add(info);
                }
            }

            SyncNotifier2.notifyItems(hosts);
        }
    }

    /**
     * Returns a fresh snapshot whose hostInfo is null whenever no sync is running.
     */
    public static ConnectionState currentState() {
        ConnectionState result = new ConnectionState();
        result.hostInfo = activeSession;
        return result;
    }

    public static SyncMode getMode() {
        return mode;
    }

    public static void setMode(SyncMode mode1) {
        mode = mode1;
    }

    private WifiSyncController() {
    }

    /**
     * Known playlists are marked Add first, then any playlist with a saved location is overwritten
     * to Scheduled with that location, so a playlist in both lists ends up Scheduled. Exceptions
     * are swallowed, and whatever was set before one is thrown stays.
     */
    private void loadState() {
        try {
            List<SyncFile> list = SyncSettings.getKnownPlaylists(this.service, this.session);
            this.pending.setItems(list);

            for (SyncFile playlist : list) {
                itemStates.setAction(playlist, SyncAction.Add);
            }

            Map<SyncFile, StorageLocation> storedStates = SyncSettings.loadPlaylistLocations(this.service, this.session);

            for (SyncFile s: storedStates.keySet())
            {
                itemStates.setAction(s, SyncAction.Scheduled);
                StorageLocation st = storedStates.get(s);
                itemStates.setState(s, st);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Passes a copy of the current queue to itemStates and then saves it for this host.
     */
    private void storeItemStates() {
        List<SyncFile> itemList = pending.getItems();
        itemStates.addItems(itemList);
        itemStates.saveTo(this.service, this.session);

    }

    /**
     * Map keys are queue positions, so three queued playlists are sent as tasks 0, 1 and 2 in
     * queue order.
     */
    private void publishStates() {
        List<SyncFile> items = pending.getItems();
        HashMap<Integer, app.library.SyncTask> map = new HashMap<Integer, app.library.SyncTask>();
        int k = 0;

        for (SyncFile item : items) {
            app.library.SyncTask task = new app.library.SyncTask();
            task.item = item;
            task.action = itemStates.getAction(item);
            task.location = itemStates.getState(item);
            map.put(k, task);
            k += 1;
        }

        SyncNotifier2.notifyMap(map);
    }

    /**
     * Returns at once unless the file is the active item, so results for a playlist the user has
     * left are dropped. The three lists it sends are index-aligned: entry k holds the URL,
     * narrator and status ordinal of the k-th change.
     */
    private void sendItemDetails(SyncFile file, int start, boolean unsure, StorageLocation defaultLocation) throws Exception {
        if ((file.equals(this.activeItem) ? 1 : 0) == 0) {
            return;
        }

        List<LibraryItem> changes = this.changeCache.getChanges(file);
        List<String> urls = new ArrayList<String>();
        List<String> narrators = new ArrayList<String>();
        int[] found = new int[changes.size()];
        int k = 0;

        for (LibraryItem item : changes) {
            urls.add(item.getUrl());
            narrators.add(item.getNarrator());
            // The status is computed against the playlist's stored location, and the unsure flag
            // is passed through unchanged.
            found[k] = item.getStatus(this.service, defaultLocation, unsure, connection.getCallbackStore()).status.ordinal();
            k += 1;
        }

        SyncNotifier2.notifyItemList(urls, narrators, found);
    }

    /**
     * activeItem must be set before sendItemDetails, or its guard would return early; the changes
     * are reloaded first so that the list sent is current.
     */
    public void beginItem(SyncFile item, int skip) throws Exception {
        StorageLocation defaultLocation = itemStates.getState(item);
        this.activeItem = item;
        this.changeCache.loadChanges(item);
        this.sendItemDetails(item, 0, true, defaultLocation);
        if (ISyncrWiFiService.isSyncing()) {
            SyncNotifier2.repost();
        }

    }

    @Override
    public void onItemDone(LibraryItem item) throws Exception {
        // Refreshes the list only when the finished item belongs to the playlist being viewed,
        // this time with unsure set to false.
        if (changeCache.containsChange(this.activeItem, item)) {
            StorageLocation defaultLocation = itemStates.getState(activeItem);
            sendItemDetails(activeItem, 0, false, defaultLocation);
        }

    }

    @Override
    public void onStateChanged(SyncFile item, SyncAction state) {
        // An Add action is never overwritten by the engine's updates, so a playlist queued by the
        // user keeps Add.
        if (itemStates.getAction(item) != SyncAction.Add) {
            itemStates.setAction(item, state);
        }

        publishStates();
    }

    @Override
    public boolean canContinue() {
        return syncRequested;
    }

    /**
     * Under threadLock it saves the album artists, clears the added track ids and starts a
     * recorded sync thread. It joins outside the lock, so stopSyncThreads can still take
     * threadLock and interrupt the thread while this call waits.
     */
    public void startSyncThread() {
        Thread t = null;
        try (LockGuard lock = new LockGuard(threadLock)) {
            SyncSettings.saveAlbumArtists();
            SyncSettings.setAddedTrackIds(new HashSet<>());
            if (mode == SyncMode.Sync) {
                SyncTask task = new SyncTask(this);
                t = new Thread(task);
                t.start();
                this.threads.add(t);
            } else {
                Logger.debug("Return, we are not syncing");
            }
        }

        try {
            if (t != null) {
                t.join();
            }
        } catch (InterruptedException ex) {
            Logger.logException(ex);
        }

    }

    /**
     * Interrupts every thread recorded so far; the list is never pruned, and interrupting a
     * finished thread has no effect.
     */
    public void stopSyncThreads() {
        try (LockGuard lock = new LockGuard(threadLock)) {
            for (Thread t : this.threads) {
                try {
                    if (t != null) {
                        t.interrupt();
                    }
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * syncRequested is set first so that a running pass loops again. State is saved once after
     * marking Add and again after the queue reloads.
     */
    public void queueItem(SyncFile playlist) throws Exception {
        this.syncRequested = true;
        this.itemStates.setAction(playlist, SyncAction.Add);
        this.itemStates.saveTo(this.service, this.session);
        this.pending.reloadItems();
        this.storeItemStates();
        this.publishStates();
    }

    public void resetAndSync() throws Exception {
        this.syncRequested = true;
        this.itemStates.resetAll();
        this.itemStates.saveTo(this.service, this.session);
        this.pending.reloadItems();
        this.storeItemStates();
        this.publishStates();
    }

    public void scheduleItem(SyncFile playlist, StorageLocation destination) throws Exception {
        this.syncRequested = true;
        SyncSettings.addHostInfo(this.service, this.session);
        // Without premium, every existing state is reset before this playlist's location and
        // action are set.
        if (!PremiumFacade.isPremium()) {
            this.itemStates.resetAll();
        }

        this.itemStates.setState(playlist, destination);
        this.itemStates.setAction(playlist, SyncAction.Scheduled);
        this.itemStates.saveTo(this.service, this.session);
        this.pending.reloadItems();
        this.storeItemStates();
        this.finishSync();
    }

    /**
     * Gives every playlist in the current queue the same destination and the Scheduled action.
     */
    public void scheduleAll(StorageLocation destination) throws Exception {
        this.syncRequested = true;
        SyncSettings.addHostInfo(this.service, this.session);
        this.itemStates.replaceAll(this.pending.getItems(), destination, SyncAction.Scheduled);
        this.itemStates.saveTo(this.service, this.session);
        this.pending.reloadItems();
        this.storeItemStates();
        this.finishSync();
    }

    /**
     * In Sync mode, if a sync is running it only reposts the notification; otherwise it reloads
     * the host list, merges it into itemStates and publishes. In Browse mode it only publishes.
     */
    public void finishSync() throws Exception {
        int size;
        if (mode == SyncMode.Sync) {
            size = this.pending.getItems().size();
            if (size > 0) {
                this.publishStates();
            }

            if (ISyncrWiFiService.isSyncing()) {
                SyncNotifier2.repost();
            } else {
                this.pending.reloadItems();
                List<SyncFile> itemList = this.pending.getItems();
                this.itemStates.addItems(itemList);
                this.publishStates();
            }
        } else {
            this.publishStates();
        }

    }

    public enum SyncMode {Sync, Browse}

    /**
     * call always returns false, whatever happens; succeeded turns true once a run that got the
     * lock reaches cleanup, even after a failure.
     */
    class SyncTask implements Runnable, Callable<Boolean> {
        public Boolean succeeded = false;
        SyncListener listener;

        public SyncTask(SyncListener listener) {
            this.listener = listener;
        }

        private void runSync() {
            try {
                if (!syncLock.tryLock()) {
                    Logger.info("Aborting sync, one already in progress");
                } else {
                    Logger.info("Attempting sync");
                    activeSession = session;
                    SyncSettings.addHostInfo(service, session);

                    try {
                        SyncNotifier2.notifyVerifying(service, session);
                        if (canSync()) {
                            // Repeat while another sync was requested during the run
                            do {
                                // Cleared before reloading, so only requests made during this pass
                                // cause another one.
                                syncRequested = false;

                                pending.reloadItems();
                                Map<SyncFile, StorageLocation> states = itemStates.getStates();
                                // Only playlists that are both on the host and in itemStates are
                                // synced, kept in queue order.
                                List<SyncFile> list = pending.filterItems(states.keySet());

                                SyncStorage.throwIfInterrupted(service);
                                WifiSyncEngine engine = new WifiSyncEngine(connection, service, list, states, listener);

                                try {
                                    engine.runSync();
                                } finally {
                                    // Runs even when the engine throws, so the folder flag is set
                                    // and the engine is cleaned up on every pass.
                                    SyncSettings.setSyncFolder(true);
                                    engine.cleanup();
                                }
                            } while (syncRequested);

                            String status1;
                            // A library level above 0 gives the partial status with " -" added;
                            // the local date and time are then appended, for example "<complete>
                            // <date time>".
                            if (SyncSettings.getMediaLibraryLevel() > 0) {
                                status1 = ResourceStrings.get(StringResIds.syncStatusPartial) + " -";
                            } else {
                                status1 = ResourceStrings.get(StringResIds.syncStatusComplete);
                            }

                            status1 += " " + DateFormat.getDateTimeInstance().format(new Date());
                            SyncSettings.setSyncStatus(service, status1);
                            SyncSettings.setAutoAddIncluded(true);
                            AnalyticsEvents.sendSyncSuccessEvent();
                        } else {
                            String status = ResourceStrings.get(StringResIds.syncStatusFailed) + " " + DateFormat.getDateTimeInstance().format(new Date());
                            SyncSettings.setSyncStatus(service, status);
                            Logger.info("We don't have all the SAF permissions we need");
                            Exception ex = new Exception("Permissions missing. Please grant permission");
                            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.syncErrorTitle), ex);
                        }
                    } catch (ProtocolException pe) {
                        Logger.logException(pe);
                        SyncNotifier2.notifyStatusChange(WifiSyncController.this.service, pe);
                    } catch (InterruptedException interruptException) {
                        Logger.logException(interruptException);
                        String status = ResourceStrings.get(StringResIds.syncStatusCancelled) + " " + DateFormat.getDateTimeInstance().format(new Date());
                        SyncSettings.setSyncStatus(service, status);
                        // Cancelling is reported through the same status-change path as protocol
                        // errors.
                        ProtocolException stop = new ProtocolException(ResourceStrings.get(StringResIds.syncCancelledMessage), 10, 4);
                        SyncNotifier2.notifyStatusChange(service, stop);
                    } catch (SocketException ae) {
                        Logger.logException(ae);
                        String status = ResourceStrings.get(StringResIds.syncStatusFailed) + " " + DateFormat.getDateTimeInstance().format(new Date());
                        SyncSettings.setSyncStatus(service, status);
                        SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.connectionErrorTitle), ae);
                    } catch (Throwable e) {
                        Logger.logException(e);
                        String status = ResourceStrings.get(StringResIds.syncStatusFailed) + " " + DateFormat.getDateTimeInstance().format(new Date());
                        SyncSettings.setSyncStatus(service, status);
                        if (e instanceof Exception) {
                            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.syncErrorTitle), (Exception) e);
                        }
                    } finally {
                        // Cleanup runs on every path after the lock was taken.
                        SyncSettings.setAutoAddTime(System.currentTimeMillis());
                        // The inner finally unlocks and clears activeSession even if temp-file
                        // cleanup throws. Only a notifySyncFinished failure is swallowed.
                        try {
                            SyncStorage.cleanTempFiles(service, connection.getCallbackStore());
                            try {
                                SyncNotifier2.notifySyncFinished(service);
                            } catch (Exception ignored) {
                            }

                            StorageDirs.cleanUp(service);
                        } finally {
                            // syncLock is unlocked only here, on the path where tryLock succeeded.
                            succeeded = true;
                            syncLock.unlock();
                            activeSession = null;
                        }

                        if (DeviceCapabilities.isBroadcastEnabled()) {
                            Intent intent = new Intent("com.valrezo.sync_finished");
                            ISyncrApp.appContext.sendBroadcast(intent);
                        }

                        Logger.debug("Sync finished");
                    }
                }
            } catch (Throwable thrown) {
                // Rethrows everything unchanged, so checked throwables get out of run() without
                // being wrapped.
                throw sneakyThrow(thrown);
            }
        }

        /**
         * Returns true only when none of the five storage checks applies.
         */
        private boolean canSync() {
            if (StoragePrefs.isSdCardPermissionFlag()) {
                return false;
            }

            if (ActivityMain.hasPrimaryFolder()) {
                return false;
            }

            if (ActivityMain.needsPrimaryCopy()) {
                return false;
            }

            if (ActivityMain.hasSecondaryFolder()) {
                return false;
            }

            return !ActivityMain.needsSecondaryCopy();
        }

        @Override
        public Boolean call() throws Exception {
            this.runSync();
            return false;
        }

        @Override
        public void run() {
            this.runSync();
        }

        // Rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased, so the original throwable is thrown as is; the return type
            // lets callers write throw.
            throw (T) thrown;
        }
    }

    /**
     * Every public method is synchronized, and getItems hands back a copy, so callers never share
     * the live list.
     */
    private class PendingQueue {
        private WiFiSyncSession connection = null;
        private List<SyncFile> items = new ArrayList<SyncFile>();

        PendingQueue(WiFiSyncSession connection) {
            this.connection = connection;
        }

        private void saveItems() {
            SyncSettings.saveKnownPlaylists(this.connection.service, this.connection.syncSettings, this.items);
        }

        public synchronized List<SyncFile> getItems() {
            return new ArrayList<SyncFile>(this.items);
        }

        /**
         * Replaces the list with the host's current playlists and saves it as the known list.
         */
        public synchronized void reloadItems() throws Exception {
            this.items = this.connection.listItems();
            this.saveItems();
        }

        /**
         * Keeps queue order and drops any key that is not in the queue.
         */
        public synchronized List<SyncFile> filterItems(Set<SyncFile> keySet) {
            List<SyncFile> result = new ArrayList<SyncFile>();

            for (int i = 0; i < this.items.size(); ++i) {
                if (keySet.contains(this.items.get(i))) {
                    result.add(this.items.get(i));
                }
            }

            return result;
        }

        public synchronized void setItems(List<SyncFile> items1) {
            this.items = new ArrayList<SyncFile>(items1);
        }
    }

    /**
     * Maps each playlist to the library items last fetched for it; all access is synchronized on
     * the cache.
     */
    private class ItemChangeCache {
        private WiFiSyncSession connection = null;
        private Map<SyncFile, List<LibraryItem>> changes = new HashMap<SyncFile, List<LibraryItem>>();

        ItemChangeCache(WiFiSyncSession connection) {
            this.connection = connection;
        }

        /**
         * Returns false for a playlist whose items have not been loaded.
         */
        public boolean containsChange(SyncFile item, LibraryItem change) {
            synchronized (this) {
                return this.changes.containsKey(item) ? this.changes.get(item).contains(change) : false;
            }
        }

        public List<LibraryItem> getChanges(SyncFile file) {
            synchronized (this) {
                return this.changes.containsKey(file) ? new ArrayList<LibraryItem>(this.changes.get(file)) : new ArrayList<LibraryItem>();
            }
        }

        /**
         * The host fetch runs while the cache monitor is held, so readers wait until it finishes.
         */
        public void loadChanges(SyncFile file) throws Exception {
            synchronized (this) {
                List<LibraryItem> newChanges = this.connection.getPlaylistItems(file);
                if (this.changes.containsKey(file)) {
                    this.changes.remove(file);
                }

                this.changes.put(file, newChanges);
            }

        }
    }
}
