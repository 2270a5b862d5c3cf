/*
 * Two ways to save a track. One runs ArtworkHashing.process and, on KitKat or later, syncs the
 * track with its play state through TrackSync. The other hands the track to
 * ScrobbleManager.submitTrack and only logs any failure.
 */
package com.valrezo.MusicTracker;

import android.content.Context;

import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;

import app.mediastore.TrackInfoWithIds;
import mediastore.TrackSync;

import app.velvetec.DeviceCapabilities;

import org.json.JSONException;

public class TrackSaver {

    public static void saveTrack(TrackInfoWithIds ti, int ips) throws JSONException {
        final Context context = ResourceStrings.instance;
        ArtworkHashing.process(ti);

        if (DeviceCapabilities.isAtLeastKitKat()) {
            TrackSync.sync(context, ti, ips);
        }
    }

    public static void saveTrack(TrackInfoWithIds track) {
        try {
            ScrobbleManager.submitTrack(track);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
