package app.settings;

import com.valrezo.iSyncr.R;

public final class StyleResIds {
    /**
     * Not final, so readers always see the current value at run time.
     */
    public static int styleResId = 2132017843;

    // The app theme ActivityMain sets, defined in res/values/styles.xml.
    public static int appTheme = R.style.AppTheme;
}
