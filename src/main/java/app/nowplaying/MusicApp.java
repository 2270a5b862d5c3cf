/*
 * Abstract player description: a package name plus one of five playback modes.
 */
package app.nowplaying;

public abstract class MusicApp {

    public enum PlaybackMode {
        None,
        NowPlaying,
        Static,
        Full,
        NotificationOnly
    }

    public abstract PlaybackMode getPlaybackMode();

    public abstract String getPackageName();
}
