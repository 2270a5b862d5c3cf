/*
 * Builds an entry from a source File's path, and its public field simply points back at the entry
 * itself.
 */
package com.valrezo.tools;

import java.io.File;

/**
 * A file or folder found while listing storage. It is a File itself; {@code file} is kept for the
 * callers that hand the plain File on.
 */
public class FileEntry extends File {
    public final File file = this;

    public FileEntry(File source) {
        super(source.getPath());
    }
}
