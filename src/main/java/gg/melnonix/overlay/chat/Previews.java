/*
 * Turns an emoji into a chat component for picker tiles: the pack's glyph in white when the game
 * font can draw it, otherwise the emoji's look text or its code, styled span by span. Text with no
 * parsed spans is shown in PLAIN_TEXT.
 */
package gg.melnonix.overlay.chat;

import gg.melnonix.overlay.emoji.Emoji;
import gg.melnonix.overlay.emoji.EmojiKind;
import gg.melnonix.overlay.emoji.Look;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class Previews {

    static final int PLAIN_TEXT = 0xF3EBDD;

    private Previews() {
    }

    /**
     * Needs a PACK emoji with a non-negative glyph, and a loaded game font that has a real glyph
     * for it.
     */
    static boolean picture(Emoji emoji) {
        return emoji.kind() == EmojiKind.PACK && emoji.glyph() >= 0 && GameFont.drawsPicture(emoji.glyph());
    }

    static Component of(Emoji emoji) {
        if (picture(emoji)) {
            return Component.literal(new String(Character.toChars(emoji.glyph())))
                    .withStyle(Style.EMPTY.withColor(0xFFFFFF));
        }
        return look(emoji.look() == null ? emoji.code() : emoji.look());
    }

    static Component look(String look) {
        List<Look.Span> spans = Look.spans(look);
        if (spans == null) {
            return Component.literal(look).withStyle(Style.EMPTY.withColor(PLAIN_TEXT));
        }
        MutableComponent out = Component.empty();
        for (Look.Span span : spans) {
            // A negative span colour falls back to PLAIN_TEXT, and each format flag is copied onto
            // its own span.
            Style style = Style.EMPTY
                    .withColor(span.colour() < 0 ? PLAIN_TEXT : span.colour())
                    .withBold(span.bold())
                    .withItalic(span.italic())
                    .withUnderlined(span.underlined())
                    .withStrikethrough(span.struck());
            out.append(Component.literal(span.text()).withStyle(style));
        }
        return out;
    }
}
