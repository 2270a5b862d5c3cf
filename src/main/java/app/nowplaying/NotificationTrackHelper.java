/*
 * Pulls a title and artist out of a notification's android.title extra, splitting it on the device
 * language's word for "by", and reports the result to MetadataRouter at priority 5. The last
 * reported track is kept in a static field, which sendPlaybackEvent reuses for play-state events.
 * When no track is kept, sendPlaybackEvent sends a placeholder tagged with the given source
 * instead. isAssistantPackage recognises two fixed package names.
 */
package app.nowplaying;

import android.annotation.TargetApi;
import android.service.notification.StatusBarNotification;

import com.valrezo.MusicTracker.MetadataRouter;
import com.valrezo.tools.Logger;

import java.util.Locale;

import org.json.JSONException;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

public abstract class NotificationTrackHelper extends MusicAppBase {
    private static TrackInfoWithIds currentTrack = null;

    public static boolean isAssistantPackage(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        if ("com.google.intelligence.sense".equals(packageName)) {
            return true;
        }
        return "com.google.android.as".equals(packageName);
    }

    @TargetApi(18)
    public static void handleNotification(StatusBarNotification statusBarNotification, String source) {
        String separator;
        String artist;
        try {
            String notificationTitle = statusBarNotification.getNotification().extras.getString("android.title");
            String title = "";
            if (notificationTitle != null) {
                String language = Locale.getDefault().getLanguage();
                // For Japanese the title reads like Song（Band）. Splitting on the full-width
                // opening parenthesis must give exactly two parts, and the closing parenthesis is
                // stripped from the artist; any other shape leaves both values empty.
                if ("ja".equals(language)) {
                    String[] split = notificationTitle.split("（");
                    if (split.length == 2) {
                        title = split[0];
                        artist = split[1].replace("）", "");
                    } else {
                        artist = title;
                    }
                } else {
                    // Localized word that separates the title from the artist
                    if ("es".equals(language)) {
                        separator = "\\bde\\b";
                    } else if ("fr".equals(language)) {
                        separator = "\\bpar\\b";
                    } else {
                        // German uses von, Swedish uses av, and every other language falls back to
                        // by.
                        separator = "de".equals(language) ? "\\bvon\\b" : "sv".equals(language) ? "\\bav\\b" : "\\bby\\b";
                    }
                    // Splits on the localized word, matched at word boundaries: "Song by Band"
                    // gives "Song " and " Band", which are trimmed below. With more parts the
                    // artist is the last one and the title keeps the word: "Stand by Me by Band"
                    // gives "Stand by Me".
                    String[] split2 = notificationTitle.split(separator);
                    if (split2.length == 2) {
                        title = split2[0];
                        artist = split2[1];
                    } else if (split2.length > 2) {
                        for (int i = 0; i < split2.length - 1; i++) {
                            // separator.replace strips the \b markers, so the bare word is put
                            // back between the joined parts.
                            title += (i > 0 ? separator.replace("\\b", "") : "") + split2[i];
                        }
                        artist = split2[split2.length - 1];
                    } else {
                        // Fewer than two parts leaves both values empty, so nothing is reported.
                        // This happens with no separator, or with Song by, whose trailing empty
                        // part split drops. Matching is case-sensitive, so Song By Band also ends
                        // up here.
                        artist = title;
                    }
                }
            } else {
                artist = title;
            }
            String trimmedTitle = title.trim();
            String trimmedArtist = artist.trim();
            // Only a non-empty trimmed title replaces currentTrack and is reported; otherwise the
            // previous track stays remembered.
            if (trimmedTitle.length() > 0) {
                TrackInfoWithIds trackInfoWithIds = new TrackInfoWithIds(trimmedTitle, trimmedArtist);
                trackInfoWithIds.setSearchQuery(source);
                trackInfoWithIds.setPriority(5);
                currentTrack = trackInfoWithIds;
                MetadataRouter.onMetadataChanged(trackInfoWithIds, null, System.currentTimeMillis(), true, true);
            }
        } catch (Exception e) {
            // Exceptions are logged here and not rethrown to the caller.
            Logger.logException(e);
        }
    }

    public static void sendPlaybackEvent(String source) throws JSONException {
        long currentTimeMillis = System.currentTimeMillis();
        TrackInfo trackInfo = currentTrack;
        if (trackInfo != null) {
            // Lowers the remembered track's own priority to 1 in place; the track keeps its
            // original search query instead of taking source. This class replaces currentTrack but
            // never clears it.
            trackInfo.setPriority(1);
            MetadataRouter.onPlayStateChanged(currentTrack, currentTimeMillis, true, true);
            return;
        }
        // Until a track has been parsed, a placeholder tagged with source stands in.
        TrackInfoWithIds trackInfoWithIds = new TrackInfoWithIds("!^!", "!^!");
        trackInfoWithIds.setPriority(1);
        trackInfoWithIds.setSearchQuery(source);
        MetadataRouter.onPlayStateChanged(trackInfoWithIds, currentTimeMillis, true, true);
    }
}
