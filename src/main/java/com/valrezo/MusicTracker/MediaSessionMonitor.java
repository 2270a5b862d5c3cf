/*
 * Watches the platform's active media sessions and turns their metadata and playback-state
 * callbacks into track updates for MetadataRouter. startMonitoring checks notification access,
 * registers a listener for session changes, and passes the current controllers to
 * processControllers. processControllers attaches one ControllerCallback to each controller that
 * does not have one yet, on a background thread. The callbacks only wrap each change in a
 * PlaybackEvent and enqueue it on the shared PlaybackEventProcessor. Its process method skips
 * players that count their own plays, drops untitled or casting items, and forwards a change only
 * when the track or its artwork hash differs from the callback's last one.
 */
package com.valrezo.MusicTracker;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import java.util.HashMap;
import java.util.List;

import app.mediastore.TrackInfoWithIds;

import app.velvetec.AsyncWorker;
import app.velvetec.DeviceCapabilities;
import app.velvetec.LogCategories;
import app.velvetec.PreferenceStore;

import org.json.JSONException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionMonitor {

    /**
     * Assigned here only in processControllers, for one hard-coded package, when that package's
     * controller first gets a callback.
     */
    public static MediaController.TransportControls transportControls;

    /**
     * Per-session state that process reads and updates. playState is 5 while playing and 1
     * otherwise. currentTrack is the last track forwarded to MetadataRouter. artHash is the hash
     * of that track's artwork, or 0 when it had none. After construction, these fields change only
     * in process.
     */
    static class ControllerCallback extends MediaController.Callback {
        int playState;
        String packageName;
        TrackInfoWithIds currentTrack;
        long artHash;

        ControllerCallback(String packageName, int playState) {
            LogCategories.log("MediaController created for " + packageName);
            this.packageName = packageName;
            this.playState = playState;
        }

        static boolean shouldUpdate(ControllerCallback self, TrackInfoWithIds pTrackToCompare, Bitmap bmp) {
            return self.isChanged(pTrackToCompare, bmp);
        }

        /**
         * True when no track has been forwarded yet, when isSameTrack reports a different track,
         * or when a bitmap is given whose hash differs from artHash. A null bitmap never counts as
         * a change by itself, so artwork that disappears keeps the old hash until the track
         * changes. A JSONException is logged and counted as no change.
         */
        private boolean isChanged(TrackInfoWithIds pTrackToCompare, Bitmap bmp) {
            try {
                if (currentTrack == null) {
                    return true;
                }

                if (!currentTrack.isSameTrack(pTrackToCompare)) {
                    return true;
                }

                if (bmp != null) {
                    long lAlbumArtHash = ArtworkHashing.hash(bmp);
                    if (artHash != lAlbumArtHash) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }

            return false;
        }

        @Override
        public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
            super.onAudioInfoChanged(info);
        }

        @Override
        public void onExtrasChanged(Bundle bundle) {
            super.onExtrasChanged(bundle);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            LogCategories.log("onMetadataChanged for " + packageName);

            // Null metadata is ignored. Otherwise the metadata is timestamped now and queued, and
            // the comparison happens later in process.
            if (metadata != null) {
                PlaybackEvent ev = new PlaybackEvent();
                ev.callback = this;
                ev.metadata = metadata;
                ev.timestamp = System.currentTimeMillis();
                getProcessor().enqueue(ev);
            }
            super.onMetadataChanged(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            LogCategories.log("onPlaybackStateChanged for " + packageName);
            LogCategories.trace("onPlaybackStateChanged");
            if (state != null) {
                PlaybackEvent ev = new PlaybackEvent();
                ev.callback = this;
                ev.timestamp = System.currentTimeMillis();
                // Only STATE_PLAYING becomes 5; paused, buffering and every other state become 1.
                // With no metadata set, the event goes to the play-state branch of process.
                ev.state = state.getState() == PlaybackState.STATE_PLAYING ? 5 : 1;
                MediaSessionMonitor.getProcessor().enqueue(ev);
            }

            super.onPlaybackStateChanged(state);
        }

        @Override
        public void onQueueChanged(List<MediaSession.QueueItem> queue) {
            super.onQueueChanged(queue);
        }

        @Override
        public void onQueueTitleChanged(CharSequence title) {
            super.onQueueTitleChanged(title);
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            LogCategories.log("onSessionDestroy for " + packageName);
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            super.onSessionEvent(event, extras);
        }

    }
    /**
     * Checked with containsKey before registering, so a controller already in the map gets no
     * second callback.
     */
    static HashMap<MediaController, ControllerCallback> controllerCallbacks = new HashMap<>();
    /**
     * One queued change. metadata is set for a metadata change and null for a play-state change,
     * which carries 5 or 1 in state instead. timestamp is when the callback fired, not when the
     * event is processed.
     */
    public static class PlaybackEvent {
        public MediaMetadata metadata;
        public int state;
        public ControllerCallback callback;
        public long timestamp;
    }
    /**
     * Shared by every ControllerCallback through getProcessor.
     */
    private static PlaybackEventProcessor processor = new PlaybackEventProcessor();
    public static class PlaybackEventProcessor extends AsyncWorker<PlaybackEvent> {
        /**
         * Handles a metadata or play state change reported by a media session.
         *
         * @param event incoming event to be processed
         */
        @Override
        protected void process(PlaybackEvent event) {
            if (event.metadata != null) {
                try {

                    // Skip players that count their own plays
                    if (MediaQueryHelper.isTrackedByPlayer(event.callback.packageName)) {
                        LogCategories.trace("onMetadataChanged: abort");
                        return;
                    } else {
                        // Let's log the track
                        MediaMetadata metadata = event.metadata;

                        String t1 = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                        if (t1 == null || t1.length() == 0) {
                            // if null or empty, we won't log it!
                            Logger.log("Ignore something with no title");
                            return;
                        }

                        // Falls back to the album artist only when the artist is null; an empty
                        // artist string is kept.
                        String t3 = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                        if (t3 == null) {
                            t3 = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
                        }

                        if ((t3 != null) && (t3.startsWith("Casting to "))) {
                            // casting sessions are not logged
                            Logger.log("Ignore casting");
                            return;
                        }

                        // The session's package name goes into the search query field, where
                        // isTrackedHere later reads it back as a package.
                        TrackInfoWithIds ti = new TrackInfoWithIds(t1, t3 );
                        ti.setSearchQuery(event.callback.packageName);


                        String s5 = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
                        ti.setAlbum(s5);
                        // Uses METADATA_KEY_ART when present and the album art only when it is
                        // missing.
                        Bitmap bmp = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
                        if (bmp == null) {
                            bmp = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                        }
                        // The METADATA_KEY_DURATION value is what gets passed to setMediaId below.
                        long mediaId = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                        try {
                            LogCategories.log("onMetadataChanged for " + t1 + " / " + (t3 == null ? "unknown" : t3));

                            // check is built separately and carries the callback's current play
                            // state as its priority. It is the object that is compared, forwarded
                            // and kept as currentTrack.
                            TrackInfoWithIds check = new TrackInfoWithIds(t1, t3);
                            check.setAlbum(s5);
                            check.setSearchQuery(event.callback.packageName);
                            check.setPriority(event.callback.playState);
                            check.setMediaId(mediaId);
                            if (ControllerCallback.shouldUpdate(event.callback, check, bmp)) {
                                LogCategories.trace("onMetadataChanged: update metadata");

                                MetadataRouter.onMetadataChanged(new TrackInfoWithIds(check), bmp, event.timestamp, true, true);
                                // currentTrack and artHash are updated only after the router call
                                // returns. If that call throws, the same track counts as changed
                                // on the next event.
                                event.callback.currentTrack = check;

                                if (bmp == null) {
                                    event.callback.artHash = 0;
                                } else {
                                    event.callback.artHash = ArtworkHashing.hash(bmp);
                                }
                            }
                            LogCategories.trace(event.callback.packageName + " Changed = " + t1 + " / " + t3);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return;
                } catch (OutOfMemoryError e) {
                    Logger.logException(e);
                } catch (RuntimeException e) {
                    Logger.logException(e);
                } catch (JSONException e) {
                    Logger.logException(e);
                }

            } else {
                // Play-state events for players that count their own plays are dropped without
                // touching playState.
                if (!MediaQueryHelper.isTrackedByPlayer(event.callback.packageName)) {
                    // playState is updated even when no track has been forwarded yet, so the next
                    // metadata change uses the latest state as its priority.
                    event.callback.playState = event.state;
                    try {
                        if (event.callback.currentTrack != null) {
                            // The router is told only about a track already forwarded, and only
                            // when the state differs from the priority stored on it. For example,
                            // two playing events in a row produce a single call.
                            if (event.callback.currentTrack.getPriority() != event.state) {
                                try {
                                    event.callback.currentTrack.setPriority(event.state);
                                    MetadataRouter.onPlayStateChanged(new TrackInfoWithIds(event.callback.currentTrack), event.timestamp, true, true);
                                } catch (JSONException e) {
                                    Logger.logException(e);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }

                    LogCategories.trace("Playstate changed " + event.state);

                }
            }
        }
    }
    static PlaybackEventProcessor getProcessor() {
        return processor;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static MediaSessionManager.OnActiveSessionsChangedListener sessionListener =
            new MediaSessionManager.OnActiveSessionsChangedListener() {
                @Override
                public void onActiveSessionsChanged(List<MediaController> controllers) {
                    processControllers(controllers);
                }
            };
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void processControllers(final List<MediaController> controllers) {
        ThreadRunner.post(new Runnable() {
            public void run() {
                PreferenceStore.getInstance();

                ThreadRunner.runInBackground(new Runnable() {
                    public void run() {
                        LogCategories.log("processControllers");

                        try {

                            int atn = PreferenceStore.getInstance().getInt("mediaanr", 0);
                            atn++;
                            // Counts unfinished attempts so a device that keeps hanging here is skipped
                            if (atn < 4) {
                                PreferenceStore.getInstance().putInt("mediaanr", atn);
                                for (MediaController controller : controllers) {

                                    PlaybackState state = controller.getPlaybackState();
                                    int playstate = 1;
                                    // For each playing controller in the list, including ones
                                    // already registered, a supported package is passed to
                                    // ScrobbleManager.setUserId.
                                    if (state != null) {
                                        int currentstate = state.getState();
                                        if (currentstate == PlaybackState.STATE_PLAYING) {
                                            playstate = 5;
                                            String packageName = controller.getPackageName();
                                            if (PlayerRegistry.isSupportedPackage(packageName)) {
                                                ScrobbleManager.setUserId(packageName);
                                            }
                                        }
                                    }

                                    // Only controllers not yet in the map get a callback, seeded
                                    // with 5 if the session is playing and 1 otherwise.
                                    if (!controllerCallbacks.containsKey(controller)) {
                                        ControllerCallback cb = new ControllerCallback(controller.getPackageName(), playstate);
                                        controller.registerCallback(cb);

                                        if ("com.spotify.music".equals(controller.getPackageName())) {
                                            transportControls = controller.getTransportControls();
                                        }

                                        controllerCallbacks.put(controller, cb);

                                        // An already-playing session has its current state and
                                        // then its metadata fed through the new callback. That way
                                        // it is logged without waiting for its next change, and
                                        // the play-state event is queued ahead of the metadata
                                        // event.
                                        if (state != null) {
                                            if (state.getState() == PlaybackState.STATE_PLAYING) {
                                                MediaMetadata metadata = controller.getMetadata();

                                                cb.onPlaybackStateChanged(state);
                                                cb.onMetadataChanged(metadata);
                                            }
                                        }

                                    }
                                }
                            } else {
                                LogCategories.trace("Skipping play-count logging, device keeps ANRing");
                            }

                        } finally {
                            PreferenceStore.getInstance().putInt("mediaanr", 0);
                        }
                    }
                });
            }
        });

    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static synchronized boolean startMonitoring() {
        LogCategories.log("startMonitoring");
        if (MetadataReceiver.suppressed) {
            LogCategories.log("don't start monitoring, looks like we already are!");
        }
        boolean success = false;
        boolean checkNotificationPermission =ActivityResults.hasNotificationAccess(ResourceStrings.instance, ResourceStrings.instance.getPackageName());
        if (!DeviceCapabilities.isAtLeastLollipop() || !checkNotificationPermission) {
            if (!checkNotificationPermission) {
                LogCategories.log("The user is missing notification listener permission");

            }
            return false;
        }
        MediaSessionManager mediaManager = (MediaSessionManager) ResourceStrings.instance.getSystemService(
                Context.MEDIA_SESSION_SERVICE);
        List<MediaController> controllers = mediaManager.getActiveSessions(new ComponentName(ResourceStrings.instance, NLService.class));
        mediaManager.addOnActiveSessionsChangedListener(sessionListener, new ComponentName(ResourceStrings.instance, NLService.class));
        processControllers(controllers);

        success = true;
        MetadataReceiver.suppressed = true;
        LogCategories.log("Notification listeners started");
        return success;
    }
}
