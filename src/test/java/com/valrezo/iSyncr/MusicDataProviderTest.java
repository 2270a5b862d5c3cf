/*
 * MusicDataProvider is queried through the content resolver as two different calling packages. The
 * allowed caller must get back a merged list that contains its file, and the song database must
 * then hold its counts. An unknown caller must get a null cursor.
 */
package com.valrezo.iSyncr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.mediastore.TrackInfo;
import app.settings.SongDatabase2;

/**
 * A partner app on the allow list sends its song list (command 1, merge by play count) and gets
 * the merged list back, and its counts reach the song database; an unknown app gets nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class MusicDataProviderTest {
    /**
     * The calling package is set on the provider's shadow before each query, so the provider sees
     * that package as the caller; the query runs on a separate thread and the test waits for its
     * cursor.
     */
    private static Cursor queryAs(MusicDataProvider provider, String caller, String[] args) throws Exception {
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage(caller);
        Callable<Cursor> query = () -> RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://iTunes.Sync.Android.MusicDataProvider"), new String[]{"_musicData"}, null, args, null);
        // The provider refuses to answer on the main thread.
        return Executors.newSingleThreadExecutor().submit(query).get();
    }

    @Test
    public void answersAnAllowedPartnerAndRefusesAnother() throws Exception {
        SyncFolderFixture.setUp();
        MusicDataProvider provider = Robolectric.setupContentProvider(MusicDataProvider.class, "iTunes.Sync.Android.MusicDataProvider");
        // The JSON carries one song whose "p" value 5 and "r" value 80 are later expected in the
        // track-number and provider-id fields of the song database.
        String[] args = {"1", "{\"songs\":[{\"s\":\"One\",\"a\":\"Band\",\"h\":\"Album\",\"f\":\"/music/One.mp3\",\"p\":5,\"r\":80,\"z\":1}]}", "3"};

        try (Cursor c = queryAs(provider, "net.songlytics", args)) {
            assertTrue(c.moveToFirst());
            // The first row's _musicData column must hold the merged list, which contains the sent
            // file name.
            assertTrue(c.getString(c.getColumnIndex("_musicData")).contains("One.mp3"));
        }
        try (SongDatabase2 db = new SongDatabase2()) {
            TrackInfo merged = db.loadSongByPath("/music/One.mp3");
            assertEquals(5, (int) merged.getTrackNumber());
            assertEquals(80, (int) merged.getProviderId());
        }
        // The same arguments from an unlisted package must give a null cursor.
        assertNull(queryAs(provider, "com.example.unknown", args));
    }
}
