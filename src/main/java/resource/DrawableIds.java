package resource;

/**
 * Holds seven drawable identifiers as public static int fields. They are not final, so any class
 * can reassign them at runtime.
 */
public final class DrawableIds {
    public static int drawableFirst = 2131231009;
    public static int drawableSecond = 2131231074;
    public static int drawableThird = 2131231293;
    public static int drawableFourth = 2131231295;
    public static int drawableFifth = 2131231383;
    public static int drawableSixth = 2131231389;
    public static int drawableSeventh = 2131231390;
}
