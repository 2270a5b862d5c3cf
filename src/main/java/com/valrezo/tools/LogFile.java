/*
 * Keeps one file path and appends UTF-8 lines to it, opening and closing a stream on each write.
 * The constructor creates a missing parent folder, and the refresh flag makes the next write
 * truncate the file.
 */
package com.valrezo.tools;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The file Logger appends its lines to. With forceRefresh the file starts empty (the application
 * asks for that once a day); otherwise new lines go after the old ones.
 */
public class LogFile {

    private final File file;
    private boolean refresh;

    public LogFile(Context context, File file, boolean forceRefresh) throws IOException {
        this.file = file;
        this.refresh = forceRefresh;
        File dir = file.getParentFile();
        // A null parent (a bare file name) needs no folder; it is an error only when mkdirs fails
        // and the folder still isn't there.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
    }

    File getFile() {
        return file;
    }

    /** Appends one line; the first write after a forced refresh replaces the old content. */
    synchronized void write(String line) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, !refresh), StandardCharsets.UTF_8)) {
            w.write(line);
            w.write('\n');
        }
        // Cleared only after a successful write; if opening or writing throws, the next write
        // still truncates.
        refresh = false;
    }
}
