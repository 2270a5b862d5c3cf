/*
 * Tracks one play attempt per player package through start, pause, resume, playing, not-playing
 * and complete events. Each event handler holds fileLock and loads the package's attempt through
 * loadAttempt, which fills the attemptsByPackage cache from the "playing" file on a miss. It then
 * checks hasProtocolClash and titlesDiffer before changing the attempt or replacing it through
 * storeAttempt. Changes live only in memory until saveAttempts writes every cached attempt back;
 * onComplete instead drops the entry and deletes its file.
 */
package com.valrezo.MusicTracker;

import android.content.Context;

import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;

import app.velvetec.LockGuard;
import app.velvetec.LogCategories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

// Keeps the current play attempt of each player package and persists it to private files.
class PlayAttemptStore {


  /**
   * Static, so it is shared by every store instance. As a ReentrantLock it can be taken again by a
   * thread that already holds it, which the nested loadAttempt, onStart and onPause calls rely on.
   */
  private final static ReentrantLock fileLock = new ReentrantLock();
  /**
   * Keyed by the track's package from getSearchQuery; a missing key means the file has not been
   * read yet or no attempt exists.
   */
  private final HashMap<String, PlayAttempt> attemptsByPackage = new HashMap<>();

  /**
   * Expects an attempt to exist for the package, and equal confidences never clash. Example: a
   * stored attempt with confidence 3 titled "X", and a new report with confidence 5 titled "X" or
   * titled with the sentinel, returns true, so the caller drops the event.
   */
  private boolean hasProtocolClash(TrackInfo trackInfo) throws JSONException {
    final PlayAttempt playAttempt = loadAttempt(trackInfo.getSearchQuery());
    int lastRank = playAttempt.getTrack().getConfidence();
    int currentRank = trackInfo.getConfidence();
    if (lastRank == currentRank) {
      return false;
    }
    String oldT = playAttempt.getTrack().getTitle();
    String newT = trackInfo.getTitle();

    final boolean titleSame = oldT.equals(newT) || trackInfo.getTitle().equals("!^!");
    if (titleSame && (lastRank == 3)) {
      return true;
    }
    return false;
  }

  /**
   * A sentinel title is never stored. The new attempt replaces any previous one for the package in
   * memory only; saveAttempts persists it.
   */
  private void storeAttempt(TrackInfoWithIds trackInfo, long timestamp, boolean playing) throws JSONException {
    if (trackInfo != null) {
      if (!trackInfo.getTitle().equals("!^!")) {
        PlayAttempt attempt = new PlayAttempt(trackInfo, timestamp, playing);
        synchronized (attemptsByPackage) {
          attemptsByPackage.remove(trackInfo.getSearchQuery());
          attemptsByPackage.put(trackInfo.getSearchQuery(), attempt);
        }
      }
    } else {
      synchronized (attemptsByPackage) {
        attemptsByPackage.remove(trackInfo.getSearchQuery());
      }
    }
  }

  /**
   * A sentinel title counts as a match. Otherwise the track differs unless both its title and
   * artist equal the stored ones.
   */
  private boolean titlesDiffer(TrackInfoWithIds trackInfo) throws JSONException {
    final PlayAttempt playAttempt = loadAttempt(trackInfo.getSearchQuery());
    if (trackInfo.getTitle().equals("!^!")) {
      return false;
    }
    boolean titleMatch = playAttempt.getTrack().getTitle().equals(trackInfo.getTitle());
    boolean artistMatch = titleMatch && playAttempt.getTrack().getArtist().equals(trackInfo.getArtist());
    return !(titleMatch && artistMatch);
  }

  /**
   * Outside the confidence-6 path, an attempt is completed only when it exists, does not clash and
   * matches by title and artist. It is then dropped from the cache and its file deleted, so the
   * saveAttempts that processPlayIntent runs next cannot write it back.
   */
  public void onComplete(final TrackInfoWithIds trackInfo, long currentTimestamp) {
    try {
      try (LockGuard lock = new LockGuard(fileLock)) {
        PlayAttempt playAttempt = loadAttempt(trackInfo.getSearchQuery());
        if (trackInfo.getConfidence() == 6) {
          // completes a standalone attempt instead of the stored one
          PlayAttempt ja = new PlayAttempt(trackInfo, currentTimestamp - trackInfo.getMediaId(), false);
          ja.complete(currentTimestamp);
        } else if (playAttempt == null) {
          // nothing to play
          LogCategories.logPlayCounts("we don't have anything that needs to be played");
        } else if (!hasProtocolClash(trackInfo) && !titlesDiffer(trackInfo)) {
          playAttempt.updateTrack(trackInfo);
          playAttempt.complete(currentTimestamp);
          // Use a synchronized block when writing to the attemptsByPackage map
          synchronized (attemptsByPackage) {
            attemptsByPackage.remove(trackInfo.getSearchQuery());
          }
          ResourceStrings.context.deleteFile("playing" + trackInfo.getSearchQuery());
        } else {
          LogCategories.logPlayCounts("avoiding protocol clash in complete");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * On a cache miss, reads the "playing" file, restores and validates the attempt, and caches it.
   * A missing file returns null. Any other read failure deletes the file through the context and
   * as a relative File, logs it, and returns whatever is cached, normally null, so a bad file is
   * discarded rather than read again. The lock guard is closed before either catch block runs.
   */
  public PlayAttempt loadAttempt(String searchQuery) {
    final String name = "playing" + searchQuery;
    try (LockGuard lock = new LockGuard(fileLock)) {

      // Use a synchronized block when accessing the attemptsByPackage map
      synchronized (attemptsByPackage) {
        if (!attemptsByPackage.containsKey(searchQuery)) {
          FileInputStream fIn = ResourceStrings.context.openFileInput(name);
          ObjectInputStream is = new ObjectInputStream(fIn);
          PlayAttempt playAttempt = (PlayAttempt) is.readObject();
          playAttempt.restoreState();
          is.close();
          fIn.close();
          playAttempt.validate();
          attemptsByPackage.put(searchQuery, playAttempt);
        }
      }
    } catch (FileNotFoundException fnf) {
      // no attempt previously existed
      return attemptsByPackage.get(searchQuery);
    } catch (Exception e) {
      ResourceStrings.context.deleteFile(name);
      Logger.logException(e);
      File f = new File(name);
      if (f.exists()) {
        f.delete();
      }
      return attemptsByPackage.get(searchQuery);
    }
    return attemptsByPackage.get(searchQuery);
  }

  /**
   * Ignores missing or already paused attempts. When the pause comes near the end, fuzzyStop
   * finishes the attempt and a new non-playing attempt is stored, back-dated by the over-play
   * time: at 200000 with 5000 over-play, it starts at 195000.
   */
  public void onNotPlaying(final TrackInfoWithIds trackInfo, long currentTimestamp) {
    try {
      try (LockGuard lock = new LockGuard(fileLock)) {
        PlayAttempt playAttempt = loadAttempt(trackInfo.getSearchQuery());
        if ((playAttempt != null) && (!playAttempt.isPaused())) {
          if (hasProtocolClash(trackInfo)) {
            LogCategories.logPlayCounts("avoiding protocol clash in notPlaying");
          } else {
            playAttempt.pause(currentTimestamp);
            if (playAttempt.isNearEnd()) {
              playAttempt.fuzzyStop(currentTimestamp);
              storeAttempt(trackInfo, currentTimestamp - playAttempt.getOverPlayTime(), false);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * When the title has changed, a new attempt is first started and then paused through a recursive
   * call, before the loaded attempt is updated and paused.
   */
  public void onPause(final TrackInfoWithIds trackInfo, long currentTimestamp) throws JSONException {
    try {
      try (LockGuard lock = new LockGuard(fileLock)) {
        PlayAttempt playAttempt = loadAttempt(trackInfo.getSearchQuery());
        if (playAttempt == null) {
          // nothing to play
          LogCategories.logPlayCounts("we don't have anything that needs to be played");
        } else if (hasProtocolClash(trackInfo)) {
          LogCategories.logPlayCounts("avoiding protocol clash in pause");
        } else {
          if (titlesDiffer(trackInfo)) {
            LogCategories.logPlayCounts("titles different, starting/pausing");
            onStart(trackInfo, currentTimestamp);
            onPause(trackInfo, currentTimestamp);
          }
          playAttempt.updateTrack(trackInfo);
          playAttempt.pause(currentTimestamp);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Unlike the other handlers, this one does no clash or title check.
   */
  public void onPausePrevious(final TrackInfoWithIds trackInfo, long currentTimestamp) throws JSONException {
    try {
      try (LockGuard lock = new LockGuard(fileLock)) {
        PlayAttempt playAttempt = loadAttempt(trackInfo.getSearchQuery());
        if (playAttempt == null) {
          // nothing to play
          LogCategories.logPlayCounts("we don't have anything that needs to be played");
        } else {
          playAttempt.pausePrevious(currentTimestamp);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * For the same song, it refreshes the track data and resumes the attempt if paused. For a
   * different song, fuzzyStop closes the old attempt and a fresh playing one is stored. With no
   * attempt, one is stored.
   */
  public void onPlaying(final TrackInfoWithIds trackInfo, long currentTimestamp) {
    try {
      try (LockGuard lock = new LockGuard(fileLock)) {
        PlayAttempt playAttempt = loadAttempt(trackInfo.getSearchQuery());
        if (playAttempt == null) {
          storeAttempt(trackInfo, currentTimestamp, true);
        } else {
          if (hasProtocolClash(trackInfo)) {
            LogCategories.logPlayCounts("avoiding protocol clash in playing");
          } else if (!titlesDiffer(trackInfo)) {
            playAttempt.updateTrack(trackInfo);
            if (playAttempt.isPaused()) {
              playAttempt.play(currentTimestamp);
            }
          } else {
            playAttempt.fuzzyStop(currentTimestamp);
            storeAttempt(trackInfo, currentTimestamp, true);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * With no attempt, one is stored first. A changed title is handed to onStart instead of
   * resuming.
   */
  public void onResume(final TrackInfoWithIds trackInfo, long currentTimestamp) {
    try {
      try (LockGuard lock = new LockGuard(fileLock)) {
        PlayAttempt playAttempt = loadAttempt(trackInfo.getSearchQuery());
        if (playAttempt == null) {
          storeAttempt(trackInfo, currentTimestamp, true);
        }
        if (hasProtocolClash(trackInfo)) {
          LogCategories.logPlayCounts("avoiding protocol clash in resume");
        } else {
          if (titlesDiffer(trackInfo)) {
            LogCategories.logPlayCounts("calling start instead");
            onStart(trackInfo, currentTimestamp);
          } else {
            playAttempt.updateTrack(trackInfo);
            playAttempt.play(currentTimestamp);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A clash leaves the stored attempt untouched. Otherwise the new attempt always replaces the old
   * one, and fuzzyStop runs on the old one only when its track does not equal the new track, so
   * restarting the same song records nothing for the earlier start.
   */
  public void onStart(final TrackInfoWithIds trackInfo, long currentTimestamp) {
    try {
      try (LockGuard lock = new LockGuard(fileLock)) {
        PlayAttempt playAttempt = loadAttempt(trackInfo.getSearchQuery());
        if (playAttempt != null) {
          if (hasProtocolClash(trackInfo)) {
            LogCategories.logPlayCounts("avoiding protocol clash in start");
            return;
          }
          if (!playAttempt.getTrack().equals(trackInfo)) {
            playAttempt.fuzzyStop(currentTimestamp);
          } else {
            LogCategories.logPlayCounts("not loggin old start of song");
          }
        }
        storeAttempt(trackInfo, currentTimestamp, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes each cached attempt to "playing" plus its package in private mode, calling saveState
   * before serialization. A failure on one entry is logged and ends the loop, leaving later
   * entries unwritten.
   */
  public void saveAttempts() {
    try {
      try (LockGuard lock = new LockGuard(fileLock)) {
        // Iterate over the attemptsByPackage map and save each playAttempt to disk
        synchronized (attemptsByPackage) {
          for (Map.Entry<String, PlayAttempt> entry : attemptsByPackage.entrySet()) {
            String fileName = "playing" + entry.getKey();
            FileOutputStream fileOutputStream = ResourceStrings.context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
              final ObjectOutputStream os = new ObjectOutputStream(fileOutputStream);
              entry.getValue().saveState();
              os.writeObject(entry.getValue());
              os.close();
            } finally {
              fileOutputStream.close();
            }
          }
        }
      }
    } catch (Exception e) {
      Logger.logException(e);
    }
  }
}
