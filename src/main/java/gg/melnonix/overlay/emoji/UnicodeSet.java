/*
 * Holds a fixed, ordered list of built-in symbols and text emoticons, each with a Turkish and an
 * English text, and narrows it to what a caller says it can draw. all() hands back the whole list.
 * drawable() builds a new filtered list on each call from that same list and keeps its order, so
 * callers can re-check whenever their drawing test changes.
 */
package gg.melnonix.overlay.emoji;

import java.util.List;
import java.util.function.IntPredicate;

/**
 * The built-in set of Unicode symbols and text emoticons.
 */
public final class UnicodeSet {
    private static final List<Emoji> ALL = List.of(
            Emoji.plain("\u2764", EmojiKind.SYMBOL, "Kalp", "Heart"),
            Emoji.plain("\u2605", EmojiKind.SYMBOL, "Yıldız", "Star"),
            Emoji.plain("\u2714", EmojiKind.SYMBOL, "Tamam", "Check"),
            Emoji.plain("\u2716", EmojiKind.SYMBOL, "Çarpı", "Cross"),
            Emoji.plain("\u263A", EmojiKind.SYMBOL, "Gülen yüz", "Smiling face"),
            Emoji.plain("\u2639", EmojiKind.SYMBOL, "Üzgün yüz", "Frowning face"),
            Emoji.plain("\u263B", EmojiKind.SYMBOL, "Dolu gülen yüz", "Solid smiling face"),
            Emoji.plain("\uD83D\uDC4D", EmojiKind.SYMBOL, "Beğendim", "Thumbs up"),
            Emoji.plain("\uD83D\uDC4E", EmojiKind.SYMBOL, "Beğenmedim", "Thumbs down"),
            Emoji.plain("\uD83D\uDC4B", EmojiKind.SYMBOL, "El sallama", "Waving hand"),
            Emoji.plain("\u270C", EmojiKind.SYMBOL, "Zafer", "Victory hand"),
            Emoji.plain("\uD83D\uDC40", EmojiKind.SYMBOL, "Gözler", "Eyes"),
            Emoji.plain("\uD83D\uDC80", EmojiKind.SYMBOL, "Kafatası", "Skull"),
            Emoji.plain("\uD83D\uDD25", EmojiKind.SYMBOL, "Ateş", "Fire"),
            Emoji.plain("\uD83D\uDC8E", EmojiKind.SYMBOL, "Elmas", "Gem"),
            Emoji.plain("\u2694", EmojiKind.SYMBOL, "Kılıçlar", "Crossed swords"),
            Emoji.plain("\uD83D\uDDE1", EmojiKind.SYMBOL, "Hançer", "Dagger"),
            Emoji.plain("\uD83C\uDFF9", EmojiKind.SYMBOL, "Yay ve ok", "Bow and arrow"),
            Emoji.plain("\u26CF", EmojiKind.SYMBOL, "Kazma", "Pickaxe"),
            Emoji.plain("\uD83D\uDEE1", EmojiKind.SYMBOL, "Kalkan", "Shield"),
            Emoji.plain("\u2620", EmojiKind.SYMBOL, "Korsan", "Skull and crossbones"),
            Emoji.plain("\u26A1", EmojiKind.SYMBOL, "Şimşek", "Lightning"),
            Emoji.plain("\u2600", EmojiKind.SYMBOL, "Güneş", "Sun"),
            Emoji.plain("\u2601", EmojiKind.SYMBOL, "Bulut", "Cloud"),
            Emoji.plain("\u2602", EmojiKind.SYMBOL, "Şemsiye", "Umbrella"),
            Emoji.plain("\u2744", EmojiKind.SYMBOL, "Kar tanesi", "Snowflake"),
            Emoji.plain("\u2603", EmojiKind.SYMBOL, "Kardan adam", "Snowman"),
            Emoji.plain("\u266A", EmojiKind.SYMBOL, "Nota", "Note"),
            Emoji.plain("\u266B", EmojiKind.SYMBOL, "Notalar", "Notes"),
            Emoji.plain("\u265B", EmojiKind.SYMBOL, "Taç", "Crown"),
            Emoji.plain("\u2691", EmojiKind.SYMBOL, "Bayrak", "Flag"),
            Emoji.plain("\u2615", EmojiKind.SYMBOL, "Kahve", "Coffee"),
            Emoji.plain("\u231B", EmojiKind.SYMBOL, "Kum saati", "Hourglass"),
            Emoji.plain("\u2726", EmojiKind.SYMBOL, "Parıltı", "Sparkle"),
            Emoji.plain("\u221E", EmojiKind.SYMBOL, "Sonsuz", "Infinity"),
            Emoji.plain("\u279c", EmojiKind.SYMBOL, "Ok", "Arrow"),
            Emoji.plain("\u00AF\\_(\u30C4)_/\u00AF", EmojiKind.TEXT, "Omuz silkme", "Shrug"),
            Emoji.plain("(\u256F\u00B0\u25A1\u00B0)\u256F\uFE35 \u253B\u2501\u253B", EmojiKind.TEXT, "Masa fırlatma", "Table flip"),
            Emoji.plain("\u252C\u2500\u252C\u30CE( \u00BA _ \u00BA\u30CE)", EmojiKind.TEXT, "Masayı düzeltme", "Table back"),
            Emoji.plain("( \u2022_\u2022)>\u2310\u25A0-\u25A0", EmojiKind.TEXT, "Gözlük takma", "Putting on shades"),
            Emoji.plain("(\u2310\u25A0_\u25A0)", EmojiKind.TEXT, "Havalı", "Cool"),
            Emoji.plain("\u0295\u2022\u1D25\u2022\u0294", EmojiKind.TEXT, "Ayıcık", "Bear"),
            Emoji.plain("(\u3065\uFF61\u25D5\u203F\u203F\u25D5\uFF61)\u3065", EmojiKind.TEXT, "Sarılma", "Hug"),
            Emoji.plain("\u0CA0_\u0CA0", EmojiKind.TEXT, "Ters bakış", "Disapproval"),
            Emoji.plain("(\uFF89\u25D5\u30EE\u25D5)\uFF89*:\uFF65\uFF9F\u2727", EmojiKind.TEXT, "Coşku", "Excitement"),
            Emoji.plain("(\u261E\uFF9F\u30EE\uFF9F)\u261E", EmojiKind.TEXT, "Sen", "You"),
            Emoji.plain("(\u2565\uFE4F\u2565)", EmojiKind.TEXT, "Ağlama", "Crying"),
            Emoji.plain("(\u2022_\u2022)", EmojiKind.TEXT, "Boş bakış", "Blank stare"),
            Emoji.plain("(o_O)", EmojiKind.TEXT, "Şaşkın", "Confused"),
            Emoji.plain("\\(^o^)/", EmojiKind.TEXT, "Yaşasın", "Hooray"),
            Emoji.plain("(\uFF61\u25D5\u203F\u25D5\uFF61)", EmojiKind.TEXT, "Tatlı", "Sweet"),
            Emoji.plain("\u2510(\u00B4\u30FC\uFF40)\u250C", EmojiKind.TEXT, "Bilmem", "Whatever"),
            Emoji.plain("\u270C(\u25D5\u203F-)\u270C", EmojiKind.TEXT, "Göz kırpma", "Wink"),
            Emoji.plain("\u30D8( ^o^)\u30CE\uFF3C(^_^ )", EmojiKind.TEXT, "Çak bir beşlik", "High five"),
            Emoji.plain("GG", EmojiKind.TEXT, "İyi oyundu", "Good game")
    );

    /**
     * Only static members are used, so no instance is ever made.
     */
    private UnicodeSet() {}

    /**
     * Returns the shared list itself rather than a copy; since it came from List.of, callers
     * cannot change it.
     */
    public static List<Emoji> all() { return ALL; }

    /**
     * The entries whose every code point, spaces aside, the given test says
     * can be drawn.
     */
    public static List<Emoji> drawable(IntPredicate draws) {
        // codePoints() joins surrogate pairs, so the test sees U+1F525 for the fire entry rather
        // than its two halves. Only U+0020 skips the test; any other character goes to it. In the
        // table-flip entry, the one space between U+FE35 and U+253B is skipped, and the entry is
        // kept only if the test accepts each of its other code points. A single refused code point
        // drops the whole entry. toList() gives an unmodifiable list, which is empty when nothing
        // passes.
        return ALL.stream()
                .filter(emoji -> emoji.code().codePoints()
                        .allMatch(cp -> cp == ' ' || draws.test(cp)))
                .toList();
    }
}
