/*
 * Two constant overrides on MusicAppBase, a package name and PlaybackMode.NowPlaying. The class
 * has no fields, so all instances answer alike and the base class supplies the rest.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.tbig.playerprotrial (its broadcasts are handled by MetadataReceiver;
 * app.mediaplayers.PlayerProTrial). Its mode is always NowPlaying.
 */
public class TunerMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.tbig.playerprotrial";
    }
}
