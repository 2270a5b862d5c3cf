/*
 * Stateless player entry that returns PlaybackMode.None and a constant package name; nothing else
 * is overridden, so the base class supplies the remaining behaviour.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.jukebox.music.player (player.JukeboxPlayer, app.mediaplayers.JukeboxMusic).
 * Its mode is always None.
 */
public class LocalMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.None;
    }

    @Override
    public String getPackageName() {
        return "com.jukebox.music.player";
    }
}
