package gg.melnonix.overlay.emoji;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Search over the catalogue by name. {@link Emoji#answersTo} finds what a shortcut names; this is
 * for finding an emoji by what it is called.
 */
public final class EmojiFinder {

    /**
     * A small set of core emoji, most popular first. It only breaks the tie between matches that
     * are equally good.
     */
    private static final String POPULAR =
        "😂❤🤣👍😭🙏😘🥰😍😊🎉😁💕🥺😅🔥☺🤦♥🤷";

    /** How many popular emoji are ranked; the rank given to everything off the list. */
    private static final int BOOSTED = 20;

    private static final java.util.Map<String, Integer> POPULARITY = new java.util.HashMap<>();
    // The folded names are per catalogue and built on first search.
    private static final java.util.WeakHashMap<EmojiCatalog, Folded[]> CACHE = new java.util.WeakHashMap<>();
    static {
        int i = 0;
        // The loop steps by code point, so each emoji gets rank 0, 1, 2 and so on. putIfAbsent
        // keeps the first rank of a repeat, and the ranks stop at 19.
        for (int at = 0; at < POPULAR.length() && i < BOOSTED; at += Character.charCount(POPULAR.codePointAt(at)))
            POPULARITY.putIfAbsent(new String(Character.toChars(POPULAR.codePointAt(at))), i++);
    }

    private EmojiFinder() {}

    /** A name folded, in full and as its words bracketed by spaces. */
    private record FoldedName(String whole, String words) {}

    /** An entry's name in both languages, folded once. */
    private record Folded(FoldedName name, FoldedName english) {}

    /** A found emoji, the band and tier that ranked it, and how popular it is, kept for the sort. */
    private record Found(EmojiCatalog.Entry entry, int band, int popular, int tier) {}

    /**
     * Searches every emoji name for the words; every word must match. A query beginning with an
     * emoji returns only the entry for that emoji. Results are sorted by band, then popularity,
     * then tier, then catalogue order.
     */
    public static List<EmojiCatalog.Entry> search(EmojiCatalog catalog, String query) {
        var q = query == null ? "" : query.strip();
        if (q.isEmpty()) return List.of();
        int first = q.codePointAt(0);
        // Only the first code point is looked up, and the rest of the query is ignored.
        if (Character.isExtendedPictographic(first) || (first >= 0x1F1E6 && first <= 0x1F1FF)) {
            var same = catalog.find(new String(Character.toChars(first)));
            return same == null ? List.of() : List.of(same);
        }
        // A query of nothing but punctuation leaves no tokens and finds nothing.
        var tokens = split(EmojiCatalog.fold(q));
        if (tokens.isEmpty()) return List.of();
        // "Kırmızı,  Kalp" gives the tokens [kirmizi, kalp] and the joined query "kirmizi kalp".
        String joined = String.join(" ", tokens);
        var names = folded(catalog);

        var found = new ArrayList<Found>();
        for (var e : catalog.entries()) {
            var match = rank(names[e.index()], e, joined, tokens);
            if (match == null) continue;
            // Within band 1 popularity is ignored, so those matches keep tier and catalogue order.
            int band = match[1];
            int popular = band == 1 ? BOOSTED : POPULARITY.getOrDefault(e.emoji(), BOOSTED);
            found.add(new Found(e, band, popular, match[0]));
        }
        found.sort(Comparator.comparingInt(Found::band)
                .thenComparingInt(Found::popular)
                .thenComparingInt(Found::tier)
                .thenComparingInt(f -> f.entry().index()));
        var out = new ArrayList<EmojiCatalog.Entry>(found.size());
        for (var f : found) out.add(f.entry());
        return out;
    }

    /** The words of already folded text. */ static
    List<String> split(String folded) {
        var out = new ArrayList<String>();
        // "+", "#" and "*" stay inside words, so a query such as "+1" or "#" still has a token.
        for (var part : folded.split("[^\\p{L}\\p{N}+#*]+")) {
            if (!part.isEmpty()) out.add(part);
        }
        return out;
    }

    private static Folded[] folded(EmojiCatalog catalog) {
        // WeakHashMap is not thread-safe, hence the lock. A catalog's folded names are dropped
        // once the catalog is unreachable.
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(catalog, c -> {
                var entries = c.entries();
                var names = new Folded[entries.size()];
                for (var e : entries) {
                    // This relies on each entry's index equalling its position in the list, as
                    // parse assigns it.
                    names[e.index()] = new Folded(foldName(e.name()), foldName(e.english()));
                }
                return names;
            });
        }
    }

    /** Matching is letters and digits against letters and digits, whatever punctuation the names use. */
    private static FoldedName foldName(String name) {
        var whole = EmojiCatalog.fold(name);
        // "red heart" gives the words " red heart ". An empty name gives blank words, which no
        // token matches.
        return new FoldedName(whole, " " + String.join(" ", split(whole)) + " ");
    }

    private static boolean startsAWord(String words, String token) {
        // " red heart " has a word starting with "hea", but none starting with "eart".
        return words.contains(" " + token);
    }

    private static boolean hasWord(String words, String token) {
        // The whole word is needed: "heart" matches and "hear" does not.
        return words.contains(" " + token + " ");
    }

    /**
     * How an entry matches, as {tier, band}, or null when it does not. Lower is better. The name is
     * tried first (exact, whole words, prefix, word starts, word starts with the extra words), then
     * the English name, and last a plain contains for queries of three or more characters.
     */
    private static int[] rank(Folded folded, EmojiCatalog.Entry entry, String query, List<String> tokens) {
        var name = folded.name();
        var english = folded.english();
        if (name.whole().equals(query)) return new int[]{0, 0};
        // All tokens found as whole words, in any order, share band 0 with an exact name.
        if (tokens.stream().allMatch(t -> hasWord(name.words(), t))) return new int[]{1, 0};
        if (name.whole().startsWith(query)) return new int[]{2, 1};
        if (tokens.stream().allMatch(t -> startsAWord(name.words(), t))) return new int[]{3, 1};
        if (tokens.stream().allMatch(t -> startsAWord(name.words(), t) || startsAWord(entry.words(), t))) return new int[]{4, 2};
        // An entry without an English name skips tiers 5 to 9.
        if (!english.whole().isEmpty()) {
            if (english.whole().equals(query)) return new int[]{5, 3};
            if (tokens.stream().allMatch(t -> hasWord(english.words(), t))) return new int[]{6, 3};
            if (english.whole().startsWith(query)) return new int[]{7, 3};
            if (tokens.stream().allMatch(t -> startsAWord(english.words(), t))) return new int[]{8, 3};
            // Each word may start a word of the name, the extra words, the English name or the fallback words.
            if (tokens.stream().allMatch(t -> startsAWord(name.words(), t)
                    || startsAWord(entry.words(), t)
                    || startsAWord(english.words(), t)
                    || startsAWord(entry.fallback(), t))) return new int[]{9, 3};
        }
        // Short queries would match too much inside words, so "eart" finds "heart" here but "ea"
        // does not.
        if (query.length() >= 3 && (name.whole().contains(query) || entry.words().contains(query))) return new int[]{10, 4};
        return null;
    }
}
