// Stand-in for Minecraft's EffectGlyph: the glyph underlines and strikethroughs are drawn with.
package net.minecraft.client.gui.font.glyphs;

public interface EffectGlyph {
}
