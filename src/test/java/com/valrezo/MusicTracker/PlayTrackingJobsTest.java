package com.valrezo.MusicTracker;

import static com.valrezo.MusicTracker.TrackerTestSupport.attemptTitle;
import static com.valrezo.MusicTracker.TrackerTestSupport.waitFor;
import static com.valrezo.MusicTracker.TrackerTestSupport.waitForAttempt;
import static com.valrezo.MusicTracker.TrackerTestSupport.waitForCounts;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Process;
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
import app.settings.SyncSettings;

/**
 * Plays and skips reported by a media session, a notification and a player broadcast reach the
 * play-count file the desktop reads and the phone's song records; bookmarks are saved; a broadcast
 * without a title is not tracked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class PlayTrackingJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SyncFolderFixture.setUp();
        // The user's setting that also counts skips shorter than 5 seconds.
        SyncSettings.getPrefs().putBoolean("skipthresholdkey", false);
    }

    private static MediaMetadata song(String title, long durationMs) {
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Session Band")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Session Album")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs).build();
    }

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
        MediaSessionMonitor.ControllerCallback session = new MediaSessionMonitor.ControllerCallback("com.spotify.music", 1);
        session.onPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());

        session.onMetadataChanged(song("Short Song", 1500));
        waitForAttempt("com.spotify.music", "Short Song");
        Thread.sleep(1700); // played to its end
        session.onMetadataChanged(song("Long Song", 600000));
        waitForAttempt("com.spotify.music", "Long Song");
        session.onMetadataChanged(song("Next Song", 600000)); // skipped at once

        waitForCounts("Short Song", "1/0");
        waitForCounts("Long Song", "0/1");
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
        n.extras.putString("android.title", "Stand by Me by Ben E. King");
        StatusBarNotification sbn = new StatusBarNotification("com.google.android.as", "com.google.android.as", 1, null,
                Process.myUid(), 0, n, Process.myUserHandle(), null, System.currentTimeMillis());

        listener.onNotificationPosted(sbn);
        waitForAttempt("com.google.android.as", "Stand by Me");
        listener.onNotificationRemoved(sbn);

        waitForCounts("Stand by Me", "1/0");
    }

    private static Intent playerBroadcast(String title, long systemTime) {
        Intent i = new Intent("com.valrezo.MusicMonitor2.incoming");
        i.putExtra("com.valrezo.broadcast_action", "net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
        i.putExtra("systemTime", systemTime);
        i.putExtra("playing", true);
        i.putExtra("track", title);
        i.putExtra("artist", "Broadcast Band");
        i.putExtra("album", "Broadcast Album");
        i.putExtra("secs", 200);
        return i;
    }

    @Test
    public void playerBroadcastPlayAndSkipReachPlayCountFile() throws Exception {
        MusicInterpretationService service = Robolectric.setupService(MusicInterpretationService.class);
        long t = System.currentTimeMillis() - 3600000;

        service.onStartCommand(playerBroadcast("Whole Song", t), 0, 1);
        waitForAttempt("scrobbledroid", "Whole Song");
        service.onStartCommand(playerBroadcast("Skipped Song", t + 200000), 0, 2); // after all 200 s
        waitForAttempt("scrobbledroid", "Skipped Song");
        service.onStartCommand(playerBroadcast("Last Song", t + 220000), 0, 3); // after 20 s

        waitForCounts("Whole Song", "1/0");
        waitForCounts("Skipped Song", "0/1");
    }

    @Test
    public void bookmarkFromPlayerIsSaved() throws Exception {
        MusicInterpretationService service = Robolectric.setupService(MusicInterpretationService.class);
        Intent i = new Intent("com.valrezo.MusicMonitor2.incoming");
        i.putExtra("com.valrezo.broadcast_action", "com.valrezo.AMP.bookmark");
        i.putExtra("path", "/music/Book Author/chapter1.mp3");
        i.putExtra("title", "Chapter 1");
        i.putExtra("artist", "Book Author");
        i.putExtra("album", "The Book");
        i.putExtra("bookmark", 123456L);

        service.onStartCommand(i, 0, 1);

        File bookmarks = BookmarkStore.findBookmarkFile();
        waitFor("bookmark file", () -> new String(Files.readAllBytes(bookmarks.toPath()), StandardCharsets.UTF_8).contains("bookmark=\"123456\""));
        assertTrue(new String(Files.readAllBytes(bookmarks.toPath()), StandardCharsets.UTF_8).contains("songName=\"Chapter 1\""));
    }

    @Test
    public void playerBroadcastWithoutTitleIsNotTracked() throws Exception {
        Intent untitled = new Intent("com.htc.music.playstatechanged");
        untitled.putExtra("artist", "Some Band");
        untitled.putExtra("playing", true);
        new MetadataReceiver().onReceive(app, untitled);
        Thread.sleep(500);
        Intent titled = new Intent("com.tbig.playerpro.playstatechanged");
        titled.putExtra("track", "Titled Song");
        titled.putExtra("artist", "Some Band");
        titled.putExtra("playing", true);
        new MetadataReceiver().onReceive(app, titled);

        waitForAttempt("com.tbig.playerpro", "Titled Song");
        assertNull(attemptTitle("com.htc.music"));
    }
}
