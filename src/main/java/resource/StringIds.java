package resource;

/**
 * Holds two string identifiers as public static fields that are not final.
 */
public final class StringIds {
    public static int stringFirst = 2131951855;
    public static int stringSecond = 2131951856;
}
