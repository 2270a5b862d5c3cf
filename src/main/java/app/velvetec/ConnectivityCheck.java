package app.velvetec;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Despite the name, mostly checks for the extra MediaStore stores some devices have: the
 * "phoneStorage" volume (built-in memory on older Samsung devices) and the "music_playlists"
 * table. A store counts as present when a query on it returns a cursor; the answer is kept for
 * the life of the process (once a context is given), since a device does not gain or lose
 * these stores.
 */
public class ConnectivityCheck {

    private static final Uri PHONE_MEDIA_URI = Uri.parse("content://media/phoneStorage/audio/media");
    private static final Uri MUSIC_PLAYLISTS_URI = Uri.parse("content://media/external/audio/music_playlists/");

    private static Boolean phoneMedia;
    private static Boolean musicPlaylists;

    public static boolean isPhoneMediaAvailable(Context context) {
        if (phoneMedia == null && context != null) {
            phoneMedia = hasStore(context, PHONE_MEDIA_URI);
        }
        return phoneMedia != null && phoneMedia;
    }

    public static boolean hasPhoneStorage(Context context) {
        return isPhoneMediaAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isPhoneMediaAvailable(context);
    }

    public static boolean isMusicPlaylistsAvailable(Context context) {
        if (musicPlaylists == null && context != null) {
            musicPlaylists = hasStore(context, MUSIC_PLAYLISTS_URI);
        }
        return musicPlaylists != null && musicPlaylists;
    }

    /** Callers pass the state they already read (SyncSettings.isWifiConnected()); it is the answer. */
    public static boolean isConnected(boolean connected) {
        return connected;
    }

    public static boolean isAllowed(boolean connected) {
        return isConnected(connected);
    }

    private static boolean hasStore(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null)) {
            return c != null;
        } catch (Exception e) {
            return false;
        }
    }
}
