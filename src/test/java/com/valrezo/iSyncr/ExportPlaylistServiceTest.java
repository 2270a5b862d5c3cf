package com.valrezo.iSyncr;

import static com.valrezo.iSyncr.SyncFolderFixture.read;
import static com.valrezo.iSyncr.SyncFolderFixture.write;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

import app.settings.SongDatabase2;
import media.MediaEntry;

/**
 * Exporting a phone playlist from the Playlists page writes it into the sync folder's pta.xml for
 * the desktop, in play order and with the desktop's track identifiers, keeping the playlists
 * exported before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class ExportPlaylistServiceTest {
    @Test
    public void exportWritesThePlaylistIntoPtaXmlBesideEarlierOnes() throws Exception {
        File root = SyncFolderFixture.setUp();
        Application app = RuntimeEnvironment.getApplication();
        File volume = android.os.Environment.getExternalStorageDirectory();
        long run = TestMediaStore.addAudio(app, write(new File(volume, "Music/A/Run.mp3"), "1"), "Run", "Album", 2010, 1);
        long lift = TestMediaStore.addAudio(app, write(new File(volume, "Music/A/Lift.mp3"), "2"), "Lift", "Album", 2010, 2);
        ContentValues list = new ContentValues();
        list.put("name", "Gym");
        long gym = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, list));
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", gym);
        long[][] rows = {{run, 1}, {lift, 0}};
        for (long[] row : rows) {
            ContentValues m = new ContentValues();
            m.put("audio_id", row[0]);
            m.put("play_order", row[1]);
            app.getContentResolver().insert(members, m);
        }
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
        write(new File(app.getFilesDir(), "pta.xml"), earlier);
        File pta = write(new File(root, "syncr/pta.xml"), earlier);

        ExportPlaylistService.startExport(app, "Gym", "");
        Intent export = shadowOf(app).getNextStartedService();
        // the app's start may have started services of its own before
        while (!ExportPlaylistService.class.getName().equals(export.getComponent().getClassName()))
            export = shadowOf(app).getNextStartedService();
        Robolectric.setupService(ExportPlaylistService.class).onHandleIntent(export);

        String text = read(pta);
        assertTrue(text, text.contains("name=\"Old\"") && text.contains("songName=\"S\""));
        int liftAt = text.indexOf("songName=\"Lift\"");
        int runAt = text.indexOf("songName=\"Run\"");
        assertTrue(text, text.contains("name=\"Gym\"") && liftAt > 0 && runAt > liftAt);
        assertTrue(text, text.contains("identifier=\"4242\" filename=\"Run.mp3\""));
    }
}
