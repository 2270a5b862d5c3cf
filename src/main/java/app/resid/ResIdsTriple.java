/*
 * Three identifiers, resIdH to resIdJ, set two apart in the static initializer.
 */
package app.resid;

public final class ResIdsTriple {

    public static int resIdH;
    public static int resIdI;
    public static int resIdJ;

    static {
        resIdH = 2131231033;
        resIdI = 2131231035;
        resIdJ = 2131231037;
    }
}
