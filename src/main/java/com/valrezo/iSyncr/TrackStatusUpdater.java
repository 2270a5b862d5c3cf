/*
 * Turns a player's track status report into a background job that updates ratings or play and skip
 * counts. submitTrackUpdate builds the job on a ThreadRunner task and hands it to
 * ScrobbleManager's job manager. The job then stores the track as a string and rebuilds it when it
 * runs. onRun branches on the status code. Codes 0 and 1 set rating 1 or 5 and queue it. Code 3
 * logs a play and code 4 logs a skip, each only when its setting is on. Code 5 saves the rating,
 * and code 6 queues it unchanged. Any other code does nothing.
 */
package com.valrezo.iSyncr;

import com.valrezo.mediaWidget.RatingsHandlerRetrieverService;
import com.valrezo.mediaWidget.RatingsSync;
import com.valrezo.MusicTracker.MediaQueryHelper;
import com.valrezo.MusicTracker.ScrobbleManager;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ThreadRunner;

import app.velvetec.LogCategories;
import app.velvetec.PlayerPackages;
import app.mediastore.TrackInfoWithIds;
import app.settings.SyncSettings;
import playcount.PlayCountLogger;

import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.RetryConstraint;

import org.json.JSONException;

public class TrackStatusUpdater {
    public static void submitTrackUpdate(final String s, final TrackInfoWithIds nr, final int j) {
        ThreadRunner.execute(() -> {
            try {
                // In the job-queue library, the constructor argument is the job's priority.
                Params scrobbleParams = new Params(0);


                String app = nr.getPackageName();
                // A null package becomes "", so the tag and group id are never null. Jobs sharing
                // a group id run one at a time, which serializes updates per player.
                if (app == null)
                    app = "";
                scrobbleParams.addTags(app);
                scrobbleParams.setGroupId(app);

                // The job is kept only in memory and runs only while a network is available.
                scrobbleParams.setPersistent(false);
                scrobbleParams.setRequiresNetwork(true);

                TrackUpdateTask taskUpdater = new TrackUpdateTask(scrobbleParams, s, nr, j);
                JobManager jobManager = ScrobbleManager.getJobManager();
                // Without a job manager, the update is silently dropped.
                if (jobManager != null) {
                    jobManager.addJobInBackground(taskUpdater);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        });
    }

    private static class TrackUpdateTask extends Job {
        private final String caller;
        private final String trackData;
        private final int status;

        public TrackUpdateTask(Params scrobbleParams, String s, TrackInfoWithIds nr, int status) {
            super(scrobbleParams);
            caller = s;
            // Only the string form is kept; onRun rebuilds the track from it, so each run works on
            // a fresh copy.
            trackData = nr.toString();
            this.status = status;
        }


        protected RetryConstraint shouldReRunOnThrowable(Throwable paramThrowable, int paramInt1, int paramInt2) {
            return null;
        }


        protected void onCancel(int paramInt, Throwable paramThrowable) {
        }


        public void onRun() throws Throwable {
            LogCategories.logPlayCounts("Updating track -- status = " + status);

            TrackInfoWithIds nr = new TrackInfoWithIds(trackData);

            if (SyncSettings.isRocketEnabled() && !PlayerPackages.getAnotherPlayerPackage().equals(nr.getPackageName())) {
                // with this setting on, only updates from the expected player package are handled
                return;
            }


            // Codes 0 and 1 overwrite the track's rating with 1 and 5 before queueing it.
            if (status == 0) {
                nr.setRating(1);
                RatingsHandlerRetrieverService.queueTrackRating(nr);
            } else if (status == 1) {
                nr.setRating(5);
                RatingsHandlerRetrieverService.queueTrackRating(nr);
            } else if (status == 3) {
                if (SyncSettings.isPlayCountEnabled()) {
                    LogCategories.logPlayCounts("UTS: Add play-count from calling package = " + caller);
                    MediaQueryHelper.addServiceEntry(nr.getPackageName());

                    // When the track comes from either of these two packages, auto-add-folder is
                    // switched on.
                    if ("com.valrezo.AnotherMusicPlayer".equals(nr.getPackageName()) || "music.player.lite".equals(nr.getPackageName()))
                        SyncSettings.setAutoAddFolder(true);

                    try {
                        LogCategories.logPlayCounts("Updating playcount for " + nr.getTitle());
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                    // The play path passes 1 then 0, and the skip path below passes 0 then 1.
                    PlayCountLogger.logPlayCount(nr, 1, 0, caller);
                } else {
                    LogCategories.logPlayCounts("Don't log play-counts");
                }
            } else if (status == 4) {
                if (SyncSettings.isEscapeEnabled()) {
                    LogCategories.logPlayCounts("Add skip-count");
                    MediaQueryHelper.addServiceEntry(nr.getPackageName());

                    if ("com.valrezo.AnotherMusicPlayer".equals(nr.getPackageName()) || "music.player.lite".equals(nr.getPackageName()))
                        SyncSettings.setAutoAddFolder(true);

                    PlayCountLogger.logPlayCount(nr, 0, 1, caller);
                } else {
                    LogCategories.logPlayCounts("Don't log skip-counts");
                }
            } else if (status == 5) {
                LogCategories.logPlayCounts("Update rating");
                MediaQueryHelper.addServiceEntry(nr.getPackageName());

                // Unlike the branches above, this one checks the caller rather than the track's
                // package.
                if ("com.valrezo.AnotherMusicPlayer".equals(caller) || "music.player.lite".equals(caller))
                    SyncSettings.setAutoAddFolder(true);

                RatingsSync.saveRating(nr);
            } else if (status == 6) {
                // Code 6 queues whatever rating the track already carries.
                RatingsHandlerRetrieverService.queueTrackRating(nr);
            }
        }


        public void onAdded() {
        }
    }
}
