/*
 * Turns a player's notification into now-playing reports for MetadataRouter. handleRemoteViews
 * inflates the notification's content view, reads its first text as the title and its third text,
 * or else its second, as the artist, and reports a priority-5 track. handleNotificationEvent
 * reports a fixed placeholder track at priority 1 as a play-state change. The public overloads use
 * the package resolved at class load; the package-private ones take the package from callers such
 * as FullMusicApp.
 */
package app.nowplaying;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import app.velvetec.PlayerPackages;
import app.mediastore.TrackInfoWithIds;

import com.valrezo.MusicTracker.MediaQueryHelper;
import com.valrezo.MusicTracker.MetadataRouter;
import com.valrezo.tools.ResourceStrings;

import org.json.JSONException;

public class NotificationMusicApp extends MusicAppBase {
    public static final String sourcePackage;

    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.Full;
    }

    @Override
    public String getPackageName() {
        return sourcePackage;
    }

    public static void handleRemoteViews(Context context, StatusBarNotification statusBarNotification) throws JSONException {
        handleRemoteViews(context, statusBarNotification, sourcePackage);
    }

    /**
     * Also used by FullMusicApp, whose notifications have the same layout; the track is tagged
     * with the given player package.
     */
    @TargetApi(18)
    static void handleRemoteViews(Context context, StatusBarNotification statusBarNotification, String packageName) throws JSONException {
        RemoteViews remoteViews = statusBarNotification.getNotification().contentView;
        String title = "";
        String artist = title;
        if (remoteViews != null) {
            FrameLayout frameLayout = new FrameLayout(context);
            try {
                // Gives the calling thread a Looper in case applying the views needs one. If the
                // thread already has a Looper, prepare throws and the throwable is ignored.
                Looper.prepare();
            } catch (Throwable ignored) {
            }
            // The views are inflated into a throwaway FrameLayout only so their texts can be read.
            View view = remoteViews.apply(context, frameLayout);
            if (view != null) {
                String firstText = MediaQueryHelper.findTextInView(view, title, new MediaQueryHelper.MutableInt(1));
                String secondText = MediaQueryHelper.findTextInView(view, title, new MediaQueryHelper.MutableInt(2));
                String thirdText = MediaQueryHelper.findTextInView(view, title, new MediaQueryHelper.MutableInt(3));
                // Keeps only the text before the first slash: a third text of Band/Album gives
                // Band. With no third text, the second text is cut the same way.
                if (thirdText != null) {
                    artist = thirdText.split("/")[0];
                } else {
                    artist = secondText.split("/")[0];
                }
                title = firstText;
            }
        }
        // Nothing is reported when the notification has no content view, when the inflated view is
        // null, or when the first text is empty, because in each case the title stays empty.
        if (title.length() > 0) {
            TrackInfoWithIds trackInfoWithIds = new TrackInfoWithIds(title, artist);
            trackInfoWithIds.setSearchQuery(packageName);
            // Priority 5 here, against 1 for the play-state events below.
            trackInfoWithIds.setPriority(5);
            MetadataRouter.onMetadataChanged(trackInfoWithIds, null, System.currentTimeMillis(), true, true);
        }
    }

    public static void handleNotificationEvent(Context context, StatusBarNotification statusBarNotification) throws JSONException {
        handleNotificationEvent(context, statusBarNotification, sourcePackage);
    }

    static void handleNotificationEvent(Context context, StatusBarNotification statusBarNotification, String packageName) throws JSONException {
        long currentTimeMillis = System.currentTimeMillis();
        TrackInfoWithIds trackInfoWithIds = new TrackInfoWithIds("!^!", "!^!");
        trackInfoWithIds.setPriority(1);
        trackInfoWithIds.setSearchQuery(packageName);
        MetadataRouter.onPlayStateChanged(trackInfoWithIds, currentTimeMillis, true, true);
    }

    static {
        // ResourceStrings.appContext must be set before this class is first used, because the
        // package is resolved only once, here.
        Context context = ResourceStrings.appContext;
        sourcePackage = PlayerPackages.getMusicPlayerPackage(context);
    }
}
