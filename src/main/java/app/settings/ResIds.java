/*
 * Holds one public static int that is not final, so it can be reassigned.
 */
package app.settings;

public final class ResIds
{
    public static int themeId = 2130772047;
}
