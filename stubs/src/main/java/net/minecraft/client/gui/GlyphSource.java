// Stand-in for Minecraft's GlyphSource: the glyphs of one font, by code point.
package net.minecraft.client.gui;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;

@FunctionalInterface
public interface GlyphSource {
    BakedGlyph getGlyph(int codepoint);
}
