package resource;

/**
 * Holds one boolean resource identifier in a static field that is not final.
 */
public final class BoolIds {
    public static int flagId = 2131099808;
}
