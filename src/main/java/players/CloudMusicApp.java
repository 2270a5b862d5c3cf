/*
 * Overrides only the package name and the playback mode, both constant, so every instance reports
 * NowPlaying and the same package; the rest comes from MusicAppBase.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.amazon.mp3 (its broadcast actions are listed in MetadataReceiver). Its mode
 * is always NowPlaying.
 */
public class CloudMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.amazon.mp3";
    }
}
