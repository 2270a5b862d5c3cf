/*
 * Static helpers that read the device's audio MediaStore, decode downsampled bitmaps from a Uri,
 * find artwork for a track, and keep the set of player packages listed in the "er" preference.
 * queryMedia and queryMediaWithLimit wrap ContentResolver queries: they serialize them on
 * ContentDeleter.LOCK and return null when a query fails. getServiceMap hands out a copy of a
 * shared static map. When the map's size differs from serviceCount, it also reloads the map from
 * the preference on a background thread. addServiceEntry writes that preference and resets
 * serviceCount, so the next getServiceMap call starts a reload.
 */
package com.valrezo.MusicTracker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.renderscript.RenderScript;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.ThreadRunner;

import jsonparser.JsonParseException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Set;

import app.mediastore.MediaStoreUtils;
import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import app.velvetec.CaseInsensitiveMap;
import app.velvetec.ConnectivityCheck;

import org.json.JSONException;

import player.PlayerFactory;
import player.PlayerSpec;

import app.receiver.TrackInfoResolver;

import tags.ContentDeleter;

import json.JsonArrayWrapper;
import util.PermissionUtils;

public class MediaQueryHelper {

    private static final LruCache<String, TrackInfo> trackCache;
    /**
     * Holds at most two entries, because LruCache counts each entry as one by default. putTitle
     * keys it on artist and album joined with no separator.
     */
    private static final LruCache<String, String> titleCache;
    /**
     * Maps package name to PlayerSpec and is guarded by its own monitor. In this class, only the
     * background reload in getServiceMap replaces its contents.
     */
    private static final CaseInsensitiveMap<PlayerSpec> serviceMap;
    private static int counter;
    /**
     * Size of serviceMap when the last reload finished. A value of -1 means no reload has finished
     * yet or addServiceEntry has asked for a new one. Any mismatch with the map's current size
     * makes getServiceMap reload.
     */
    private static int serviceCount;
    private static WeakReference<RenderScript> renderScriptRef;

    static {
        counter = 0;
        serviceCount = -1;
        renderScriptRef = null;
        serviceMap = new CaseInsensitiveMap<>();
        trackCache = new LruCache<>(1000);
        titleCache = new LruCache<>(2);
    }

    /**
     * Holds a counter by reference, so the recursive calls in findTextInView share one countdown.
     */
    public static class MutableInt {
        int value;

        public MutableInt(int start) {
            this.value = start;
        }
    }

    public MediaQueryHelper() {
    }

    public static void putTitle(String artist, String album, String pTitle) {
        synchronized (MediaQueryHelper.titleCache) {
            // Null or empty titles are skipped, so they never replace a cached title.
            if (pTitle != null && pTitle.length() > 0) {
                MediaQueryHelper.titleCache.put(artist+album, pTitle);
            }
        }
    }

    /**
     * Computes a BitmapFactory downsampling factor from bounds already decoded into options. It
     * stays 1 when the image fits the request. Otherwise it is the rounded height ratio for
     * landscape images and the width ratio for the rest. Example: a 4000x3000 image with a 400x300
     * request is landscape, giving round(3000/300) = 10. If only the other dimension is too large,
     * the result can round to 0; a 1000x100 image against 400x300 gives round(100/300) = 0, which
     * BitmapFactory treats as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Opens the Uri twice, because the first stream is used up by the bounds-only pass. The second
     * descriptor does the real decode with the computed inSampleSize. Each stream and descriptor
     * is closed in a finally block. If the first open gives no valid descriptor, inSampleSize
     * keeps its default and the image is decoded at full size. If the second open fails the same
     * way, the method returns null.
     */
    public static Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) throws IOException {

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        ParcelFileDescriptor parcelFileDescriptor =
                ResourceStrings.instance.getContentResolver().openFileDescriptor(uri, "r");
        if (parcelFileDescriptor != null) {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            if (fileDescriptor != null && fileDescriptor.valid()) {
                InputStream is = new FileInputStream(fileDescriptor);
                try {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);

                    // Calculate inSampleSize
                    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                } finally {
                    is.close();
                    parcelFileDescriptor.close();
                }
            }
        }

        // Decode bitmap with inSampleSize set
        parcelFileDescriptor =
                ResourceStrings.instance.getContentResolver().openFileDescriptor(uri, "r");
        if (parcelFileDescriptor != null) {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            if (fileDescriptor != null && fileDescriptor.valid()) {
                InputStream is = new FileInputStream(fileDescriptor);
                try {
                    options.inJustDecodeBounds = false;
                    return BitmapFactory.decodeStream(is, null, options);
                } finally {
                    is.close();
                    parcelFileDescriptor.close();
                }

            }
        }
        return null;
    }
    /**
     * Returns the _data column of the audio row with this _id. It returns an empty string both
     * when the query fails and when no row matches.
     */
    public static String getDataPathById(long id) {
        String likeString = "_id=" + id;
        Cursor cursor = MediaQueryHelper.queryMedia(
                ResourceStrings.instance, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"_data"}, likeString, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return "";
    }
    /**
     * First matches album_id by an escaped LIKE on the full path. sqlEscapeString only quotes the
     * value, so any % or _ in the path still acts as a wildcard. If that finds nothing, it falls
     * back to the first row whose _data contains the bare file name. Returns -1 for a null or
     * empty path or when neither query finds a row.
     */
    public static long getAlbumIdForPath(final String mFilePath) {
        Uri contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (mFilePath != null && mFilePath.length() > 0) {
            Cursor c = MediaStoreUtils.queryRowsWithArgs(contentUri, new String[]{"album_id"},
                    "_data LIKE " + DatabaseUtils.sqlEscapeString(mFilePath), null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            // Fall back to matching on the file name alone
            File f1 = new File(mFilePath);
            final String mFile = f1.getName();
            // Wrapping the name in % lets it match anywhere in _data. For example, /a/b/song.mp3
            // becomes %song.mp3%, which also matches /c/song.mp3 in another folder.
            c = MediaStoreUtils.queryRowsWithArgs(contentUri, new String[]{"album_id", "_data"},
                    "_data LIKE " + DatabaseUtils.sqlEscapeString("%"+ mFile +"%"), null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String mPath = c.getString(1);
                        File f2 = new File(mPath);
                        f1.getParentFile().getName().equals(f2.getParentFile().getName());
                        return c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return -1L;
    }
    /**
     * Returns a snapshot taken under the map's lock, so callers can read it without holding the
     * lock. On a size mismatch it also schedules a reload. Because the reload's swap needs the
     * same lock, the copy returned here never includes that reload's result. Repeated calls before
     * a reload finishes each schedule another one. While the preference stays empty, serviceCount
     * is never updated, so every call schedules a reload.
     */
    public static CaseInsensitiveMap<PlayerSpec> getServiceMap() {
        CaseInsensitiveMap<PlayerSpec> copy;
        synchronized (serviceMap) {
            int size = serviceMap.size();
            if (size != serviceCount) {
                ThreadRunner.runAsync(new Runnable() {
                    public void run() {
                        try {

                            String lpackages = PrefsStore.getText("er");
                            if (lpackages != null && lpackages.length() > 0) {
                                JsonArrayWrapper ja = new JsonArrayWrapper(lpackages);
                                // Builds the new map outside the lock, so the lock is held only
                                // for the swap below. Packages that PlayerFactory cannot resolve
                                // are left out. A parse error for one entry is logged and
                                // reported, and the loop moves on to the next entry.
                                CaseInsensitiveMap<PlayerSpec> nServiceMap = new CaseInsensitiveMap<>();
                                for (int i = 0; i < ja.length(); i++) {
                                    String st = ja.getString(i);
                                    PlayerSpec ps = null;
                                    try {
                                        ps = PlayerFactory.findPlayer(ResourceStrings.instance, st);
                                    } catch (JsonParseException e1) {
                                        Logger.logException(e1);
                                        ScrobbleManager.reportError(e1);
                                    }
                                    if (ps != null) {
                                        nServiceMap.put(ps.getPackageName(), ps);
                                    }
                                }
                                // Replaces the contents in place and records the new size. That
                                // stops further reloads until the size changes again.
                                synchronized (serviceMap) {
                                    serviceMap.clear();
                                    Set<String> keys = nServiceMap.keySet();
                                    for (String key : keys) {
                                        PlayerSpec ps = nServiceMap.getValue(key);
                                        serviceMap.put(key, ps);
                                    }
                                    serviceCount = serviceMap.size();
                                }
                            }
                        } catch (JsonParseException e) {
                            Logger.logException(e);
                        }
                    }
                });
            }
            copy = new CaseInsensitiveMap<>(serviceMap);
        }
        return copy;
    }
    /**
     * For a content: name, the last path segment is parsed as an integer id; for example,
     * .../media/42 gives 42. A non-numeric segment leaves the empty result. For other names, the
     * lookup runs with true while connected, then again with false whenever the result has no
     * artwork, which includes every offline case. A null or empty file name returns
     * TrackScrobbler.empty().
     */
    public static TrackScrobbler getArtworkInfo(TrackInfo ti) throws JSONException {
        TrackScrobbler ar = TrackScrobbler.empty();

        if (ti.getFileName() != null && ti.getFileName().length() > 0) {
            String fileName = ti.getFileName();
            if (fileName.startsWith("content:")) {
                // handle special content
                Uri uri = Uri.parse(fileName);
                String s = uri.getLastPathSegment();
                try {
                    int nID = Integer.parseInt(s);
                    ar = new TrackScrobbler(nID, false);
                } catch (Exception ignored) {
                }
            } else {
                if (ConnectivityCheck.isConnected(ResourceStrings.instance)) {
                    TrackInfoWithIds json = TrackInfoResolver.lookupByPath(ResourceStrings.instance, ti.getFileName(), true);
                    ar = TrackScrobbler.fromJson(json);
                }

                if (!ar.hasArtwork()) {
                    TrackInfoWithIds json = TrackInfoResolver.lookupByPath(ResourceStrings.instance, ti.getFileName(), false);
                    ar = TrackScrobbler.fromJson(json);
                }
            }
        }
        return ar;
    }
    /**
     * Maps a content: Uri to the _data path of its numeric id. Any other name, including null, is
     * returned unchanged. A non-numeric id also returns the original Uri string, and an id with no
     * matching row returns an empty string.
     */
    public static String getArtworkPath(TrackInfo ti) throws JSONException {
        String fileName = ti.getFileName();
        if (fileName != null && fileName.startsWith("content:")) {
            // handle special content
            try {
                Uri uri = Uri.parse(ti.getFileName());
                long nID = Long.parseLong(uri.getLastPathSegment());
                return getDataPathById(nID);
            } catch (Exception e) {
            }
        }
        return fileName;
    }
    public static boolean isTrackedHere(TrackInfoWithIds ti) throws JSONException, JsonParseException {
        // MediaSessionMonitor stores the player's package name in the search query, so this is
        // true unless that player counts its own plays.
        String packageName = ti.getSearchQuery();
        return !isTrackedByPlayer(packageName);
    }
    /**
     * True for a player that counts its own plays, so the app records none for it. Requires the
     * package to be in the service map, its spec's getPlayerTracks to be true, and
     * the scrobbler to allow it. Because the map reloads asynchronously, a package just added may
     * not count yet.
     */
    public static boolean isTrackedByPlayer(String pkg) {
        // Each call copies the whole service map through getServiceMap and may schedule a reload.
        PlayerSpec sid = getServiceMap().getValue(pkg);
        return sid != null && sid.getPlayerTracks() && ScrobbleManager.isEnabledFor(pkg);
    }
    /**
     * Runs the same query with no limit. Any Throwable, not just the exceptions
     * queryMediaWithLimit handles, yields null, so callers must null-check the cursor and close it
     * when done.
     */
    public static Cursor queryMedia(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return queryMediaWithLimit(context, uri, projection, selection, selectionArgs, sortOrder, 0);
        } catch (Throwable t) {
            return null;
        }
    }
    /**
     * A positive limit is appended to the Uri as a query parameter; for example, 50 gives
     * limit=50. Zero or a negative value adds nothing. Returns null when there is no resolver or
     * the query throws SQLiteException or UnsupportedOperationException. Other exceptions
     * propagate to the caller.
     */
    public static Cursor queryMediaWithLimit(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int limit) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                if (limit > 0) {
                    uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
                }
                // All MediaStore queries here are serialized on ContentDeleter.LOCK.
                synchronized (ContentDeleter.LOCK) {
                    return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
                }
            }
        } catch (SQLiteException ex) {
        } catch (UnsupportedOperationException ex) {
        }
        return null;
    }
    public static boolean needsPermissions() {
        Context context = ResourceStrings.instance;
        // True when either PermissionUtils check fails, or when ScrobbleManager.isUnavailable
        // returns false.
        return !PermissionUtils.hasPermission(context, 2) ||
                !PermissionUtils.hasPermission(context, 1) ||
                !ScrobbleManager.isUnavailable();
    }
    /**
     * Walks the descendants depth-first and returns the text of the counter.value-th TextView,
     * counting TextViews in child order across nested groups. Each TextView decrements the shared
     * counter. One that reaches zero with empty text puts it back to 1, so the next TextView is
     * taken instead. Example: counter 2 with TextViews "A", "", "B" gives 1, then 0 on the empty
     * one, back to 1, then 0 at "B", which is returned. view must be a ViewGroup and text must be
     * non-null. If the count is never reached, text comes back unchanged.
     */
    public static String findTextInView(View view, String text, MutableInt counter) {
        if (counter.value == 0) {
            return text;
        }
        // A non-empty text ends the loop, so a match found in a nested group stops the scan at
        // every level above it.
        for (int x = 0; text.length() == 0 && x < ((ViewGroup) view).getChildCount(); x++) {
            View view2 = ((ViewGroup) view).getChildAt(x);
            if (view2 != null) {
                if (view2 instanceof TextView) {
                    counter.value--;
                    if (counter.value == 0) {
                        CharSequence foundText = ((TextView) view2).getText();
                        String found = foundText != null ? foundText.toString() : null;
                        if (found != null && found.length() != 0) {
                            return found;
                        } else {
                            counter.value++;
                        }
                    }
                } else if (view2 instanceof ViewGroup) {
                    text = findTextInView(view2, text, counter);
                }
            }

        }
        return text;
    }
    /**
     * Throws NetworkOnMainThreadException when called on the main thread. If the current snapshot
     * lacks the package, the package is appended to the "er" array and the array is saved. The
     * in-memory map is not touched, so the package appears only after the reload that the reset
     * serviceCount triggers.
     */
    public static void addServiceEntry(String pkg) throws JsonParseException {
        // Check we are not on the UI thread
        if (ActivityResults.isMainThread()) {
            throw new NetworkOnMainThreadException();
        }

        CaseInsensitiveMap map = getServiceMap();
        if (!map.containsCaseInsensitive(pkg)) {
            JsonArrayWrapper ja;
            String lpackages = PrefsStore.getText("er");
            if (lpackages != null && lpackages.length() > 0) {
                ja = new JsonArrayWrapper(lpackages);
                boolean addPackage =true ;
                for (int i = 0; i < ja.length(); i++) {
                    String st = ja.getString(i);
                    // This check is case-sensitive, while the map check above uses
                    // containsCaseInsensitive.
                    if (pkg.equals(st)) {
                        addPackage = false;
                        break;
                    }
                }
                if (addPackage) {
                    ja.put(pkg);
                }
            } else {
                ja = new JsonArrayWrapper();
                ja.put(pkg);
            }
            PrefsStore.setText("er", ja.toString());
            // Force serviceCount to be recalculated
            serviceCount = -1;
        }
    }
    public static void updateTrackState(TrackInfoWithIds ti, int state) throws JSONException {
        // A null search query is replaced with a fixed marker string before the track is handed to
        // TrackSaver.saveTrack.
        if (ti.getSearchQuery() == null) {
            ti.setSearchQuery("!^!");
        }

        TrackSaver.saveTrack(ti, state);
    }
}
