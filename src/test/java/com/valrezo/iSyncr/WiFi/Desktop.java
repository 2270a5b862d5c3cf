/*
 * Builds the fixture every WiFi test shares: a temporary desktop library served by a separate Java
 * process, and the phone's WiFi service run under Robolectric. The constructor fills the folder,
 * points the app's storage grant and discovery settings at fresh values, then starts the process
 * and reads the port it prints. startService must run before addHost, scheduleRoad or syncNow.
 * Until it has run, await drops the intents it collects instead of passing them to the service.
 * await is the one pump every wait goes through: it idles the main looper and replays each
 * started-service intent into the controller. Screen collects the service's callbacks, and the
 * tests read its fields to tell when a step has finished.
 */
package com.valrezo.iSyncr.WiFi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.valrezo.iSyncr.SyncFolderFixture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.library.ConnectionState;
import app.library.HostDiscovery;
import app.library.HostInfo;
import app.library.StorageLocation;
import app.library.SyncAction;
import app.library.SyncFile;
import app.library.SyncNotifier2;
import app.library.SyncTask;
import app.settings.StoragePrefs;
import app.settings.SyncManager;
import app.settings.SyncSettings;
import listener.ItemMapListener;
import listener.ProgressListener;
import listener.ServiceStateListener;
import listener.TrackListListener;
import listener.TrackListResult;

/**
 * The WiFi tests' desktop and phone: the desktop stand-in (stubs/desktop/DesktopStandIn.java, run
 * as its own program on a free loopback port) serving a temp folder of tracks and playlists, and
 * the phone's ISyncrWiFiService with a screen that records what SyncNotifier2 posts. Robolectric
 * plays the system: it hands the intents the app starts to the service.
 */
public class Desktop implements AutoCloseable {
    /**
     * Passed to the desktop process as --pin and saved for the host in addHost, so both sides use
     * the same value.
     */
    public static final String PIN = "1234";

    public final File folder;
    public final int port;
    public final File syncRoot;
    /**
     * Created with each Desktop, so its lists and counters start empty. It records nothing until
     * startService registers it with SyncNotifier2.
     */
    public final Screen screen = new Screen();
    /**
     * controller and service stay null until startService. While controller is null, await
     * discards the intents it drains and close skips destroying the service.
     */
    public ServiceController<ISyncrWiFiService> controller;
    public ISyncrWiFiService service;
    private final Process process;
    /**
     * Raised before each delivered intent, so startCommand gets the ids 1, 2, 3 and so on.
     */
    private int startId = 0;

    /** A desktop with two albums, art for the first, and the playlists Road (3 tracks) and Home (1). */
    public Desktop(File folder) throws Exception {
        this(folder, true);
    }

    /** As above; with granted false the user has not yet answered the app's "Sync folder access" prompt. */
    public Desktop(File folder, boolean granted) throws Exception {
        this.folder = folder;
        // posted is static and outlives earlier tests, so it is emptied here; a test then sees
        // only notifications posted after its Desktop was built.
        NotificationLog.posted.clear();
        // The grant below needs this folder's path relative to the external storage root. The
        // substring drops the root and its separator, so a root of /r and a folder of /r/a/syncr
        // give the document id primary:a/syncr. The folder must therefore lie under that root.
        String syncr = new File(SyncFolderFixture.setUp(), "syncr").getPath();
        // the access to the phone's syncr folder that the user grants before the first sync
        Robolectric.setupContentProvider(StorageDocuments.class, "com.android.externalstorage.documents");
        StoragePrefs.setTempUri(granted ? DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                "primary:" + syncr.substring(Environment.getExternalStorageDirectory().getPath().length() + 1)) : null);
        // the storage layout is rebuilt with the grant
        Thread rebuild = new Thread(() -> SyncManager.reset(RuntimeEnvironment.getApplication()));
        rebuild.start();
        rebuild.join();
        syncRoot = new File(SyncManager.getInstance().getInternalPath());
        // The syncr subfolder is created here so that tests can drop the phone's upload files into
        // it through synced().
        new File(syncRoot, "syncr").mkdirs();
        audio("Artist A/Album One/01 First.mp3", 3000);
        audio("Artist A/Album One/02 Second.mp3", 2000);
        audio("Artist A/Album One/AlbumArt.jpg", 1500);
        audio("Artist B/Album Two/01 Third.mp3", 2500);
        playlist("Road", "Artist A/Album One/01 First.mp3", "Artist A/Album One/02 Second.mp3", "Artist B/Album Two/01 Third.mp3");
        playlist("Home", "Artist B/Album Two/01 Third.mp3");

        int discoveryPort;
        // Port 0 makes the system pick a free UDP port. It is read and the socket closed, then the
        // same number goes to both the app's settings and the process's arguments.
        try (DatagramSocket s = new DatagramSocket(0)) {
            discoveryPort = s.getLocalPort();
        }
        // These groups and this port are also passed to the process below, so the two places must
        // change together.
        SyncSettings.getPrefs().putString("discoveryGroup", "239.255.27.18");
        SyncSettings.getPrefs().putString("discoveryReplyGroup", "239.255.27.19");
        SyncSettings.getPrefs().putInt("discoveryPort", discoveryPort);
        SyncSettings.getPrefs().putInt("delayi", 0);
        WifiSyncController.setMode(WifiSyncController.SyncMode.Browse);
        // discovery starts afresh, with these settings, when the service takes multicast
        while ((Integer) ReflectionHelpers.getStaticField(HostDiscovery.class, "lockCount") > 0) {
            HostDiscovery.releaseMulticast();
        }

        // Runs the desktop's source file with the current JVM's own java launcher, so the relative
        // path needs the project root as working directory. Port argument 0 lets the process
        // choose its own port, and stderr is merged so one reader sees all output.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/desktop/DesktopStandIn.java",
                folder.getPath(), "0", "--pin=" + PIN, "--name=" + name(), "--group=239.255.27.18",
                "--reply-group=239.255.27.19", "--discovery-port=" + discoveryPort).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("DesktopStandIn listening on 127.0.0.1:")) {
            throw new IOException("the desktop stand-in did not start: " + first);
        }
        port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
        // Keeps reading the process's output so the pipe never fills and stalls the desktop. As a
        // daemon thread it does not keep the JVM alive after the tests.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // the desktop's log of the requests it answered
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Each desktop has its own name, so the phone tells the desktops of earlier tests apart. */
    public String name() {
        // A folder named junit42 gives "Library junit42". FindDesktopTest checks that the
        // discovered host carries exactly this name.
        return "Library " + folder.getName();
    }

    /**
     * The bytes come from a Random seeded with path.hashCode(), so a path always gets the same
     * content. The tests compare copies on the phone against these files byte for byte. Any
     * existing file is overwritten, which is how tests change a library between passes.
     */
    public File audio(String path, int size) throws IOException {
        File f = new File(folder, path);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(path.hashCode()).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Writes name.m3u at the folder root: an #EXTM3U header, one folder-relative path per line in
     * the given order, and a final newline. Calling it again with the same name replaces the
     * playlist.
     */
    public void playlist(String name, String... paths) throws IOException {
        Files.write(new File(folder, name + ".m3u").toPath(),
                ("#EXTM3U\n" + String.join("\n", paths) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The phone's WiFi service, created as the app creates it, with the WiFi screen in its Sync mode. */
    public ISyncrWiFiService startService() {
        // create() runs only onCreate. Start commands reach the service later, when await delivers
        // the intents the app started.
        controller = Robolectric.buildService(ISyncrWiFiService.class).create();
        service = controller.get();
        SyncNotifier2.setListener(screen);
        service.applySyncMode(WifiSyncController.SyncMode.Sync);
        return service;
    }

    /** The desktop as the app stores it once added by address and port, with its PIN. */
    public HostInfo addHost() {
        // Waits for the first host the service reports and takes added.get(0). A second call on
        // the same Screen therefore returns the first host again. The PIN is saved against the
        // reported host object, not the one passed in.
        service.addNewHost(new HostInfo("127.0.0.1", String.valueOf(port)));
        await(() -> !screen.added.isEmpty(), 20);
        HostInfo host = screen.added.get(0);
        SyncSettings.saveHostPin(host, PIN, service);
        return host;
    }

    /** Starts the service, adds this desktop and schedules its second playlist ("Road") to internal storage. */
    public HostInfo scheduleRoad() {
        startService();
        HostInfo host = addHost();
        // A null message asks the desktop for its item map. Size 2 means both playlists are
        // listed, and key 1 is Road, because SchedulePlaylistsTest finds Home at key 0.
        service.syncHostWithMessage(host, null);
        await(() -> screen.map != null && screen.map.size() == 2, 20);
        service.syncHostWithModeCallback(host, screen.map.get(1).item, StorageLocation.Internal);
        await(() -> screen.map.get(1).action == SyncAction.Scheduled, 20);
        return host;
    }

    /** Runs the loopers and hands the intents the app started to the WiFi service until the condition holds. */
    public void await(BooleanSupplier condition, int seconds) {
        // seconds * 1000L is computed as a long. The condition is checked only after the looper
        // and intents have been handled, so even a condition already true costs one pump. fail
        // throws, which ends the loop on timeout.
        long end = System.currentTimeMillis() + seconds * 1000L;
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            ShadowLooper.idleMainLooper();
            // Every queued started-service intent is consumed. Only those addressed to
            // ISyncrWiFiService are delivered, and only once a controller exists; all others are
            // dropped.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (controller != null && i.getComponent() != null
                        && i.getComponent().getClassName().equals(ISyncrWiFiService.class.getName())) {
                    controller.withIntent(i).startCommand(0, ++startId);
                }
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // Sleeping 5 ms between rounds lets the service's background threads progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs one sync pass of this host the way the screen's "Sync now" does, until it has finished. */
    public void syncNow(HostInfo host) {
        // The count is taken before the request, so a pass that finished earlier cannot satisfy
        // the wait.
        int finished = screen.finished;
        service.requestHostSync(host);
        awaitSyncEnd(finished);
    }

    /** Waits until a pass that started after the screen saw FINISHED passes has ended and the service takes the next one. */
    public void awaitSyncEnd(int finished) {
        // All three signs of an ended pass must hold at once. syncInProgress is a private field
        // read by reflection, so renaming it in the service breaks this wait.
        await(() -> screen.finished > finished && !ISyncrWiFiService.isSyncing()
                && !(Boolean) ReflectionHelpers.getField(service, "syncInProgress"), 60);
    }

    public File synced(String path) {
        // Resolves against syncRoot. For example, synced("syncr/bmf.xml") is where WifiSyncTest
        // drops an upload file.
        return new File(syncRoot, path);
    }

    @Override
    public void close() {
        process.destroy();
        if (controller != null) {
            // The listener is cleared only when a service was started, matching where startService
            // set it.
            SyncNotifier2.clearListener();
            controller.destroy();
        }
    }

    /** The notification manager, keeping every notification posted (with @Config(shadows = NotificationLog.class)). */
    @Implements(NotificationManager.class)
    public static class NotificationLog extends ShadowNotificationManager {
        /**
         * Static and shared by all shadow instances. Copy-on-write lets a test iterate it while
         * the service's threads may still be adding.
         */
        public static final List<Notification> posted = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // Records the notification and then delegates, so the base shadow still keeps its own
            // notification state.
            posted.add(notification);
            super.notify(tag, id, notification);
        }
    }

    /**
     * The system's external-storage documents provider, answering as Android's does: a document of
     * volume "primary" is the path below the primary volume's root, and a query answers one row
     * only while that file exists.
     */
    public static class StorageDocuments extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
            String id = DocumentsContract.getDocumentId(uri);
            // substring(8) removes the 8-character "primary:" prefix. Ids of any other volume
            // always get an empty cursor.
            if (id.startsWith("primary:") && new File(Environment.getExternalStorageDirectory(), id.substring(8)).exists()) {
                c.addRow(new Object[] {id});
            }
            return c;
        }
        /**
         * The provider does nothing else: every other operation returns null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Records what the sync screens would be shown. */
    public static class Screen implements ProgressListener, ServiceStateListener, TrackListListener, ItemMapListener {
        public final List<List<HostInfo>> hostLists = new ArrayList<>();
        public final List<HostInfo> added = new ArrayList<>();
        public final List<String> fileCopied = new ArrayList<>();
        /**
         * Replaced whole on each onItemMap. It is null until the first map arrives, which is why
         * the waits check for null first.
         */
        public HashMap<Integer, SyncTask> map;
        /**
         * Counts onSyncFinished calls. syncNow and awaitSyncEnd compare it against a count taken
         * earlier.
         */
        public int finished;

        public void onProgress(int row, String type, String artist, long current, long max, int currentItem, int maxItems) { }
        public void onProgressTotal(String type, String artist, int item, int maxItem) { }
        public void onCountProgress(int row, String type, String artist, int current, int max) { }
        public void onItemProgress(String title, SyncFile file, int current, int max, int item, int itemCount) {
            // Only titles are kept. WifiSyncTest looks for the scan_started title among them.
            fileCopied.add(title);
        }
        public void onStatusMessage(String text, boolean error) { }
        public void onSyncFinished() {
            finished++;
        }
        public void onStateChanged(String message, int state, boolean forceShow) { }
        public void onTrackListLoaded(TrackListResult result) { }
        public void onSessionChanged(ConnectionState state) { }
        public void onHostsListChanged(List<HostInfo> hosts) {
            // Each report is appended, so hostLists.get(0) is the first list the service
            // announced.
            hostLists.add(hosts);
        }
        public void onHostInfoChanged(HostInfo host) {
            added.add(host);
        }
        public void onItemMap(HashMap<Integer, SyncTask> map) {
            this.map = map;
        }
    }
}
