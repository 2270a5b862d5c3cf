/*
 * Constant player description over MusicAppBase: one hard-coded package name and
 * PlaybackMode.NowPlaying, with no fields and nothing else overridden.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.tbig.playerpro (its broadcasts are handled by MetadataReceiver;
 * app.mediaplayers.PlayerPro). Its mode is always NowPlaying.
 */
public class PlaylistMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.tbig.playerpro";
    }
}
