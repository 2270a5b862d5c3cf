/*
 * Finds sync hosts on the local network by two routes: a background thread that listens on a
 * multicast group for announcement packets and sends a probe to a reply group after each quiet
 * interval, and, where the device supports it, Android NSD (DNS-SD) discovery that resolves
 * matching services one at a time. Listeners are reference-counted in a static map; the first
 * active listener takes a Wi-Fi multicast lock and starts both scanners, and removing the last one
 * stops them and releases the lock. Each found host goes through addDiscoveredHost, which merges
 * it into the shared static host list and, when something changed, probes every known host and
 * calls each listener with the ones that answer. The static `lock` guards listener and lock-count
 * state, scanLock serializes host-list updates and probing, and listLock guards the NSD resolve
 * queue.
 */
package app.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.WiFi.WiFiSyncSession;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ThreadRunner;

import app.velvetec.AddressUtils;
import app.velvetec.DeviceCapabilities;
import app.velvetec.LockGuard;
import app.velvetec.LogCategories;
import app.settings.AnalyticsEvents;
import app.settings.SyncSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class HostDiscovery {
    /**
     * Created on demand by ensureInstance; every caller of ensureInstance here holds `lock`.
     */
    private static HostDiscovery instance = null;
    /**
     * Created and acquired once when lockCount goes from 0 to 1; released and set back to null
     * when the count returns to 0.
     */
    private static WifiManager.MulticastLock multicastLock = null;
    /**
     * Number of outstanding acquireMulticast calls; releaseMulticast clamps it at zero.
     */
    private static int lockCount = 0;
    /**
     * Maps each listener to how many times it was added, so a listener added twice must be removed
     * twice. ConcurrentHashMap's weakly consistent keySet lets callbacks iterate while the map
     * changes without ConcurrentModificationException.
     */
    private static Map<HostListener, Integer> listeners = new ConcurrentHashMap<>();
    /**
     * Set when a new listener is added, so the next found host produces a callback even if the
     * host list did not change.
     */
    private static boolean listenersChanged = false;
    /**
     * Must be reentrant: addListener calls acquireMulticast and removeListener calls
     * releaseMulticast while already holding it.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Hosts seen via multicast packets or NSD resolution; updated under scanLock.
     */
    private static List<HostInfo> hosts = new ArrayList<>();
    private static final Object listLock = new Object();
    private static final Object scanLock = new Object();

    /**
     * Names equal to this are treated as this device and skipped; onServiceRegistered overwrites
     * it with the name NSD actually registered.
     */
    public String serviceName = "iSyncrClient";
    /**
     * Passed to discoverServices and compared exactly, trailing dot included, with each found
     * service's type.
     */
    private String serviceType = "_iSyncr._tcp.";
    private HostScanner scanner = null;
    /**
     * Listener count at the last callback; a different count forces a new callback.
     */
    private int lastListenerCount = 0;
    private NsdServiceInfo resolvedInfo;
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.RegistrationListener registrationListener;
    private NsdManager.ResolveListener resolveListener;
    private NsdManager nsdManager;
    /**
     * FIFO resolve queue: the head is the service being resolved, and each resolve callback
     * removes it and starts the next.
     */
    private List<NsdServiceInfo> pendingServices = new ArrayList<>();

    private HostDiscovery() {}

    public interface HostListener {
        void onHostsChanged(List<HostInfo> hosts);
    }

    /**
     * Every call increments lockCount, even if creating the lock or starting the scanner fails
     * (failures are only logged), so each call still needs exactly one releaseMulticast.
     */
    public static void acquireMulticast() {
        try (LockGuard guard = new LockGuard(lock)) {
            if (lockCount == 0) {
                try {
                    if (multicastLock == null) {
                        WifiManager wm = (WifiManager) ISyncrApp.appContext.getSystemService(Context.WIFI_SERVICE);
                        if (wm != null) {
                            multicastLock = wm.createMulticastLock("iSyncrWifi");
                            if (multicastLock != null) {
                                // With reference counting each acquire needs its own release; this
                                // lock object is acquired once and released once in
                                // releaseMulticast.
                                multicastLock.setReferenceCounted(true);
                                multicastLock.acquire();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                try {
                    ensureInstance().startScanner();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            lockCount++;
        }
    }

    /**
     * Example: after two acquires, the first release takes the count 2 to 1 and does nothing more;
     * the second takes it to 0, stops the scanners and releases the lock. A release with no
     * outstanding acquire clamps to 0 and still runs the stop path, whose exceptions are logged.
     */
    public static void releaseMulticast() {
        try (LockGuard guard = new LockGuard(lock)) {
            lockCount--;
            if (lockCount < 0) {
                lockCount = 0;
            }
            if (lockCount == 0) {
                try {
                    ensureInstance().stopScanner();
                } catch (Exception e) {
                    Logger.logException(e);
                }
                try {
                    if (multicastLock != null) {
                        multicastLock.release();
                        multicastLock = null;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Runs on the scanner thread for each datagram. The text is lowercased with Locale.US before
     * the prefix checks so device locale rules cannot alter the comparison, while HostInfo is
     * built from the original text.
     */
    private void handlePacket(byte[] data, int offset, int length) {
        synchronized (scanLock) {
            try {
                String serviceList = PacketReader.readString(data, offset, length);
                String serviceListLower = serviceList.toLowerCase(Locale.US);
                if (serviceListLower.startsWith(HostInfo.WIFI_PREFIX) || serviceListLower.startsWith(HostInfo.MAC_WIFI_PREFIX) || serviceListLower.startsWith(HostInfo.MUSIC_MAC_WIFI_PREFIX)) {
                    HostInfo newInfo = new HostInfo(serviceList);
                    addDiscoveredHost(newInfo, false);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Runs on ThreadRunner so the caller does not wait. Under `lock`, getDiscoveredHosts is called
     * once per listener, so each listener costs a full probe of every known host.
     */
    public static void notifyListeners() {
        ThreadRunner.execute(() -> {
            try (LockGuard guard = new LockGuard(lock)) {
                for (HostListener listener : listeners.keySet()) {
                    try {
                        listener.onHostsChanged(getDiscoveredHosts());
                    } catch (InterruptedException e) {
                        Logger.logException(e);
                    }
                }
            }
        });
    }

    /**
     * Candidates are getKnownHosts(), which already holds the found hosts, plus the found hosts
     * once more, so a found host can be queried twice. Only replies whose lowercased text starts
     * with the expected prefix are kept, once each by HostInfo equality. ProtocolException is
     * dropped without logging; other failures are logged and the host is skipped.
     */
    private List<HostInfo> collectHosts() {
        synchronized (scanLock) {
            List<HostInfo> knownHosts = getKnownHosts();
            knownHosts.addAll(hosts);

            List<HostInfo> availableHosts = new ArrayList<>();
            for (HostInfo h : knownHosts) {
                try {
                    String streamedHosts = WiFiSyncSession.queryInfo(ISyncrApp.appContext, h);
                    String streamedHosts2Lower = streamedHosts.toLowerCase(Locale.US);
                    if (streamedHosts2Lower.startsWith("isyncr") && !availableHosts.contains(new HostInfo(streamedHosts))) {
                        availableHosts.add(new HostInfo(streamedHosts));
                    }
                } catch (ProtocolException ignored) {
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            return availableHosts;
        }
    }

    /**
     * Order is found hosts, then the manual list, then the saved list; contains() uses HostInfo
     * equality, so the first copy of a host wins.
     */
    private List<HostInfo> getKnownHosts() {
        List<HostInfo> knownHosts = new ArrayList<>(hosts);

        List<HostInfo> storedHosts = SyncSettings.getManualHostList(ISyncrApp.appContext);
        for (HostInfo host : storedHosts) {
            if (!knownHosts.contains(host)) {
                knownHosts.add(host);
            }
        }

        storedHosts = SyncSettings.getHostList(ISyncrApp.appContext);
        for (HostInfo host : storedHosts) {
            if (!knownHosts.contains(host)) {
                knownHosts.add(host);
            }
        }

        return knownHosts;
    }

    /**
     * The three NSD listeners must exist before startDiscovery, which passes discoveryListener,
     * and before any found service is resolved with resolveListener.
     */
    private void startScanner() {
        LogCategories.log("Starting Host Scanner");
        scanner = new HostScanner();
        scanner.start();
        if (DeviceCapabilities.supportsNsd()) {
            nsdManager = (NsdManager) ISyncrApp.appContext.getSystemService(Context.NSD_SERVICE);
            createDiscoveryListener();
            createRegistrationListener();
            createResolveListener();
            startDiscovery();
        }
    }

    /**
     * stopRunning clears the loop flag and interrupt cuts short the thread's 2 s pause; a receive
     * in progress returns only at its socket timeout, up to 11 s later.
     */
    private void stopScanner() {
        LogCategories.log("Stopping Host Scanner");
        scanner.stopRunning();
        scanner.interrupt();
        scanner = null;
        if (DeviceCapabilities.supportsNsd()) {
            stopDiscovery();
        }
    }

    /**
     * Example: adding A twice gives {A:2} with one acquireMulticast call; only the first add
     * acquires and sets listenersChanged.
     */
    public static void addListener(HostListener listener) {
        try (LockGuard guard = new LockGuard(lock)) {
            if (listeners.containsKey(listener)) {
                Integer counter = listeners.get(listener);
                counter++;
                listeners.remove(listener);
                listeners.put(listener, counter);
            } else {
                listeners.put(listener, 1);
                acquireMulticast();
                listenersChanged = true;
            }
        }
    }

    /**
     * Holds `lock` for the whole probe, so listener and multicast calls wait until every known
     * host has answered or failed.
     */
    public static List<HostInfo> getDiscoveredHosts() throws InterruptedException {
        try (LockGuard guard = new LockGuard(lock)) {
            return ensureInstance().collectHosts();
        }
    }

    private static HostDiscovery ensureInstance() {
        if (instance == null) {
            instance = new HostDiscovery();
        }
        return instance;
    }

    /**
     * Runs on the scanner thread or an NSD callback thread, and listeners are called synchronously
     * on that thread. An analytics event for the source is sent on every call, changed or not.
     */
    private void addDiscoveredHost(HostInfo newHost, boolean isZeroConf) {
        synchronized (scanLock) {
            boolean changed = true;
            // contains and indexOf use HostInfo equality, while isSameHost decides whether the
            // stored entry differs; a replaced entry moves to the end of the list.
            if (hosts.contains(newHost)) {
                HostInfo oldHost = hosts.get(hosts.indexOf(newHost));
                changed = !oldHost.isSameHost(newHost);
                if (changed) {
                    hosts.remove(newHost); // make sure to clear out old
                    hosts.add(newHost);
                }
            } else {
                hosts.add(newHost);
            }

            if (isZeroConf) {
                AnalyticsEvents.sendFoundViaZfEvents();
            } else {
                AnalyticsEvents.sendFoundViaHbEvents();
            }

            // Example: one listener, an unchanged host, the same listener count as last time and
            // the flag clear gives no callback; adding a second listener changes the count and
            // forces one.
            if (listeners.size() > 0 && (changed || lastListenerCount != listeners.size() || listenersChanged)) {
                lastListenerCount = listeners.size();
                listenersChanged = false;
                List<HostInfo> callbackHosts;
                if (ISyncrApp.appContext != null) {
                    // collectHosts probes every known host while scanLock is held, so packet
                    // handling on the scanner thread waits until it finishes.
                    callbackHosts = new ArrayList<>(collectHosts());
                } else {
                    callbackHosts = new ArrayList<>(hosts);
                }
                for (HostListener listener : listeners.keySet()) {
                    listener.onHostsChanged(callbackHosts);
                }
            }
        }
    }

    // Removes the listener once a short delay has passed.
    public static void addListenerDelayed(final HostListener listener) {
        // Polls every 400 ms until ts.elapsedSeconds() reaches 6. An interrupt does not end the wait
        // early.
        Thread delayedRemovalThread = new Thread(() -> {
            LogSink ts = new LogSink();
            while (ts.elapsedSeconds() < 6) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }
            // Removes one count, pairing with a single addListener call.
            removeListener(listener);
        });
        delayedRemovalThread.start();
    }

    /**
     * Unknown listeners are ignored. Example: {A:2} becomes {A:1}; the next call removes A and
     * calls releaseMulticast once.
     */
    public static void removeListener(HostListener listener) {
        try (LockGuard guard = new LockGuard(lock)) {
            if (listeners.containsKey(listener)) {
                Integer counter = listeners.get(listener);
                counter--;
                if (counter <= 0) {
                    listeners.remove(listener);
                    releaseMulticast();
                } else {
                    listeners.remove(listener);
                    listeners.put(listener, counter);
                }
            }
        }
    }

    /**
     * NsdManager rejects a listener it has not registered; the catch keeps a stop after a failed
     * or missing start from throwing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void stopDiscovery() {
        if (nsdManager != null) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Throwable t) { }
        }
    }

    /**
     * Needs nsdManager and discoveryListener from startScanner; a DiscoveryListener cannot be
     * reused while active, and each startScanner builds a new one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startDiscovery() {
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void createDiscoveryListener() {
        discoveryListener = new NsdManager.DiscoveryListener() { //  Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType) {
                LogCategories.log("Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                LogCategories.log("Service discovery success " + service);
                // A found service may carry no address yet; the address is only logged when
                // present.
                Inet4Address host = (Inet4Address) service.getHost();
                if (host != null) {
                    String hostAddress = host.getHostAddress();
                    LogCategories.log("Address = " + hostAddress);
                }
                // Only services of the exact type, not named like this device, and whose name
                // holds the desktop marker are queued for resolution.
                if (!service.getServiceType().equals(serviceType)) {
                    LogCategories.log("Unknown Service Type: " + service.getServiceType());
                } else if (service.getServiceName().equals(serviceName)) {
                    LogCategories.log("Same machine: " + serviceName);
                } else if (service.getServiceName().contains("iSyncrDesktop")) {
                    LogCategories.log("Asstempting to resolve with mResolve " + resolveListener);

                    // A ResolveListener handles one request at a time, so a resolve starts here
                    // only when the queue goes from empty to one item; later items are started
                    // from the resolve callbacks.
                    synchronized (listLock) {
                        pendingServices.add(service);
                        if (pendingServices.size() == 1) {
                            nsdManager.resolveService(service, resolveListener);
                        }
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                LogCategories.log("service lost " + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                LogCategories.log("Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                LogCategories.log("Discovery failed: Error code:" + errorCode);
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (Throwable t) {
                    // ignored
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                LogCategories.log("Discovery failed: Error code:" + errorCode);
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (Throwable t) {
                    // ignored
                }
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void createRegistrationListener() {
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo NsdServiceInfo) {
                LogCategories.log("Service resolved " + NsdServiceInfo);
                // NSD may rename a service to avoid a name clash, so the registered name replaces
                // serviceName for the own-device checks.
                serviceName = NsdServiceInfo.getServiceName();
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                LogCategories.log("Registration failed");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                LogCategories.log("UnRegistration success");
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                LogCategories.log("UnRegistration failed");
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void createResolveListener() {
        resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                LogCategories.log("Resolve failed" + errorCode);
                synchronized (listLock) {
                    pendingServices.remove(0);
                    if (pendingServices.size() > 0) {
                        NsdServiceInfo nextService = pendingServices.get(0);
                        nsdManager.resolveService(nextService, resolveListener);
                    }
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                synchronized (listLock) {
                    // The head is removed and the next resolve started before this result is
                    // handled, so the queue keeps moving even on the early return below.
                    pendingServices.remove(0);
                    if (pendingServices.size() > 0) {
                        NsdServiceInfo nextService = pendingServices.get(0);
                        nsdManager.resolveService(nextService, resolveListener);
                    }
                }
                LogCategories.log("Resolve Succeeded. " + serviceInfo);

                // A service carrying this device's own name is ignored.
                if (serviceInfo.getServiceName().equals(serviceName)) {
                    LogCategories.log("Same IP.");
                    return;
                }
                resolvedInfo = serviceInfo;
                InetAddress ia = serviceInfo.getHost();
                String hostname = ia.getHostAddress();
                int port = serviceInfo.getPort();

                // When the address needs a lookup, getCanonicalHostName does a blocking reverse
                // lookup on this callback thread; if that also fails validation, addresses are
                // taken from the service name instead.
                if (AddressUtils.needsLookup(hostname)) {
                    hostname = ia.getCanonicalHostName();

                    if (AddressUtils.isValidAddress(hostname)) {
                        HostInfo newInfo = new HostInfo(hostname, String.valueOf(port));
                        addDiscoveredHost(newInfo, true);
                        LogCategories.log("alerted new host = " + hostname);
                    } else {
                        String serviceName = serviceInfo.getServiceName();
                        serviceName = serviceName.replace("iSyncrDesktop", "").replace("-", ".");
                        String[] fixedNames = serviceName.split(",");

                        List<String> goodNames = new ArrayList<>();
                        for (String s : fixedNames) {
                            if (!s.equals("")) {
                                goodNames.add(s);
                            }
                        }

                        // Zero entries add nothing; two or more are each added without validation.
                        if (goodNames.size() != 1) {
                            for (String s : goodNames) {
                                HostInfo newInfo = new HostInfo(s, String.valueOf(port));
                                addDiscoveredHost(newInfo, true);
                                LogCategories.log("alerted new host = " + s);
                            }
                        } else {
                            hostname = goodNames.get(0);
                            if (AddressUtils.isValidAddress(hostname)) {
                                HostInfo newInfo = new HostInfo(hostname, String.valueOf(port));
                                addDiscoveredHost(newInfo, true);
                                LogCategories.log("alerted new host = " + hostname);
                            } else {
                                // A single entry that fails validation is still added after
                                // logging.
                                LogCategories.log("Failed to resolve " + serviceInfo.getHost().getHostName());
                                HostInfo newInfo = new HostInfo(hostname, String.valueOf(port));
                                addDiscoveredHost(newInfo, true);
                                LogCategories.log("alerted new host = " + hostname);
                            }
                        }
                    }
                } else {
                    // An address that needs no lookup is used as is.
                    HostInfo newInfo = new HostInfo(hostname, String.valueOf(port));
                    addDiscoveredHost(newInfo, true);
                    LogCategories.log("alerted new host = " + hostname);
                }
            }
        };
    }

    /**
     * Each outer pass opens a listening socket and a probe socket, receives until stopped or an
     * error occurs, then pauses 2 s and reopens.
     */
    class HostScanner extends Thread {
        // Settings, so that runs and tests can point discovery at another group or port.
        private final String multicastGroup = SyncSettings.getPrefs().getString("discoveryGroup", "224.5.6.73");
        private final int port = SyncSettings.getPrefs().getInt("discoveryPort", 2718);
        private final String replyGroup = SyncSettings.getPrefs().getString("discoveryReplyGroup", "224.5.6.74");
        // The network interface discovery runs on (e.g. "lo" for runs on one machine); unset, the system's.
        private final String networkInterface = SyncSettings.getPrefs().getString("discoveryInterface", System.getProperty("app.discovery.interface"));
        /**
         * Multicast hop limit for outgoing probes.
         */
        private final int ttl = 32;

        /**
         * Starts at 1000 ms and doubles after each receive timeout while no host is known, capped
         * at 11000: 1000, 2000, 4000, 8000, 11000. setSoTimeout is only called on new sockets, so
         * a new value takes effect after the next reopen.
         */
        private int timeout = 1000;
        /**
         * Read by the scanner thread and written by stopScanner's thread; volatile plus the lock
         * makes the change visible to the loop.
         */
        private volatile boolean keepRunning;
        private final Object lock = new Object();

        public HostScanner() {
            synchronized(lock) {
                LogCategories.log("Setting keepRunning = true");
                keepRunning = true;
            }
        }

        public boolean isKeepRunning() {
            synchronized (lock) {
                return keepRunning;
            }
        }

        public void stopRunning() {
            synchronized (lock) {
                LogCategories.log("Setting keepRunning = false");
                keepRunning = false;
            }
        }

        @Override
        public void run() {
            try {
                while (isKeepRunning()) {
                    // Bound to the discovery port and closed by try-with-resources on every exit
                    // from the pass.
                    try (MulticastSocket socket = new MulticastSocket(port)) {
                        socket.setReuseAddress(true);
                        // The argument is a disable flag, so false leaves loopback on and packets
                        // from this machine can be received, as runs on "lo" need.
                        socket.setLoopbackMode(false);
                        socket.setSoTimeout(timeout);
                        if (networkInterface != null)
                            socket.setNetworkInterface(NetworkInterface.getByName(networkInterface));
                        socket.joinGroup(InetAddress.getByName(multicastGroup));

                        byte[] data = new byte[1024];
                        byte[] replyData = "iSyncr WiFi".getBytes();
                        // The probe goes to the reply group on the same port the listener uses.
                        DatagramPacket packet = new DatagramPacket(replyData, replyData.length, InetAddress.getByName(replyGroup), port);

                        // Bound to an ephemeral port; it is outside the try-with-resources, so the
                        // finally below closes it.
                        MulticastSocket responseSocket = new MulticastSocket();
                        responseSocket.setReuseAddress(true);
                        responseSocket.setLoopbackMode(false);
                        responseSocket.setBroadcast(true);
                        responseSocket.setSoTimeout(timeout);
                        responseSocket.setTimeToLive(ttl);
                        if (networkInterface != null)
                            responseSocket.setNetworkInterface(NetworkInterface.getByName(networkInterface));

                        try {
                            while (isKeepRunning()) {
                                try {
                                    DatagramPacket p = new DatagramPacket(data, data.length);
                                    // Blocks up to the socket timeout. The buffer is reused, which
                                    // works because handlePacket finishes before the next receive;
                                    // datagrams over 1024 bytes are truncated.
                                    socket.receive(p);
                                    handlePacket(p.getData(), p.getOffset(), p.getLength());
                                } catch (SocketTimeoutException e) {
                                    // resend packet
                                    if (hosts.size() == 0) {
                                        timeout = Math.min(11000, timeout * 2);
                                    }
                                    if (isKeepRunning() && !responseSocket.isClosed()) {
                                        // Probes go out only after a receive times out, so while
                                        // announcements keep arriving no probe is sent.
                                        responseSocket.send(packet);
                                    }
                                } catch (IOException e) {
                                    // next time then
                                    if (isKeepRunning() && !responseSocket.isClosed()) {
                                        // Other receive errors also trigger a probe, and the inner
                                        // loop continues.
                                        responseSocket.send(packet);
                                    }
                                }
                            }
                        } finally {
                            responseSocket.close();
                            LogCategories.log(String.format("Exiting HostScanner try block. keepRunning = %s", isKeepRunning() ? "true" : "false"));
                        }
                    } catch (Exception e) {
                        // retried after a pause
                    }
                    try {
                        // Pause before reopening; the interrupt from stopScanner ends it early and
                        // the loop condition then sees the cleared flag.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        LogCategories.log("Interrupted.");
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
