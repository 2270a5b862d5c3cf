/*
 * Holds one mutable static int used as a style resource id.
 */
package app.settings;

public final class StyleIds {

    public static int styleResId            = 0x7F100001;

}
