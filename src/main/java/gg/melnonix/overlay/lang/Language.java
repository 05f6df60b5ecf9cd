/*
 * Lists the two supported languages, each with a short code, the game's locale code, its own name
 * and a Locale, and maps incoming codes onto them.
 */
package gg.melnonix.overlay.lang;

import java.util.Locale;

public enum Language {
    TURKISH("tr", "tr_tr", "Türkçe", Locale.forLanguageTag("tr")),
    ENGLISH("en", "en_us", "English", Locale.ROOT);

    public final String code;

    public final String gameCode;

    public final String ownName;

    public final Locale locale;

    Language(String code, String gameCode, String ownName, Locale locale) {
        this.code = code;
        this.gameCode = gameCode;
        this.ownName = ownName;
        this.locale = locale;
    }

    /**
     * Matches the exact short code after trimming whitespace, so "tr" matches but "TR" and "tr_tr"
     * return null.
     */
    public static Language ofCode(String code) {
        if (code == null) return null;
        for (Language language : values()) {
            if (language.code.equals(code.strip())) return language;
        }
        return null;
    }

    /**
     * Any game code that starts with "tr", in any case, selects Turkish; every other value, null
     * included, gives English.
     */
    public static Language ofGame(String languageCode) {
        return languageCode != null && languageCode.strip().toLowerCase(Locale.ROOT).startsWith("tr")
                ? TURKISH
                : ENGLISH;
    }
}
