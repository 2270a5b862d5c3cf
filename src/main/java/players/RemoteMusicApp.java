/*
 * Gives MusicAppBase a fixed package name and PlaybackMode.NowPlaying; the class keeps no state
 * and overrides nothing else.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.sonos.acr (MetadataRouter trims its "Room - Artist" artist). Its mode is
 * always NowPlaying.
 */
public class RemoteMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.sonos.acr";
    }
}
