/*
 * Seven identifiers, stringIdA to stringIdG, assigned in the static initializer; as non-final
 * fields they are read at run time rather than inlined.
 */
package app.resid;

public final class StringIds {

    public static int stringIdA;
    public static int stringIdB;
    public static int stringIdC;
    public static int stringIdD;
    public static int stringIdE;
    public static int stringIdF;
    public static int stringIdG;

    static {
        // The values are consecutive, 2131951779 through 2131951785.
        stringIdA = 2131951779;
        stringIdB = 2131951780;
        stringIdC = 2131951781;
        stringIdD = 2131951782;
        stringIdE = 2131951783;
        stringIdF = 2131951784;
        stringIdG = 2131951785;
    }
}
