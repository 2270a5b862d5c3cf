package resource;

/**
 * Holds twenty view identifiers as public static int fields. They are not final, so any class can
 * reassign them at runtime and every later reader sees the new value. The values are not
 * contiguous, so none can be computed from another by an offset.
 */
public final class ViewIds {
    public static int viewFirst = 2131361944;
    public static int viewSecond = 2131361952;
    public static int viewThird = 2131362085;
    public static int viewFourth = 2131362086;
    public static int viewFifth = 2131362087;
    public static int viewSixth = 2131362088;
    public static int viewSeventh = 2131362090;
    public static int viewEighth = 2131362091;
    public static int viewNinth = 2131362093;
    public static int viewTenth = 2131362094;
    public static int viewEleventh = 2131362095;
    public static int viewTwelfth = 2131362096;
    public static int viewThirteenth = 2131362097;
    public static int viewFourteenth = 2131362098;
    public static int viewFifteenth = 2131362099;
    public static int viewSixteenth = 2131362100;
    public static int viewSeventeenth = 2131362101;
    public static int viewEighteenth = 2131362102;
    public static int viewNineteenth = 2131362224;
    public static int viewTwentieth = 2131362676;
}
