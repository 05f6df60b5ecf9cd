// Stand-in for Minecraft's BakedGlyph: a glyph ready to draw (nothing is drawn here).
package net.minecraft.client.gui.font.glyphs;

public interface BakedGlyph {
}
