/*
 * Routes log messages through com.valrezo.tools.Logger, and each category method adds its own text
 * prefix, such as "IAP: " or "SYNC JOB: ", before logging at info level. logSync alone logs at
 * warn level, and trace, debug, write and logDebug all forward unchanged to log. The lettered
 * channel methods have empty bodies, so messages passed to them are dropped.
 */
package app.velvetec;

import com.valrezo.tools.LogSink;

public class LogCategories
{
    public static void logChannelA(String message)
    {
    }

    public static void logChannelB(String message)
    {
    }

    public static void logChannelC(String message)
    {
    }

    public static void logInAppBilling(String message)
    {
		com.valrezo.tools.Logger.info("IAP: " + message);
	}
	
	public static void logM3uBug(String message)
	{
		com.valrezo.tools.Logger.info("M3UBug: " + message);
	}

	public static void logMediaSource(String message)
    {
        com.valrezo.tools.Logger.info("MediaSA: " + message);
    }

    public static void logChannelG(String message)
    {
    }

    public static void logPlayCounts(String message)
    {
        com.valrezo.tools.Logger.info("PLAY-COUNTS: " + message);
    }

    public static void logPlaylist(String message)
    {
        com.valrezo.tools.Logger.info("PLAYLIST: " + message);
    }

    public static void logForeground(String message)
    {
        com.valrezo.tools.Logger.info("FOREGROUND: " + message);
    }

    public static void logChannelK(String message)
    {
    }

    public static void logSyncJob(String message)
    {
        com.valrezo.tools.Logger.info("SYNC JOB: " + message);
    }

    /**
     * Uses warn level, unlike every other category here, so filtering by level separates sync
     * messages from the rest.
     */
    public static void logSync(String message)
    {
        com.valrezo.tools.Logger.warn("SYNC: " + message);
    }

    public static void logChannelN(String message)
    {
    }

    public static void logChannelO(String message)
    {
    }

    /** General messages, unprefixed, at info level. */
    public static void log(String message)
    {
        com.valrezo.tools.Logger.info(message);
    }

    /**
     * Each of these aliases forwards to log, so they share its unprefixed info-level output.
     */
    public static void trace(String message)
    {
        log(message);
    }

    public static void debug(String message)
    {
        log(message);
    }

    public static void write(String message)
    {
        log(message);
    }

    public static void logDebug(String message)
    {
        log(message);
    }

    private static final LogSink logger = new LogSink();
}
