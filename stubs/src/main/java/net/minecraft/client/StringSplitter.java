// Stand-in for Minecraft's StringSplitter: wraps text into lines by the font's fixed character width.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    public List<FormattedText> splitLines(String text, int width, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        splitLines(text, width, style, false, (s, start, end) -> lines.add(FormattedText.of(text.substring(start, end), s)));
        return lines;
    }

    /**
     * Hands each line's [start, end) to the consumer: a line breaks at a newline, or at the last space that keeps it within
     * {@code width} (the space is dropped), or mid-word when a word alone is too wide.
     */
    public void splitLines(String text, int width, Style style, boolean withNewLines, LinePosConsumer output) {
        int room = Math.max(1, width / charWidth);
        int start = 0;
        while (start < text.length()) {
            int newline = text.indexOf('\n', start);
            int hardEnd = newline < 0 ? text.length() : newline;
            int end = hardEnd;
            int next = newline < 0 ? text.length() : newline + 1;
            if (text.codePointCount(start, hardEnd) > room) {
                end = text.offsetByCodePoints(start, room);
                int space = text.lastIndexOf(' ', end);
                if (space > start) end = space;
                next = end < text.length() && text.charAt(end) == ' ' ? end + 1 : end;
            }
            output.accept(style, start, end);
            start = next;
        }
    }

    @FunctionalInterface
    public interface LinePosConsumer {
        void accept(Style style, int start, int end);
    }
}
