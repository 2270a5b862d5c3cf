/*
 * Chooses which music player package the app should prefer and reports whether particular packages
 * are installed. resolvePreferredPackage first looks for an installed package from
 * candidatePackages. If none is installed, it asks ServerClient for a recommendation unless a true
 * flag comes back from PrefsCache. The chosen package is written to PreferenceStore under
 * "ugnavs3", and the method returns what that preference holds, defaulting to getJrtMusicPackage.
 * The remaining methods check fixed package names through ActivityResults.isPackageInstalled.
 */
package app.velvetec;

import android.content.Context;

import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.CountryDetector;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.ResourceStrings;

import java.util.concurrent.TimeUnit;

public class PlayerPackages {
    private static final String[] knownPlayerPackages = {
            "com.valrezo.AnotherMusicPlayer",
            "com.valrezo.AnotherMusicPlayer.Unlocker",
            "com.valrezo.iSyncr",
            "com.valrezo.iSyncr4Mac",
            "com.valrezo.iSyncr4MacLite",
            "com.valrezo.iSyncrLite",
            "com.valrezo.music",
            "valrezo.music.ad.blocker",
            "music.musicplayer",
            "music.musicplayer.blue",
            "iTunes.Sync.Android",
            "ringtone.maker",
            "ringtone.maker.pro",
            "music.musica.musicplayer",
            "com.jukebox.music.player"
    };

    /**
     * Candidates are checked in array order, and the first installed entry wins. With both
     * "com.valrezo.music" and "music.musicplayer" installed, "com.valrezo.music" is chosen because
     * it is listed earlier.
     */
    private static String[] candidatePackages = {"com.valrezo.AnotherMusicPlayer", "music.musica.musicplayer", "com.valrezo.music", "music.musicplayer", "music.musicplayer.blue"};

    private static final LogSink packageStore = new LogSink().configure();

    public static String resolvePreferredPackage(boolean sendGoogleAnalyticsEvents, boolean ignoreErrors) {
        ResourceStrings rs = ResourceStrings.instance;
        try {
            // SHARED_PREF_KEY holds the timestamped flag saved after a successful server answer.
            // SHARED_PREF_KEY_PACKAGE holds the chosen package and must match the literal key read
            // on return.
            String SHARED_PREF_KEY = "ugnavs2";
            String SHARED_PREF_KEY_PACKAGE = "ugnavs3";

            String determinedPackage = null;

            for (String packageCandidate : candidatePackages) {
                if (ActivityResults.isPackageInstalled(rs, packageCandidate, false)) {
                    determinedPackage = packageCandidate;
                    PreferenceStore.getInstance().putString(SHARED_PREF_KEY_PACKAGE, determinedPackage);
                    break;
                }
            }

            if (determinedPackage == null) {
                // Only a true result skips the server request; null and false both lead to a new
                // request.
                Boolean isUpToDate = PrefsCache.getBooleanIfFresh(
                        ResourceStrings.instance,
                        TimeUnit.DAYS.toMillis(3),
                        SHARED_PREF_KEY, null);

                if (isUpToDate != null && isUpToDate) {
                    LogCategories.logInAppBilling("preferred package up to date");
                } else {
                    int countryId = CountryDetector.getCountryId(rs);
                    String recommendedPackage = ServerClient.fetchPreferredPackage(ResourceStrings.instance, sendGoogleAnalyticsEvents, countryId);

                    if (recommendedPackage == null) {
                        LogCategories.logInAppBilling("server unavailable");
                        // The exception reaches the outer catch, which rethrows it unless
                        // ignoreErrors is set. When ignoreErrors is set, the method still returns
                        // the stored or default package.
                        throw new RuntimeException("server unavailable");
                    } else {
                        PreferenceStore.getInstance().putString(SHARED_PREF_KEY_PACKAGE, recommendedPackage);
                        // The flag is written only after a recommendation arrives, so a failed
                        // request leaves the flag as it was.
                        PrefsCache.putBooleanWithTimestamp(ResourceStrings.instance, SHARED_PREF_KEY, true);
                    }
                }
            }
        } catch (Throwable e) {
            // With ignoreErrors false, any failure propagates to the caller, including one from
            // the install checks, and nothing is returned.
            if (!ignoreErrors) {
                throw e;
            }
        }

        // Reads the same preference written above; when nothing was ever stored, the default from
        // getJrtMusicPackage is returned.
        return PreferenceStore.getInstance().getString("ugnavs3", getJrtMusicPackage(ResourceStrings.instance));
    }

    public static boolean isUnlockerInstalled(Context rs)
    {
        return false;
    }

    public static String getAnotherPlayerPackage()
    {
        return "com.valrezo.AnotherMusicPlayer";
    }

    /**
     * Serves as the fallback result of resolvePreferredPackage; the context argument is not read.
     */
    public static String getJrtMusicPackage(Context rs) {
        return "com.valrezo.music";
    }

    public static String getBluePackage(Context rs) {
        return "music.musicplayer.blue";
    }

    public static String getMusicPlayerPackage(Context rs) {
        return "music.musicplayer";
    }

    public static boolean isAnotherMusicPlayerInstalled(Context c)
    {
        return ActivityResults.isPackageInstalled(c, getAnotherPlayerPackage(), false);
    }

    /**
     * Checks only the AnotherMusicPlayer package, not the other players.
     */
    public static boolean isPlayerInstalled(Context c)
    {
        return isAnotherMusicPlayerInstalled(c);
    }

    public static String getAltMusicPlayerPackage(Context rs) {
        return getBluePackage(rs);
    }

    // The four players of the music-player family; "active" means installed.

    public static boolean isPrimaryPlayerActive(Context c) {
        return ActivityResults.isPackageInstalled(c, getJrtMusicPackage(c), false);
    }

    public static boolean isSecondaryPlayerActive(Context c) {
        return ActivityResults.isPackageInstalled(c, getMusicPlayerPackage(c), false);
    }

    public static boolean isTertiaryPlayerActive(Context c) {
        return ActivityResults.isPackageInstalled(c, getBluePackage(c), false);
    }

    public static boolean isFallbackPlayerActive(Context c) {
        return ActivityResults.isPackageInstalled(c, "music.musica.musicplayer", false);
    }

    public static boolean isISyncrInstalled(Context c) {
        return ActivityResults.isPackageInstalled(c, "com.valrezo.iSyncr", false);
    }

    public static boolean isISyncrLiteInstalled(Context c) {
        return ActivityResults.isPackageInstalled(c, "com.valrezo.iSyncrLite", false);
    }

    public static boolean isISyncr4MacInstalled(Context c) {
        return ActivityResults.isPackageInstalled(c, "com.valrezo.iSyncr4Mac", false);
    }
}
