/*
 * Decides whether a calling package may use the playlist features. A fixed set of package names
 * passes at once, and any other package passes only when PlayerFactory finds a player spec for it;
 * otherwise the check throws.
 */
package app.mediastore;

import android.content.Context;
import android.os.NetworkOnMainThreadException;

import player.PlayerFactory;
import player.PlayerSpec;

import jsonparser.JsonParseException;

public class PlaylistAppGuard {
    static String[] allowedPackages = {"net.songlytics", "spotify.music.playlist.maker", "com.valrezo.iSyncr", "com.valrezo.iSyncr4Mac", "com.valrezo.iSyncrLite", "iTunes.Sync.Android"};

    public static void checkPackageAllowed(Context context, String packageName) {
        if ("net.songlytics".equals(packageName) || "spotify.music.playlist.maker".equals(packageName) || "com.valrezo.iSyncr".equals(packageName) || "com.valrezo.iSyncr4Mac".equals(packageName) || "com.valrezo.iSyncrLite".equals(packageName) || "iTunes.Sync.Android".equals(packageName) || "com.lyrics.on.android".equals(packageName)) {
            return;
        }

        PlayerSpec spec = null;
        try {
            spec = PlayerFactory.findPlayer(context, packageName);
        } catch (JsonParseException e) {
        }
        if (spec == null) {
            // NetworkOnMainThreadException is unchecked, so callers need no throws clause to
            // receive it.
            throw new NetworkOnMainThreadException();
        }
    }
}
