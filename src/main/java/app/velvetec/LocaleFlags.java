/*
 * Sets one flag per language by comparing the language code of the default locale. This happens
 * once, when the class is first loaded.
 */
package app.velvetec;

import java.util.Locale;

public class LocaleFlags {
    public static boolean isEnglish;
    public static boolean isJapanese;
    public static boolean isKorean;
    public static boolean isChinese;
    public static boolean isLocaleUnknown = false;

    static {
        // A later change of the default locale does not update these flags.
        String language = Locale.getDefault().getLanguage();
        isJapanese = language.equals(Locale.JAPANESE.getLanguage());
        isEnglish = language.equals(Locale.ENGLISH.getLanguage());
        isKorean = language.equals(Locale.KOREAN.getLanguage());
        isChinese = language.equals(Locale.CHINESE.getLanguage());
    }
}
