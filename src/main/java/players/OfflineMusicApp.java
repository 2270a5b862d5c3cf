/*
 * Supplies two constants to MusicAppBase, PlaybackMode.NowPlaying and its package name; with no
 * fields, every instance behaves the same.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.rhapsody (its broadcast actions are listed in MetadataReceiver). Its mode
 * is always NowPlaying.
 */
public class OfflineMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.NowPlaying;
    }

    @Override
    public String getPackageName() {
        return "com.rhapsody";
    }
}
