/*
 * Keeps the widget's idea of the playing track in static fields shared by all instances, and
 * persists it to private app files as the track's string form written through an
 * ObjectOutputStream. updateFromIntent loads the saved track, takes a new track from an intent's
 * "privTrack" extra and sets trackChanged. shouldRefresh then reports whether the widget must
 * redraw, and saveTrack writes the current track back and clears it. A separate artwork track
 * records which track the stored artwork bitmap belongs to, so updateArtwork fetches artwork only
 * when that track differs.
 */
package com.valrezo.mediaWidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valrezo.MusicTracker.TrackScrobbler;
import com.valrezo.iSyncr.ISyncrApp;

import app.velvetec.LogCategories;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;

import app.mediastore.TrackInfo;
import app.mediastore.TrackInfoWithIds;

import app.settings.DrawableIds;
import app.settings.ErrorLogger;

import com.valrezo.tools.Logger;

class PlaybackStateStore {
    /**
     * Set by updateFromIntent when the incoming current track differs from the saved one; read by
     * shouldRefresh.
     */
    private static boolean trackChanged = false;
    /**
     * Set by setRating to force the next write and refresh even for an unchanged track; cleared
     * only after saveTrack finishes writing the file.
     */
    public static boolean reloadPending = false;
    /**
     * Track whose artwork was last stored, compared in updateArtwork to avoid fetching artwork for
     * the same track twice.
     */
    private static TrackInfoWithIds artworkTrack = null;
    private static TrackInfoWithIds savedTrack = null;
    private static TrackInfoWithIds currentTrack = null;

    /**
     * Prefers the live track and falls back to the saved one; null when neither is set.
     */
    private TrackInfoWithIds resolveTrack() {
        if (currentTrack != null) {
            return currentTrack;
        }
        if (savedTrack != null) {
            return savedTrack;
        }
        return null;
    }

    /**
     * These getters read only currentTrack and, unlike copyTrack or isFavorite, do not fall back
     * to savedTrack, so after saveTrack clears the current track they return the defaults.
     */
    public String getAlbum() throws JSONException {
        if (currentTrack != null) {
            return currentTrack.getAlbum();
        }
        return "";
    }

    public String getArtist() throws JSONException {
        if (currentTrack != null) {
            return currentTrack.getArtist();
        }
        return "";
    }

    /**
     * Returns the track's provider id, narrowed to int, as the rating; setRating writes the same
     * field.
     */
    public long getRating(long defaultRating) throws JSONException {
        if (currentTrack != null) {
            return currentTrack.getProviderId().intValue();
        }
        return defaultRating;
    }

    /**
     * Rebuilds the track from its string form, so the caller gets a separate object and changes to
     * it leave the stored state alone.
     */
    public TrackInfoWithIds copyTrack() throws JSONException {
        TrackInfoWithIds track = resolveTrack();
        if (track != null) {
            return new TrackInfoWithIds(track.toString());
        }
        return null;
    }

    public String getTitle() throws JSONException {
        if (currentTrack != null) {
            return currentTrack.getTitleValue();
        }
        return "";
    }

    public boolean isEnabled() throws JSONException {
        return currentTrack != null && currentTrack.isValid();
    }

    /**
     * A missing track counts as stopped; otherwise only confidence levels 3 and 5 do.
     */
    public boolean isStopped() throws JSONException {
        if (currentTrack == null) {
            return true;
        }
        return currentTrack.getConfidenceLevel() == 3 || currentTrack.getConfidenceLevel() == 5;
    }

    public boolean isFavorite() throws JSONException {
        TrackInfoWithIds track = resolveTrack();
        if (track != null) {
            return track.isHighPriority();
        }
        return false;
    }

    /**
     * Any read or parse failure clears the in-memory artwork track and deletes the file, so the
     * same bad file is not read again.
     */
    public void loadArtworkTrack() {
        try {
            FileInputStream fis = ISyncrApp.appContext.openFileInput("artworktrack");
            if (fis != null) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                String result = (String) ois.readObject();
                artworkTrack = new TrackInfoWithIds(result);
                ois.close();
                fis.close();
            }
        } catch (Exception e) {
            artworkTrack = null;
            ISyncrApp.appContext.deleteFile("artworktrack");
        }
    }

    /**
     * The file is read only while savedTrack is null, so later calls reuse the cached copy, and
     * currentTrack is then reset to it, discarding any unsaved current track. A missing file
     * leaves both fields untouched; any other failure deletes the file and clears both.
     */
    public void loadTrack(Context context) {
        if (context != null) {
            try {
                if (savedTrack == null) {
                    FileInputStream fis = context.openFileInput("track");
                    if (fis != null) {
                        try {
                            ObjectInputStream ois = new ObjectInputStream(fis);
                            String result = (String) ois.readObject();
                            savedTrack = new TrackInfoWithIds(result);
                            // A track that parses but is not valid is treated as absent.
                            if (!savedTrack.isValid()) {
                                savedTrack = null;
                            }
                            ois.close();
                        } finally {
                            fis.close();
                        }
                    }
                }
                currentTrack = savedTrack;
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                context.deleteFile("track");
                Logger.logException(e);
                savedTrack = null;
                currentTrack = null;
            }
        }
    }

    public void saveTrack(Context context) {
        // Nothing is written when there is no current track.
        if (context != null && currentTrack != null) {
            try {
                if (!reloadPending && savedTrack != null && currentTrack.equals(savedTrack)) {
                    // same track as what's stored, so skip writing file
                    return;
                }
                context.deleteFile("track");
                // The current track becomes the saved one and is cleared before the write, so
                // after a failed write the catch below leaves neither field set.
                savedTrack = currentTrack;
                currentTrack = null;
                FileOutputStream fos = context.openFileOutput("track", 0);
                if (fos != null) {
                    try {
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(savedTrack.toString());
                        oos.close();
                    } finally {
                        fos.close();
                    }
                    // Cleared only after a complete write, so a failure keeps the pending reload
                    // for the next call.
                    reloadPending = false;
                }
            } catch (Exception e) {
                savedTrack = null;
                currentTrack = null;
            }
        }
    }

    /**
     * A negative provider id or a pending reload forces a refresh, as does a changed track once a
     * saved track exists.
     */
    public boolean shouldRefresh() throws JSONException {
        TrackInfo track = resolveTrack();
        if (track != null && (track.getProviderId().intValue() < 0 || reloadPending)) {
            return true;
        }
        if (savedTrack != null && trackChanged) {
            return true;
        }
        return false;
    }

    /**
     * Writes only when an artwork track exists; any failure deletes the partly written file.
     */
    public void saveArtworkTrack(Context context) {
        try {
            if (artworkTrack != null) {
                context.deleteFile("artworktrack");
                FileOutputStream fos = context.openFileOutput("artworktrack", 0);
                if (fos != null) {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(artworkTrack.toString());
                    oos.close();
                    fos.close();
                }
            }
        } catch (Exception e) {
            context.deleteFile("artworktrack");
        }
    }

    /**
     * Returns true when the intent is to be ignored: an "Unknown" title for the saved track, or no
     * track extra and nothing saved. trackChanged is recomputed only after an intent track was
     * processed or an exception occurred, not on the no-extra paths.
     */
    public boolean updateFromIntent(Intent intent) {
        try {
            Context context = ISyncrApp.appContext;
            loadTrack(context);
            if (intent != null && intent.hasExtra("privTrack")) {
                TrackInfoWithIds newTrack = new TrackInfoWithIds(intent.getStringExtra("privTrack"));
                // An "Unknown" title never replaces the current track, and for the saved track it
                // also ends processing early.
                if (newTrack.isSameTrack(savedTrack) && newTrack.getTitleValue().equals("Unknown")) {
                    return true;
                }
                if (!newTrack.getTitleValue().equals("Unknown")) {
                    currentTrack = newTrack;
                }
                // When the new track matches the saved one by scrobbler key and title, the two are
                // combined with mergeMissingFields, new track first.
                if (savedTrack != null && TrackScrobbler.keyFor(currentTrack).equals(TrackScrobbler.keyFor(savedTrack))
                        && savedTrack.getTitleValue().equals(currentTrack.getTitleValue())) {
                    currentTrack = TrackInfoWithIds.mergeMissingFields(currentTrack, savedTrack);
                }
            } else {
                if (savedTrack == null) {
                    LogCategories.logDebug("ignoring track because we construct it properly, and have none saved");
                    return true;
                }
                // Without an intent track, the saved one becomes current only if nothing is
                // current yet.
                if (currentTrack == null) {
                    currentTrack = savedTrack;
                }
                return false;
            }
        } catch (Exception e) {
            // Dropping the current track on failure makes trackChanged come out false below.
            currentTrack = null;
            ErrorLogger.logNonFatal(e);
            Logger.logException(e);
        }
        // A null current track never counts as a change.
        trackChanged = currentTrack != null && !currentTrack.equals(savedTrack);
        return false;
    }

    /**
     * The reload is marked pending even when there is no track to update, so the next save and
     * refresh still happen.
     */
    public void setRating(Context context, int rating) throws JSONException {
        if (context != null) {
            reloadPending = true;
            TrackInfo track = resolveTrack();
            if (track != null) {
                track.setProviderId(rating);
            }
        }
    }

    /**
     * artworkTrack is replaced before the fetch. If the fetch reports no artwork or throws, the
     * default drawable is saved as the "artwork" bitmap and the artwork track is written to file,
     * so the same track is skipped on the next call. After a successful fetch, this method does
     * not write that file.
     */
    public void updateArtwork(Context context) throws Exception {
        if (context != null) {
            try {
                if (currentTrack != null || savedTrack != null) {
                    TrackInfoWithIds track = currentTrack == null ? savedTrack : currentTrack;
                    if (track != null) {
                        if (artworkTrack == null || !artworkTrack.isSameTrack(track)) {
                            artworkTrack = new TrackInfoWithIds(track);
                            boolean hasArtwork = ArtworkLoader.getArtwork(context, track);
                            if (!hasArtwork) {
                                // Throwing sends the no-artwork case into the same fallback as a
                                // real error.
                                throw new Exception();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Bitmap b = BitmapFactory.decodeResource(context.getResources(), DrawableIds.defaultArtwork);
                ArtworkLoader.saveBitmap(context, "artwork", b);
                saveArtworkTrack(context);
            }
        }
    }
}
