/*
 * A queued Android service that coordinates Wi-Fi syncing with host computers. Bound clients reach
 * it through LocalBinder and call its public methods; most of these make sure a WifiSyncController
 * exists for the host in the managers map and then run one small task on a new thread, reporting
 * failures through SyncNotifier2. requestHostSync sends a "com.valrezo.iSyncr.WiFi.Sync" intent to
 * onHandleIntent, which claims the syncInProgress flag under stateLock and starts a SyncAllTask.
 * That task syncs either one given host or every stored host that discovery also found, then
 * enqueues a private stop intent; handling that intent calls resetSyncState, which clears the
 * flags again. Static fields expose the running instance, the current host and whether a sync body
 * is running.
 */
package com.valrezo.iSyncr.WiFi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.MediaInfoService;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.HostSearch;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import app.velvetec.ConnectionProvider;
import app.velvetec.IntentCallback;
import app.velvetec.LogCategories;
import app.velvetec.NotificationQueue;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import service.QueuedService;

import app.settings.StringResIds;
import app.settings.SyncSettings;

import app.library.ConnectionState;
import app.library.HostDiscovery;
import app.library.HostInfo;
import app.library.ProtocolException;
import app.library.StorageLocation;
import app.library.SyncFile;
import app.library.SyncNotifier;
import app.library.SyncNotifier2;

public class ISyncrWiFiService extends QueuedService implements IntentCallback {
    /**
     * Key passed to both delayKilling and removeKillDelay, so the kill delay set when a sync
     * starts is the same one removed when the sync state is reset.
     */
    private static int serviceId;
    /**
     * Upper bound on how long HostDiscoveryTask keeps polling: 60000 ms, or 60 seconds.
     */
    private final int timeoutMs = 60000;

    /**
     * One controller per host, keyed by HostInfo equality; entries are added or replaced only
     * inside registerHost.
     */
    private Map<HostInfo, WifiSyncController> managers = new HashMap<>();

    /**
     * Handed to NotificationQueue so that it can bring this service up through startSelf.
     */
    public final NotificationQueue.StartCallback startCallback = this::startSelf;

    /**
     * Last intent handed to startService; startSelf reuses it instead of building a new "go"
     * intent.
     */
    private Intent pendingIntent = null;
    private boolean serviceStarted = false;

    /**
     * Guards against overlapping syncs. It is set in onHandleIntent and cleared only by
     * resetSyncState, so it covers the whole SyncAllTask run up to the handling of the stop
     * intent.
     */
    private boolean syncInProgress = false;

    /**
     * True only while the body of SyncAllTask runs; callers read it through isSyncing.
     */
    private static boolean syncing = false;
    public static ISyncrWiFiService instance = null;
    /**
     * Set by the SyncAllTask constructor, which passes null for a sync of all hosts, and updated
     * to each controller's session during that loop.
     */
    private static HostInfo currentHost = null;
    /**
     * stateLock guards the syncing and syncInProgress flags; syncLock makes SyncAllTask runs take
     * turns, so two of them never run their bodies at once.
     */
    private static final Object stateLock = new Object();
    private static final Object syncLock = new Object();
    
    /**
     * Returned from onBind. Both methods hand back this outer service instance, so in-process
     * clients call its methods directly.
     */
    public class LocalBinder extends Binder implements ConnectionProvider {
        @Override
        public IntentCallback getConnection() throws RemoteException {
            return getService();
        }

        public ISyncrWiFiService getService() {
            return ISyncrWiFiService.this;
        }
    }

    /** Work the controller runs on its own thread (WifiSyncController.startSync). */
    public interface SyncRunnable extends Runnable {
    }

    public ISyncrWiFiService() {
        super("iSyncrWiFi");
    }


    public static HostInfo getCurrentHost() {
        return currentHost;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * Starts the service with the stored pending intent or with a new "go" intent aimed at this
     * class; onHandleIntent returns at once for "go", so this only brings the service up. If
     * startService throws IllegalStateException, which Android does when a background app may not
     * start a service, the intent goes onto the service's own queue instead and the pending intent
     * is dropped.
     */
    private void startSelf() {
        if(!serviceStarted) {
            Intent i = pendingIntent;
            try {
                // start the service unless it was started before
                if( i == null ) {
                    i = new Intent("com.valrezo.iSyncr.go");
                    i.setComponent(new ComponentName(this, ISyncrWiFiService.class));
                }
                startService(i);
                pendingIntent = i;
                serviceStarted = true;
            } catch (IllegalStateException e) {
                if( i != null ) {
                    enqueueIntent(i);
                }
                pendingIntent = null;
                Logger.logException(e);
            }
        }
    }

    /**
     * The intent has no action and a "PrivateMethod" extra of 0, which onHandleIntent maps to
     * resetSyncState. Because it goes through the queue, the reset runs in order after earlier
     * intents.
     */
    private void sendStopIntent() {
        Intent i = new Intent();
        i.putExtra("PrivateMethod", 0);
        enqueueIntent(i);
    }

    /**
     * A null host throws ProtocolException. For a host that is already present, the loop finds the
     * stored key equal to it, and the controller is replaced when isSameHost reports a difference.
     * Removing before putting matters: HashMap.put keeps an existing equal key, so without the
     * remove the map would keep the old HostInfo object as its key.
     */
    private synchronized void registerHost(HostInfo host) throws ProtocolException {
        if(host == null)
            throw new ProtocolException("Invalid HostInfo", 46, 7);

        if (!managers.containsKey(host)) {
            WifiSyncController newManager = new WifiSyncController(host, this);
            managers.put(host, newManager);
        } else {
            HostInfo existingInfo = null;
            for (HostInfo info : managers.keySet()) {
                if (info != null && info.equals(host))
                    existingInfo = info;
            }
            if (existingInfo == null || !existingInfo.isSameHost(host)) {
                managers.remove(host);
                managers.put(host, new WifiSyncController(host, this));
            }
        }
    }

    /**
     * Undoes delayKilling and asks the queue to stop once it is idle, then clears both flags so
     * that the next Sync intent can start. It is reached from the stop intent, from onTimeout, and
     * from a failure to start SyncAllTask.
     */
    private void resetSyncState() {
        Logger.log("Remove delay killing serivce because of syncing");
        removeKillDelay(serviceId);
        stopIfIdle();
        synchronized (stateLock) {
            syncing = false;
            syncInProgress = false;
        }
    }

    /**
     * Registers the host only when it has no controller yet; unlike registerHost, it never
     * replaces an existing controller.
     */
    private void ensureRegistered(HostInfo host) throws ProtocolException {
        WifiSyncController manager = managers.get(host);
        if (manager == null)
            registerHost(host);
    }

    /**
     * Asks every controller to stop its sync threads. Any exception is reported to the user as
     * cancelSyncError instead of being thrown.
     */
    public void cancelSync() {
        try {
            Logger.log("Canceling Sync");

            for (WifiSyncController manager : managers.values())
                manager.stopSyncThreads();

            Thread.yield();
        } catch (Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.cancelSyncError), ex);
        }
    }

    /**
     * Runs the controller's finishSync on a new thread. Failures while setting it up are reported
     * here as messageSyncError; failures inside the task are reported by the task itself.
     */
    public void syncHostWithMessage(HostInfo host, String message) {
        try {
            ensureRegistered(host);
            WifiSyncController manager = managers.get(host);
            ManualSyncTask task = new ManualSyncTask(manager, message);
            Thread t = new Thread(task);
            t.start();
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.messageSyncError), ex);
        }
    }

    /**
     * Runs beginItem(item, messageId) on the host's controller on a new thread; errors in this
     * setup are reported as optionSyncError.
     */
    public void syncHostWithOption(HostInfo host, SyncFile item, int messageId) {

        try {
            SyncNotifier2.configure(false, 1, 1);
            ensureRegistered(host);
            WifiSyncController manager = managers.get(host);
            SyncOptionsTask task = new SyncOptionsTask(manager, messageId, item);
            Thread t = new Thread(task);
            t.start();
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.optionSyncError), ex);
        }
    }

    /**
     * WifiSyncController.startSync runs the discovery task on its own thread, and the task reports
     * the hosts it finds.
     */
    public void discoverHosts() {
        try {
            WifiSyncController.startSync(new HostDiscoveryTask(this), this);
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.discoverHostsError), ex);
        }
    }

    /**
     * Sends the controller's current connection state to listeners on the calling thread.
     */
    public void publishHosts() {
        try {
            ConnectionState localInfo = WifiSyncController.currentState();
            SyncNotifier2.notifyItem(localInfo);
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.publishHostsError), ex);
        }
    }

    /**
     * Runs resetAndSync on the host's controller on a new thread.
     */
    public void syncManagerForHost(HostInfo host) {
        try {
            ensureRegistered(host);
            WifiSyncController manager = managers.get(host);
            ManagerSyncTask task = new ManagerSyncTask(manager);
            Thread t = new Thread(task);
            t.start();
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.managerSyncError), ex);
        }
    }

    /**
     * Queues one item on the host's controller from a new thread.
     */
    public void syncHostWithCallback(HostInfo host, SyncFile item) {
        try {
            ensureRegistered(host);
            WifiSyncController manager = managers.get(host);
            ManagerCallbackTask task = new ManagerCallbackTask(manager, item);
            Thread t = new Thread(task);
            t.start();
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.managerSyncError), ex);
        }
    }

    /**
     * Sets the mode shared by all controllers; SyncAllTask also sets it to Sync before starting
     * controllers.
     */
    public void applySyncMode(WifiSyncController.SyncMode mode) {
        try {
            WifiSyncController.setMode(mode);
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.syncModeError), ex);
        }
    }

    /**
     * Saves the host in settings and registers it, which may replace a changed controller, then
     * sends a Sync intent that carries the host. A null host makes getName throw, and that is
     * reported as hostSyncError.
     */
    public void requestHostSync(HostInfo host) {
        try {
            Logger.log("Sync host called for "+host.getName());
            SyncSettings.addHostInfo(this, host);
            registerHost(host);
            Intent i = new Intent();
            ComponentName cn = new ComponentName(this, ISyncrWiFiService.class);
            i.setAction("com.valrezo.iSyncr.WiFi.Sync");
            i.setComponent(cn);
            // The cast needs HostInfo to be Parcelable; onHandleIntent reads the same "hostInfo"
            // extra back and casts it to HostInfo.
            i.putExtra("hostInfo", (Parcelable) host);
            this.startService(i);
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.hostSyncError), ex);
        }

    }

    /**
     * Schedules one item to the given storage location on the host's controller from a new thread.
     */
    public void syncHostWithModeCallback(HostInfo host, SyncFile item, StorageLocation targetMode) {
        try {
            ensureRegistered(host);
            WifiSyncController manager = managers.get(host);
            ManagerModeCallbackTask task = new ManagerModeCallbackTask(manager, item, targetMode);
            Thread t = new Thread(task);
            t.start();
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.modeSyncError), ex);
        }
    }

    /**
     * Schedules everything to the given storage location on the host's controller from a new
     * thread.
     */
    public void syncHostWithMode(HostInfo host, StorageLocation targetMode) {
        try {
            ensureRegistered(host);
            WifiSyncController manager = managers.get(host);
            ManagerModeTask task = new ManagerModeTask(manager, targetMode);
            Thread t = new Thread(task);
            t.start();
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.modeSyncError), ex);
        }
    }

    /**
     * The latest intent is always stored in pendingIntent and started as a command, so a running
     * service queues it too.
     */
    @Override
    public void onIntent(Intent intent) {
        try {
            SyncNotifier2.notifyVerifying(this, null);
            pendingIntent = intent;
            try {
                startService(intent);
                // On success the pending intent is cleared, so a later startSelf builds a fresh
                // "go" intent. On failure the Throwable is swallowed and pendingIntent keeps this
                // intent, so a later startSelf resends it.
                pendingIntent = null;
                serviceStarted = true;
            } catch (Throwable e) {

            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void addNewHost(HostInfo host) {
        try {
            AddHostTask task = new AddHostTask(this, host);
            Thread t = new Thread(task);
            t.start();
        } catch(Exception ex) {
            SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.addHostError), ex);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Each bind gets a new LocalBinder, and all of them point at this same instance.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false tells Android not to call onRebind when clients bind again later.
        return false;
    }

    /**
     * Publishes the instance for static callers and acquires multicast on a background thread
     * through ThreadRunner; onDestroy releases it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        LogCategories.logSyncJob("Creating sync service");

        ThreadRunner.execute(HostDiscovery::acquireMulticast);
    }

    @Override
    public void onDestroy() {
        // Releases multicast, stops every controller and refreshes the notice. Any exception is
        // ignored, so the flags and the instance are still cleared afterwards.
        super.onDestroy();
        try {
            Logger.log("Destroying iSyncr Sync Service");

            ThreadRunner.executeSafely(HostDiscovery::releaseMulticast);

            for (WifiSyncController manager : managers.values())
                manager.stopSyncThreads();

            refreshNotification();

            Thread.sleep(100);

        } catch (Exception e) {
        }

        syncing = false;
        syncInProgress = false;

        instance = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogCategories.logSyncJob("on task removed, something is shutting us down");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        // FOREGROUND_SERVICE_TYPE_DATA_SYNC exists from API 29, so older devices skip this
        // cleanup.
        if (Build.VERSION.SDK_INT >= 29) {
            if (fgsType == ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) {
                try {
                    Logger.log("DataSync FGS timeout reached, cleaning up and stopping service");
                    cancelSync();
                    for (WifiSyncController manager : managers.values())
                        manager.stopSyncThreads();

                    resetSyncState();
                    refreshNotification();

                    stopSelf(startId);
                } catch (Exception e) {
                    stopSelf(startId);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null and "go" intents only serve to keep or start the service, so there is nothing to do
        // for them.
        if(intent == null || "com.valrezo.iSyncr.go".equals(intent.getAction())) {
            return;
        }

        // Private method 0 is the stop intent from sendStopIntent; other method values are
        // ignored.
        if (intent.hasExtra("PrivateMethod")) {
            int method = intent.getIntExtra("PrivateMethod", 0);

            if (method == 0) {
                resetSyncState();
            }
        } else {
            String action = intent.getAction();
            if(action != null) {
                if("com.valrezo.iSyncr.WiFi.Sync".equals(action)) {
                    LogCategories.logSyncJob("Start sync intent");
                    SyncNotifier2.notifyVerifying(this, null);

                    boolean alreadySyncing;
                    // Checking and setting syncInProgress under one lock lets only the first of
                    // two Sync intents start a task. For example, a second requestHostSync during
                    // a running sync logs "Aborting…" and returns.
                    synchronized (stateLock) {
                        alreadySyncing = syncInProgress;
                        if(!alreadySyncing)
                            syncInProgress = true;
                    }

                    if(alreadySyncing) {
                        Logger.log("Aborting Sync Because One Is In Progress");
                        return;
                    }

                    // Keeps the service alive during the sync; resetSyncState removes this delay
                    // with the same serviceId.
                    delayKilling(serviceId);

                    LogCategories.logSyncJob("Prepare to start syncing");

                    if(SyncSettings.isKsoEnabled(this))
                        keepAwake();

                    try {
                        // A missing extra leaves host null, and SyncAllTask then syncs all stored
                        // hosts instead of one.
                        Parcelable pHost = intent.getParcelableExtra("hostInfo");
                        HostInfo host = null;

                        if (pHost != null) {
                            host = (HostInfo) pHost;
                        }

                        Thread t = new Thread(new SyncAllTask(host));
                        t.start();
                    } catch (Exception ex) {
                        Logger.logException(ex);
                        // No stop intent will follow when the thread fails to start, so the state
                        // is reset here.
                        resetSyncState();
                    }
                }
            }
        }
    }

    @Override
    protected void onCommand(String cpr) {
        if (cpr != null)
            SyncNotifier2.notifyVerifying(this, null);
    }

    @Override
    public void refreshNotification() {
        SyncNotifier.showStartupNotice(this);
    }

    /**
     * Asks the address through WiFiSyncSession.queryInfo for a host name, builds a new HostInfo
     * from it, checks compatibility, saves it as a manual host, registers it and announces it. The
     * category is tested before the error codes; for example, category 5 with errorCode 48 reports
     * cancelled. Codes 47, 48 and 49 map to stop, pause and empty. Any other ProtocolException
     * sends no notice, while any other exception reports empty.
     */
    public class AddHostTask implements Runnable {
        ISyncrWiFiService service;
        HostInfo host;

        public AddHostTask(ISyncrWiFiService svc, HostInfo hostInfo) {
            service = svc;
            host = hostInfo;
        }

        @Override
        public void run() {
            try {
                String hostName = WiFiSyncSession.queryInfo(service, host);
                HostInfo newHost = new HostInfo(hostName);

                newHost.checkCompatibility(service);

                SyncSettings.addManualHost(service, newHost);

                registerHost(newHost);
                SyncNotifier2.notifyUserItem(newHost);
            } catch (ProtocolException ist) {
                if (ist.category == 5) {
                    SyncNotifier2.notifyCancelled();
                } else if (ist.errorCode == 47) {
                    SyncNotifier2.notifyStopRequested();
                } else if (ist.errorCode == 48) {
                    SyncNotifier2.notifyPaused();
                } else if (ist.errorCode == 49) {
                    SyncNotifier2.notifyEmpty();
                }
            } catch (Exception ex) {
                SyncNotifier2.notifyEmpty();
            }
        }
    }

    /**
     * Polls the discovered hosts every 500 ms until some appear or at least timeoutMs has passed
     * since ti, which is about 120 polls at most. An exception yields an empty list, so
     * notifyItems always runs.
     */
    public class HostDiscoveryTask implements SyncRunnable {
        ISyncrWiFiService service;

        public HostDiscoveryTask(ISyncrWiFiService svc) {
            service = svc;
        }

        @Override
        public void run() {
            List<HostInfo> computers;

            try {
                long ti = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
                while (true) {
                    computers = HostDiscovery.getDiscoveredHosts();

                    if (computers.size() > 0)
                        break;

                    Thread.sleep(500);

                    // to is the time in ms since polling began, taken from the same UTC clock as
                    // ti.
                    long to = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() - ti;

                    if (to >= timeoutMs)
                        break;
                }
            } catch (Exception Ex) {
                computers = new ArrayList<>();
            }

            // report the hosts that were found
            SyncNotifier2.notifyItems(computers);
        }
    }

    /**
     * This and the following task classes each wrap one controller call. ProtocolException goes to
     * notifyStatusChange, and any other exception goes to notifyException with the task's own
     * string.
     */
    class ManualSyncTask implements Runnable {
        public volatile String message = null;
        public WifiSyncController manager;

        public ManualSyncTask(WifiSyncController syncManager, String messageCode) {
            manager = syncManager;
            message = messageCode;
        }

        @Override
        public void run() {
            try {
                // Only finishSync is called here; the message is not passed to it.
                manager.finishSync();
            } catch (ProtocolException ist) {
                SyncNotifier2.notifyStatusChange(ISyncrWiFiService.this, ist);
            } catch (Exception ex) {
                SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.finishSyncError), ex);
            }
        }
    }

    class SyncOptionsTask implements Runnable {
        public volatile int option = 1;
        public volatile SyncFile callback = null;
        public WifiSyncController manager;

        public SyncOptionsTask(WifiSyncController syncManager, int syncOption, SyncFile syncCallback) {
            manager = syncManager;
            option = syncOption;
            callback = syncCallback;
        }

        @Override
        public void run() {
            try {

                // Starts the given item using the option passed in from syncHostWithOption's
                // messageId.
                manager.beginItem(callback, option);

            } catch (ProtocolException ist) {
                SyncNotifier2.notifyStatusChange(ISyncrWiFiService.this, ist);
            } catch (Exception ex) {
                SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.beginItemError), ex);
            }
        }
    }

    class ManagerSyncTask implements Runnable {
        public WifiSyncController manager;

        public ManagerSyncTask(WifiSyncController syncManager) {
            manager = syncManager;
        }

        @Override
        public void run() {
            try {

                manager.resetAndSync();

            } catch (ProtocolException ist) {
                SyncNotifier2.notifyStatusChange(ISyncrWiFiService.this, ist);
            } catch (Exception ex) {
                SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.syncTaskError), ex);
            }
        }
    }

    class ManagerCallbackTask implements Runnable {
        public volatile SyncFile callback;
        public WifiSyncController manager;

        public ManagerCallbackTask(WifiSyncController syncManager, SyncFile syncCallback) {
            manager = syncManager;
            callback = syncCallback;
        }

        @Override
        public void run() {
            try {
                manager.queueItem(callback);
            } catch (ProtocolException ist) {
                SyncNotifier2.notifyStatusChange(ISyncrWiFiService.this, ist);
            } catch (Exception ex) {
                SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.syncTaskError), ex);
            }
        }
    }

    class ManagerModeCallbackTask implements Runnable {
        public volatile StorageLocation mode = StorageLocation.Default;
        public volatile SyncFile callback = null;
        public WifiSyncController manager;

        public ManagerModeCallbackTask(WifiSyncController syncManager, SyncFile syncCallback, StorageLocation syncMode) {
            manager = syncManager;
            callback = syncCallback;
            mode = syncMode;
        }

        @Override
        public void run() {
            try {
                manager.scheduleItem(callback, mode);
            } catch (ProtocolException ist) {
                SyncNotifier2.notifyStatusChange(ISyncrWiFiService.this, ist);
            } catch (Exception ex) {
                SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.syncTaskError), ex);
            }
        }
    }

    class ManagerModeTask implements Runnable {
        public volatile StorageLocation mode = StorageLocation.Default;
        public WifiSyncController manager;

        public ManagerModeTask(WifiSyncController syncManager, StorageLocation syncMode) {
            manager = syncManager;
            mode = syncMode;
        }

        @Override
        public void run() {
            try {
                manager.scheduleAll(mode);
            } catch (ProtocolException ist) {
                SyncNotifier2.notifyStatusChange(ISyncrWiFiService.this, ist);
            } catch (Exception ex) {
                SyncNotifier2.notifyException(ResourceStrings.get(StringResIds.syncTaskError), ex);
            }
        }
    }

    /**
     * The constructor runs on the thread that creates the task, so currentHost is set before the
     * new thread starts.
     */
    private class SyncAllTask implements Runnable {
        private HostInfo host;

        public SyncAllTask(HostInfo hostObject) {
            host = hostObject;
            currentHost = hostObject;
        }

        @Override
        public void run() {
            try {
                // Holding syncLock makes SyncAllTask runs take turns, and the wake locks are held
                // for the whole body and released in the inner finally.
                synchronized (syncLock) {
                    WakeLockManager locks = new WakeLockManager();
                    locks.acquireLocks(ISyncrWiFiService.this);

                    try {
                        try {
                            synchronized (stateLock) {
                                syncing = true;
                            }

                            LogCategories.logSyncJob("Searching for available hosts");
                            // Starts a host search with the "syncr" argument before the Wi-Fi
                            // check, so it runs even when Wi-Fi turns out to be off.
                            new HostSearch(ISyncrWiFiService.this, "syncr").start();

                            SyncNotifier2.notifyVerifying(ISyncrWiFiService.this, null);

                            WifiManager wf = (WifiManager) ISyncrApp.appContext.getSystemService(Context.WIFI_SERVICE);
                            boolean okToProceed = true;

                            // A null WifiManager skips this check, and the sync then goes ahead.
                            if (!ActivityResults.isNull(wf)) {
                                // Wi-Fi counts as off when it is disabled or has no SSID. The
                                // status saves the wifiOff text followed by the current date and
                                // time, and the finally blocks still run.
                                if (!wf.isWifiEnabled() || wf.getConnectionInfo().getSSID() == null) {
                                    String err = ResourceStrings.get(StringResIds.wifiOffStatus) + " " + DateFormat.getDateTimeInstance().format(new Date());
                                    SyncSettings.setSyncStatus(ISyncrWiFiService.this, err);
                                    okToProceed = false;
                                    Logger.log("Not running service while WiFi is turned off");
                                }
                            }

                            if (okToProceed) {
                                if (host != null) {
                                    // asked to sync a specific computer
                                    Logger.log("Start a specific computer sync!");
                                    // Uses registerHost instead of ensureRegistered, so a host
                                    // whose details changed gets a fresh controller before its
                                    // thread starts.
                                    registerHost(host);
                                    WifiSyncController manager = managers.get(host);
                                    Thread.yield();
                                    manager.startSyncThread();
                                } else {
                                    LogCategories.logSyncJob("sync all found hosts");
                                    // load host list
                                    List<HostInfo> list = SyncSettings.getHostList(ISyncrWiFiService.this);
                                    List<HostInfo> searchList = null;
                                    okToProceed = true;

                                    // With no stored hosts, searchList stays null, and the
                                    // okToProceed check below keeps it from being read.
                                    if (list.size() == 0) {
                                        Logger.log("Aborting sync because of no stored hosts");
                                        okToProceed = false;
                                    } else
                                        searchList = HostDiscovery.getDiscoveredHosts();


                                    if (okToProceed) {
                                        // Retries discovery after 10 s and then after another 60
                                        // s, so in the worst case the task sleeps 70 s before it
                                        // finds no hosts.
                                        if (searchList.size() == 0) {
                                            LogCategories.logSyncJob("no hosts found");
                                            Thread.sleep(10000);
                                            searchList = HostDiscovery.getDiscoveredHosts();
                                            if (searchList.size() == 0) {
                                                LogCategories.logSyncJob("still no hosts found");
                                                Thread.sleep(60000);
                                                searchList = HostDiscovery.getDiscoveredHosts();
                                            }
                                        }

                                        final ArrayList<HostInfo> syncList = new ArrayList<>();
                                        if (searchList.size() > 0) {
                                            // Keeps the stored order but takes the discovered
                                            // object found through equality. For example, stored
                                            // [A, B, C] and discovered [C, A] give [A, C], each
                                            // being the discovered copy.
                                            for (HostInfo s : list) {
                                                if (searchList.contains(s))
                                                    syncList.add(searchList.get(searchList.indexOf(s)));
                                            }
                                        }

                                        Logger.log("Found " + syncList.size() + " hosts to sync with");
                                        if (syncList.size() == 0) {
                                            String statusText = ResourceStrings.get(StringResIds.noHostsStatus) + " " + DateFormat.getDateTimeInstance().format(new Date());
                                            SyncSettings.setSyncStatus(ISyncrWiFiService.this, statusText);
                                            LogCategories.logSyncJob(statusText);
                                        } else {
                                            // Registering the discovered copies may replace
                                            // controllers whose stored key differs by isSameHost.
                                            for (HostInfo info : syncList)
                                                registerHost(info);

                                            WifiSyncController.setMode(WifiSyncController.SyncMode.Sync);

                                            // Iterates every controller in managers, including
                                            // ones registered earlier for hosts that are not in
                                            // syncList.
                                            Collection<WifiSyncController> list2 = managers.values();

                                            if (list2.size() == 0)
                                                Logger.log("No sync managers?");

                                            for (WifiSyncController manager : list2) {
                                                try {
                                                    Logger.log("Trying to sync a manager");
                                                    currentHost = manager.session;
                                                    Thread.yield();
                                                    manager.startSyncThread();
                                                } catch (Exception ex) {
                                                    Logger.logException(ex);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        } finally {
                            // Clears syncing and shows the notices on every outcome;
                            // syncInProgress stays set until the stop intent is handled.
                            synchronized (stateLock) {
                                syncing = false;
                            }
                            SyncNotifier.showStartupNotice(ISyncrWiFiService.this);
                            SyncNotifier2.notifySyncFinished(ISyncrWiFiService.this);
                        }
                    } finally {
                        locks.releaseLocks();
                    }
                }
            } finally {
                // Runs even if acquiring the wake locks throws, so the stop intent always follows
                // and syncInProgress is cleared through the queue.
                sendStopIntent();
                MediaInfoService.requestUpdate(false);
            }
        }
    }
}
