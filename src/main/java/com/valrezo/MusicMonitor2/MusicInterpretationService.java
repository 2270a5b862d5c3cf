/*
 * Turns incoming media broadcasts into track records, play counts, skip counts, ratings, bookmarks
 * and playlist exports. handleIntent drops an intent on a restricted device, or when its
 * systemTime is less than 6000 ms past the stored mediascannerstopped time. Otherwise it routes on
 * the lowercased broadcast_action extra: player-service actions go to bindToPlayerService, AMP
 * actions to handleAmpBroadcast, and all others to handleMusicBroadcast. bindToPlayerService binds
 * to a Samsung or AOSP player, reads its id and playing state, and starts this same service again
 * with action mediaWidget.build, so the second pass ends in handleMusicBroadcast with
 * CoreTrackReceiver. The volatile bindDone flag lets the binding thread wait for the connection
 * callback.
 */
package com.valrezo.MusicMonitor2;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import app.mediaplayers.AospMusicService;
import app.mediaplayers.MediaAppTarget;
import app.mediaplayers.SamsungMusicVariant;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import app.velvetec.DeviceCapabilities;
import app.velvetec.LogCategories;

import app.receiver.CoreTrackReceiver;
import app.receiver.LastFmTrackReceiver;
import app.receiver.MusicPlayerReceiver;
import app.receiver.ScrobbleDroidParser;
import app.receiver.SimpleLastParser;
import app.receiver.SimplePlayerParser;
import app.receiver.SonyMusicParser;
import app.receiver.StatusTrackReceiver;
import app.receiver.TrackInfoResolver;
import app.receiver.VideoPlayerParser;

import app.settings.BookmarkStore;
import app.settings.SongDatabase2;
import app.settings.StringResIds;
import app.settings.SyncSettings;

import com.valrezo.iSyncr.ExportPlaylistService;
import com.valrezo.iSyncr.MediaScanner;
import com.valrezo.MusicTracker.PlayTrackingService;
import com.valrezo.mediaWidget.BoundServiceConnection;
import com.valrezo.mediaWidget.RatingsSync;
import com.valrezo.tools.Logger;

import altplayerservice.PlayerServiceInterfaceAlt;

import service.IntentServiceBase;

import playerservice.PlayerServiceInterface;

import playcount.PlayCountLogger;

import java.util.Locale;

import org.json.JSONException;

import state.LibraryStateProvider;

public class MusicInterpretationService extends IntentServiceBase {
    /**
     * Written by both the binding thread and the connection callbacks, and volatile so the polling
     * loop sees the callback's write; true means no bind is pending.
     */
    private volatile boolean bindDone = true;

    public MusicInterpretationService() {
        super("Music", true);
    }

    @Override
    public IBinder getBinder(Intent i) {
        return null;
    }

    @Override
    public boolean shouldHandleIntent(Intent i) {
        return false;
    }

    /**
     * Returning null from onBind means no client can bind here; work arrives as started intents,
     * such as the one built in bindToPlayerService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void logStatus(String status) {
    }

    @Override
    protected void handleIntent(Intent incoming) {
        // On a restricted device nothing is processed, and the finish log line below is skipped as
        // well.
        if (!DeviceCapabilities.isRestricted()) {
            try {
                // A missing systemTime extra reads as 0 and skips the guard. Example: stored stop
                // time 10000 and broadcast time 15000 gives 9000 < 10000, so the intent is
                // dropped; time 16000 gives 10000, not less, so it goes on.
                long tNew = incoming.getLongExtra("systemTime", 0L);
                if (tNew != 0) {
                    long tOld = SyncSettings.getPrefs().getLong("mediascannerstopped", 0L);
                    if ((tNew != 0) && (tOld != 0) && ((tNew - 6000L) < tOld)) {
                        return;
                    }
                }

                // Routing reads the broadcast_action extra, not the action; the action only has to
                // be present. If the extra is missing, toLowerCase throws and the empty catch
                // drops the intent.
                if (incoming.getAction() != null) {
                    String cmd = incoming.getStringExtra("com.valrezo.broadcast_action").toLowerCase(Locale.US);

                    // Both the action and the patterns are lowered with Locale.US, so the match
                    // ignores case and does not depend on the device locale.
                    if (cmd.contains("musicPlayer.service".toLowerCase(Locale.US)) ||
                            cmd.contains("com.sec.android.app.music.".toLowerCase(Locale.US))) {
                        // Player service broadcasts: bind to the player and ask it for the current track
                        if (!SyncSettings.isFullVersion()) {
                            // The bind happens only in the non-full version and once
                            // LibraryStateProvider reports ready; otherwise the broadcast is
                            // dropped.
                            if (LibraryStateProvider.getInstance().isReady(this)) {
                                bindToPlayerService(incoming);
                            }
                        }
                    } else if (cmd.contains("com.valrezo.AMP".toLowerCase(Locale.US)))
                        handleAmpBroadcast(incoming);
                    else {
                        handleMusicBroadcast(incoming);
                    }
                }
            } catch (Exception ex) {
            }
            // Runs after caught exceptions too, but not after the early systemTime return.
            Logger.logMessage("Finished processing action");
        }
    }

    /**
     * Binds to the player service of the handler SyncSettings returns, then blocks this thread
     * until a connection callback has run or about 2 seconds pass. The callback sends its result
     * as a new intent to this service rather than returning it. If the handler is neither a
     * SamsungMusicVariant nor an AospMusicService, nothing is bound and the wait loop exits at
     * once.
     */
    private void bindToPlayerService(final Intent source) {
        try {
            // Reset so a false left by an earlier call cannot make this call wait when no bind is
            // made.
            bindDone = true;
            MediaAppTarget target = SyncSettings.findAvailableHandler(this);
            boolean isSamsung = target instanceof SamsungMusicVariant;

            if (isSamsung) {
                Intent si = target.getServiceIntent();
                final BoundServiceConnection bsc = new BoundServiceConnection(this) {
                    @Override
                    public Object toServiceInterface(IBinder service) throws RemoteException {
                        try {
                            PlayerServiceInterface mPlayerService;
                            mPlayerService = PlayerServiceInterface.PlayerServiceInterfaceStub.asInterface(service);
                            // Returning here still runs the finally below, so the waiting thread
                            // is released even without an interface.
                            if (mPlayerService == null)
                                return null;

                            // Copies every extra of the original broadcast, adds the player's id
                            // and playing flag, and swaps broadcast_action to mediaWidget.build,
                            // so that back in handleIntent the intent reaches handleMusicBroadcast
                            // and CoreTrackReceiver.
                            Intent i = new Intent("com.valrezo.MusicMonitor2.incoming");
                            i.putExtras(source);
                            i.putExtra("id", mPlayerService.getId());
                            i.putExtra("playing", mPlayerService.isPlaying());
                            i.removeExtra("com.valrezo.broadcast_action");
                            i.putExtra("com.valrezo.broadcast_action", "com.valrezo.mediaWidget.build");
                            // The explicit component sends the intent back to this service.
                            i.setComponent(new ComponentName(MusicInterpretationService.this, MusicInterpretationService.class));
                            MusicInterpretationService.this.startService(i);
                        } catch (Exception ex) {
                        } finally {
                            // Set in finally so a failing remote call still ends the wait.
                            bindDone = true;
                        }
                        return null;
                    }
                };
                boolean success = bindService(si, bsc, 0);
                // A failed bind leaves bindDone true and skips the wait. A successful one sets it
                // false until the callback's finally sets it back.
                bindDone = !success;
            }

            // Same flow as the Samsung branch, but through the PlayerServiceInterfaceAlt stub.
            if (target instanceof AospMusicService) {
                Intent si = target.getServiceIntent();
                final BoundServiceConnection bsc = new BoundServiceConnection(this) {
                    @Override
                    public Object toServiceInterface(IBinder service) throws RemoteException {
                        try {
                            PlayerServiceInterfaceAlt mPlayerService;
                            mPlayerService = PlayerServiceInterfaceAlt.PlayerServiceInterfaceAltStub.asInterface(service);
                            if (mPlayerService == null)
                                return null;

                            Intent i = new Intent("com.valrezo.MusicMonitor2.incoming");
                            i.putExtras(source);
                            i.putExtra("id", mPlayerService.getId());
                            i.putExtra("playing", mPlayerService.isPlaying());
                            i.removeExtra("com.valrezo.broadcast_action");
                            i.putExtra("com.valrezo.broadcast_action", "com.valrezo.mediaWidget.build");
                            i.setComponent(new ComponentName(MusicInterpretationService.this, MusicInterpretationService.class));

                            MusicInterpretationService.this.startService(i);
                        } catch (Exception ex) {
                        } finally {
                            bindDone = true;
                        }
                        return null;
                    }
                };

                boolean success = bindService(si, bsc, 0);
                bindDone = !success;
            }

            int numTries = 0;
            // Polls every 2 ms for at most 1000 tries, so the wait lasts about 2 seconds at most,
            // plus any sleep overrun.
            while (!bindDone && (numTries < 1000)) {
                Thread.sleep(2); // sleep 2 ms
                numTries++;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Matches broadcast_action by case-sensitive substring, unlike handleIntent, testing bookmark,
     * then Playlist, then songRating; the first match wins, and other actions do nothing.
     */
    private void handleAmpBroadcast(Intent incoming) {
        try {
            String cmd = incoming.getStringExtra("com.valrezo.broadcast_action");
            if (cmd.contains("bookmark")) {
                TrackInfoWithIds song;

                // try-with-resources closes the database before the bookmark is saved.
                try (SongDatabase2 songDatabase = new SongDatabase2()) {
                    song = songDatabase.resolveSongFromIntent(this, incoming);
                }

                // A missing bookmark extra reads as 0.
                long bookmarkTime = incoming.getLongExtra("bookmark", 0);

                BookmarkStore.saveBookmark(this, song, bookmarkTime);
            } else if (cmd.contains("Playlist")) {
                String ids = incoming.getStringExtra("playlistName");
                String name = incoming.getStringExtra("oldPlaylistName");
                ExportPlaylistService.startExport(this, ids, name);
            } else if (cmd.contains("songRating")) {
                float r = incoming.getFloatExtra("rating", 0);
                String path = incoming.getStringExtra("path");

                TrackInfoWithIds song;

                try (SongDatabase2 songDatabase = new SongDatabase2()) {
                    song = songDatabase.resolveSongFromIntent(this, incoming);
                }

                if (song != null) {
                    // Scales the float rating by 20 and truncates toward zero: 4.5 becomes 90,
                    // 3.33 becomes 66, and a missing rating reads as 0.
                    song.setProviderId((int) (r * 20.0f));
                    RatingsSync.saveRating(song);
                }
            }
        } catch (Exception ex) {
            // Exceptions are printed and swallowed, so a bad AMP broadcast never reaches
            // handleIntent's catch.
            ex.printStackTrace();
        }
    }

    /**
     * Picks a TrackInfoResolver for the lowercased action, builds a TrackInfo from the intent,
     * rebroadcasts it and may queue it for play tracking. The musicdata action with status 3, 4 or
     * 5 is handled inline and returns before any parser runs.
     */
    private void handleMusicBroadcast(Intent incoming) {
        try {
            String cmd = incoming.getStringExtra("com.valrezo.broadcast_action");


            // A missing action extra ends the method without work.
            if (cmd != null) {
                cmd = cmd.toLowerCase(Locale.US);
                boolean fullVersion = SyncSettings.isFullVersion();

                TrackInfo trackInfo = null;
                boolean tempPC = false;

                TrackInfoResolver mCore;
                // The full version only parses "com.valrezo.a" prefixed actions and ignores the
                // rest. The video play-count and musicdata actions always take the branch below.
                if (fullVersion && !cmd.equals("com.valrezo.videoPlaycountBroadcast".toLowerCase(Locale.US)) && !"com.valrezo.musicdata".equals(cmd)) {
                    if (cmd.startsWith("com.valrezo.a")) {
                        mCore = new SimplePlayerParser();
                    } else {
                        return;
                    }
                } else {
                    if (cmd.equals("com.valrezo.musicdata")) {
                        // This parser is used only for statuses other than 3, 4 and 5, since those
                        // branches return first; a missing status reads as 0 and also falls
                        // through to it.
                        mCore = new StatusTrackReceiver();
                        int status = incoming.getIntExtra("status", 0);

                        LogCategories.logPlayCounts("Updating track -- status = " + status);

                        if (status == 3) {
                            LogCategories.logPlayCounts("MIS: Add play-count");
                            // The package extra, kept in artist, is registered through
                            // addServiceEntry, compared with two player names to turn on auto-add
                            // folder, and passed on with the count.
                            String artist = incoming.getStringExtra("package");
                            String track = incoming.getStringExtra("track");
                            trackInfo = new TrackInfo(track);

                            com.valrezo.MusicTracker.MediaQueryHelper.addServiceEntry(artist);
                            if ("com.valrezo.AnotherMusicPlayer".equals(artist) || "music.player.lite".equals(artist))
                                SyncSettings.setAutoAddFolder(true);

                            // If neither lookup in findTrackForInfo matches, no count is stored.
                            TrackInfoWithIds d = findTrackForInfo(trackInfo, incoming);
                            if (d != null) {
                                try {
                                    LogCategories.logPlayCounts("Updating playcount for " + d.getFileName());
                                } catch (Exception ex) {
                                    Logger.logException(ex);
                                }
                                // Status 3 passes 1 and 0 here, where status 4 passes 0 and 1,
                                // matching the play-count and skip-count log lines.
                                PlayCountLogger.logPlayCount(d, 1, 0, artist);
                            } else
                                LogCategories.logPlayCounts("Not saving playcount because we couldn't find the track in our database");
                            return;
                        } else if (status == 4) {
                            LogCategories.logPlayCounts("Add skip-count");
                            String artist = incoming.getStringExtra("package");
                            String track = incoming.getStringExtra("track");
                            trackInfo = new TrackInfo(track);

                            com.valrezo.MusicTracker.MediaQueryHelper.addServiceEntry(artist);
                            if ("com.valrezo.AnotherMusicPlayer".equals(artist) || "music.player.lite".equals(artist))
                                SyncSettings.setAutoAddFolder(true);
                            TrackInfoWithIds d = findTrackForInfo(trackInfo, incoming);
                            if (d != null) {
                                PlayCountLogger.logPlayCount(d, 0, 1, artist);
                            }
                            return;
                        } else if (status == 5) {
                            LogCategories.logPlayCounts("Update rating");
                            String artist = incoming.getStringExtra("package");
                            String track = incoming.getStringExtra("track");
                            trackInfo = new TrackInfo(track);
                            com.valrezo.MusicTracker.MediaQueryHelper.addServiceEntry(artist);
                            if ("com.valrezo.AnotherMusicPlayer".equals(artist) || "music.player.lite".equals(artist))
                                SyncSettings.setAutoAddFolder(true);

                            TrackInfoWithIds d = findTrackForInfo(trackInfo, incoming);
                            if (d != null) {
                                // Stores the package string on the found track before saving its
                                // rating; this method reads no rating extra for status 5.
                                d.setSearchQuery(artist);
                                RatingsSync.saveRating(d);
                            }
                            return;
                        } else {
                            // Marks the broadcast so the play-tracking step below runs even in the
                            // full version.
                            tempPC = true;
                        }
                    } else {
                        // create the appropriate parser
                        if (cmd.equalsIgnoreCase("com.valrezo.mediaWidget.build")) {
                            // Intents re-sent by bindToPlayerService land here.
                            mCore = new CoreTrackReceiver();
                        } else {

                            // This prefix test must come after the mediaWidget.build and musicdata
                            // checks, because both of those actions also start with
                            // "com.valrezo.m". AMP actions never reach here, since handleIntent
                            // routes them away first.
                            if (cmd.startsWith("com.valrezo.m".toLowerCase(Locale.US))
                                    || cmd.startsWith("com.valrezo.a".toLowerCase(Locale.US))) {
                                // SimplePlayerParser runs for these actions only while auto-add is
                                // off. Later tests, in order, are the jjc1138, aslfms and fm.last
                                // prefixes, the exact video play-count action, any action
                                // containing sonyericsson, and MusicPlayerReceiver for everything
                                // else.
                                if (!SyncSettings.isAutoAddEnabled())
                                    mCore = new SimplePlayerParser();
                                else
                                    return;
                            } else if (cmd.startsWith("net.jjc1138".toLowerCase(Locale.US)))
                                mCore = new ScrobbleDroidParser();
                            else if (cmd.startsWith("com.adam.aslfms".toLowerCase(Locale.US)))
                                mCore = new SimpleLastParser();
                            else if (cmd.startsWith("fm.last".toLowerCase(Locale.US)))
                                mCore = new LastFmTrackReceiver();
                            else if (cmd.equals("com.valrezo.videoPlaycountBroadcast".toLowerCase(Locale.US)))
                                mCore = new VideoPlayerParser();
                            else
                            if (cmd.contains("sonyericsson"))
                                mCore = new SonyMusicParser();
                            else
                                mCore = new MusicPlayerReceiver();
                        }
                    }
                }
                // Every path that reaches here has assigned mCore; the paths without a parser
                // returned earlier. A null result ends the work.
                trackInfo = mCore.buildScrobble(MusicInterpretationService.this, incoming);

                if (trackInfo != null) {
                    // The outgoing broadcast's action comes from a string resource; it carries all
                    // incoming extras plus the parsed track as privTrack.
                    Intent outgoing = new Intent(getString(StringResIds.trackBroadcastAction));
                    outgoing.putExtras(incoming);
                    outgoing.putExtra("privTrack", trackInfo.toString());
                    // Sent in both versions, before the play-tracking check.
                    sendBroadcast(outgoing);
                    // A confidence of exactly 6 marks the track as isVid.
                    boolean isVid = trackInfo.getConfidence() == 6;
                    // The scanner check runs, and the parsed track goes to the play tracker with
                    // the broadcast's time, for the non-full version, for isVid tracks or for
                    // unhandled musicdata statuses. It is skipped when the action mentions
                    // anothermusicplayer or the intent carries AvoidUsing.
                    if ((!fullVersion || isVid || tempPC) && !cmd.contains("anothermusicplayer".toLowerCase(Locale.US)) && !incoming.hasExtra("AvoidUsing")) {
                        MediaScanner.isSyncAllowed(this);
                        // Falls back to the current time when the broadcast carries no systemTime.
                        PlayTrackingService.queueMetadataJob(new TrackInfoWithIds(trackInfo), incoming.getLongExtra("systemTime", System.currentTimeMillis()), false);
                    }
                }
            }
        } catch (Exception ex) {
            // Logged and not rethrown, so handleIntent still logs its finish line.
            Logger.logException(ex);
        }
    }

    /**
     * Looks up by file name through resolveSong first, and by title, artist and album only when
     * there is no file name or that lookup finds nothing. Each lookup opens and closes its own
     * SongDatabase2. Returns null when neither matches; a JSONException reaches
     * handleMusicBroadcast's outer catch.
     */
    private TrackInfoWithIds findTrackForInfo(TrackInfo trackInfo, Intent incoming) throws JSONException {
        TrackInfoWithIds t = null;

        if (trackInfo.getFileName() != null) {
            try (SongDatabase2 songDatabase = new SongDatabase2()) {
                t = songDatabase.resolveSong(trackInfo.getFileName(), incoming);
            }
        }

        if (t == null) {
            try (SongDatabase2 songDatabase = new SongDatabase2()) {
                t = songDatabase.findSongByName(trackInfo.getTitle(), trackInfo.getArtist(), trackInfo.getAlbum());
            }
        }

        return t;
    }
}
