/*
 * Filename filter that accepts names ending with a suffix, compared case-insensitively, and
 * rejects any entry whose directory path contains "thumbnail".
 */
package app.library;

import java.io.File;
import java.io.FilenameFilter;

class SuffixFileFilter implements FilenameFilter {
    SuffixFileFilter(String suffix) {
        this.suffix = suffix.toLowerCase();
    }

    @Override
    public boolean accept(File dir, String name) {
        if (dir.toString().contains("thumbnail")) {
            return false;
        }
        return name.toLowerCase().endsWith(this.suffix);
    }

    String suffix;
}
