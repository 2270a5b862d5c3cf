/*
 * Helpers the tracker tests share. waitFor polls a condition until the tracker's background work
 * has written what a test expects. attemptTitle and counts read that output back: the saved
 * attempt per player, and plays and skips per title from the play-count file. The two wait helpers
 * combine these reads with waitFor.
 */
package com.valrezo.MusicTracker;

import static org.junit.Assert.fail;

import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.StorageDirs;

import java.io.File;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.settings.DirectoryProvider;
import app.settings.StringResIds;
import app.settings.SyncManager;

/**
 * Waits for the tracker's background work and reads what it wrote: the player's current attempt
 * and the play-count file in the sync folder.
 */
final class TrackerTestSupport {
    private TrackerTestSupport() {
    }

    /**
     * Polls every 50 ms for up to 30 s. A condition that throws, such as a file not yet written or
     * half written, counts as not yet true, and on time-out the test fails naming what was
     * awaited.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < until) {
            try {
                // Boolean.TRUE.equals also treats a null result as false.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception ignored) {
                // not written yet
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Title of the attempt the tracker keeps for the player, as saved after each event. */
    static String attemptTitle(String player) throws Exception {
        // A new store is made on each call; a player with no saved attempt gives null.
        PlayAttempt attempt = new PlayAttemptStore().loadAttempt(player);
        return attempt == null ? null : attempt.getTrack().getTitle();
    }

    static void waitForAttempt(String player, String title) throws InterruptedException {
        waitFor(player + " playing " + title, () -> title.equals(attemptTitle(player)));
    }

    /** The play-count file in the sync folder, on whichever storage holds it. */
    static File playCountFile() {
        DirectoryProvider dp = SyncManager.getInstance();
        String name = ResourceStrings.get(StringResIds.play_count_file);
        File sd = StorageDirs.getSyncLibraryDir(dp, false);
        // The sync folder's copy wins when it exists; otherwise the system library folder is used,
        // even if the file is not there yet.
        return sd != null && new File(sd, name).exists() ? new File(sd, name) : new File(StorageDirs.getSystemLibraryDir(dp, false), name);
    }

    /** "plays/skips" of the song in the play-count file, or null if it is not there. */
    static String counts(String title) throws Exception {
        // Parses the whole file on each call; the first song element whose songName matches wins,
        // e.g. playcount 1 and skipcount 0 give "1/0".
        NodeList songs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(playCountFile()).getElementsByTagName("song");
        for (int i = 0; i < songs.getLength(); i++) {
            Element song = (Element) songs.item(i);
            if (title.equals(song.getAttribute("songName"))) {
                return song.getAttribute("playcount") + "/" + song.getAttribute("skipcount");
            }
        }
        return null;
    }

    static void waitForCounts(String title, String expected) throws Exception {
        try {
            waitFor(title + " counted " + expected, () -> expected.equals(counts(title)));
        } catch (AssertionError e) {
            // On time-out the error is rethrown with the file's path and its whole text, or
            // "(missing)", so a failure shows what was written.
            File f = playCountFile();
            throw new AssertionError(e.getMessage() + " in " + f + (f.exists() ? ":\n" + new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : " (missing)"));
        }
    }
}
