/*
 * Stores values in the shared PreferenceStore together with a write time, and reads them back only
 * while that time is recent enough. Each timestamped put writes the current milliseconds under the
 * key plus "tmp", then writes the value under the key itself. The IfFresh getters compare that
 * stamp with a maximum age given by the caller and fall back to the default once it has expired.
 */
package app.velvetec;

import android.content.Context;

public class PrefsCache
{
    /**
     * Fetched from PreferenceStore.getInstance on first use by any helper and kept afterwards.
     */
    private static PreferenceStore prefs;

    private static void ensurePrefs()
    {
        if (prefs == null)
        {
            prefs = PreferenceStore.getInstance();
        }
    }

    private static boolean getBoolean(String key, boolean defValue) {
        ensurePrefs();
        return prefs.getBoolean(key, defValue);
    }

    private static int getInt(String key, int defValue)
    {
        ensurePrefs();
        return prefs.getInt(key, defValue);
    }

    private static long getLong(String key, long defValue)
    {
        ensurePrefs();
        return prefs.getLong(key, defValue);
    }

    private static void putBoolean(String key, boolean b)
    {
        ensurePrefs();
        prefs.putBoolean(key, b);
    }

    private static void putInt(String key, int v)
    {
        ensurePrefs();
        prefs.putInt(key, v);
    }

    private static void putLong(String key, long v)
    {
        ensurePrefs();
        prefs.putLong(key, v);
    }

    private static void putString(String key, String v) {
        ensurePrefs();
        prefs.putString(key, v);
    }

    public static Boolean getBooleanIfFresh(final Context ctx, final long maxAgeMs, final String prefName, final Boolean defaultValue)
    {
        final long updateTime = getLong(prefName + "tmp", 0);
        Boolean success = defaultValue;
        // A stamp of 0 means the key was never written with a timestamp, so the stored value (or
        // the default if there is none) is used. Example: a stamp of 1,000,000 with maxAgeMs
        // 60,000 stays fresh until now passes 1,060,000; at 1,070,000 the default is returned. A
        // maxAgeMs large enough to overflow the sum turns it negative, and the value then always
        // reads as stale.
        if (updateTime == 0 || (updateTime + maxAgeMs) > System.currentTimeMillis()) {
            // A null default reads as false while the value is fresh, but is returned as null once
            // it is stale.
            success = getBoolean(prefName, defaultValue != null ? defaultValue : false);
        }
        return success;
    }

    public static int getIntIfFresh(final Context ctx, final long maxAgeMs, final String prefName, final int defaultValue)
    {
        final long updateTime = getLong(prefName + "tmp", 0);
        int success = defaultValue;
        if (updateTime == 0 || (updateTime + maxAgeMs) > System.currentTimeMillis()) {
            success = getInt(prefName, defaultValue);
        }
        return success;
    }

    public static void putBooleanWithTimestamp(final Context ctx, final String prefName,  final boolean value)
    {
        putLong(prefName + "tmp", System.currentTimeMillis());
        putBoolean(prefName, value);
    }

    public static void putIntWithTimestamp(final Context ctx, final String prefName,  final int value)
    {
        putLong(prefName + "tmp", System.currentTimeMillis());
        putInt(prefName, value);
    }

    public static void putStringWithTimestamp(final Context ctx, final String prefName,  final String value)
    {
        putLong(prefName + "tmp", System.currentTimeMillis());
        putString(prefName, value);
    }
}
