package gg.melnonix.overlay.host;

import java.util.Locale;
import java.util.regex.Pattern;

/** Player names as the gate compares them: case-insensitive, folded with {@link Locale#ROOT}. */
public final class Names {
    /** A Minecraft player name: 3 to 16 letters, digits or underscores. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private Names() {}

    public static boolean valid(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /** Whether two names are the same player's; false when either is null. */
    public static boolean same(String a, String b) {
        return a != null && b != null && key(a).equals(key(b));
    }

    /** The case-folded form names are keyed by. */
    public static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
