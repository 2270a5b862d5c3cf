package attrs;

// Attribute ids as raw android.R.attr values.
public final class AttrIds {
    public static int attrIdCount = 0;
    /**
     * Holds one raw id; attrIdCount is not derived from this array's length.
     */
    public static int[] attrIds = {16842948};
}
