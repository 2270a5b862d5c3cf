package app.velvetec;

public final class PrimaryResourceIds {
    public static int dialogIconId = 2131231253;
    public static int dialogTitleId = 2131231254;
}
