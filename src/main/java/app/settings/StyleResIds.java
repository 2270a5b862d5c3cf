package app.settings;

public final class StyleResIds {
    /**
     * Not final, so readers always see the current value at run time.
     */
    public static int styleResId = 2132017843;
}
