// Stand-in for Minecraft's Language: left-to-right only, so the visual order is the text's own order.
package net.minecraft.locale;

import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }

    /**
     * Section-sign formatting codes stay plain characters here; Minecraft's turns them into style.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return sink -> text.visit((style, part) -> {
            for (int i = 0; i < part.length(); ) {
                int cp = part.codePointAt(i);
                if (!sink.accept(i, style, cp)) return Optional.of(Boolean.FALSE);
                i += Character.charCount(cp);
            }
            return Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY).isEmpty();
    }
}
