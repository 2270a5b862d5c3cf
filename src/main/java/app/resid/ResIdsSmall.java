/*
 * Two adjacent identifiers, resIdF and resIdG, fixed when the class initialises.
 */
package app.resid;

public final class ResIdsSmall {

    public static int resIdF;
    public static int resIdG;

    static {
        resIdF = 2131165298;
        resIdG = 2131165299;
    }
}
