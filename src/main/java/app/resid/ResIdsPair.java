/*
 * Two adjacent identifiers, resIdD and resIdE, assigned in the static initializer.
 */
package app.resid;

public final class ResIdsPair {

    public static int resIdD;
    public static int resIdE;

    static {
        resIdD = 2131099733;
        resIdE = 2131099734;
    }
}
