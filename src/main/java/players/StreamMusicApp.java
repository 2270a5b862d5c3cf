/*
 * Fixed player entry: getPackageName and getPlaybackMode return constants, NowPlaying for the
 * mode, and every other method is inherited from MusicAppBase unchanged.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.rdio.android.ui (its broadcasts are handled by MetadataReceiver). Its mode
 * is always NowPlaying.
 */
public class StreamMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.rdio.android.ui";
    }
}
