/*
 * Holder of static methods with a private constructor; encodeName passes the name straight to
 * StringUtils.escapeFileName and returns its result.
 */
package velvetec;

import app.velvetec.StringUtils;

/**
 * Encodes a track's file name for the disk, with the same escaping as StringUtils.escapeFileName.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static String encodeName(String name) {
        return StringUtils.escapeFileName(name);
    }
}
