// Stand-in for Minecraft's Font: every code point is 6 px wide; nothing is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Style never changes a width here, whereas Minecraft's font takes each glyph's advance from its
 * provider and makes bold text wider.
 */
public class Font {
    /** The advance of every code point, in GUI pixels. */
    static final int CHAR_WIDTH = 6;
    private final Provider provider;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public Font(Provider provider) {
        this.provider = provider;
    }

    public int width(String text) {
        // Formatting codes count as two characters here; Minecraft's font gives a section sign and
        // the letter after it no width.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((position, style, codepoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** The longest start of {@code text} no wider than {@code width}. */
    public String plainSubstrByWidth(String text, int width) {
        int fits = Math.max(0, width / CHAR_WIDTH);
        return fits >= text.codePointCount(0, text.length()) ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text.getString(), width, Style.EMPTY)) {
            lines.add(Language.getInstance().getVisualOrder(line));
        }
        return lines;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** A layout with no glyphs: the stand-in draws no text on a GPU. */
    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean shadow,
            boolean includeEmpty, int backgroundColor) {
        return visitor -> {
        };
    }

    public interface Provider {
        GlyphSource glyphs(FontDescription description);

        EffectGlyph effect();
    }

    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }

    public interface GlyphVisitor {
        default void acceptGlyph(TextRenderable.Styled glyph) {
        }
    }
}
