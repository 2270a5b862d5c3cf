package resource;

/**
 * Holds small int index fields and int arrays of attribute identifiers, all public, static and not
 * final.
 */
public final class StyleableIds {
    /**
     * The index values repeat: 0 occurs four times and 1 three times, so a value alone does not
     * identify one field.
     */
    public static int attrIndexA = 20;
    public static int attrIndexB = 23;
    public static int attrIndexC = 24;
    public static int attrIndexD = 25;
    public static int attrIndexE = 0;
    public static int attrIndexF = 1;
    public static int attrIndexG = 2;
    public static int attrIndexH = 3;
    public static int attrIndexI = 4;
    public static int attrIndexJ = 5;
    public static int attrIndexK = 6;
    public static int attrIndexL = 0;
    public static int attrIndexM = 0;
    public static int attrIndexN = 1;
    public static int attrIndexO = 0;
    public static int attrIndexP = 1;
    public static int attrIndexQ = 8;
    public static int attrIndexR = 11;
    public static int attrIndexS = 13;
    public static int attrIndexT = 14;
    public static int attrIndexU = 15;
    public static int attrIndexV = 16;
    public static int attrIndexW = 17;
    public static int attrIndexX = 18;
    public static int attrIndexY = 19;
    /**
     * The arrays hold 7, 2, 2, 3, 27 and 1 elements. They are public and mutable, so an element
     * changed by any class is seen by every reader.
     */
    public static int[] styleableAttrs = {2130969809, 2130969811, 2130969822, 2130969823, 2130969834, 2130969835, 2130969841};
    public static int[] styleableAttrsTwo = {2130969039, 2130969040};
    public static int[] styleableAttrsThree = {16842927, 16843639};
    public static int[] styleableAttrsFour = {16842754, 16842994, 16843087};
    public static int[] styleableAttrsFive = {2130969808, 2130969810, 2130969812, 2130969813, 2130969814, 2130969815, 2130969816,
            2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969824, 2130969825, 2130969826, 2130969827,
            2130969828, 2130969829, 2130969830, 2130969831, 2130969832, 2130969833, 2130969837, 2130969838, 2130969840,
            2130969842, 2130969843};
    public static int[] styleableAttrsSix = {2130968834};
}
