/*
 * Builds the log path as "<name>_log.txt" under getExternalFilesDir(null), or under getFilesDir()
 * when that returns null. For example, the name "sync" gives "sync_log.txt".
 */
package com.valrezo.tools;

import android.content.Context;

import java.io.File;

/**
 * Where the named sync log lives: a text file in the app's external files folder, or in its
 * internal files folder while no external one is available. FileLogger writes it and the log
 * screen shows it.
 */
public class ExternalFiles {

    public static File getFolder(Context context, String name) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        return new File(dir, name + "_log.txt");
    }
}
