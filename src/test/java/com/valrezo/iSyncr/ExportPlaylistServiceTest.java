/*
 * Exporting a phone playlist is checked end to end. The test seeds two audio rows, a playlist with
 * no members and one with two members whose play orders run opposite to their insertion order, one
 * desktop identifier in the song database, and an earlier pta.xml. It then opens the Playlists
 * page from ActivityMain's navigation list and taps the only row. The export intent that the tap
 * started is run directly through ExportPlaylistService, and the sync folder's pta.xml is read
 * back.
 */
package com.valrezo.iSyncr;

import static com.valrezo.iSyncr.SyncFolderFixture.read;
import static com.valrezo.iSyncr.SyncFolderFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;

import app.settings.PlaylistSelectorFragment;
import app.settings.SongDatabase2;
import app.settings.TextHolder;
import app.settings.ViewIds;
import media.MediaEntry;

/**
 * Exporting a phone playlist from the Playlists page writes it into the sync folder's pta.xml for
 * the desktop, in play order and with the desktop's track identifiers, keeping the playlists
 * exported before. The page lists only playlists with members.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportPlaylistServiceTest {
    @Test
    public void exportWritesThePlaylistIntoPtaXmlBesideEarlierOnes() throws Exception {
        File root = SyncFolderFixture.setUp();
        Application app = RuntimeEnvironment.getApplication();
        File volume = android.os.Environment.getExternalStorageDirectory();
        // Both files lie under shared storage because TestMediaStore.addAudio derives
        // relative_path by cutting the storage root off the file's folder.
        long run = TestMediaStore.addAudio(app, write(new File(volume, "Music/A/Run.mp3"), "1"), "Run", "Album", 2010, 1);
        long lift = TestMediaStore.addAudio(app, write(new File(volume, "Music/A/Lift.mp3"), "2"), "Lift", "Album", 2010, 2);
        ContentValues list = new ContentValues();
        list.put("name", "Empty");
        // This playlist gets no members, so the page must leave it out, which the count of 1 below
        // checks.
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, list);
        list.put("name", "Gym");
        long gym = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, list));
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", gym);
        // Run is inserted first with play_order 1 and Lift second with 0, so play order (Lift,
        // Run) differs from insertion order; an export that followed row ids would put Run first
        // and fail the index check.
        long[][] rows = {{run, 1}, {lift, 0}};
        for (long[] row : rows) {
            ContentValues m = new ContentValues();
            m.put("audio_id", row[0]);
            m.put("play_order", row[1]);
            app.getContentResolver().insert(members, m);
        }
        // Only Run gets a song-map entry, stored under its getKey() value with identifier 4242;
        // Lift has none, so only Run's exported row is checked for an identifier.
        MediaEntry known = new MediaEntry();
        known.title = "Run";
        known.artist = "Band";
        known.album = "Album";
        known.fileName = "Run.mp3";
        known.identifier = 4242;
        try (SongDatabase2 db = new SongDatabase2()) {
            db.saveSongMap(Collections.singletonMap(known.getKey(), known));
        }
        String earlier = "<playlists><playlist name=\"Old\"><song songName=\"S\" artistName=\"B\" albumName=\"C\" filename=\"s.mp3\" identifier=\"7\"/></playlist></playlists>";
        // The same earlier content goes to both the app's files folder and the sync folder; only
        // the sync folder copy is read back, and it must still hold playlist "Old" after the
        // export.
        write(new File(app.getFilesDir(), "pta.xml"), earlier);
        File pta = write(new File(root, "syncr/pta.xml"), earlier);

        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ListView) a.findViewById(ViewIds.navList)).performItemClick(null, 5, 5);
        ShadowLooper.idleMainLooper();
        ListView page = ((PlaylistSelectorFragment) a.getFragmentManager().findFragmentById(ViewIds.contentFrame)).getListView();
        // The page fills in the background: the main looper is run every 20 ms for up to 5 seconds
        // until a row appears; if none appears, the count assertion fails.
        for (long until = System.currentTimeMillis() + 5000; page.getCount() == 0 && System.currentTimeMillis() < until; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        assertEquals(1, page.getCount());
        assertEquals("Gym", ((TextHolder) page.getItemAtPosition(0)).value);
        page.performItemClick(null, 0, 0);
        // the app's start may also have started its media update
        Intent export = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> "com.valrezo.exportPlaylist".equals(i.getAction())).findFirst().get();
        // The service is called on the test thread, so pta.xml is written by the time the next
        // line reads it.
        Robolectric.setupService(ExportPlaylistService.class).onHandleIntent(export);

        String text = read(pta);
        assertTrue(text, text.contains("name=\"Old\"") && text.contains("songName=\"S\""));
        int liftAt = text.indexOf("songName=\"Lift\"");
        int runAt = text.indexOf("songName=\"Run\"");
        // Lift must appear after the start of the text and Run after Lift, following play_order
        // rather than insertion order.
        assertTrue(text, text.contains("name=\"Gym\"") && liftAt > 0 && runAt > liftAt);
        // This checks the attribute order as well: identifier comes before filename.
        assertTrue(text, text.contains("identifier=\"4242\" filename=\"Run.mp3\""));
    }
}
