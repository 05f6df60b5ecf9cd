package gg.melnonix.overlay.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;

/** Which code points have a colour emoji glyph, read from a bundled list. */
public final class EmojiGlyphs {

    private EmojiGlyphs() {
    }

    /** One hex code point, or a hex range "from-to", per line. */
    static final String RESOURCE = "/assets/projects_overlay/font/emoji_chars.txt";

    /**
     * Loaded once, when the class loads. A missing resource leaves the set empty, so no character
     * is drawn in colour.
     */
    private static final BitSet CHARS = load(EmojiGlyphs.class.getResourceAsStream(RESOURCE));

    /** Whether {@code cp} is drawn in colour. */
    public static boolean colour(int cp) {
        // BitSet.get throws on negative indices, so those are answered false here.
        return cp >= 0 && CHARS.get(cp);
    }

    /** Whether the text contains any character drawn in colour. */
    public static boolean any(String s) {
        if (s == null) {
            return false;
        }
        // Steps by code point, so a surrogate pair is looked up as one character.
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
            if (colour(s.codePointAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Parses the list; a missing or unreadable resource gives an empty set. */
    static BitSet load(InputStream in) {
        BitSet set = new BitSet();
        if (in == null) {
            return set;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty()) {
                    continue;
                }
                // A range includes both ends. For example, "20-2F" marks 16 code points.
                int dash = line.indexOf('-');
                try {
                    int from = Integer.parseInt(dash < 0 ? line : line.substring(0, dash), 16);
                    int to = dash < 0 ? from : Integer.parseInt(line.substring(dash + 1), 16);
                    // Negative, reversed, or beyond U+10FFFF ranges are skipped.
                    if (from < 0 || to < from || to > Character.MAX_CODE_POINT) {
                        continue;
                    }
                    set.set(from, to + 1);
                } catch (NumberFormatException ignored) {
                    // Malformed lines are skipped.
                }
            }
        } catch (IOException e) {
            // A read error discards everything parsed so far and returns an empty set.
            return new BitSet();
        }
        return set;
    }
}
