/*
 * Holds forty-five integer identifiers in public static fields that the static initializer fills
 * when the class is first initialised. The fields are not final, so they are not compile-time
 * constants: callers read these values at run time instead of having them inlined.
 */
package app.resid;

public final class ResIdsGroup {

    public static int resIdK;
    public static int resIdL;
    public static int resIdM;
    public static int resIdN;
    public static int resIdO;
    public static int resIdP;
    public static int resIdQ;
    public static int resIdR;
    public static int resIdS;
    public static int resIdT;
    public static int resIdU;
    public static int resIdV;
    public static int resIdW;
    public static int resIdX;
    public static int resIdY;
    public static int resIdZ;
    public static int resIdAa;
    public static int resIdAb;
    public static int resIdAc;
    public static int resIdAd;
    public static int resIdAe;
    public static int resIdAf;
    public static int resIdAg;
    public static int resIdAh;
    public static int resIdAi;
    public static int resIdAj;
    public static int resIdAk;
    public static int resIdAl;
    public static int resIdAm;
    public static int resIdAn;
    public static int resIdAo;
    public static int resIdAp;
    public static int resIdAq;
    public static int resIdAr;
    public static int resIdAs;
    public static int resIdAt;
    public static int resIdAu;
    public static int resIdAv;
    public static int resIdAw;
    public static int resIdAx;
    public static int resIdAy;
    public static int resIdAz;
    public static int resIdBa;
    public static int resIdBb;
    public static int resIdBc;

    static {
        // resIdK to resIdQ take seven consecutive values, 2131361840 through 2131361846.
        resIdK = 2131361840;
        resIdL = 2131361841;
        resIdM = 2131361842;
        resIdN = 2131361843;
        resIdO = 2131361844;
        resIdP = 2131361845;
        resIdQ = 2131361846;
        // resIdR to resIdZ run consecutively from 2131362677 to 2131362685.
        resIdR = 2131362677;
        resIdS = 2131362678;
        resIdT = 2131362679;
        resIdU = 2131362680;
        resIdV = 2131362681;
        resIdW = 2131362682;
        resIdX = 2131362683;
        resIdY = 2131362684;
        resIdZ = 2131362685;
        // resIdAa continues at 2131362687, leaving a gap: 2131362686 is not assigned to any field
        // here.
        resIdAa = 2131362687;
        resIdAb = 2131362688;
        resIdAc = 2131362689;
        // resIdAd to resIdBc run from 2131361814 to 2131361839, ending one below resIdK, so
        // together with resIdK to resIdQ they cover one unbroken range of 33 values.
        resIdAd = 2131361814;
        resIdAe = 2131361815;
        resIdAf = 2131361816;
        resIdAg = 2131361817;
        resIdAh = 2131361818;
        resIdAi = 2131361819;
        resIdAj = 2131361820;
        resIdAk = 2131361821;
        resIdAl = 2131361822;
        resIdAm = 2131361823;
        resIdAn = 2131361824;
        resIdAo = 2131361825;
        resIdAp = 2131361826;
        resIdAq = 2131361827;
        resIdAr = 2131361828;
        resIdAs = 2131361829;
        resIdAt = 2131361830;
        resIdAu = 2131361831;
        resIdAv = 2131361832;
        resIdAw = 2131361833;
        resIdAx = 2131361834;
        resIdAy = 2131361835;
        resIdAz = 2131361836;
        resIdBa = 2131361837;
        resIdBb = 2131361838;
        resIdBc = 2131361839;
    }
}
