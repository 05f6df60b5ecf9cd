package gg.melnonix.overlay.emoji;

/**
 * Where a picked code lands in the chat line, as pure arithmetic.
 *
 * <p>The code goes in place of the selection. A space is added before it when
 * the character before is not whitespace, and after it unless the character
 * after is whitespace.
 */
public final class Insertion {
    private Insertion() {}

    /**
     * The text to put in place of {@code [start, end)}: {@code piece} with any
     * spaces around it, or {@code null} when even the bare piece would make the
     * line longer than {@code max}.
     *
     * <p>The piece is never cut. When room is short, the trailing space is
     * dropped first, then the leading one.
     */
    public static String around(String value, int start, int end, String piece, int max) {
        int from = Math.max(0, Math.min(start, value.length()));
        // An end before start collapses to an empty selection at start; indexes past the end are
        // clamped to it.
        int to = Math.max(from, Math.min(end, value.length()));
        String before = from > 0 && !Character.isWhitespace(value.charAt(from - 1)) ? " " : "";
        String after = to < value.length() && Character.isWhitespace(value.charAt(to)) ? "" : " ";
        // Lengths are in chars, not code points. Value "hi", selection [2, 2), max 5: room is 3; "
        // ab " needs 4, so " ab" is returned.
        int room = max - (value.length() - (to - from));
        String full = before + piece + after;
        if (full.length() <= room) return full;
        if ((before + piece).length() <= room) return before + piece;
        return piece.length() <= room ? piece : null;
    }
}
