/*
 * Stateless MusicAppBase subclass answering PlaybackMode.None and one constant package name; since
 * nothing else is overridden, the base class decides the rest of its behaviour.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.valrezo.AnotherMusicPlayer (its broadcasts are handled by MetadataReceiver;
 * PlayerPackages.getAnotherPlayerPackage). Its mode is always None.
 */
public class ShuffleMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.None;
    }

    @Override
    public String getPackageName() {
        return "com.valrezo.AnotherMusicPlayer";
    }
}
