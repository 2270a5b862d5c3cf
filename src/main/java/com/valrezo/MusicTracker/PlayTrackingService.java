/*
 * Turns queued metadata reports into play-attempt events. queueMetadataJob wraps a track in a
 * MetadataJob grouped by package. When the job runs, it rebuilds an intent, and processPlayIntent
 * decodes it, drops remote reports for packages already seen locally, applies ScrobbleManager
 * rules, and maps the track's rank to one PlayAttemptStore handler before persisting all attempts.
 */
package com.valrezo.MusicTracker;

import android.content.Intent;

import com.valrezo.tools.ThreadRunner;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.HashSet;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import org.json.JSONException;

import app.nowplaying.NotificationTrackHelper;

import service.IntentServiceBase;

import app.velvetec.LogCategories;

public class PlayTrackingService extends IntentServiceBase {
  /**
   * Packages that have sent at least one remote or local report; this class only ever adds to
   * them.
   */
  public static final HashSet<String> remoteTrackKeys = new HashSet<>();
  public static final HashSet<String> localTrackKeys = new HashSet<>();

  static void dispatchIntent(Intent intent) {
    processPlayIntent(intent);
  }

  private static PlayAttemptStore playTracker = null;

  /**
   * Creates the store lazily on first use. The "addstar" action and muted tracks return before
   * saveAttempts runs.
   */
  private static void processPlayIntent(Intent intent) {
    if (playTracker == null) {
      playTracker = new PlayAttemptStore();
    }
    try {
      // Used only for its package; the track handed to PlayAttemptStore is parsed again from the
      // same extra.
      final TrackInfo currentTrack = ArtworkHashing.normalizeTrack(new TrackInfoWithIds(intent.getStringExtra("privTrack")), true);
      String action = intent.getAction();
      if ((action != null) && ("addstar".equals(action))) {
        return;
      } else {
        // Event time, or -1 when the extra is absent.
        long tk = intent.getLongExtra("tk", -1);
        final String searchQuery = currentTrack.getSearchQuery();
        MediaQueryHelper.addServiceEntry(searchQuery);
        boolean muteTrack = MediaQueryHelper.isTrackedByPlayer(searchQuery);
        boolean isRemote = intent.getBooleanExtra("JRTF", false);
        boolean newRemoteTrack = !remoteTrackKeys.contains(searchQuery);
        boolean newLocalTrack = !localTrackKeys.contains(searchQuery);
        // remote reports are dropped once the same player has reported locally
        boolean preferLocal = true;
        // Example: the first remote report from package p, with no earlier local report, has
        // newLocalTrack true, so preferLocal becomes false and the report is processed. After one
        // local report from p, later remote reports find preferLocal true.
        if (isRemote && newRemoteTrack) {
          remoteTrackKeys.add(searchQuery);
        }
        if (!isRemote && newLocalTrack) {
          localTrackKeys.add(searchQuery);
        } else {
          preferLocal = !newLocalTrack;
        }
        if ((isRemote) && (preferLocal)) {
          LogCategories.logPlayCounts("Ignoring play information from remote control source, prefer non-remote");
        } else {
          TrackInfoWithIds track = new TrackInfoWithIds(intent.getStringExtra("privTrack"));
          TrackInfoWithIds updatedTrack = ScrobbleManager.applyRules(track);
          // Recorded before the mute check, so muted tracks still update MediaQueryHelper.
          MediaQueryHelper.updateTrackState(updatedTrack, 6);
          if (muteTrack) {
            return;
          }
          String logString = updatedTrack.getTitleValue() + " - " + updatedTrack.getArtist() + " (" + updatedTrack.getAlbum() + ")";
          switch (updatedTrack.getRank()) {
            case 1:
              LogCategories.logPlayCounts("Pause " + logString);
              // For assistant packages, a pause completes the attempt instead.
              if (NotificationTrackHelper.isAssistantPackage(searchQuery)) {
                playTracker.onComplete(updatedTrack, tk);
              } else {
                playTracker.onPause(updatedTrack, tk);
              }
              break;
            case 2:
              LogCategories.logPlayCounts("Resume " + logString);
              playTracker.onResume(updatedTrack, tk);
              break;
            case 4:
              LogCategories.logPlayCounts("Start " + logString);
              playTracker.onStart(updatedTrack, tk);
              break;
            case 3:
              LogCategories.logPlayCounts("Complete " + logString);
              playTracker.onComplete(updatedTrack, tk);
              break;
            case 5:
              LogCategories.logPlayCounts("Playing " + logString);
              playTracker.onPlaying(updatedTrack, tk);
              break;
            case 6:
              LogCategories.logPlayCounts("Not Playing " + logString);
              playTracker.onNotPlaying(updatedTrack, tk);
              break;
            case 7:
              LogCategories.logPlayCounts("Pause previous " + logString);
              playTracker.onPausePrevious(updatedTrack, tk);
              break;
            case 8:
              // Start and then pause, so the attempt exists but is left paused.
              LogCategories.logPlayCounts("Start Paused " + logString);
              playTracker.onStart(updatedTrack, tk);
              playTracker.onPause(updatedTrack, tk);
              break;
            default:
              LogCategories.logPlayCounts("Invalid state");
          }
        }
      }
    } catch (Exception e) {
      com.valrezo.tools.Logger.logException(e);
    }
    // Runs after every handled event, even when handling threw, but the early returns above skip
    // it.
    try {
      playTracker.saveAttempts();
    } catch (Throwable t) {
      com.valrezo.tools.Logger.logException(t);
    }
  }

  /**
   * Runs on a background thread, and a null job manager drops the job. The package serves as both
   * tag and group id, so the job queue runs one package's jobs one at a time. Jobs are not
   * persisted and require network.
   */
  public static void queueMetadataJob(TrackInfoWithIds track, long timestamp, boolean remote) {
    LogCategories.logPlayCounts("onMetadataChanged: process track at " + timestamp);
    ThreadRunner.runInBackground(() -> {
      try {
        Params params = new Params(0);
        params.addTags(track.getSearchQuery());
        params.setGroupId(track.getSearchQuery());
        params.setPersistent(false);
        params.setRequiresNetwork(true);
        LogCategories.logPlayCounts("JOB: queue job at " + timestamp);
        MetadataJob request = new MetadataJob(params, track, timestamp, remote);
        final JobManager manager = ScrobbleManager.getJobManager();
        if (manager != null) {
          manager.addJobInBackground(request);
        }
      } catch (JSONException e) {
        com.valrezo.tools.Logger.logException(e);
      }
    });
  }

  protected void handleIntent(Intent intent) {
    throw new AbstractMethodError();
  }

  protected void handleAction(String action) {
    throw new AbstractMethodError();
  }

  protected PlayTrackingService() {
    super(null, false);
  }

  private static class MetadataJob extends Job {
    private final String trackJson;
    private final long timestamp;
    private final boolean remote;

    /**
     * Keeps the track as its string form, which processPlayIntent parses back with the
     * TrackInfoWithIds String constructor.
     */
    public MetadataJob(Params params, TrackInfoWithIds track, long timestamp, boolean remote) {
      super(params);
      this.trackJson = track.toString();
      this.timestamp = timestamp;
      this.remote = remote;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
      Intent intent = new Intent("tester");
      intent.putExtra("tk", timestamp);
      intent.putExtra("JRTF", remote);
      intent.putExtra("privTrack", trackJson);
      dispatchIntent(intent);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable exception) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable exception, final int runCount, final int maxRunCount) {
      return null;
    }
  }
}
