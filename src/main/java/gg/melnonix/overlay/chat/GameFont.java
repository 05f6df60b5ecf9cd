/*
 * Tells whether the game font has a real glyph for a code point by comparing it with the glyph
 * returned for the highest Unicode code point, caching each answer. The cache is tied to one glyph
 * source and is cleared when the source changes or forget is called.
 */
package gg.melnonix.overlay.chat;

import gg.melnonix.overlay.ui.Fonts;

import it.unimi.dsi.fastutil.ints.Int2BooleanOpenHashMap;

import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;

public final class GameFont {

    private static final int SURELY_MISSING = 0x10FFFF;

    private static GlyphSource source;
    private static BakedGlyph missing;
    private static final Int2BooleanOpenHashMap KNOWN = new Int2BooleanOpenHashMap();

    private GameFont() {
    }

    /**
     * With no glyph source yet, every code point is treated as drawable.
     */
    public static boolean draws(int cp) {
        GlyphSource glyphs = Fonts.gameGlyphs();
        if (glyphs == null) {
            return true;
        }
        if (glyphs != source) {
            // the glyph for a code point no font covers is the fallback every missing glyph shares
            source = glyphs;
            missing = glyphs.getGlyph(SURELY_MISSING);
            KNOWN.clear();
        }
        if (KNOWN.containsKey(cp)) {
            return KNOWN.get(cp);
        }
        boolean has = glyphs.getGlyph(cp) != missing;
        KNOWN.put(cp, has);
        return has;
    }

    /**
     * Unlike draws, returns false while no glyph source exists, so pictures are never assumed.
     */
    static boolean drawsPicture(int cp) {
        return Fonts.gameGlyphs() != null && draws(cp);
    }

    static void forget() {
        source = null;
        missing = null;
        KNOWN.clear();
    }
}
