/*
 * A single identifier, extraResId, assigned once by the static initializer.
 */
package app.resid.misc;

public final class ResIdsExtra {

    public static int extraResId;

    static {
        extraResId = 2131362795;
    }
}
