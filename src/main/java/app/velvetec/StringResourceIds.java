/*
 * Holds string resource ids as plain integers in reassignable static fields.
 */
package app.velvetec;

public final class StringResourceIds {
    public static int stringTitleId = 2131951922;
    public static int stringMessageId = 2131952015;
    public static int stringButtonId = 2131952016;
    public static int stringHintId = 2131952101;
}
