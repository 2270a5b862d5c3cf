/*
 * Three identifiers, resIdA to resIdC, set once by the static initializer.
 */
package app.resid;

public final class ResIdsMisc {

    public static int resIdA;
    public static int resIdB;
    public static int resIdC;

    static {
        resIdA = 2130968632;
        resIdB = 2130969251;
        resIdC = 2130969526;
    }
}
