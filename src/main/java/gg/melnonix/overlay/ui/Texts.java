package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.lang.Dictionary;
import gg.melnonix.overlay.lang.Language;
import gg.melnonix.overlay.lang.LanguageChoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Everything shown as text, in whichever language is current. */
public final class Texts {

    /** Marks where text was cut short to fit. */
    public static final String ELLIPSIS = "\u2026";

    private static final String PREFIX = "projects_overlay.";

    /** The language choice in effect; defaults to following the game. */
    private static volatile LanguageChoice language = new LanguageChoice(null, Texts::gameLanguage);

    private Texts() {
    }

    /** Sets the language choice everything below answers to. */
    public static void speak(LanguageChoice choice) {
        language = choice;
    }

    /** The language choice in effect. */
    public static LanguageChoice language() {
        return language;
    }

    /** The language everything is phrased in. */
    public static Language current() {
        return language.current();
    }

    /** The game's language code, or English's when the game's options are not available. */
    public static String gameLanguage() {
        Minecraft mc = Minecraft.getInstance();
        // The game instance or its options can be null early in startup, so English stands in.
        return mc == null || mc.options == null ? Language.ENGLISH.gameCode : mc.options.languageCode;
    }

    /**
     * The catalogue string for {@code key}, in the current language, with each
     * argument slotted in where the template names it.
     *
     * @param args the template's arguments by index; a {@link Component} appears as
     *            itself, anything else as its {@link String#valueOf}; missing or
     *            {@code null} arguments are left out
     */
    public static Component tr(String key, Object... args) {
        Dictionary words = Dictionary.shared();
        List<Dictionary.Part> parts = words.parts(words.template(current(), PREFIX + key));
        // A template with a single literal part and no arguments becomes a plain literal, and any
        // args are ignored.
        if (parts.size() == 1 && !parts.get(0).argument()) {
            return Component.literal(parts.get(0).text());
        }
        MutableComponent out = Component.empty();
        for (Dictionary.Part part : parts) {
            if (!part.argument()) {
                out.append(Component.literal(part.text()));
            } else if (args != null && part.index() < args.length && args[part.index()] != null) {
                Object arg = args[part.index()];
                out.append(arg instanceof Component c ? c : Component.literal(String.valueOf(arg)));
            }
        }
        return out;
    }

    /** The same substitution as {@link #tr(String, Object...)}, flattened to plain text. */
    public static String str(String key, Object... args) {
        Dictionary words = Dictionary.shared();
        return Dictionary.fill(
                words.parts(words.template(current(), PREFIX + key)),
                args,
                arg -> arg instanceof Component c ? c.getString() : String.valueOf(arg));
    }

    /** {@code text} if it fits in {@code maxWidth} px of {@code font}, otherwise cut short with {@link #ELLIPSIS}. */
    public static String fit(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Room is clamped at zero, so a width narrower than the ellipsis itself yields "…" alone.
        // stripTrailing stops a space from sitting before the ellipsis.
        int room = Math.max(0, maxWidth - font.width(ELLIPSIS));
        return font.plainSubstrByWidth(text, room).stripTrailing() + ELLIPSIS;
    }

    /** Wrapped lines together with the link spans laid on them. */
    public record Wrapped(List<FormattedCharSequence> lines, List<LinkSpan> links) {
    }

    /**
     * One link's stretch of one line, in pixels from the line's left edge. A link broken
     * across the wrap yields one span per line.
     */
    public record LinkSpan(int line, float x0, float x1, String url, boolean trusted) {
    }

    /**
     * {@link #wrap} with the given urls underlined in {@code linkColor} and recorded as
     * spans. Falls back to the plain wrap, without spans, when no url is found in the
     * text or the text needs more than {@code maxLines} lines.
     */
    public static Wrapped wrapWithLinks(Font font, String text, List<String> urls, List<Boolean> trusted,
            int width, int maxLines, int linkColor) {
        int n = urls.size();
        int[] starts = new int[n];
        int[] ends = new int[n];
        int found = 0;
        int from = 0;
        // Each url is searched for from the end of the previous match, so urls must be listed in
        // text order. A repeated url finds successive occurrences. A url that is not found is
        // marked -1 and does not move the search start.
        for (int i = 0; i < n; i++) {
            int at = text.indexOf(urls.get(i), from);
            starts[i] = at;
            ends[i] = at < 0 ? -1 : at + urls.get(i).length();
            if (at >= 0) {
                found++;
                from = ends[i];
            }
        }
        if (found == 0) {
            return new Wrapped(wrap(font, text, width, maxLines), List.of());
        }

        List<int[]> ranges = new ArrayList<>();
        // Each range holds the start and end character offsets of one wrapped line in text. Empty
        // text yields no ranges.
        font.getSplitter().splitLines(text, width, Style.EMPTY, false, (style, start, end) -> ranges.add(new int[]{start, end}));
        if (ranges.isEmpty() || ranges.size() > maxLines) {
            // Too many lines for the link layout: use the plain, elided wrap instead.
            return new Wrapped(wrap(font, text, width, maxLines), List.of());
        }

        // The alpha byte is masked off because a style colour holds RGB only.
        Style link = Style.EMPTY.withColor(linkColor & 0x00FFFFFF).withUnderlined(true);
        List<FormattedCharSequence> lines = new ArrayList<>(ranges.size());
        List<LinkSpan> spans = new ArrayList<>(found);
        for (int li = 0; li < ranges.size(); li++) {
            int s = ranges.get(li)[0];
            int e = ranges.get(li)[1];
            MutableComponent line = Component.empty();
            int pos = s;
            for (int k = 0; k < n; k++) {
                if (starts[k] < 0) {
                    continue;
                }
                // This clips the link to this line. A link crossing the wrap overlaps two lines
                // and gets a span on each.
                int ls = Math.max(s, starts[k]);
                int le = Math.min(e, ends[k]);
                if (ls >= le) {
                    continue;
                }
                // This is the plain stretch between the previous link (or the line start) and this
                // link.
                if (pos < ls) {
                    line.append(withEmojiComponent(text.substring(pos, ls)));
                }
                line.append(Component.literal(text.substring(ls, le)).withStyle(link));
                // Pixel offsets are measured from the line's own start, so x0 is the width of this
                // line's text before the link.
                spans.add(new LinkSpan(li, font.width(text.substring(s, ls)),
                        font.width(text.substring(s, le)), urls.get(k), trusted.get(k)));
                pos = le;
            }
            if (pos < e) {
                line.append(withEmojiComponent(text.substring(pos, e)));
            }
            lines.add(PreparedLine.of(net.minecraft.locale.Language.getInstance().getVisualOrder(line)));
        }
        return new Wrapped(lines, spans);
    }

    /** A string as a component, with colour emoji styled the way {@link #withEmoji} styles them. */
    private static Component withEmojiComponent(String text) {
        if (!EmojiGlyphs.any(text)) {
            return Component.literal(text);
        }
        MutableComponent out = Component.empty();
        // Returning empty keeps the visit going, so every run is copied.
        withEmoji(text, Style.EMPTY).visit((style, part) -> {
            out.append(Component.literal(part).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /** Up to {@code maxLines} lines of {@code text} at {@code width} px. The last line elides what would not fit. */
    public static List<FormattedCharSequence> wrap(Font font, String text, int width, int maxLines) {
        List<FormattedText> parts = font.getSplitter().splitLines(text, width, Style.EMPTY);
        List<FormattedCharSequence> out = new ArrayList<>(Math.min(parts.size(), maxLines));
        for (int i = 0; i < parts.size() && i < maxLines; i++) {
            String line = parts.get(i).getString();
            if (i == maxLines - 1 && parts.size() > maxLines) {
                line = fit(font, line + " " + rest(parts, i + 1), width);
            }
            out.add(visual(line));
        }
        // Callers always get at least one line, even for empty text or a maxLines of 0.
        if (out.isEmpty()) {
            out.add(FormattedCharSequence.EMPTY);
        }
        return out;
    }

    /** {@code line} in visual order for drawing, with colour emoji split out by {@link #withEmoji}. */
    public static FormattedCharSequence visual(String line) {
        return PreparedLine.of(net.minecraft.locale.Language.getInstance().getVisualOrder(withEmoji(line, Style.EMPTY)));
    }

    /**
     * {@code text} split into runs: colour emoji (per {@link EmojiGlyphs#colour}) are
     * styled white, everything else keeps {@code style}. Text without emoji stays one run.
     */
    public static FormattedText withEmoji(String text, Style style) {
        if (!EmojiGlyphs.any(text)) {
            return FormattedText.of(text, style);
        }

        // Emoji runs are set to white so the text colour does not tint their glyphs.
        Style white = style.withColor(0xFFFFFF);
        List<FormattedText> parts = new ArrayList<>();
        int start = 0;
        boolean inEmoji = false;

        // The loop steps by code point, so a surrogate pair is never split across two runs.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            boolean emoji = EmojiGlyphs.colour(cp);
            // The i > start check stops an empty run from being added when the text opens with an
            // emoji.
            if (emoji != inEmoji && i > start) {
                parts.add(FormattedText.of(
                        text.substring(start, i), inEmoji ? white : style));
                start = i;
            }
            inEmoji = emoji;
            i += Character.charCount(cp);
        }
        if (start < text.length()) {
            parts.add(FormattedText.of(text.substring(start), inEmoji ? white : style));
        }
        return FormattedText.composite(parts);
    }

    private static String rest(List<FormattedText> parts, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < parts.size(); i++) {
            b.append(parts.get(i).getString());
        }
        return b.toString();
    }

    /** The avatar letter for a display name: its first character, uppercased in the current language; "?" for a blank name. */
    public static String initial(String name) {
        if (name == null || name.isBlank()) {
            return "?";
        }
        String trimmed = name.strip();
        // Taking a whole code point keeps a leading emoji or supplementary character from being
        // cut in half.
        int cp = trimmed.codePointAt(0);
        String first = new String(Character.toChars(cp));
        // The locale matters here: in Turkish, "i" uppercases to "İ".
        return first.toUpperCase(current().locale);
    }

    /** Whether the current language is Turkish. */
    public static boolean turkish() {
        return current() == Language.TURKISH;
    }

    /** A percentage, the sign leading in Turkish ({@code %75}), trailing everywhere else. */
    public static String percent(int value) {
        return turkish() ? "%" + value : value + "%";
    }
}
