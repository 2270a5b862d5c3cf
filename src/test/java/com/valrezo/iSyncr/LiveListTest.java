/*
 * Live lists are checked from building to filling. The test writes four songs with desktop records
 * in Ratings.xml and three desktop lists in LiveLists.xml. It builds a fourth list through
 * ActivityBuildLiveList and its settings dialog, and checks that the new list is saved beside the
 * others. A media update then fills the media store's playlists, and the song database must end up
 * holding a record for every file.
 */
package com.valrezo.iSyncr;

import static com.valrezo.iSyncr.SyncFolderFixture.read;
import static com.valrezo.iSyncr.SyncFolderFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.MediaStore;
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
 * On a scoped-storage phone: a live list built in ActivityBuildLiveList is saved into
 * LiveLists.xml next to the desktop's lists (whose "between" rule stays as it was), and the next
 * media update, which takes the song records from the desktop's Ratings.xml, fills each list with
 * the tracks its rules select, in its order and limit, keeps the song records and leaves a list
 * that matches nothing empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class LiveListTest {
    @Test
    public void mediaUpdateFillsLiveListsFromTheDesktopsRecords() throws Exception {
        File root = SyncFolderFixture.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // Each row is title, artist, year and the desktop's play count; only One (7), Two (9) and
        // Four (6) have counts above 5.
        String[][] songs = {{"One", "Nova", "2008", "7"}, {"Two", "Band", "2010", "9"}, {"Three", "Nova", "2011", "2"}, {"Four", "Band", "2012", "6"}};
        StringBuilder ratings = new StringBuilder("<library>");
        File[] files = new File[songs.length];
        for (int k = 0; k < songs.length; k++) {
            String[] s = songs[k];
            files[k] = write(new File(root, "Music/A/" + s[0] + ".mp3"), s[0]);
            // addAudio always sets the artist to "Band"; the update just below replaces it with
            // the row's own artist.
            long id = TestMediaStore.addAudio(app, files[k], s[0], "Album", Integer.parseInt(s[2]), k + 1);
            ContentValues artist = new ContentValues();
            artist.put("artist", s[1]);
            app.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), artist, null, null);
            // Every record gets rating 3, its row's play count and identifier k + 10, so
            // identifiers run 10 to 13.
            ratings.append("<song songName=\"").append(s[0]).append("\" artistName=\"").append(s[1]).append("\" albumName=\"Album\" filename=\"")
                    .append(s[0]).append(".mp3\" rating=\"3\" playcount=\"").append(s[3]).append("\" skipcount=\"0\" identifier=\"").append(k + 10).append("\"/>");
        }
        write(new File(root, "syncr/Ratings.xml"), ratings.append("</library>").toString());
        // Worked expectations: Nova keeps artist Nova with years 2000 to 2020, which gives One
        // (2008) and Three (2011), sorted by title as "One,Three". Played keeps counts over 5
        // (One, Two, Four), limits to the 2 most played (Two 9, One 7), and sorts them by year
        // descending to "Two,One". Nobody matches no song.
        File lists = write(new File(root, "syncr/LiveLists.xml"), "<lists>"
                + "<playlist name=\"Nova\" limit=\"10\" limitby=\"artist\" sortby=\"title\" ascending=\"true\">"
                + "<rule required=\"true\" field=\"artist\" operation=\"is\" value=\"Nova\"/>"
                + "<rule required=\"true\" field=\"year\" operation=\"between\" value=\"2000-2020\"/></playlist>"
                + "<playlist name=\"Played\" limit=\"2\" limitby=\"mostOftenPlayed\" sortby=\"year\" ascending=\"false\">"
                + "<rule required=\"true\" field=\"playCount\" operation=\"isGreater\" value=\"5\"/></playlist>"
                + "<playlist name=\"Nobody\" limit=\"10\" limitby=\"artist\" sortby=\"title\" ascending=\"true\">"
                + "<rule required=\"true\" field=\"artist\" operation=\"is\" value=\"Nobody\"/></playlist>"
                + "</lists>");

        SmartPlaylist built = new SmartPlaylist();
        built.name = "New list";
        // Titles containing "T" are Two and Three; One and Four have none, and the expected order
        // "Three,Two" comes from the list's own settings.
        built.addRule(new RuleRow(true, "title", "contains", "T"));
        // ActivityBuildLiveList edits the list held in this static field, so the field must be set
        // before the activity is built.
        LiveListState.current = built;
        // Robolectric calls a spinner's selection listener at once, before the row has loaded its
        // operation names; a device calls it on layout, after. Load them as the row would.
        RuleRow.operationLabels = RuleRow.operationKeys = app.getResources().getStringArray(LayoutIds.operationKeyArray);
        ActivityBuildLiveList activity = Robolectric.buildActivity(ActivityBuildLiveList.class).setup().get();
        // The posted start-up work must run before the button can be clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(ViewIds.rightButton).performClick();
        // The right button opened a settings dialog, which is taken as the latest dialog shown.
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(ViewIds.playlistName)).setText("Tees");
        // Three presses of the dialog's right button go far enough that LiveLists.xml holds the
        // new list, which the next read checks.
        for (int step = 0; step < 3; step++)
            settings.findViewById(ViewIds.rightButton).performClick();

        String saved = read(lists);
        // The saved file must hold the new list and still keep the desktop list's between value
        // 2000-2020 as it was written.
        assertTrue(saved, saved.contains("name=\"Tees\"") && saved.contains("value=\"2000-2020\""));

        SyncFolderFixture.mediaUpdate(app);
        assertEquals("One,Three", TestMediaStore.members(app, "Nova"));
        assertEquals("Two,One", TestMediaStore.members(app, "Played"));
        assertEquals("Three,Two", TestMediaStore.members(app, "Tees"));
        assertEquals("", TestMediaStore.members(app, "Nobody"));
        // Every file needs a record after the update, including Four, which no list selects.
        try (SongDatabase2 db = new SongDatabase2()) {
            for (File f : files)
                assertNotNull(f.getPath(), db.loadSongByPath(f.getAbsolutePath()));
        }
    }
}
