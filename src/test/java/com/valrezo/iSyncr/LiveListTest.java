package com.valrezo.iSyncr;

import static com.valrezo.iSyncr.SyncFolderFixture.read;
import static com.valrezo.iSyncr.SyncFolderFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.settings.LayoutIds;
import app.settings.SongDatabase2;
import app.settings.ViewIds;

/**
 * A live list built in ActivityBuildLiveList is saved into LiveLists.xml next to the desktop's
 * list (whose "between" rules on the year stay as they were), and the next media update fills
 * both into the media store with the matching tracks, in the chosen order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class LiveListTest {
    private static void addSong(Application app, File file, String title, String album, int year, int track) {
        TestMediaStore.addAudio(app, file, title, album, year, track);
        ContentValues v = new ContentValues();
        // On a scoped-storage phone the media store names a song by folder and file name.
        v.put("_path", "Music/A/" + file.getName());
        v.put("_name", title);
        v.put("_artist", "Band");
        v.put("_album", album);
        v.put("_year", year);
        v.put("_trackNumber", track);
        try (SongDatabase2 db = new SongDatabase2()) {
            db.insertSong(v);
        }
    }

    @Test
    public void savedLiveListsYieldTheirMatchingTracksInOrder() throws Exception {
        File root = SyncFolderFixture.setUp();
        Application app = RuntimeEnvironment.getApplication();
        File volume = android.os.Environment.getExternalStorageDirectory();
        addSong(app, write(new File(volume, "Music/A/One.mp3"), "1"), "One", "C-Side", 2008, 1);
        addSong(app, write(new File(volume, "Music/A/Two.mp3"), "2"), "Two", "B-Side", 2010, 1);
        addSong(app, write(new File(volume, "Music/A/Three.mp3"), "3"), "Three", "A-Side", 2011, 2);
        File lists = write(new File(root, "syncr/LiveLists.xml"), "<lists>"
                + "<playlist name=\"Decade\" limit=\"10\" limitby=\"artist\" sortby=\"artist\" ascending=\"true\">"
                + "<rule required=\"true\" field=\"year\" operation=\"between\" value=\"2010\"/>"
                + "<rule required=\"true\" field=\"year\" operation=\"between\" value=\"2009-2011\"/>"
                + "</playlist></lists>");

        SmartPlaylist built = new SmartPlaylist();
        built.name = "New list";
        built.addRule(new RuleRow(true, "title", "contains", "T"));
        LiveListState.current = built;
        // Robolectric calls a spinner's selection listener at once, before the row has loaded its
        // operation names; a device calls it on layout, after. Load them as the row would.
        RuleRow.operationLabels = RuleRow.operationKeys = app.getResources().getStringArray(LayoutIds.operationKeyArray);
        ActivityBuildLiveList activity = Robolectric.buildActivity(ActivityBuildLiveList.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(ViewIds.rightButton).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(ViewIds.playlistName)).setText("Tees");
        for (int step = 0; step < 3; step++)
            settings.findViewById(ViewIds.rightButton).performClick();

        String saved = read(lists);
        assertTrue(saved, saved.contains("name=\"Tees\"") && saved.contains("value=\"2009-2011\""));

        MediaSyncManager.runFullSync(app, "$$$");
        assertEquals("Three,Two", TestMediaStore.members(app, "Decade"));
        assertEquals("Three,Two", TestMediaStore.members(app, "Tees"));
    }
}
