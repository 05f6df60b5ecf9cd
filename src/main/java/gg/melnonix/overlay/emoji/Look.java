package gg.melnonix.overlay.emoji;

import java.util.ArrayList;
import java.util.List;

/**
 * The look grammar a relay may send with an emoji.
 *
 * <p>A look is text with '&' plus any of {@code 0-9 a-f l o n m r}. A colour is
 * one of the sixteen vanilla colours and nothing else. Anything outside the
 * grammar makes the whole look invalid.
 */
public final class Look {
    /** Most characters a look may show. */
    public static final int MAX_CHARS = 48;

    /** One resolved span: its colour (RGB, or {@code -1}) and states. */
    public record Span(String text, int colour, boolean bold, boolean italic, boolean underlined, boolean struck) {}

    private Look() {}

    /**
     * Resolves a look into spans, or {@code null} when it is not a valid look:
     * a bad code, a forbidden character, nothing visible, or too many characters.
     */
    public static List<Span> spans(String look) {
        if (look == null) return null;
        List<Span> out = new ArrayList<>(2);
        StringBuilder run = new StringBuilder();
        int colour = -1;
        boolean bold = false, italic = false, underlined = false, struck = false;
        int shown = 0;
        boolean visible = false;
        for (int i = 0; i < look.length(); ) {
            int cp = look.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '&') {
                // A '&' at the very end is invalid.
                if (i >= look.length()) return null;
                char code = Character.toLowerCase(look.charAt(i++));
                int digit = Character.digit(code, 16);
                // &k is not accepted
                if (digit < 0 && "lonmr".indexOf(code) < 0) return null;
                // A span closes at every code, even one that changes nothing, so neighbouring
                // spans may share a style.
                if (run.length() > 0) {
                    out.add(new Span(run.toString(), colour, bold, italic, underlined, struck));
                    run.setLength(0);
                }
                // A colour clears bold, italic, underline and strike, so "&l&c" keeps only the
                // colour; formats must follow the colour.
                if (digit >= 0) {
                    colour = COLOURS[digit];
                    bold = italic = underlined = struck = false;
                } else switch (code) {
                    case 'l' -> bold = true;
                    case 'o' -> italic = true;
                    case 'n' -> underlined = true;
                    case 'm' -> struck = true;
                    case 'r' -> { colour = -1; bold = italic = underlined = struck = false; }
                }
                continue;
            }
            // control characters, section signs and Private Use code points are refused
            if (Character.isISOControl(cp) || cp == 0xA7 || isPrivateUse(cp)) return null;
            run.appendCodePoint(cp);
            // Only shown code points count toward MAX_CHARS; codes do not, so "&l&cHello" counts
            // 5.
            shown++;
            // A look of only spaces, such as "&c   ", is not visible and is refused.
            visible |= !Character.isWhitespace(cp);
        }
        if (run.length() > 0) out.add(new Span(run.toString(), colour, bold, italic, underlined, struck));
        if (!visible || shown > MAX_CHARS) return null;
        return out;
    }

    /** The plain text of a look: {@code ""} when it does not parse. */
    public static String plain(String look) {
        List<Span> spans = spans(look);
        if (spans == null) return "";
        StringBuilder b = new StringBuilder();
        for (Span span : spans) b.append(span.text());
        return b.toString();
    }

    /** Whether the code point lies in one of the Private Use areas. */
    public static boolean isPrivateUse(int cp) {
        // The BMP area and the two supplementary planes, each stopping before its plane's last two
        // code points.
        return (cp >= 0xE000 && cp <= 0xF8FF)
                || (cp >= 0xF0000 && cp <= 0xFFFFD)
                || (cp >= 0x100000 && cp <= 0x10FFFD);
    }

    /**
     * Indexed by the hex digit after '&': "&0" takes entry 0, "&f" entry 15.
     */
    private static final int[] COLOURS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
            0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
            0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };
}
