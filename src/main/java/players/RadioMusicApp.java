/*
 * Player entry whose two overrides return fixed values, PlaybackMode.None and its package name;
 * instances hold no state, and all other behaviour stays with MusicAppBase.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.valrezo.music (its broadcasts are handled by MetadataReceiver;
 * PlayerPackages.getJrtMusicPackage). Its mode is always None.
 */
public class RadioMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.None;
    }

    @Override
    public String getPackageName() {
        return "com.valrezo.music";
    }
}
