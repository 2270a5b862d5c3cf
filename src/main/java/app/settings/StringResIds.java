/*
 * Holds Android resource ids as mutable static ints that callers pass to string lookups. A large
 * block of letter-and-digit-named fields is set from literal numbers, and a second block of fields
 * is each set from the R.string entry with the same name. The class contains no logic; callers
 * such as SupportMailer read a field by name each time they need the id.
 */
package app.settings;

import com.valrezo.iSyncr.R;

/**
 * Android string resource ids, read through ResourceStrings.get or Activity.getString. The
 * fields are not final, so javac does not copy their values into callers as constants. Every use
 * reads the field at run time, and assigning one changes what all later readers resolve.
 */
public final class StringResIds {
    /**
     * The literal-number fields begin here: single lowercase letters a through z, then single
     * uppercase letters A through Z. Each value is written as a number in this file rather than
     * read from R.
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
     * From here each name adds a digit suffix. Every lowercase letter a through z runs from 0 to
     * 6, which gives seven fields per letter.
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
     * SupportMailer.sendLogEmail resolves this through ResourceStrings.get, then appends a space,
     * the app version and the extra message to build the email subject.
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
     * SupportMailer.maybeShowUpgradePrompt reads this through act.getString and uses it as the
     * message text of the upgrade bar.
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

    /**
     * The uppercase fields with digit suffixes start here. Letters A through K each run from digit
     * 0 to 6.
     */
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
     * SupportMailer.maybeShowUpgradePrompt resolves this through ResourceStrings.get and uses it
     * as the action text of the upgrade bar.
     */
    public static int stringResF1 = 2131951922;

    public static int stringResF2 = 2131951987;

    public static int stringResF3 = 2131952194;

    public static int stringResF4 = 2131952377;

    public static int stringResF5 = 2131952456;

    public static int stringResF6 = 2131952523;

    public static int stringResG0 = 2131951826;

    /**
     * SupportMailer.sendLogEmail resolves this as the start of the email body; the device and
     * flavor lines from deviceInfo are appended after it.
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

    public static int stringResK6 = 2131952532;

    /**
     * From L onward the uppercase letters stop at digit 5. No stringResL6 through stringResZ6
     * fields exist, so code naming one fails to compile.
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
     * SupportMailer.sendLogEmail resolves this into the single entry of the recipient array passed
     * to ActivityResults.sendEmail.
     */
    public static int stringResZ4 = 2131952420;

    public static int stringResZ5 = 2131952482;

    // Named strings the callers read, defined in res/values/strings.xml.
    public static int accessMessage = R.string.accessMessage;
    /**
     * Each value in this block is whatever id the generated R class holds for the named resource,
     * read once when StringResIds is initialized.
     */
    public static int accessTitle = R.string.accessTitle;
    public static int actionLabel = R.string.actionLabel;
    public static int actionMediaUpdate = R.string.actionMediaUpdate;
    public static int actionSetRating = R.string.actionSetRating;
    public static int adAccept = R.string.adAccept;
    public static int adDecline = R.string.adDecline;
    public static int addHostError = R.string.addHostError;
    public static int addHostManually = R.string.addHostManually;
    public static int addressDialogTitle = R.string.addressDialogTitle;
    public static int addressHint = R.string.addressHint;
    public static int addressLabel = R.string.addressLabel;
    public static int addRule = R.string.addRule;
    public static int adEntryTitle = R.string.adEntryTitle;
    public static int adMessage = R.string.adMessage;
    public static int adTitle = R.string.adTitle;
    public static int aggressionFirstOption = R.string.aggressionFirstOption;
    public static int aggressionSecondOption = R.string.aggressionSecondOption;
    public static int aggressionThirdOption = R.string.aggressionThirdOption;
    public static int albumArtFailed = R.string.albumArtFailed;
    public static int amazonUploadFailed = R.string.amazonUploadFailed;
    public static int artworkUriBase = R.string.artworkUriBase;
    public static int ascending = R.string.ascending;
    public static int audibleMessage = R.string.audibleMessage;
    public static int audibleTitle = R.string.audibleTitle;
    public static int autoCleanSummary = R.string.autoCleanSummary;
    public static int autoCleanTitle = R.string.autoCleanTitle;
    public static int autoSyncSummary = R.string.autoSyncSummary;
    public static int autoSyncTitle = R.string.autoSyncTitle;
    public static int backupsTitle = R.string.backupsTitle;
    public static int badLengthReply = R.string.badLengthReply;
    public static int beginItemError = R.string.beginItemError;
    public static int blogTitle = R.string.blogTitle;
    /**
     * cancel, cancel_message, cancelLabel, labelCancel and stringCancel each point to their own
     * resource. A caller gets only the resource whose field it names.
     */
    public static int cancel = R.string.cancel;
    public static int cancel_message = R.string.cancel_message;
    public static int cancelLabel = R.string.cancelLabel;
    public static int cancelled = R.string.cancelled;
    public static int cancelSyncError = R.string.cancelSyncError;
    public static int changelogTitle = R.string.changelogTitle;
    public static int checkedMessage = R.string.checkedMessage;
    public static int checkedTitle = R.string.checkedTitle;
    public static int chooseTitle = R.string.chooseTitle;
    public static int chooseTracks = R.string.chooseTracks;
    public static int clearRules = R.string.clearRules;
    public static int closeLabel = R.string.closeLabel;
    public static int confirmMessage = R.string.confirmMessage;
    public static int confirmNegative = R.string.confirmNegative;
    public static int confirmTitle = R.string.confirmTitle;
    public static int conflict = R.string.conflict;
    public static int connecting = R.string.connecting;
    /**
     * Field names keep the exact spelling of the resource, including capitals and underscores.
     * Renaming a resource in strings.xml removes its R.string member, so this line stops compiling
     * until the field is updated.
     */
    public static int CONNECTION_FAILED = R.string.CONNECTION_FAILED;
    public static int connectionErrorTitle = R.string.connectionErrorTitle;
    public static int connectionTimedOut = R.string.connectionTimedOut;
    public static int contentAuthority = R.string.contentAuthority;
    public static int copy_done = R.string.copy_done;
    public static int dataProgressTitle = R.string.dataProgressTitle;
    public static int declineLabel = R.string.declineLabel;
    public static int defaultDriveDialogTitle = R.string.defaultDriveDialogTitle;
    public static int defaultDriveSummary = R.string.defaultDriveSummary;
    public static int defaultDriveTitle = R.string.defaultDriveTitle;
    public static int defaultSyncStatus = R.string.defaultSyncStatus;
    public static int defaultTitle = R.string.defaultTitle;
    public static int deleting = R.string.deleting;
    public static int desktopNotFoundMessage = R.string.desktopNotFoundMessage;
    public static int desktopNotFoundTitle = R.string.desktopNotFoundTitle;
    public static int dialogButton = R.string.dialogButton;
    public static int dialogMessageConfirm = R.string.dialogMessageConfirm;
    public static int dialogMessageCopy = R.string.dialogMessageCopy;
    public static int dialogMessageFolder = R.string.dialogMessageFolder;
    public static int dialogMessageInfo = R.string.dialogMessageInfo;
    public static int dialogMessageNamedFolder = R.string.dialogMessageNamedFolder;
    public static int dialogTitleConfirm = R.string.dialogTitleConfirm;
    public static int dialogTitleCopy = R.string.dialogTitleCopy;
    public static int dialogTitleInfo = R.string.dialogTitleInfo;
    public static int discoverHostsError = R.string.discoverHostsError;
    public static int drive_external_storage = R.string.drive_external_storage;
    public static int drive_internal_storage = R.string.drive_internal_storage;
    public static int drmMessage = R.string.drmMessage;
    public static int drmTitle = R.string.drmTitle;
    public static int emptyPlaylistFormat = R.string.emptyPlaylistFormat;
    public static int enableRocketSummary = R.string.enableRocketSummary;
    public static int enableRocketTitle = R.string.enableRocketTitle;
    public static int encryptedSyncKey = R.string.encryptedSyncKey;
    public static int error_reading_from_drive = R.string.error_reading_from_drive;
    public static int errorNotConnected = R.string.errorNotConnected;
    public static int errorNotEnabled = R.string.errorNotEnabled;
    public static int errorsCaption = R.string.errorsCaption;
    public static int errorSuffix = R.string.errorSuffix;
    public static int errorTitle = R.string.errorTitle;
    public static int escTitle = R.string.escTitle;
    public static int exitTitle = R.string.exitTitle;
    public static int exportedMessageFormat = R.string.exportedMessageFormat;
    public static int exportStartedMessage = R.string.exportStartedMessage;
    public static int externalLinkSummary = R.string.externalLinkSummary;
    public static int externalLinkTitle = R.string.externalLinkTitle;
    public static int failed = R.string.failed;
    public static int faqTitle = R.string.faqTitle;
    /**
     * The fields are declared in string sort order, so fieldLabel10 and fieldLabel11 sit between
     * fieldLabel1 and fieldLabel2. The numbers run from 1 to 11 with no gap.
     */
    public static int fieldLabel1 = R.string.fieldLabel1;
    public static int fieldLabel10 = R.string.fieldLabel10;
    public static int fieldLabel11 = R.string.fieldLabel11;
    public static int fieldLabel2 = R.string.fieldLabel2;
    public static int fieldLabel3 = R.string.fieldLabel3;
    public static int fieldLabel4 = R.string.fieldLabel4;
    public static int fieldLabel5 = R.string.fieldLabel5;
    public static int fieldLabel6 = R.string.fieldLabel6;
    public static int fieldLabel7 = R.string.fieldLabel7;
    public static int fieldLabel8 = R.string.fieldLabel8;
    public static int fieldLabel9 = R.string.fieldLabel9;
    public static int fileCopyFailed = R.string.fileCopyFailed;
    public static int fileLengthInvalid = R.string.fileLengthInvalid;
    public static int filesRemovedLabel = R.string.filesRemovedLabel;
    public static int finishStep = R.string.finishStep;
    public static int finishSyncError = R.string.finishSyncError;
    public static int firewallHelp = R.string.firewallHelp;
    public static int firewallMessage = R.string.firewallMessage;
    public static int firewallTitle = R.string.firewallTitle;
    public static int firstLabel = R.string.firstLabel;
    public static int fixupAacSummary = R.string.fixupAacSummary;
    public static int fixupAacTitle = R.string.fixupAacTitle;
    public static int forcePlaylistsSummary = R.string.forcePlaylistsSummary;
    public static int forcePlaylistsTitle = R.string.forcePlaylistsTitle;
    public static int formatTitle = R.string.formatTitle;
    public static int forwardedAction = R.string.forwardedAction;
    public static int fourthLabel = R.string.fourthLabel;
    public static int generalTitle = R.string.generalTitle;
    public static int getDesktop = R.string.getDesktop;
    public static int helpAboutLabel = R.string.helpAboutLabel;
    public static int helpAddressLabel = R.string.helpAddressLabel;
    public static int helpLinkTitle = R.string.helpLinkTitle;
    public static int helpLinkUrl = R.string.helpLinkUrl;
    public static int helpMessage = R.string.helpMessage;
    public static int helpOkLabel = R.string.helpOkLabel;
    public static int helpTitle = R.string.helpTitle;
    public static int HOST_NOT_SET = R.string.HOST_NOT_SET;
    public static int HOST_VERSION_NEWER = R.string.HOST_VERSION_NEWER;
    public static int HOST_VERSION_UNSUPPORTED = R.string.HOST_VERSION_UNSUPPORTED;
    public static int hostListMessage = R.string.hostListMessage;
    public static int hostListTitle = R.string.hostListTitle;
    public static int hostNameDialogTitle = R.string.hostNameDialogTitle;
    public static int hostNameHint = R.string.hostNameHint;
    public static int hostNameInvalid = R.string.hostNameInvalid;
    public static int hostNameLabel = R.string.hostNameLabel;
    public static int hostNameTitleText = R.string.hostNameTitleText;
    public static int hostNotFound = R.string.hostNotFound;
    public static int hostSyncError = R.string.hostSyncError;
    public static int identifyHostFailed = R.string.identifyHostFailed;
    public static int importBadReply = R.string.importBadReply;
    public static int importFailed = R.string.importFailed;
    public static int internal_location = R.string.internal_location;
    public static int internal_storage = R.string.internal_storage;
    public static int internalStorage = R.string.internalStorage;
    public static int internalStorageOption = R.string.internalStorageOption;
    public static int interrupted = R.string.interrupted;
    public static int intervalDailyOption = R.string.intervalDailyOption;
    public static int intervalEightHoursOption = R.string.intervalEightHoursOption;
    public static int intervalFourHoursOption = R.string.intervalFourHoursOption;
    public static int intervalHourlyOption = R.string.intervalHourlyOption;
    public static int intervalManualOption = R.string.intervalManualOption;
    public static int isFalseLabel = R.string.isFalseLabel;
    public static int isTrueLabel = R.string.isTrueLabel;
    public static int itlpMessage = R.string.itlpMessage;
    public static int itlpTitle = R.string.itlpTitle;
    public static int ksoSummary = R.string.ksoSummary;
    public static int ksoTitle = R.string.ksoTitle;
    public static int labelCancel = R.string.labelCancel;
    public static int labelGetDesktop = R.string.labelGetDesktop;
    public static int labelOpenDesktop = R.string.labelOpenDesktop;
    public static int labelSkip = R.string.labelSkip;
    /**
     * These follow the same sort order as the field labels: limitByLabel1 through limitByLabel11,
     * with 10 and 11 placed after 1.
     */
    public static int limitByLabel1 = R.string.limitByLabel1;
    public static int limitByLabel10 = R.string.limitByLabel10;
    public static int limitByLabel11 = R.string.limitByLabel11;
    public static int limitByLabel2 = R.string.limitByLabel2;
    public static int limitByLabel3 = R.string.limitByLabel3;
    public static int limitByLabel4 = R.string.limitByLabel4;
    public static int limitByLabel5 = R.string.limitByLabel5;
    public static int limitByLabel6 = R.string.limitByLabel6;
    public static int limitByLabel7 = R.string.limitByLabel7;
    public static int limitByLabel8 = R.string.limitByLabel8;
    public static int limitByLabel9 = R.string.limitByLabel9;
    public static int liteLimitedCaption = R.string.liteLimitedCaption;
    public static int liteLimitedMessage = R.string.liteLimitedMessage;
    public static int liteLimitedTitle = R.string.liteLimitedTitle;
    public static int liveListSettingsTitle = R.string.liveListSettingsTitle;
    public static int loadingMessage = R.string.loadingMessage;
    public static int loadingPlaylistFormat = R.string.loadingPlaylistFormat;
    public static int managerSyncError = R.string.managerSyncError;
    public static int manualConnection = R.string.manualConnection;
    public static int manualConnectionMessage = R.string.manualConnectionMessage;
    public static int manualConnectionTitle = R.string.manualConnectionTitle;
    public static int menuEmail = R.string.menuEmail;
    public static int menuRate = R.string.menuRate;
    public static int menuRefresh = R.string.menuRefresh;
    public static int menuSupport = R.string.menuSupport;
    public static int menuUpgrade = R.string.menuUpgrade;
    public static int messageSyncError = R.string.messageSyncError;
    public static int mnkSummary = R.string.mnkSummary;
    public static int mnkTitle = R.string.mnkTitle;
    public static int modeSyncError = R.string.modeSyncError;
    public static int moved = R.string.moved;
    public static int mp3UploadBadReply = R.string.mp3UploadBadReply;
    public static int mp3UploadFailed = R.string.mp3UploadFailed;
    public static int msgAccessGranted = R.string.msgAccessGranted;
    public static int msgWrongDirectory = R.string.msgWrongDirectory;
    public static int nameInputMessage = R.string.nameInputMessage;
    public static int nameInputTitle = R.string.nameInputTitle;
    public static int nextStep = R.string.nextStep;
    public static int noHostsStatus = R.string.noHostsStatus;
    public static int noNetworkMessage = R.string.noNetworkMessage;
    public static int noNetworkTitle = R.string.noNetworkTitle;
    public static int noPlaylistsAction = R.string.noPlaylistsAction;
    public static int noPlaylistsMessage = R.string.noPlaylistsMessage;
    public static int notConnected = R.string.notConnected;
    public static int notConnectedMessage = R.string.notConnectedMessage;
    public static int notConnectedTitle = R.string.notConnectedTitle;
    public static int notEnoughSpace = R.string.notEnoughSpace;
    public static int notFoundMessage = R.string.notFoundMessage;
    public static int notFoundOnHostMessage = R.string.notFoundOnHostMessage;
    public static int notFoundOnHostTitle = R.string.notFoundOnHostTitle;
    public static int notFoundTitle = R.string.notFoundTitle;
    public static int notificationsSummary = R.string.notificationsSummary;
    public static int notificationsTitle = R.string.notificationsTitle;
    /**
     * ok, okLabel, helpOkLabel and stringOk are separate resources. Pointing a caller at a
     * different one changes which resource's text it resolves.
     */
    public static int ok = R.string.ok;
    public static int okLabel = R.string.okLabel;
    public static int openFirewallGuide = R.string.openFirewallGuide;
    public static int openMainTitle = R.string.openMainTitle;
    public static int openManualGuide = R.string.openManualGuide;
    public static int openWebLabel = R.string.openWebLabel;
    public static int openWifiSettings = R.string.openWifiSettings;
    /**
     * operationLabel1 through operationLabel6 form an unbroken run of six fields.
     */
    public static int operationLabel1 = R.string.operationLabel1;
    public static int operationLabel2 = R.string.operationLabel2;
    public static int operationLabel3 = R.string.operationLabel3;
    public static int operationLabel4 = R.string.operationLabel4;
    public static int operationLabel5 = R.string.operationLabel5;
    public static int operationLabel6 = R.string.operationLabel6;
    public static int optionSyncError = R.string.optionSyncError;
    public static int otherLabel = R.string.otherLabel;
    public static int passwordBadReply = R.string.passwordBadReply;
    public static int passwordFailed = R.string.passwordFailed;
    public static int photoFilterBadReply = R.string.photoFilterBadReply;
    public static int photoFilterFailed = R.string.photoFilterFailed;
    public static int photoUploadBadReply = R.string.photoUploadBadReply;
    public static int photoUploadFailed = R.string.photoUploadFailed;
    public static int play_count_file = R.string.play_count_file;
    public static int playCountsBadReply = R.string.playCountsBadReply;
    public static int playCountSenseSummary = R.string.playCountSenseSummary;
    public static int playCountSenseTitle = R.string.playCountSenseTitle;
    public static int playCountsFailed = R.string.playCountsFailed;
    public static int playCountSummary = R.string.playCountSummary;
    public static int playCountTitle = R.string.playCountTitle;
    public static int playlistMismatch = R.string.playlistMismatch;
    public static int playlistNamesFailed = R.string.playlistNamesFailed;
    public static int premiumOnly = R.string.premiumOnly;
    public static int premiumSupportTitle = R.string.premiumSupportTitle;
    public static int progressMessage = R.string.progressMessage;
    public static int promptAction = R.string.promptAction;
    public static int promptMessage = R.string.promptMessage;
    public static int promptPrefix = R.string.promptPrefix;
    public static int promptTitle = R.string.promptTitle;
    public static int publishHostsError = R.string.publishHostsError;
    public static int remoteMessage = R.string.remoteMessage;
    public static int remoteTitle = R.string.remoteTitle;
    public static int removeAll = R.string.removeAll;
    public static int removeFromSync = R.string.removeFromSync;
    public static int renamed = R.string.renamed;
    public static int requiredLabel = R.string.requiredLabel;
    public static int resetMessage = R.string.resetMessage;
    public static int resetTitle = R.string.resetTitle;
    public static int resumed = R.string.resumed;
    public static int rocketDialogMessage = R.string.rocketDialogMessage;
    public static int rocketDialogNegative = R.string.rocketDialogNegative;
    public static int rocketDialogPositive = R.string.rocketDialogPositive;
    public static int rocketDialogTitle = R.string.rocketDialogTitle;
    public static int rocketPlayerButtonText = R.string.rocketPlayerButtonText;
    public static int scaledUnit = R.string.scaledUnit;
    public static int scan_ended = R.string.scan_ended;
    public static int scan_started = R.string.scan_started;
    public static int scheduledDefault = R.string.scheduledDefault;
    public static int scheduledInternal = R.string.scheduledInternal;
    public static int scheduledSdCard = R.string.scheduledSdCard;
    public static int scheduleSync = R.string.scheduleSync;
    public static int sd_card_location = R.string.sd_card_location;
    public static int sd_card_storage = R.string.sd_card_storage;
    public static int sdCard = R.string.sdCard;
    public static int sdCardStorageOption = R.string.sdCardStorageOption;
    public static int sdLabel = R.string.sdLabel;
    public static int secondLabel = R.string.secondLabel;
    public static int selectAll = R.string.selectAll;
    public static int sendLog = R.string.sendLog;
    public static int settingsButtonText = R.string.settingsButtonText;
    /**
     * Numbering for these titles starts at 0 and runs through 5, which makes six fields.
     */
    public static int settingsPage0Title = R.string.settingsPage0Title;
    public static int settingsPage1Title = R.string.settingsPage1Title;
    public static int settingsPage2Title = R.string.settingsPage2Title;
    public static int settingsPage3Title = R.string.settingsPage3Title;
    public static int settingsPage4Title = R.string.settingsPage4Title;
    public static int settingsPage5Title = R.string.settingsPage5Title;
    public static int skipThresholdSummary = R.string.skipThresholdSummary;
    public static int skipThresholdTitle = R.string.skipThresholdTitle;
    public static int songListBadReply = R.string.songListBadReply;
    public static int songListFailed = R.string.songListFailed;
    public static int spaceCheckFailed = R.string.spaceCheckFailed;
    public static int splashCheckBoxText = R.string.splashCheckBoxText;
    public static int splashWifiText = R.string.splashWifiText;
    public static int status_message = R.string.status_message;
    public static int status_none = R.string.status_none;
    public static int stopNotice = R.string.stopNotice;
    public static int stopped = R.string.stopped;
    public static int stringAmazonCategory = R.string.stringAmazonCategory;
    public static int stringAmazonSyncSummary = R.string.stringAmazonSyncSummary;
    public static int stringAmazonSyncTitle = R.string.stringAmazonSyncTitle;
    public static int stringCancel = R.string.stringCancel;
    public static int stringDelaySummary = R.string.stringDelaySummary;
    public static int stringDelayTitle = R.string.stringDelayTitle;
    public static int stringDkstSummary = R.string.stringDkstSummary;
    public static int stringDkstTitle = R.string.stringDkstTitle;
    public static int stringEmptyFolderName = R.string.stringEmptyFolderName;
    public static int stringFolderDialogTitle = R.string.stringFolderDialogTitle;
    public static int stringFolderName2Title = R.string.stringFolderName2Title;
    public static int stringFolderName3Title = R.string.stringFolderName3Title;
    public static int stringFolderNameReset = R.string.stringFolderNameReset;
    public static int stringFolderNameTitle = R.string.stringFolderNameTitle;
    public static int stringFolderSummary = R.string.stringFolderSummary;
    public static int stringOk = R.string.stringOk;
    public static int stringRemoveSunk2Title = R.string.stringRemoveSunk2Title;
    public static int stringRemoveSunk3Title = R.string.stringRemoveSunk3Title;
    public static int stringRemoveSunkSummary = R.string.stringRemoveSunkSummary;
    public static int stringRemoveSunkTitle = R.string.stringRemoveSunkTitle;
    public static int stringRestartMessage = R.string.stringRestartMessage;
    public static int stringRestartTitle = R.string.stringRestartTitle;
    public static int stringSyncOnlySummary = R.string.stringSyncOnlySummary;
    public static int stringSyncOnlyTitle = R.string.stringSyncOnlyTitle;
    public static int stringUsbSyncDetail = R.string.stringUsbSyncDetail;
    public static int stringUsbSyncMessage = R.string.stringUsbSyncMessage;
    public static int supportTitle = R.string.supportTitle;
    public static int sync_error = R.string.sync_error;
    public static int syncCancelledMessage = R.string.syncCancelledMessage;
    public static int syncErrorTitle = R.string.syncErrorTitle;
    public static int syncFinishedLabel = R.string.syncFinishedLabel;
    public static int syncInterrupted = R.string.syncInterrupted;
    public static int syncIntervalDialogTitle = R.string.syncIntervalDialogTitle;
    public static int syncIntervalSummary = R.string.syncIntervalSummary;
    public static int syncIntervalTitle = R.string.syncIntervalTitle;
    public static int syncModeDialogTitle = R.string.syncModeDialogTitle;
    public static int syncModeError = R.string.syncModeError;
    public static int syncModeFirstOption = R.string.syncModeFirstOption;
    public static int syncModeSecondOption = R.string.syncModeSecondOption;
    public static int syncModeSummary = R.string.syncModeSummary;
    public static int syncModeTitle = R.string.syncModeTitle;
    public static int syncStartedLabel = R.string.syncStartedLabel;
    public static int syncStatusCancelled = R.string.syncStatusCancelled;
    public static int syncStatusComplete = R.string.syncStatusComplete;
    public static int syncStatusFailed = R.string.syncStatusFailed;
    public static int syncStatusPartial = R.string.syncStatusPartial;
    public static int syncTaskError = R.string.syncTaskError;
    public static int syncText = R.string.syncText;
    public static int syncTimeDialogTitle = R.string.syncTimeDialogTitle;
    public static int syncTimeSummary = R.string.syncTimeSummary;
    public static int syncTimeTitle = R.string.syncTimeTitle;
    public static int syncTitle = R.string.syncTitle;
    public static int syncToDefault = R.string.syncToDefault;
    public static int syncToInternal = R.string.syncToInternal;
    public static int syncToSdCard = R.string.syncToSdCard;
    public static int thirdLabel = R.string.thirdLabel;
    public static int titleConnection = R.string.titleConnection;
    public static int titleDefault = R.string.titleDefault;
    public static int titleFiles = R.string.titleFiles;
    public static int titleHelp = R.string.titleHelp;
    public static int titleHome = R.string.titleHome;
    public static int titlePlaylists = R.string.titlePlaylists;
    public static int titleSyncStats = R.string.titleSyncStats;
    public static int titleTools = R.string.titleTools;
    public static int trackBroadcastAction = R.string.trackBroadcastAction;
    public static int trackCheckBadReply = R.string.trackCheckBadReply;
    public static int trackCheckFailed = R.string.trackCheckFailed;
    public static int transferSpaceWarning = R.string.transferSpaceWarning;
    public static int troubleshootingText = R.string.troubleshootingText;
    public static int troubleshootingTitle = R.string.troubleshootingTitle;
    public static int turnOnWifi = R.string.turnOnWifi;
    public static int unplayedAudioPodcasts = R.string.unplayedAudioPodcasts;
    public static int unsupportedMessage = R.string.unsupportedMessage;
    public static int unsupportedTitle = R.string.unsupportedTitle;
    public static int upgradeEntryTitle = R.string.upgradeEntryTitle;
    public static int upgradeSummary = R.string.upgradeSummary;
    public static int upgradeTitle = R.string.upgradeTitle;
    public static int usbTutorialTitle = R.string.usbTutorialTitle;
    public static int verifying = R.string.verifying;
    public static int videoFilterBadReply = R.string.videoFilterBadReply;
    public static int videoFilterFailed = R.string.videoFilterFailed;
    public static int videoUploadBadReply = R.string.videoUploadBadReply;
    public static int videoUploadFailed = R.string.videoUploadFailed;
    public static int warning = R.string.warning;
    public static int WIFI_DISABLED = R.string.WIFI_DISABLED;
    public static int WIFI_NOT_CONNECTED = R.string.WIFI_NOT_CONNECTED;
    public static int wifiLabel = R.string.wifiLabel;
    public static int wifiOffMessage = R.string.wifiOffMessage;
    public static int wifiOffStatus = R.string.wifiOffStatus;
    public static int wifiOffTitle = R.string.wifiOffTitle;
    public static int wifiSettingsSummary = R.string.wifiSettingsSummary;
    public static int wifiSleepPolicyDialogTitle = R.string.wifiSleepPolicyDialogTitle;
    public static int wifiSleepPolicySummary = R.string.wifiSleepPolicySummary;
    public static int wifiSleepPolicyTitle = R.string.wifiSleepPolicyTitle;
    public static int wifiTutorialTitle = R.string.wifiTutorialTitle;
    public static int wrongPassword = R.string.wrongPassword;
    public static int yesLabel = R.string.yesLabel;
}
