/*
 * Implements the player callbacks by returning values from SyncSettings and by filling in missing
 * identifiers on tracks. resolveTrack looks a track up by title, artist and album in
 * SongDatabase2, then copies the media id, playlist song id, file name and provider id onto the
 * incoming track only where its own value is unset. If the media id is still unset, it searches
 * the media store by file path, first on the external content URI and then, when connected, on
 * PHONE_MEDIA_URI. isAllowedPackage rejects the player package below a minimum version code.
 */
package app.settings;

import android.provider.MediaStore;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;
import app.velvetec.ConnectivityCheck;
import app.nowplaying.AppConstants;
import com.birbit.android.jobqueue.config.Configuration;

import com.valrezo.MusicTracker.PlayerCallbacks;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.MediaPlaylistSync;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.Logger;

import org.json.JSONException;

/**
 * Player callbacks that take their values from the sync settings and resolve
 * tracks against the songs on the phone.
 */
public class MediaTrackResolver implements PlayerCallbacks {


    @Override
    public void setPackageName(String packageName) {
        // The package name is passed straight to the settings' album-mode setter; nothing is kept
        // on this object.
        SyncSettings.setAmazonAlbumMode(packageName);
    }

    @Override
    public void onError(Throwable t) {
        ErrorLogger.logException(t);
    }

    @Override
    public float getVolume() {
        // The volume reported to the player is the play-count sensitivity setting.
        return SyncSettings.getPlayCountSensitivity();
    }

    @Override
    public float getPlaybackRate() {
        // The playback rate reported to the player is the skip threshold setting.
        return SyncSettings.getSkipThreshold();
    }

    @Override
    public void setCallback(Configuration.Builder callback) {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void setNowPlaying(TrackInfoWithIds nowPlayingTrack) {

    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public TrackInfoWithIds resolveTrack(TrackInfoWithIds trInfo) {

        // we have to try and match the title, artist and album to the song on the phone
        try {
            // try-with-resources closes the database however the block exits; only JSONException
            // is caught below, so other exceptions reach the caller after the close.
            try (SongDatabase2 db = new SongDatabase2()) {
                // A null result leaves trInfo untouched, and it is returned as it came in.
                TrackInfoWithIds resolved = db.findSongByName(trInfo.getTitleValue(), trInfo.getArtist(), trInfo.getAlbum());

                if (resolved != null) {
                    // now we update the track with what we got...
                    if (trInfo.getMediaId() <= 0) {
                        if (resolved.getMediaId() > 0) {
                            trInfo.setMediaId(resolved.getMediaId());
                        }
                    }

                    // Both 0 and -1 count as unset here; a resolved -1 is not copied, but a
                    // resolved 0 would be.
                    if (trInfo.getPlaylistSongId() == 0 || trInfo.getPlaylistSongId() == -1L)
                    {
                        if (resolved.getPlaylistSongId() != -1L) {
                            trInfo.setPlaylistSongId(resolved.getPlaylistSongId());
                        }
                    }

                    if (trInfo.getFileName() == null || trInfo.getFileName().length() == 0) {
                        // The resolved file name is copied without checking it, so it may itself
                        // be null or empty.
                        trInfo.setFileName(resolved.getFileName());
                    }

                    // Only negative provider ids count as unset, so 0 is kept as a real value.
                    if (trInfo.getProviderId() < 0) {
                        if (resolved.getProviderId() >= 0) {
                            trInfo.setProviderId(resolved.getProviderId());
                        }
                    }

                    // This runs after the file name is filled in, so a path taken from the
                    // database can still be searched.
                    if (trInfo.getMediaId() <= 0) {
                        // we have to try and resolve this song on the phone by filename
                        if (trInfo.getFileName() != null && trInfo.getFileName().length() > 0) {
                            TrackInfo phoneInfo = MediaPlaylistSync.findSongByPath(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trInfo.getFileName());
                            // The phone's own media store is tried first; the second store is
                            // searched only when ConnectivityCheck reports a connection.
                            if (phoneInfo != null && phoneInfo.getMediaId() > 0) {
                                trInfo.setMediaId(phoneInfo.getMediaId());
                            } else if (ConnectivityCheck.isConnected(ISyncrApp.instance)) {
                                TrackInfo usbInfo = MediaPlaylistSync.findSongByPath(
                                        MediaPlaylistSync.PHONE_MEDIA_URI, trInfo.getFileName());
                                if (usbInfo != null && usbInfo.getMediaId() > 0) {
                                    trInfo.setMediaId(usbInfo.getMediaId());
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // The track is still returned, keeping any fields already filled before the failure.
            Logger.log(e);
        }
        // The same instance is returned, changed in place.
        return trInfo;
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isAllowedPackage(String packageName) {
        // Any other package name, null included, is allowed, since equals on a constant returns
        // false for null.
        if (AppConstants.PLAYER_PACKAGE.equals(packageName)) {
            // the player is only allowed from this version code on
            if (ActivityResults.getPackageVersion(ISyncrApp.instance, packageName) < 135517) {
                return false;
            }
        }
        return true;
    }

}
