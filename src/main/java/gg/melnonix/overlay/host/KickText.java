package gg.melnonix.overlay.host;

/**
 * The lines sent to a guest that is turned away, in Turkish and English.
 */
public final class KickText {
    /** Every way a guest can be turned away. */
    public enum Refusal { NAME, NAME_TAKEN, FULL, REMOVED, CLOSED }

    private KickText() {}

    /** Whether the language code is Turkish, case-insensitively: tr, tr-TR and tr_TR are. */
    public static boolean turkish(String language) {
        // Anything shorter than two characters fails regionMatches. After "tr" only the end, '_'
        // or '-' may follow, so "trk" is not Turkish.
        return language != null && language.regionMatches(true, 0, "tr", 0, 2)
                && (language.length() == 2 || language.charAt(2) == '_' || language.charAt(2) == '-');
    }

    /** The full refusal at login, the Turkish line first and the English line beneath it. */
    public static String atLogin(Refusal refusal, String host) {
        // Two lines joined by a newline, Turkish on top.
        return line(refusal, host, true) + "\n" + line(refusal, host, false);
    }

    /** A single line in the player's language. */
    public static String inWorld(Refusal refusal, String host, String language) {
        return line(refusal, host, turkish(language));
    }

    static String line(Refusal refusal, String host, boolean turkish) {
        // A blank host counts as absent, so CLOSED falls back to the line without a name.
        String who = host == null || host.isBlank() ? null : host;
        return switch (refusal) {
            case NAME -> turkish ? "Bu adla giremezsin." : "You can't join with this name.";
            case NAME_TAKEN ->
                    turkish ? "Bu ad bu dünyada başka birine ait." : "Someone else uses this name in this world.";
            case FULL -> turkish ? "Dünya dolu." : "The world is full.";
            case REMOVED -> turkish ? "Bu dünyadan çıkarıldın." : "You were removed from this world.";
            case CLOSED -> who == null
                    ? (turkish ? "Dünya paylaşımı kapandı." : "The world stopped being shared.")
                    : (turkish ? who + " paylaşımı kapattı." : who + " stopped sharing their world.");
        };
    }
}
