/*
 * A full media update after a USB copy is checked on an Android 5.1 phone that keeps file paths in
 * the media store. The test writes a .plb playlist, two songs and the desktop's Ratings.xml, runs
 * SyncFolderFixture.mediaUpdate, and checks the media store playlist, the .m3u copy, the ratings
 * in the song database and the file list for the desktop. Two later rounds rewrite the .plb with
 * each song listed twice and check that the member order follows.
 */
package com.valrezo.iSyncr;

import static com.valrezo.iSyncr.SyncFolderFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.mediastore.TrackInfo;
import app.settings.SongDatabase2;
import app.settings.SyncSettings;
import app.settings.SyncManager;
import app.velvetec.PreferenceStore;

/**
 * After a USB copy: the scanner's broadcast starts the media update, whose full sync imports the
 * copied .plb playlist into the media store (with its .m3u copy), applies the desktop's ratings
 * and play counts, and lists the sync folder's files for the desktop. The phone is one that keeps
 * file paths in the media store and grants storage access at install (Android 5.1), where the app
 * imports playlists itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class MediaUpdateTest {
    /**
     * Both values are captured when the test object is built, before the test changes them, so
     * restoreDevice can put them back.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final String dataColumn = MediaPlaylistSync.DATA_COLUMN;

    /**
     * SDK_INT and DATA_COLUMN are static, so without this reset the faked device would carry over
     * into later tests in the same run.
     */
    @After
    public void restoreDevice() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        MediaPlaylistSync.DATA_COLUMN = dataColumn;
    }

    @Test
    public void scannerFinishImportsPlaylistAndAppliesRatings() throws Exception {
        File root = SyncFolderFixture.setUp();
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        MediaPlaylistSync.DATA_COLUMN = MediaStore.MediaColumns.DATA;
        // The preference store is dropped again by the next SyncFolderFixture.setUp, so this
        // setting lasts for this test only.
        PreferenceStore.getDefault(app).putBoolean("forceplaylists", true);

        // The music and settings.xml go under the alternate path, while Ratings.xml and files2.xml
        // use the internal root returned by setUp.
        File musicRoot = new File(SyncManager.getInstance().getAlternatePath());
        write(new File(musicRoot, "syncr/settings.xml"), "<settings><SyncFolderName>Music</SyncFolderName></settings>");
        File one = write(new File(musicRoot, "Music/A/One.mp3"), "1");
        File two = write(new File(musicRoot, "Music/A/Two.mp3"), "2");
        // The .plb holds backslash paths relative to the Music folder, one per CRLF line, with Two
        // before One, hence "Two,One" below.
        File plb = write(new File(musicRoot, "Music/Road.plb"), "A\\Two.mp3\r\nA\\One.mp3\r\n");
        TestMediaStore.addAudio(app, one, "One", "Album", 2010, 1);
        TestMediaStore.addAudio(app, two, "Two", "Album", 2010, 2);
        write(new File(root, "syncr/Ratings.xml"), "<library>"
                + "<song songName=\"One\" artistName=\"Band\" albumName=\"Album\" filename=\"One.mp3\" rating=\"4\" playcount=\"7\" skipcount=\"1\" identifier=\"11\"/>"
                + "<song songName=\"Two\" artistName=\"Band\" albumName=\"Album\" filename=\"Two.mp3\" rating=\"2\" playcount=\"3\" skipcount=\"0\" identifier=\"12\"/>"
                + "</library>");

        SyncFolderFixture.mediaUpdate(app);

        assertEquals("Two,One", TestMediaStore.members(app, "Road"));
        assertTrue(new File(plb.getParent(), "Road.m3u").exists());
        try (SongDatabase2 db = new SongDatabase2()) {
            TrackInfo rated = db.loadSongByPath(one.getAbsolutePath());
            // The desktop's rating 4 is expected as 80 in the provider-id field, and its play
            // count 7 in the track-number field.
            assertEquals(80, (int) rated.getProviderId());
            assertEquals(7, (int) rated.getTrackNumber());
        }
        File list = new File(root, "syncr/files2.xml");
        // The listing uses forward slashes relative to the sync folder, although the .plb used
        // backslashes.
        assertTrue(SyncFolderFixture.read(list).contains("path=\"A/One.mp3\""));

        // later syncs move songs that stand twice in the playlist
        for (String order : new String[]{"One,One,Two,Two", "Two,Two,One,One"}) {
            // For "One,One,Two,Two" the written file is "A\One.mp3", "A\One.mp3", "A\Two.mp3" and
            // "A\Two.mp3", each followed by CRLF; the four backslashes give one literal backslash
            // in the regex replacement.
            write(plb, order.replaceAll("(One|Two)", "A\\\\$1.mp3").replace(",", "\r\n") + "\r\n");
            SyncSettings.setAutoAddIncluded(true); // as a completed Wi-Fi sync leaves it
            // Clearing the services makes mediaUpdate take the service that this round's broadcast
            // starts, not one left over from the round before.
            shadowOf(app).clearStartedServices();
            SyncFolderFixture.mediaUpdate(app);
            assertEquals(order, TestMediaStore.members(app, "Road"));
        }
    }
}
