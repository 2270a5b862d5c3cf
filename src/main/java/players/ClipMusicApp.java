/*
 * Pairs one fixed package name with PlaybackMode.None. All other behaviour comes unchanged from
 * MusicAppBase, so both answers are the same for every instance.
 */
package players;

import app.nowplaying.MusicAppBase;

/**
 * Player entry for com.miui.player (its broadcast actions are listed in MetadataReceiver;
 * app.mediaplayers.MiuiPlayer). Its mode is always None.
 */
public class ClipMusicApp extends MusicAppBase {
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.None;
    }

    @Override
    public String getPackageName() {
        return "com.miui.player";
    }
}
