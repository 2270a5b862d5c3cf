/*
 * Holds one mutable static int used as a theme resource id.
 */
package app.settings;

public final class ThemeIds {

    public static int themeResId            = 0x7F120008;

}
