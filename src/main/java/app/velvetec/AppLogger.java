/*
 * Static logging gate over android.util.Log that writes debug, error and exception messages under
 * a settable tag. Nothing is written until enable() is called, since the flag starts false and
 * nothing here clears it.
 */
package app.velvetec;

import android.util.Log;

public class AppLogger
{
	public static void debug(String msg)
	{
		if (AppLogger.isEnabled())
			Log.d(tag, msg);
	}

	public static void logError(String msg)
	{
		if (AppLogger.isEnabled())
			Log.e(tag, msg);
	}

	public static void enable()
	{
		enabled = true;
	}

	private static boolean enabled;

	public static boolean isEnabled()
	{
		return enabled;
	} // isEnabled ()

	public static void logException(Throwable ex)
	{
		if (AppLogger.isEnabled())
			Log.e(tag, StringUtils.stackTraceOf(ex));

	}

	private static String tag = "AppToolkit";

	public static void setTag(String newTag)
	{
		AppLogger.tag = newTag;
	}

}
