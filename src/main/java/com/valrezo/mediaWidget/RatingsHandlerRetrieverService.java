/*
 * Service that reads and writes track ratings and drives widget updates through a shared static
 * MediaAppWidgetUpdater. Bound clients call the binder's fetchRating and submitRating, which
 * convert between stars and stored values by a factor of 20. Started intents go to onHandleIntent,
 * which passes them to the worker. queueRating and queueTrackRating run on ThreadRunner and add
 * persistent jobs in the widget group to the scrobble JobManager, and those jobs feed intents to
 * the same worker. onCreate creates the worker and onDestroy releases and clears it, so jobs that
 * run while it is cleared create their own.
 */
package com.valrezo.mediaWidget;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import app.mediastore.TrackInfoWithIds;

import com.valrezo.MusicTracker.ScrobbleManager;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ThreadRunner;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import service.IntentServiceBase;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

import app.settings.SongDatabase2;
import app.settings.StringResIds;

public class RatingsHandlerRetrieverService extends IntentServiceBase {

    /**
     * Shared between the service lifecycle and the job classes; it is null between onDestroy and
     * the next onCreate or job run.
     */
    private static MediaAppWidgetUpdater worker;
    private final SyncrServiceInterface.Stub binder = new SyncrServiceInterface.Stub() {
        @Override
        public int fetchRating(String name, String artist, String album) throws RemoteException {
            // Any null argument returns 0 without touching the database.
            if (name != null && artist != null && album != null) {

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = null;
                if (pm != null)
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iSyncr");
                if (wl != null) {
                    // Each call acquires its own partial wake lock and releases it in finally,
                    // keeping the CPU awake for the lookup.
                    wl.setReferenceCounted(true);
                    wl.acquire();
                }
                try {
                    // Integer division turns the stored value into stars, so 80 gives 4 and 99
                    // also gives 4; any exception from the lookup yields 0.
                    return (int) runSync(RatingsHandlerRetrieverService.this, name, artist, album, RatingsHandlerRetrieverService.this) / 20;
                } catch (Exception ex) {
                    return 0;
                } finally {
                    if (wl != null)
                        wl.release();
                }
            }
            return 0;
        }

        @Override
        public void submitRating(String name, String artist, String album, int rating) throws RemoteException {
            if (name != null && artist != null && album != null) {
                int r = rating;
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = null;
                if (pm != null)
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iSyncr");
                if (wl != null) {
                    wl.setReferenceCounted(true);
                    wl.acquire();
                }
                try {
                    try {
                        // The rating is sent first, and its failure is swallowed separately so the
                        // save below still runs.
                        RatingAppWidgetProvider.sendRating(RatingsHandlerRetrieverService.this, null, r);
                    } catch (Exception ex) {
                    }

                    // Stored ratings are 20 per star
                    try {
                        TrackInfoWithIds ntw = new TrackInfoWithIds(name, artist);
                        ntw.setAlbum(album);
                        // Example: a rating of 3 is saved as 60, which fetchRating reads back as
                        // 3.
                        ntw.setProviderId(r * 20);
                        RatingsSync.saveRating(ntw);
                    } catch (Exception ex) {
                    }
                } finally {
                    if (wl != null)
                        wl.release();
                }
            }
        }

    };

    public RatingsHandlerRetrieverService() {
        super("Ratings", false);
    }

    static MediaAppWidgetUpdater getWorker() {
        return worker;
    }

    static void setWorker(MediaAppWidgetUpdater worker) {
        RatingsHandlerRetrieverService.worker = worker;
    }

    /**
     * Wraps parseRating so its checked parser and I/O exceptions are rethrown unchecked through
     * sneakyThrow; the catch in fetchRating turns them into 0.
     */
    static long runSync(RatingsHandlerRetrieverService that, String name, String artist, String album, Context context) {
        try {
            return that.parseRating(name, artist, album, context);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private long parseRating(String name, String artist, String album, Context context) throws ParserConfigurationException,
            SAXException, IOException {

        long returnVal;

        // try-with-resources closes the SongDatabase2 after the single lookup, also when the
        // lookup throws.
        try (SongDatabase2 sd = new SongDatabase2()) {
            returnVal = sd.getRatingForTrack(name, artist, album);
        }
        return returnVal;
    }

    public static void queueRating(final Intent serviceIntent) {
        ThreadRunner.run(() -> {
            Params networkConfig = new Params(0);
            // Jobs share the widget group, which the job queue runs one at a time in order;
            // persistence keeps queued jobs across process restarts.
            networkConfig.setGroupId("widget");
            networkConfig.addTags("widget");
            networkConfig.setRequiresNetwork(false);
            networkConfig.setPersistent(true);
            (new Intent(ISyncrApp.appContext.getString(StringResIds.actionSetRating))).putExtras(serviceIntent);
            // ratingValue is read as a long extra, defaulting to -1 when missing, and narrowed to
            // int.
            RatingTask nTask = new RatingTask(networkConfig, (int) serviceIntent.getLongExtra("ratingValue", -1));
            JobManager jobManager = ScrobbleManager.getJobManager();
            // With no JobManager available the job is dropped without notice.
            if (jobManager != null)
                jobManager.addJobInBackground(nTask);
        });
    }

    public static void queueTrackRating(final TrackInfoWithIds lastKnownTrack) {
        ThreadRunner.run(() -> {
            Params networkConfig = new Params(0);
            networkConfig.setGroupId("widget");
            networkConfig.addTags("widget");
            networkConfig.setRequiresNetwork(false);
            networkConfig.setPersistent(true);
            if (lastKnownTrack != null) {
                try {
                    // A track whose getConfidence is 6 is not queued; a JSONException from that
                    // check is ignored and the job is still queued, as is a null track.
                    if (lastKnownTrack.getConfidence() == 6) {
                        return;
                    }
                } catch (JSONException e) {
                }
            }
            TrackTask nTask = new TrackTask(networkConfig, lastKnownTrack);
            JobManager jobManager = ScrobbleManager.getJobManager();
            if (jobManager != null)
                jobManager.addJobInBackground(nTask);
        });
    }

    @Override
    public IBinder getBinder(Intent intent) {
        return binder;
    }

    @Override
    public boolean handleUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onCreate() {
        // The worker is created before super.onCreate, so it exists before the base class setup
        // runs.
        worker = new MediaAppWidgetUpdater();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        worker.release();
        // Clearing the field lets a later TrackTask or RatingTask create a fresh worker.
        worker = null;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored; the worker runs under a partial wake lock and its exceptions
        // are swallowed.
        if (intent != null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = null;
            if (pm != null)
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iSyncr");
            if (wl != null) {
                wl.setReferenceCounted(true);
                wl.acquire();
            }
            try {
                worker.onHandleIntent(intent);
            } catch (Exception ex) {
            } finally {
                if (wl != null)
                    wl.release();
            }
        }
    }

    @Override
    protected void onStatus(String status) {

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter T is erased at runtime, so the original Throwable is
        // thrown unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }

    public static class TrackTask extends Job {
        /**
         * Holds the track only as its string form, a serializable field for the persisted job;
         * null means no track.
         */
        private final String trackData;

        public TrackTask(Params config, TrackInfoWithIds lastKnownTrack) {
            super(config);
            if (lastKnownTrack != null)
                trackData = lastKnownTrack.toString();
            else
                trackData = null;
        }

        @Override
        public void onAdded() {
        }

        @Override
        protected void onCancel(int i, Throwable throwable) {
        }

        @Override
        public void onRun() {
            try {
                // The worker is created on demand because getWorker returns null whenever the
                // service has not been created or has been destroyed.
                if (RatingsHandlerRetrieverService.getWorker() == null) {
                    RatingsHandlerRetrieverService.setWorker(new MediaAppWidgetUpdater());
                }
                Intent i = new Intent();
                // Without track data the worker receives an intent with no action and no privTrack
                // extra.
                if (trackData != null)
                    i.putExtra("privTrack", trackData);

                RatingsHandlerRetrieverService.getWorker().onHandleIntent(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int errorCode, int failureCount) {
            return null;
        }

    }

    public static class RatingTask extends Job {
        private final long rating;

        public RatingTask(Params config, int ratingValue) {
            super(config);
            this.rating = ratingValue;
        }

        @Override
        public void onAdded() {
        }

        @Override
        protected void onCancel(int i, Throwable throwable) {
        }

        @Override
        public void onRun() {
            // The rating travels as a long extra under ratingValue, the same key queueRating read
            // it from.
            Intent i = new Intent("com.valrezo.rating.Set_Rating");
            i.putExtra("ratingValue", rating);
            if (RatingsHandlerRetrieverService.getWorker() == null) {
                RatingsHandlerRetrieverService.setWorker(new MediaAppWidgetUpdater());
            }
            try {
                RatingsHandlerRetrieverService.getWorker().onHandleIntent(i);
            } catch (JSONException e) {
            }
        }

        @Override
        protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int errorCode, int failureCount) {
            return null;
        }
    }
}
