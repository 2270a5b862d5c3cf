package app.settings;

/**
 * Android string resource ids, read through ResourceStrings.getString or Activity.getString. The
 * fields are not final, so javac does not copy their values into callers as constants. Every use
 * reads the field at run time, and assigning one changes what all later readers resolve.
 */
public final class StringResIds {
    /**
     * This first run of names ascends with gaps, e.g. stringResLowerE is 2131951620 and
     * stringResLowerF is 2131951622. An id therefore cannot be derived from its neighbour by
     * adding one. It is always the value written here.
     */
    public static int stringResLowerA = 2131951616;

    public static int stringResLowerB = 2131951617;

    public static int stringResLowerC = 2131951618;

    public static int stringResLowerD = 2131951619;

    public static int stringResLowerE = 2131951620;

    public static int stringResLowerF = 2131951622;

    public static int stringResLowerG = 2131951623;

    public static int stringResLowerH = 2131951624;

    public static int stringResLowerI = 2131951625;

    public static int stringResLowerJ = 2131951626;

    public static int stringResLowerK = 2131951627;

    public static int stringResLowerL = 2131951628;

    public static int stringResLowerM = 2131951630;

    public static int stringResLowerN = 2131951632;

    public static int stringResLowerO = 2131951633;

    public static int stringResLowerP = 2131951634;

    public static int stringResLowerQ = 2131951638;

    public static int stringResLowerR = 2131951639;

    public static int stringResLowerS = 2131951641;

    public static int stringResLowerT = 2131951645;

    public static int stringResLowerU = 2131951646;

    public static int stringResLowerV = 2131951647;

    public static int stringResLowerW = 2131951648;

    public static int stringResLowerX = 2131951649;

    public static int stringResLowerY = 2131951650;

    public static int stringResLowerZ = 2131951651;

    /**
     * The upper-case run continues straight on from stringResLowerZ: 2131951651, then 2131951652.
     */
    public static int stringResA = 2131951652;

    public static int stringResB = 2131951653;

    public static int stringResC = 2131951654;

    public static int stringResD = 2131951655;

    public static int stringResE = 2131951658;

    public static int stringResF = 2131951659;

    public static int stringResG = 2131951660;

    public static int stringResH = 2131951661;

    public static int stringResI = 2131951662;

    public static int stringResJ = 2131951663;

    public static int stringResK = 2131951664;

    public static int stringResL = 2131951665;

    public static int stringResM = 2131951666;

    public static int stringResN = 2131951667;

    public static int stringResO = 2131951668;

    public static int stringResP = 2131951669;

    public static int stringResQ = 2131951670;

    public static int stringResR = 2131951671;

    public static int stringResS = 2131951672;

    public static int stringResT = 2131951673;

    public static int stringResU = 2131951674;

    public static int stringResV = 2131951675;

    public static int stringResW = 2131951676;

    public static int stringResX = 2131951677;

    public static int stringResY = 2131951680;

    public static int stringResZ = 2131951681;

    /**
     * The numbered names are sorted by value digit first. Every name ending in 0 (lower-case
     * letters, then upper-case) comes before any name ending in 1, e.g. stringResZ0 is 2131951861
     * and stringResLowerA1 is 2131951862. Within one letter, the id grows with the digit but the
     * steps are large and uneven.
     */
    public static int stringResLowerA0 = 2131951682;

    public static int stringResLowerA1 = 2131951862;

    public static int stringResLowerA2 = 2131951955;

    public static int stringResLowerA3 = 2131952011;

    public static int stringResLowerA4 = 2131952311;

    public static int stringResLowerA5 = 2131952424;

    public static int stringResLowerA6 = 2131952483;

    public static int stringResLowerB0 = 2131951710;

    public static int stringResLowerB1 = 2131951865;

    public static int stringResLowerB2 = 2131951956;

    public static int stringResLowerB3 = 2131952017;

    public static int stringResLowerB4 = 2131952317;

    public static int stringResLowerB5 = 2131952425;

    public static int stringResLowerB6 = 2131952484;

    public static int stringResLowerC0 = 2131951711;

    public static int stringResLowerC1 = 2131951866;

    public static int stringResLowerC2 = 2131951957;

    public static int stringResLowerC3 = 2131952018;

    public static int stringResLowerC4 = 2131952325;

    public static int stringResLowerC5 = 2131952426;

    public static int stringResLowerC6 = 2131952485;

    public static int stringResLowerD0 = 2131951712;

    public static int stringResLowerD1 = 2131951868;

    public static int stringResLowerD2 = 2131951958;

    public static int stringResLowerD3 = 2131952019;

    public static int stringResLowerD4 = 2131952326;

    public static int stringResLowerD5 = 2131952427;

    public static int stringResLowerD6 = 2131952486;

    public static int stringResLowerE0 = 2131951713;

    public static int stringResLowerE1 = 2131951869;

    public static int stringResLowerE2 = 2131951959;

    public static int stringResLowerE3 = 2131952038;

    public static int stringResLowerE4 = 2131952327;

    public static int stringResLowerE5 = 2131952428;

    public static int stringResLowerE6 = 2131952487;

    public static int stringResLowerF0 = 2131951729;

    public static int stringResLowerF1 = 2131951870;

    public static int stringResLowerF2 = 2131951960;

    public static int stringResLowerF3 = 2131952040;

    public static int stringResLowerF4 = 2131952329;

    public static int stringResLowerF5 = 2131952429;

    public static int stringResLowerF6 = 2131952489;

    public static int stringResLowerG0 = 2131951730;

    /**
     * stringResLowerG1 starts the support email subject. sendLogEmail appends a space, the app
     * version and the caller's text.
     */
    public static int stringResLowerG1 = 2131951871;

    public static int stringResLowerG2 = 2131951961;

    public static int stringResLowerG3 = 2131952041;

    public static int stringResLowerG4 = 2131952330;

    public static int stringResLowerG5 = 2131952430;

    public static int stringResLowerG6 = 2131952490;

    public static int stringResLowerH0 = 2131951731;

    public static int stringResLowerH1 = 2131951872;

    public static int stringResLowerH2 = 2131951962;

    public static int stringResLowerH3 = 2131952042;

    public static int stringResLowerH4 = 2131952331;

    public static int stringResLowerH5 = 2131952431;

    public static int stringResLowerH6 = 2131952491;

    public static int stringResLowerI0 = 2131951732;

    public static int stringResLowerI1 = 2131951874;

    public static int stringResLowerI2 = 2131951963;

    public static int stringResLowerI3 = 2131952043;

    public static int stringResLowerI4 = 2131952332;

    public static int stringResLowerI5 = 2131952433;

    public static int stringResLowerI6 = 2131952495;

    public static int stringResLowerJ0 = 2131951734;

    public static int stringResLowerJ1 = 2131951875;

    public static int stringResLowerJ2 = 2131951964;

    public static int stringResLowerJ3 = 2131952066;

    public static int stringResLowerJ4 = 2131952333;

    public static int stringResLowerJ5 = 2131952434;

    public static int stringResLowerJ6 = 2131952496;

    public static int stringResLowerK0 = 2131951735;

    public static int stringResLowerK1 = 2131951878;

    public static int stringResLowerK2 = 2131951965;

    public static int stringResLowerK3 = 2131952067;

    public static int stringResLowerK4 = 2131952334;

    public static int stringResLowerK5 = 2131952435;

    public static int stringResLowerK6 = 2131952497;

    public static int stringResLowerL0 = 2131951736;

    public static int stringResLowerL1 = 2131951881;

    public static int stringResLowerL2 = 2131951966;

    public static int stringResLowerL3 = 2131952068;

    /**
     * stringResLowerL4 is the upgrade prompt message. It is read with Activity.getString on the
     * showing activity rather than through ResourceStrings.
     */
    public static int stringResLowerL4 = 2131952335;

    public static int stringResLowerL5 = 2131952436;

    public static int stringResLowerL6 = 2131952499;

    public static int stringResLowerM0 = 2131951760;

    public static int stringResLowerM1 = 2131951886;

    public static int stringResLowerM2 = 2131951967;

    public static int stringResLowerM3 = 2131952101;

    public static int stringResLowerM4 = 2131952336;

    public static int stringResLowerM5 = 2131952437;

    public static int stringResLowerM6 = 2131952500;

    public static int stringResLowerN0 = 2131951761;

    public static int stringResLowerN1 = 2131951896;

    public static int stringResLowerN2 = 2131951968;

    public static int stringResLowerN3 = 2131952102;

    public static int stringResLowerN4 = 2131952337;

    public static int stringResLowerN5 = 2131952438;

    public static int stringResLowerN6 = 2131952501;

    public static int stringResLowerO0 = 2131951762;

    public static int stringResLowerO1 = 2131951898;

    public static int stringResLowerO2 = 2131951969;

    public static int stringResLowerO3 = 2131952103;

    public static int stringResLowerO4 = 2131952338;

    public static int stringResLowerO5 = 2131952439;

    public static int stringResLowerO6 = 2131952502;

    public static int stringResLowerP0 = 2131951763;

    public static int stringResLowerP1 = 2131951899;

    public static int stringResLowerP2 = 2131951970;

    public static int stringResLowerP3 = 2131952104;

    public static int stringResLowerP4 = 2131952339;

    public static int stringResLowerP5 = 2131952440;

    public static int stringResLowerP6 = 2131952505;

    public static int stringResLowerQ0 = 2131951764;

    public static int stringResLowerQ1 = 2131951900;

    public static int stringResLowerQ2 = 2131951971;

    public static int stringResLowerQ3 = 2131952176;

    public static int stringResLowerQ4 = 2131952340;

    public static int stringResLowerQ5 = 2131952441;

    public static int stringResLowerQ6 = 2131952506;

    public static int stringResLowerR0 = 2131951773;

    public static int stringResLowerR1 = 2131951901;

    public static int stringResLowerR2 = 2131951972;

    public static int stringResLowerR3 = 2131952177;

    public static int stringResLowerR4 = 2131952341;

    public static int stringResLowerR5 = 2131952442;

    public static int stringResLowerR6 = 2131952507;

    public static int stringResLowerS0 = 2131951774;

    public static int stringResLowerS1 = 2131951903;

    public static int stringResLowerS2 = 2131951973;

    public static int stringResLowerS3 = 2131952178;

    public static int stringResLowerS4 = 2131952342;

    public static int stringResLowerS5 = 2131952443;

    public static int stringResLowerS6 = 2131952508;

    public static int stringResLowerT0 = 2131951775;

    public static int stringResLowerT1 = 2131951904;

    public static int stringResLowerT2 = 2131951974;

    public static int stringResLowerT3 = 2131952179;

    public static int stringResLowerT4 = 2131952343;

    public static int stringResLowerT5 = 2131952444;

    public static int stringResLowerT6 = 2131952509;

    public static int stringResLowerU0 = 2131951776;

    public static int stringResLowerU1 = 2131951905;

    public static int stringResLowerU2 = 2131951975;

    public static int stringResLowerU3 = 2131952180;

    public static int stringResLowerU4 = 2131952344;

    public static int stringResLowerU5 = 2131952445;

    public static int stringResLowerU6 = 2131952510;

    public static int stringResLowerV0 = 2131951777;

    public static int stringResLowerV1 = 2131951906;

    public static int stringResLowerV2 = 2131951976;

    public static int stringResLowerV3 = 2131952181;

    public static int stringResLowerV4 = 2131952345;

    public static int stringResLowerV5 = 2131952446;

    public static int stringResLowerV6 = 2131952511;

    public static int stringResLowerW0 = 2131951778;

    public static int stringResLowerW1 = 2131951908;

    public static int stringResLowerW2 = 2131951977;

    public static int stringResLowerW3 = 2131952182;

    public static int stringResLowerW4 = 2131952346;

    public static int stringResLowerW5 = 2131952447;

    public static int stringResLowerW6 = 2131952512;

    public static int stringResLowerX0 = 2131951787;

    public static int stringResLowerX1 = 2131951909;

    public static int stringResLowerX2 = 2131951978;

    public static int stringResLowerX3 = 2131952183;

    public static int stringResLowerX4 = 2131952354;

    public static int stringResLowerX5 = 2131952448;

    public static int stringResLowerX6 = 2131952513;

    public static int stringResLowerY0 = 2131951788;

    public static int stringResLowerY1 = 2131951910;

    public static int stringResLowerY2 = 2131951979;

    public static int stringResLowerY3 = 2131952185;

    public static int stringResLowerY4 = 2131952355;

    public static int stringResLowerY5 = 2131952449;

    public static int stringResLowerY6 = 2131952516;

    public static int stringResLowerZ0 = 2131951789;

    public static int stringResLowerZ1 = 2131951912;

    public static int stringResLowerZ2 = 2131951980;

    public static int stringResLowerZ3 = 2131952186;

    public static int stringResLowerZ4 = 2131952364;

    public static int stringResLowerZ5 = 2131952450;

    public static int stringResLowerZ6 = 2131952517;

    public static int stringResA0 = 2131951790;

    public static int stringResA1 = 2131951913;

    public static int stringResA2 = 2131951981;

    public static int stringResA3 = 2131952187;

    public static int stringResA4 = 2131952365;

    public static int stringResA5 = 2131952451;

    public static int stringResA6 = 2131952518;

    public static int stringResB0 = 2131951795;

    public static int stringResB1 = 2131951914;

    public static int stringResB2 = 2131951982;

    public static int stringResB3 = 2131952188;

    public static int stringResB4 = 2131952366;

    public static int stringResB5 = 2131952452;

    public static int stringResB6 = 2131952519;

    public static int stringResC0 = 2131951818;

    public static int stringResC1 = 2131951915;

    public static int stringResC2 = 2131951984;

    public static int stringResC3 = 2131952191;

    public static int stringResC4 = 2131952367;

    public static int stringResC5 = 2131952453;

    public static int stringResC6 = 2131952520;

    public static int stringResD0 = 2131951819;

    public static int stringResD1 = 2131951916;

    public static int stringResD2 = 2131951985;

    public static int stringResD3 = 2131952192;

    public static int stringResD4 = 2131952375;

    public static int stringResD5 = 2131952454;

    public static int stringResD6 = 2131952521;

    public static int stringResE0 = 2131951822;

    public static int stringResE1 = 2131951917;

    public static int stringResE2 = 2131951986;

    public static int stringResE3 = 2131952193;

    public static int stringResE4 = 2131952376;

    public static int stringResE5 = 2131952455;

    public static int stringResE6 = 2131952522;

    public static int stringResF0 = 2131951825;

    /**
     * stringResF1 is the action label of the upgrade prompt in maybeShowUpgradePrompt.
     */
    public static int stringResF1 = 2131951922;

    public static int stringResF2 = 2131951987;

    public static int stringResF3 = 2131952194;

    public static int stringResF4 = 2131952377;

    public static int stringResF5 = 2131952456;

    public static int stringResF6 = 2131952523;

    public static int stringResG0 = 2131951826;

    /**
     * stringResG1 opens the support email body, and the device trailer from
     * SupportMailer.deviceInfo follows it directly.
     */
    public static int stringResG1 = 2131951927;

    public static int stringResG2 = 2131951988;

    public static int stringResG3 = 2131952210;

    public static int stringResG4 = 2131952378;

    public static int stringResG5 = 2131952459;

    public static int stringResG6 = 2131952524;

    public static int stringResH0 = 2131951829;

    public static int stringResH1 = 2131951929;

    public static int stringResH2 = 2131951989;

    public static int stringResH3 = 2131952211;

    public static int stringResH4 = 2131952379;

    public static int stringResH5 = 2131952461;

    public static int stringResH6 = 2131952525;

    public static int stringResI0 = 2131951830;

    public static int stringResI1 = 2131951930;

    public static int stringResI2 = 2131951990;

    public static int stringResI3 = 2131952212;

    public static int stringResI4 = 2131952382;

    public static int stringResI5 = 2131952462;

    public static int stringResI6 = 2131952526;

    public static int stringResJ0 = 2131951831;

    public static int stringResJ1 = 2131951931;

    public static int stringResJ2 = 2131951991;

    public static int stringResJ3 = 2131952215;

    public static int stringResJ4 = 2131952383;

    public static int stringResJ5 = 2131952463;

    public static int stringResJ6 = 2131952527;

    public static int stringResK0 = 2131951834;

    public static int stringResK1 = 2131951936;

    public static int stringResK2 = 2131951992;

    public static int stringResK3 = 2131952216;

    public static int stringResK4 = 2131952384;

    public static int stringResK5 = 2131952464;

    /**
     * stringResK6, 2131952532, is the largest id in the table.
     */
    public static int stringResK6 = 2131952532;

    /**
     * From stringResL onward, the upper-case names stop at digit 5; there is no 6 entry for L
     * through Z.
     */
    public static int stringResL0 = 2131951836;

    public static int stringResL1 = 2131951937;

    public static int stringResL2 = 2131951995;

    public static int stringResL3 = 2131952217;

    public static int stringResL4 = 2131952387;

    public static int stringResL5 = 2131952465;

    public static int stringResM0 = 2131951837;

    public static int stringResM1 = 2131951939;

    public static int stringResM2 = 2131951996;

    public static int stringResM3 = 2131952225;

    public static int stringResM4 = 2131952388;

    public static int stringResM5 = 2131952466;

    public static int stringResN0 = 2131951838;

    public static int stringResN1 = 2131951940;

    public static int stringResN2 = 2131951997;

    public static int stringResN3 = 2131952226;

    public static int stringResN4 = 2131952389;

    public static int stringResN5 = 2131952467;

    public static int stringResO0 = 2131951839;

    public static int stringResO1 = 2131951941;

    public static int stringResO2 = 2131951998;

    public static int stringResO3 = 2131952227;

    public static int stringResO4 = 2131952390;

    public static int stringResO5 = 2131952468;

    public static int stringResP0 = 2131951840;

    public static int stringResP1 = 2131951942;

    public static int stringResP2 = 2131951999;

    public static int stringResP3 = 2131952234;

    public static int stringResP4 = 2131952393;

    public static int stringResP5 = 2131952469;

    public static int stringResQ0 = 2131951841;

    public static int stringResQ1 = 2131951943;

    public static int stringResQ2 = 2131952000;

    public static int stringResQ3 = 2131952237;

    public static int stringResQ4 = 2131952408;

    public static int stringResQ5 = 2131952470;

    public static int stringResR0 = 2131951842;

    public static int stringResR1 = 2131951944;

    public static int stringResR2 = 2131952001;

    public static int stringResR3 = 2131952247;

    public static int stringResR4 = 2131952409;

    public static int stringResR5 = 2131952471;

    public static int stringResS0 = 2131951843;

    public static int stringResS1 = 2131951945;

    public static int stringResS2 = 2131952002;

    public static int stringResS3 = 2131952287;

    public static int stringResS4 = 2131952410;

    public static int stringResS5 = 2131952472;

    public static int stringResT0 = 2131951844;

    public static int stringResT1 = 2131951948;

    public static int stringResT2 = 2131952003;

    public static int stringResT3 = 2131952291;

    public static int stringResT4 = 2131952411;

    public static int stringResT5 = 2131952473;

    public static int stringResU0 = 2131951845;

    public static int stringResU1 = 2131951949;

    public static int stringResU2 = 2131952004;

    public static int stringResU3 = 2131952292;

    public static int stringResU4 = 2131952412;

    public static int stringResU5 = 2131952474;

    public static int stringResV0 = 2131951846;

    public static int stringResV1 = 2131951950;

    public static int stringResV2 = 2131952005;

    public static int stringResV3 = 2131952293;

    public static int stringResV4 = 2131952414;

    public static int stringResV5 = 2131952475;

    public static int stringResW0 = 2131951858;

    public static int stringResW1 = 2131951951;

    public static int stringResW2 = 2131952006;

    public static int stringResW3 = 2131952294;

    public static int stringResW4 = 2131952416;

    public static int stringResW5 = 2131952476;

    public static int stringResX0 = 2131951859;

    public static int stringResX1 = 2131951952;

    public static int stringResX2 = 2131952008;

    public static int stringResX3 = 2131952297;

    public static int stringResX4 = 2131952417;

    public static int stringResX5 = 2131952480;

    public static int stringResY0 = 2131951860;

    public static int stringResY1 = 2131951953;

    public static int stringResY2 = 2131952009;

    public static int stringResY3 = 2131952303;

    public static int stringResY4 = 2131952418;

    public static int stringResY5 = 2131952481;

    public static int stringResZ0 = 2131951861;

    public static int stringResZ1 = 2131951954;

    public static int stringResZ2 = 2131952010;

    public static int stringResZ3 = 2131952304;

    /**
     * stringResZ4 is the only recipient of the support email, passed as a one-element array.
     */
    public static int stringResZ4 = 2131952420;

    public static int stringResZ5 = 2131952482;
}
