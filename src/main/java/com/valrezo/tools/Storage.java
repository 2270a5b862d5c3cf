/*
 * Lists DCIM folder paths from a device state, adding internal storage before the SD card, so
 * internal always comes first. With neither volume present the list is empty.
 */
package com.valrezo.tools;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the device keeps its own photos and videos.
 */
public class Storage {

    /**
     * The camera folders ("DCIM") of the volumes present, internal storage first. The last
     * argument is the caller's library flag; the folders are the same either way.
     */
    public static List<String> getMediaFolders(Context context, DeviceStates.DeviceState state, boolean libraryReady) {
        List<String> folders = new ArrayList<>();
        if (state.hasInternal())
            folders.add(state.getInternalBase() + "/DCIM");
        if (state.hasSdCard())
            folders.add(state.getSdCardVolumePath() + "/DCIM");
        return folders;
    }
}
