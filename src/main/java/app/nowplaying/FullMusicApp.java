/*
 * Describes a player that runs in Full mode and whose package is looked up once, at class load.
 * Its notification handlers forward to NotificationMusicApp, which tags each track with that
 * looked-up package.
 */
package app.nowplaying;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import app.velvetec.PlayerPackages;

import com.valrezo.tools.ResourceStrings;

import org.json.JSONException;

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

    /**
     * The player's notification has the same layout as NotificationMusicApp's player, so it is
     * read the same way.
     */
    public static void handleRemoteViews(Context context, StatusBarNotification statusBarNotification) throws JSONException {
        NotificationMusicApp.handleRemoteViews(context, statusBarNotification, sourcePackage);
    }

    public static void handleNotificationEvent(Context context, StatusBarNotification statusBarNotification) throws JSONException {
        NotificationMusicApp.handleNotificationEvent(context, statusBarNotification, sourcePackage);
    }

    static {
        // ResourceStrings.appContext must already hold the context when this class is first used,
        // because sourcePackage is fixed here once and never recomputed.
        Context context = ResourceStrings.appContext;
        sourcePackage = PlayerPackages.getBluePackage(context);
    }
}
