/*
 * Logging hooks whose three methods have empty bodies, so calls have no effect.
 */
package app.settings;

public class ErrorLogger
{
	public static void logNonFatal(Throwable t)
	{
	}

	public static void logException(Throwable t)
	{
	}

	public static void logEntry(String ex, Long value)
	{
	}
}
