package gg.melnonix.overlay.emoji;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * The emoji a person may choose inside the overlay: what each one is called, which group owns it,
 * and whether this machine's font can actually measure it.
 *
 * <p>The list is data read from a bundled file, one per language.
 */
public final class EmojiCatalog {

    /** The first word of an emoji list's header line. */
    static final String MAGIC = "PL-EMOJI";

    /** Variation Selector-16, the invisible mark a font adds to draw a character in colour. */
    private static final int VS16 = 0xFE0F;

    /**
     * The fixed group order of the picker. A group appears in this order whichever language it is
     * named in, so the layout never shifts with the translation.
     */
    public enum Group {
        SMILEYS("smileys"), PEOPLE("people"), NATURE("nature"), FOOD("food"),
        TRAVEL("travel"), ACTIVITIES("activities"), OBJECTS("objects"),
        SYMBOLS("symbols"), FLAGS("flags");
        /** The section header, as a language file names it. */
        public final String id;
        Group(String id) { this.id = id; }
    }

    /**
     * One usable emoji. {@code words} are extra search words, bracketed by spaces so a query can ask
     * for a word's start; empty when the list gives none.
     */
    public record Entry(String emoji, Group group, String name, String words,
                        /** The English name; empty when this entry carries none. */
                        String english,
                        /** Further search words, bracketed by spaces; empty when none. */
                        String fallback, int index) {}

    private static final Locale TURKISH = Locale.forLanguageTag("tr");

    /** One language's catalog, loaded once and shared by every picker that wants it. */
    private static final java.util.Map<String, EmojiCatalog> LOADED = new java.util.HashMap<>();

    private final List<Entry> entries;
    private final Map<Group, Integer> firsts;

    private EmojiCatalog(List<Entry> entries) {
        this.entries = Collections.unmodifiableList(entries);
        var at = new EnumMap<Group, Integer>(Group.class);
        // putIfAbsent keeps each group's first position. A group with no entries has no key, and
        // groups() leaves it out.
        for (int i = 0; i < entries.size(); i++) at.putIfAbsent(entries.get(i).group(), i);
        this.firsts = at;
    }

    public List<Entry> entries() { return entries; }

    /** The groups with something to show, in picker order and without the empty ones. */
    public List<Group> groups() {
        var out = new ArrayList<Group>(firsts.size());
        for (Group g : Group.values()) if (firsts.containsKey(g)) out.add(g);
        return out;
    }

    /** The entry that owns this emoji, recognised whatever variation mark was sent with it. */
    public Entry find(String emoji) {
        String bare = bare(emoji);
        for (var e : entries) if (e.emoji().equals(bare)) return e;
        return null;
    }

    /**
     * Builds the catalog from an emoji list. {@code drawable} says whether this machine's font can
     * measure a code point; only what it can draw stays, so a row this machine could never
     * display is not offered at all.
     */
    public static EmojiCatalog parse(String text, IntPredicate drawable) {
        var out = new ArrayList<Entry>();
        var lines = text.split("\r?\n");
        // Only a version-1 header ("PL-EMOJI", tab, "1", tab) is read. Any other first line,
        // including empty text, gives an empty catalog.
        if (lines.length == 0 || !lines[0].startsWith(MAGIC + "\t1\t")) return new EmojiCatalog(out);
        var groups = Group.values();
        for (int i = 1; i < lines.length; i++) {
            var line = lines[i];
            if (line.isEmpty()) continue;
            // The -1 limit keeps trailing empty columns, so the column count stays as written.
            var cols = line.split("\t", -1);
            if (cols.length < 4) continue;
            String emoji = bare(cols[0]);
            // After stripping, only a single code point is kept. A sequence of several code points
            // is skipped.
            if (emoji.isEmpty() || emoji.codePointCount(0, emoji.length()) != 1) continue;
            if (!drawable.test(emoji.codePointAt(0))) continue;
            int group;
            try { group = Integer.parseInt(cols[1]); }
            catch (NumberFormatException e) { continue; }
            String name = cols[3];
            // The group number is a position in Group's declaration order, 0 to 8. Any other
            // number skips the row.
            if (group < 0 || group >= groups.length || name.isEmpty()) continue;
            // Optional columns: extra search words, the English name, and further search words.
            String words = cols.length > 4 && !cols[4].isEmpty() ? " " + cols[4] + " " : "";
            String english = cols.length > 5 ? cols[5] : "";
            String fallback = cols.length > 6 && !cols[6].isEmpty() ? " " + cols[6] + " " : "";
            // The index is the entry's position in the list, and EmojiFinder uses it to index its
            // folded-name array.
            out.add(new Entry(emoji, groups[group], name, words, english, fallback, out.size()));
        }
        return new EmojiCatalog(out);
    }

    /**
     * The catalog in the given language, read from the file bundled beside the program. A missing
     * or unreadable file yields an empty catalog rather than an error.
     */
    public static synchronized EmojiCatalog load(String lang, IntPredicate drawable) {
        // Every language other than "en" reads the Turkish list.
        String code = "en".equals(lang) ? "en" : "tr";
        // The cache is keyed by language only, so the predicate given on the first load decides
        // that catalog for the whole JVM.
        EmojiCatalog made = LOADED.get(code);
        if (made == null) {
            String text = "";
            try (InputStream in = EmojiCatalog.class.getResourceAsStream("/assets/projects_overlay/emoji/emoji." + code + ".tsv")) {
                if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // An empty catalog is cached too and is not read again.
                text = "";
            }
            made = parse(text, drawable);
            LOADED.put(code, made);
        }
        return made;
    }

    /** Whether a list for this language is bundled at all. */
    public static boolean available(String lang) {
        String code = "en".equals(lang) ? "en" : "tr";
        return EmojiCatalog.class.getResource("/assets/projects_overlay/emoji/emoji." + code + ".tsv") != null;
    }

    /** The emoji without its variation selectors and skin-tone modifiers. */
    public static String bare(String emoji) {
        if (emoji == null || emoji.isEmpty()) return "";
        var b = new StringBuilder(emoji.length());
        emoji.codePoints()
                .filter(cp -> cp != VS16 && cp != 0xFE0E && (cp < 0x1F3FB || cp > 0x1F3FF))
                .forEach(b::appendCodePoint);
        return b.toString();
    }

    /** The search key: lowercased, without combining marks, dotless i as i. */
    public static String fold(String text) {
        // Turkish lowercasing turns "I" into dotless "ı" and "İ" into "i". NFD then splits off the
        // accents, so "IŞIK" folds to "isik".
        String lower = text.toLowerCase(TURKISH);
        String stripped = Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Dotless ı has no decomposition, so it is mapped by hand.
        return stripped.replace('ı', 'i');
    }

    /** The display name with its first character in upper case. */
    public static String displayName(String name, boolean turkish) {
        if (name == null || name.isEmpty()) return "";
        int first = name.codePointAt(0);
        // The whole first code point is taken, so a supplementary character is not split in half.
        String head = new String(Character.toChars(first));
        // The locale matters for i: "işaret" becomes "İşaret" in Turkish and "Işaret" in English.
        return head.toUpperCase(turkish ? TURKISH : Locale.ENGLISH) + name.substring(head.length());
    }
}
