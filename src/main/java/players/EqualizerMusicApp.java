/*
 * MusicAppBase subclass with no state. It answers PlaybackMode.NowPlaying and one fixed package
 * name, and leaves all other player handling to the base class.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.maxmpz.audioplayer (its broadcasts are handled by MetadataReceiver;
 * app.mediaplayers.PowerAmp). Its mode is always NowPlaying.
 */
public class EqualizerMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.maxmpz.audioplayer";
    }
}
