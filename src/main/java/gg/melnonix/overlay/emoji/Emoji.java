package gg.melnonix.overlay.emoji;

import java.util.List;
import java.util.Locale;

/**
 * One emoji: what it is called, which spellings still find it, what it looks like, which rank it
 * is tied to if any, and which servers carry it. Nothing here draws or loads anything.
 *
 * <p>{@code code} is the exact emoji. {@code aliases} are further shortcut spellings that mean
 * this emoji. {@code look} is what is drawn in its place. {@code glyph} is a private-use character
 * to draw in place of it, or -1 for none.
 *
 * @param code        the emoji as one string
 * @param aliases     shortcut spellings that also mean this emoji
 * @param look        what to draw for it
 * @param glyph       a private-use code point to draw in place of it, or -1 for none
 * @param kind        which of the four ways this one is drawn
 * @param rank        the rank it is tied to, or null
 * @param servers     the servers that offer it; empty for one that is not exclusive
 * @param nameTr      the Turkish name
 * @param nameEn      the English name, absent when only the Turkish one is known
 */
public record Emoji(String code, List<String> aliases, String look, int glyph, EmojiKind kind,
                    String rank, List<String> servers, String nameTr, String nameEn) {

    public Emoji {
        // Both lists are copied unmodifiable. A null list or a null element throws here.
        aliases = List.copyOf(aliases);
        servers = List.copyOf(servers);
    }

    /** An emoji that is drawn as itself, with no aliases, glyph, rank or servers. */
    public static Emoji plain(String code, EmojiKind kind, String nameTr, String nameEn) {
        return new Emoji(code, List.of(), code, -1, kind, null, List.of(), nameTr, nameEn);
    }

    /** The name in the interface language, falling back to whichever name is known. */
    public String name(boolean turkish) {
        String first = turkish ? nameTr : nameEn;
        // The result is null only when both names are null.
        return first != null ? first : turkish ? nameEn : nameTr;
    }

    /** Whether this emoji answers to a shortcut or is the emoji itself, in any letter case. */
    public boolean answersTo(String code) {
        // Lowercasing under the root locale means the default locale never changes which shortcut
        // matches. A null code throws.
        String wanted = code.toLowerCase(Locale.ROOT);
        if (this.code.toLowerCase(Locale.ROOT).equals(wanted)) return true;
        for (String alias : aliases) if (alias.toLowerCase(Locale.ROOT).equals(wanted)) return true;
        return false;
    }
}
