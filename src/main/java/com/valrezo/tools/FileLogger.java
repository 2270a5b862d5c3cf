/*
 * Opens the named log file once, on construction, and appends one timestamped line per write,
 * which report forwards to. Any ProgressReporter source can therefore fill the file. write and
 * close both lock the logger, so lines from several threads never interleave. After close or a
 * failed open, the null writer turns every later call into a no-op.
 */
package com.valrezo.tools;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The log of one sync pass: each pass starts the named log (ExternalFiles.getFolder) afresh, so the
 * file holds the last pass. Lines carry the time. A file that cannot be opened leaves the logger
 * silent.
 */
public class FileLogger implements ProgressReporter {

    private Writer writer;

    public FileLogger(Context context, String name) {
        try {
            // Passing false truncates the file, which is how each pass starts it afresh. An open
            // failure is only logged, and writer stays null.
            writer = new OutputStreamWriter(new FileOutputStream(ExternalFiles.getFolder(context, name), false), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /** Writes the line at once, so the log is complete even if the pass dies. */
    public synchronized void write(String message) {
        if (writer == null)
            return;
        try {
            // A fresh formatter is made on every call, and each line ends with a single "\n".
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + message + "\n");
            writer.flush();
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    @Override
    public void report(String message) {
        write(message);
    }

    public synchronized void close() {
        if (writer == null)
            return;
        try {
            writer.close();
        } catch (IOException e) {
            Logger.logException(e);
        }
        // Clearing the writer makes later write and close calls return at once instead of using a
        // closed stream.
        writer = null;
    }
}
