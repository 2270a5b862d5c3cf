/*
 * Produces one private app file named artwork that holds a track's cover image. getArtwork checks
 * a bitmap cache first. On a miss it calls either loadArtwork, which reads through a content
 * descriptor or album-art content URIs, or AlbumArtLoader. The paths that obtain image data end in
 * saveArtworkStream, which copies bytes into the file and re-encodes them through saveBitmap when
 * the file is large. The boolean results report whether usable image data was written.
 */
package com.valrezo.mediaWidget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.mediastore.TrackInfoWithIds;

import com.valrezo.MusicTracker.AlbumArtLoader;
import com.valrezo.MusicTracker.ArtworkHashing;
import com.valrezo.MusicTracker.TrackScrobbler;

import com.valrezo.tools.FileUtils;

import tags.ContentDeleter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ArtworkLoader {
    /**
     * One static buffer is reused by every copyStream call rather than allocated for each copy.
     */
    final static byte[] buffer = new byte[100000];

    private static boolean saveArtworkStream(Context context, InputStream it) throws IOException {
        boolean found = true;
        // copyStream closes both this stream and the input when it finishes, so the file is
        // complete before its size is read.
        FileOutputStream out = context.openFileOutput("artwork", Context.MODE_PRIVATE);
        copyStream(it, out);
        Bitmap bm2;
        File f2 = context.getFileStreamPath("artwork");
        long lengthFile = FileUtils.getSize(f2);
        // Large artwork files are scaled down to at most 350 pixels on the longer side
        if (lengthFile > 245000L) {
            bm2 = BitmapFactory.decodeFile(f2.getAbsolutePath());
            if (bm2 != null) {
                Float hf = (float) bm2.getHeight();
                Float wf = (float) bm2.getWidth();
                if (hf > 350.0F || wf > 350.0F) {
                    Matrix m = new Matrix();
                    if (hf > wf) {
                        m.postScale(350.0F / hf, 350.0F / hf);
                    } else {
                        m.postScale(350.0F / wf, 350.0F / wf);
                    }
                    Bitmap resizedBitmap = Bitmap.createBitmap(bm2, 0, 0, wf.intValue(), hf.intValue(), m, true);
                    bm2 = resizedBitmap;
                }
                // The bitmap is re-saved over the same file even when it was already within 350
                // pixels.
                saveBitmap(context, "artwork", bm2);
                out.close();
            } else {
                found = false;
            }
        }
        return found;
    }

    private static boolean loadFromContentUri(Context context, Uri myVarUri, long artworkId) throws IOException {
        Thread.yield();
        // The album id becomes the last path segment, so id 42 under the external album-art URI
        // ends in albumart/42.
        Uri uri = ContentUris.withAppendedId(myVarUri, artworkId);
        ContentResolver cr;
        // Only fetching the resolver happens under ContentDeleter.LOCK; the read below runs outside it.
        synchronized (ContentDeleter.LOCK) {
            cr = context.getContentResolver();
        }
        InputStream in = cr.openInputStream(uri);
        return saveArtworkStream(context, in);
    }

    private static boolean loadFromDescriptor(Context context, TrackScrobbler uri) throws Exception {
        Thread.yield();
        boolean found = false;
        ContentResolver cr = context.getContentResolver();
        Uri u = uri.getUri();
        ParcelFileDescriptor parcelFileDescriptor = cr.openFileDescriptor(u, "r");
        // Both failure checks throw a plain Exception so that loadArtwork catches it and falls
        // back to the album-art URIs.
        if (parcelFileDescriptor == null) {
            throw new Exception();
        }

        FileDescriptor dsc = parcelFileDescriptor.getFileDescriptor();
        if (dsc == null || !dsc.valid()) {
            throw new Exception();
        }
        FileInputStream fis2 = new FileInputStream(dsc);

        found = saveArtworkStream(context, fis2);
        parcelFileDescriptor.close();
        return found;
    }


    /**
     * Tries PNG, then JPEG, then a same-size unfiltered copy re-encoded as PNG, reopening the
     * output for each attempt; false comes back only when all three compress calls fail.
     */
    public static boolean saveBitmap(Context context, String filename, Bitmap bitmap) throws IOException {
        boolean b = true;
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        if (!saved) {
            out.close();
            out = context.openFileOutput("artwork", Context.MODE_PRIVATE);
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            if (!saved) {
                out.close();
                Bitmap bm = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
                b = false;
                out = context.openFileOutput("artwork", Context.MODE_PRIVATE);
                saved = bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                if (saved) {
                    b = true;
                }
            }
        }
        out.close();
        return b;
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            int bytesRead;
            // read returns -1 at end of stream; each chunk of up to 100000 bytes is written before
            // the next read.
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            if (input != null)
                input.close();
            if (output != null)
                output.close();
        }
    }

    private static boolean loadArtwork(Context context, TrackScrobbler artworkUri, long albumId) throws IOException {
        Thread.yield();
        // getArtwork calls this only when a URI exists or albumId is non-negative, so this guard
        // rejects only other callers that supply neither.
        if (albumId < 0 && !artworkUri.hasUri()) {
            throw new IllegalArgumentException("Must specify an album or a song id");
        }
        boolean found = false;
        if (artworkUri.hasUri()) {
            try {
                {
                    // Any failure opening or reading the descriptor falls back to album art by
                    // albumId, choosing phone storage or external media from the track's storage
                    // flag.
                    found = loadFromDescriptor(context, artworkUri);
                }
            } catch (Exception ex) {
                if (artworkUri.isPhoneStorage())
                    found = loadFromContentUri(context, Uri.parse("content://media/phoneStorage/audio/albumart"), albumId);
                else
                    found = loadFromContentUri(context, Uri.parse("content://media/external/audio/albumart"), albumId);
            }
        } else {
            try {
                // Without a URI, external media is tried first and phone storage only if that
                // throws; an exception from the second attempt propagates.
                found = loadFromContentUri(context, Uri.parse("content://media/external/audio/albumart"), albumId);

            } catch (Exception ex) {
                found = loadFromContentUri(context, Uri.parse("content://media/phoneStorage/audio/albumart"), albumId);
            }
        }
        return found;
    }

    public static boolean getArtwork(Context context, TrackInfoWithIds track) throws Exception {
        Thread.yield();
        boolean found = false;
        Bitmap artworkBitmap = null;
        artworkBitmap = ArtworkHashing.lookup(track);
        if (artworkBitmap == null) {
            TrackScrobbler artworkUri = TrackScrobbler.fromTrack(track);
            // albumId is taken from getRawStartTime and is treated as absent when negative.
            long albumId = track.getRawStartTime();
            if (artworkUri.hasUri() || albumId >= 0) {
                Thread.yield();
                // This branch writes the file itself and leaves artworkBitmap null, so found is
                // the value returned.
                found = loadArtwork(context, artworkUri, albumId);
            } else {
                // The loader's result is passed to ArtworkHashing.store, the same class consulted
                // by lookup above.
                artworkBitmap = AlbumArtLoader.getAlbumArt(context, track);
                ArtworkHashing.store(track, artworkBitmap);
            }
        }
        if (artworkBitmap != null) {
            // A bitmap from the cache or the loader is PNG-encoded in memory and sent through
            // saveArtworkStream, so it lands in the same artwork file; this branch returns true.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            artworkBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] outArray = bos.toByteArray();
            ByteArrayInputStream fis = new ByteArrayInputStream(outArray);
            saveArtworkStream(context, fis);
            return true;
        } else {
            return found;
        }
    }
}
