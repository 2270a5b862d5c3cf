package resource;

/**
 * Holds five style identifiers as public static int fields. They are not final, so any class can
 * reassign them.
 */
public final class StyleIds {
    public static int styleFirst = 2132017477;
    public static int styleSecond = 2132017478;
    public static int styleThird = 2132017482;
    public static int styleFourth = 2132017483;
    public static int styleFifth = 2132017485;
}
