package resource;

/**
 * Holds ten layout identifiers as public static int fields. They are not final, so any class can
 * reassign them at runtime, and every reader sees the change.
 */
public final class LayoutIds {
    public static int layoutFirst = 2131165378;
    public static int layoutSecond = 2131165389;
    public static int layoutThird = 2131165390;
    public static int layoutFourth = 2131166239;
    public static int layoutFifth = 2131166240;
    public static int layoutSixth = 2131166292;
    public static int layoutSeventh = 2131166294;
    public static int layoutEighth = 2131166295;
    public static int layoutNinth = 2131166296;
    public static int layoutTenth = 2131166297;
}
