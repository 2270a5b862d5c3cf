package app.nowplaying;

import android.content.Context;

import app.velvetec.PlayerPackages;

import com.valrezo.tools.ResourceStrings;

public class FullMusicApp extends MusicAppBase {
    public static final String sourcePackage;

    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.Full;
    }

    @Override
    public String getPackageName() {
        return sourcePackage;
    }

    static {
        // Resolved once at class load from ResourceStrings.appContext, which must already be set
        // by then.
        Context context = ResourceStrings.appContext;
        sourcePackage = PlayerPackages.getBluePackage(context);
    }
}
