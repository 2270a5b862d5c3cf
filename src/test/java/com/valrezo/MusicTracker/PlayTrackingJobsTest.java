/*
 * Runs the play tracker under Robolectric through each way a report arrives: a media session seen
 * by NLService, a posted notification, and player broadcasts, some of which the test passes to
 * MusicInterpretationService itself. Each test feeds reports, then polls with the
 * TrackerTestSupport helpers until the tracker has stored the current attempt or the expected
 * counts. Counts are written as plays/skips, so a finished song reads "1/0" and a skipped one
 * "0/1". setUp gives each test a fresh sync folder and settings before anything is sent.
 */
package com.valrezo.MusicTracker;

import static com.valrezo.MusicTracker.TrackerTestSupport.attemptTitle;
import static com.valrezo.MusicTracker.TrackerTestSupport.counts;
import static com.valrezo.MusicTracker.TrackerTestSupport.waitFor;
import static com.valrezo.MusicTracker.TrackerTestSupport.waitForAttempt;
import static com.valrezo.MusicTracker.TrackerTestSupport.waitForCounts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.valrezo.MusicMonitor2.MusicInterpretationService;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.SyncFolderFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.settings.BookmarkStore;
import app.settings.SongDatabase2;
import app.settings.StringResIds;
import app.settings.SyncSettings;

/**
 * Plays and skips reported by a media session, a notification and a player broadcast, as the
 * system hands them to the app, reach the play-count file the desktop reads and the phone's song
 * records, each listen once, also when a song stopped near its end is played again later; a
 * player's bookmark broadcast is saved; a broadcast without a title is not tracked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class PlayTrackingJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SyncFolderFixture.setUp();
        // The user's setting that also counts skips shorter than 5 seconds.
        SyncSettings.getPrefs().putBoolean("skipthresholdkey", false);
        MetadataReceiver.suppressed = false; // a fresh process monitors no sessions yet
    }

    /**
     * The duration decides how a later change is judged: 1500 ms is over before a 1700 ms sleep
     * ends, while 600000 ms is far from over when the next report comes.
     */
    private static MediaMetadata song(String title, long durationMs) {
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Session Band")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Session Album")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs).build();
    }

    /**
     * Inserts a library row whose name, artist and album match the session metadata, so the
     * tracker can find the path whose counts the first test reads.
     */
    private static void addToLibrary(String title, String path) {
        ContentValues v = new ContentValues();
        v.put("_name", title);
        v.put("_artist", "Session Band");
        v.put("_album", "Session Album");
        v.put("_path", path);
        try (SongDatabase2 db = new SongDatabase2()) {
            db.insertSong(v);
        }
    }

    @Test
    public void mediaSessionPlayAndSkipReachPlayCountFileAndSongRecords() throws Exception {
        addToLibrary("Short Song", "/music/Session Band/short.mp3");
        addToLibrary("Long Song", "/music/Session Band/long.mp3");
        // the user grants notification access, and the system binds the app's listener
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        // The service is created with access already granted, so the controller added below is
        // reported to it.
        Robolectric.setupService(NLService.class);
        MediaController player = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(player).setPackageName("com.spotify.music");
        // State and metadata are set before the controller is added, so the very first report
        // already carries Short Song.
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(player).setMetadata(song("Short Song", 1500));

        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);
        // Idling the main looper delivers the session change the service listens for.
        shadowOf(Looper.getMainLooper()).idle();
        waitForAttempt("com.spotify.music", "Short Song");
        // 1700 ms exceeds the 1500 ms duration, so the metadata change counts Short Song as a
        // play, giving 1/0.
        Thread.sleep(1700); // played to its end
        shadowOf(player).executeOnMetadataChanged(song("Long Song", 600000));
        waitForAttempt("com.spotify.music", "Long Song");
        // Long Song ends here after almost none of its 600000 ms, which makes it a skip, giving
        // 0/1; Next Song is never finished and gets no count.
        shadowOf(player).executeOnMetadataChanged(song("Next Song", 600000)); // skipped at once

        waitForCounts("Short Song", "1/0");
        waitForCounts("Long Song", "0/1");
        // The song records are polled by path: one play for the short file and one skip for the
        // long one.
        waitFor("song records", () -> {
            try (SongDatabase2 db = new SongDatabase2()) {
                return db.getPlayCount("/music/Session Band/short.mp3") == 1 && db.getSkipCount("/music/Session Band/long.mp3") == 1;
            }
        });
    }

    @Test
    public void nowPlayingNotificationCountsAPlayUnderItsWholeTitle() throws Exception {
        NLService listener = Robolectric.setupService(NLService.class);
        Notification n = new Notification();
        // The title itself contains " by ", and the attempt is stored as Stand by Me, so only the
        // last " by " splits title from artist.
        n.extras.putString("android.title", "Stand by Me by Ben E. King");
        StatusBarNotification sbn = new StatusBarNotification("com.google.android.as", "com.google.android.as", 1, null,
                Process.myUid(), 0, n, Process.myUserHandle(), null, System.currentTimeMillis());

        listener.onNotificationPosted(sbn);
        waitForAttempt("com.google.android.as", "Stand by Me");
        // Removing the notification ends the listen, and with no duration given it counts as a
        // play.
        listener.onNotificationRemoved(sbn);
        waitForCounts("Stand by Me", "1/0");
        // The same notification object is posted again with a new title, as a player updates its
        // now-playing entry.
        n.extras.putString("android.title", "Lean on Me by Bill Withers"); // the next track
        listener.onNotificationPosted(sbn);
        waitForAttempt("com.google.android.as", "Lean on Me");
        // The pause gives the tracker time to handle the repost; the earlier song must still read
        // 1/0, not be counted again.
        Thread.sleep(500);

        assertEquals("1/0", counts("Stand by Me"));
    }

    /**
     * Idling runs the registered receivers; the attempt is then looked up under the action's
     * package prefix.
     */
    private void playerBroadcast(String title, long durationMs) {
        Intent i = new Intent("com.tbig.playerpro.metachanged");
        i.putExtra("playing", true);
        i.putExtra("track", title);
        i.putExtra("artist", "Broadcast Band");
        i.putExtra("album", "Broadcast Album");
        i.putExtra("duration", durationMs);
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerBroadcastPlayAndSkipReachPlayCountFile() throws Exception {
        playerBroadcast("Whole Song", 1500);
        waitForAttempt("com.tbig.playerpro", "Whole Song");
        // As in the session test, this waits past the 1500 ms end, so the next broadcast counts
        // Whole Song as played.
        Thread.sleep(1700); // played to its end
        playerBroadcast("Skipped Song", 600000);
        waitForAttempt("com.tbig.playerpro", "Skipped Song");
        playerBroadcast("Last Song", 600000); // skipped at once

        waitForCounts("Whole Song", "1/0");
        waitForCounts("Skipped Song", "0/1");
    }

    /**
     * Sends a status report for an 11-second track; it goes through MusicInterpretationService,
     * and its attempt is stored under a name other than the action's prefix.
     */
    private void scrobblerBroadcast(boolean playing) {
        Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
        i.putExtra("playing", playing);
        i.putExtra("track", "Replayed Song");
        i.putExtra("artist", "Broadcast Band");
        i.putExtra("album", "Broadcast Album");
        i.putExtra("secs", 11);
        sendToService(i);
    }

    @Test
    public void songStoppedNearItsEndAndReplayedLaterCountsOnePlay() throws Exception {
        scrobblerBroadcast(true);
        waitForAttempt("scrobbledroid", "Replayed Song");
        // After 1.2 s of an 11 s track, 9.8 s remain, which is under 10 s, so the stop that
        // follows counts a play.
        Thread.sleep(1200); // within 10 s of its end
        scrobblerBroadcast(false);
        waitForCounts("Replayed Song", "1/0");
        // Replaying after this gap and stopping at once must add neither a play nor a skip, so the
        // count stays 1/0.
        Thread.sleep(1200); // stopped a while
        scrobblerBroadcast(true);
        scrobblerBroadcast(false); // stopped again at once
        Thread.sleep(1000);

        assertEquals("1/0", counts("Replayed Song"));
        // each report is also announced to listeners as the current track
        String announced = app.getString(StringResIds.trackBroadcastAction);
        // Any broadcast with the announced action whose privTrack extra names the song passes; how
        // many were sent is not checked.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(b -> announced.equals(b.getAction()) && b.getStringExtra("privTrack").contains("Replayed Song")));
    }

    @Test
    public void bookmarkFromPlayerIsSaved() throws Exception {
        Intent i = new Intent("com.valrezo.AMP.bookmark");
        i.putExtra("path", "/music/Book Author/chapter1.mp3");
        i.putExtra("title", "Chapter 1");
        i.putExtra("artist", "Book Author");
        i.putExtra("album", "The Book");
        i.putExtra("bookmark", 123456L);
        sendToService(i);

        // The file is polled until the saved position shows up, then checked for the title.
        File bookmarks = BookmarkStore.findBookmarkFile();
        waitFor("bookmark file", () -> new String(Files.readAllBytes(bookmarks.toPath()), StandardCharsets.UTF_8).contains("bookmark=\"123456\""));
        assertTrue(new String(Files.readAllBytes(bookmarks.toPath()), StandardCharsets.UTF_8).contains("songName=\"Chapter 1\""));

        // a player that names neither artist nor album
        Intent bare = new Intent("com.valrezo.AMP.bookmark");
        // The missing artist and album extras must not stop this second bookmark from being
        // written.
        bare.putExtra("path", "/music/chapter2.mp3");
        bare.putExtra("title", "Chapter 2");
        bare.putExtra("bookmark", 654321L);
        sendToService(bare);
        waitFor("bookmark without artist", () -> new String(Files.readAllBytes(bookmarks.toPath()), StandardCharsets.UTF_8).contains("bookmark=\"654321\""));
    }

    private void sendToService(Intent broadcast) {
        // Robolectric records started services instead of running them, so the receiver's start
        // request is fetched and run by hand.
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // the system starts the service the receiver asked for
        Intent start = shadowOf(app).getNextStartedService();
        // Other started services are passed over until MusicInterpretationService's intent turns
        // up, so this needs the receiver to have asked for it.
        while (!MusicInterpretationService.class.getName().equals(start.getComponent().getClassName()))
            start = shadowOf(app).getNextStartedService();
        // The service is built with the receiver's intent so its start command sees the extras;
        // flags are 0 and the start id is 1.
        Robolectric.buildService(MusicInterpretationService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void playerBroadcastWithoutTitleIsNotTracked() throws Exception {
        Intent untitled = new Intent("com.htc.music.playstatechanged");
        untitled.putExtra("artist", "Some Band");
        untitled.putExtra("playing", true);
        // A report with no track title is sent first, so waiting for the titled one below also
        // gives it time to be handled.
        app.sendBroadcast(untitled);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        Intent titled = new Intent("com.tbig.playerpro.playstatechanged");
        titled.putExtra("track", "Titled Song");
        titled.putExtra("artist", "Some Band");
        titled.putExtra("playing", true);
        app.sendBroadcast(titled);
        shadowOf(Looper.getMainLooper()).idle();

        waitForAttempt("com.tbig.playerpro", "Titled Song");
        // No attempt may exist for the untitled player's package.
        assertNull(attemptTitle("com.htc.music"));
    }
}
