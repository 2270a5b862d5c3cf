/*
 * Holds four attribute identifiers as public static fields that are not final.
 */
package resource;

public final class AttrIds {
    public static int attrFirst = 2130968997;
    public static int attrSecond = 2130968998;
    public static int attrThird = 2130968999;
    public static int attrFourth = 2130969000;
}
