/*
 * Static front to Logger for debug lines, messages and caught errors.
 */
package logging;

import com.valrezo.tools.Logger;

/**
 * Diagnostic lines and caught errors, written to the app's log through Logger. d() takes a
 * String.format pattern with its arguments.
 */
public class DiagnosticLog {
    /**
     * The pattern is formatted before Logger sees it, so a pattern with more specifiers than
     * arguments throws here; for example d("%s %s", x) throws.
     */
    public static void d(String format, Object... args) {
        Logger.debug(String.format(format, args));
    }

    public static void log(String message) {
        Logger.log(message);
    }

    public static void log(Throwable error) {
        Logger.log(error);
    }
}
