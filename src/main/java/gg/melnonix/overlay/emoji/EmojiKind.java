package gg.melnonix.overlay.emoji;

/** How one emoji is drawn. */
public enum EmojiKind {
    /** A symbol the font draws. */
    SYMBOL,
    /** A text symbol, drawn through a private-use glyph. */
    TEXT,
    /** An emoji drawn from an image pack. */
    PACK,
    /** A built-in shortcut. */
    SHORTCUT;

    /** The catalogue's name for it; an unknown or missing name reads as {@link #SYMBOL}. */
    public static EmojiKind read(String raw) {
        if (raw == null) return SYMBOL;
        // Matching is exact and case-sensitive, so "Text" or "" reads as SYMBOL.
        return switch (raw) {
            case "text" -> TEXT;
            case "pack" -> PACK;
            case "shortcut" -> SHORTCUT;
            default -> SYMBOL;
        };
    }
}
