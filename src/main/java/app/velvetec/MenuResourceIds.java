/*
 * Holds menu resource ids as plain integers in reassignable static fields.
 */
package app.velvetec;

public final class MenuResourceIds {
    public static int menuMainId = 2131558507;
    public static int menuItemId = 2131558653;
    public static int menuActionId = 2131558654;
}
