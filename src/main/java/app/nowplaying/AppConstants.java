/*
 * A MusicAppBase entry with fixed answers: getPackageName returns the package constant and the
 * playback mode is PlaybackMode.None.
 */
package app.nowplaying;

/**
 * Entry for the companion player that keeps its own play counts (player.MusicaPlayer reports
 * tracking) from version code 135517 on; MediaTrackResolver.isAllowedPackage gates it by that
 * version. Its mode is always None.
 */
public class AppConstants extends MusicAppBase {
    public static final String PLAYER_PACKAGE = "music.musica.musicplayer";

    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.None;
    }

    @Override
    public String getPackageName() {
        return PLAYER_PACKAGE;
    }
}
