package gg.melnonix.overlay.ui.draw;

import gg.melnonix.overlay.ui.Theme;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Full-colour pixel sprites: rows of palette characters ('.' = clear), one cell per GUI unit, baked crisp into the
 * shape atlas and drawn in their own colours. {@link MarkSprites} is the single-colour kind.
 */
public final class PixelSprites {
	/** Cells per sprite side. */
	public static final int SIZE = 16;

	public enum Sprite {
		/** The world's picture. Its art is missing: a plain square stands in. */
		WORLD("................",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				".##############.",
				"................");

		final String[] rows;
		final String key;

		Sprite(String... rows) {
			this.rows = rows;
			this.key = "pixel:" + name();
		}
	}

	private PixelSprites() {}

	/** The colour a row character stands for; clear for any other. */
	static int color(char c) {
		return c == '#' ? Theme.ASH_500 : 0;
	}

	/** Every sprite as a full-colour tile, k texels per cell. */
	static void bake(AtlasPacker packer, int k) {
		int side = SIZE * k;
		for (Sprite sprite : Sprite.values()) {
			int[] out = new int[side * side];
			for (int y = 0; y < side; y++)
				for (int x = 0; x < side; x++) out[y * side + x] = color(sprite.rows[y / k].charAt(x / k));
			packer.add(sprite.key, new ShapeBaker.Image(side, side, out));
		}
	}

	/** The sprite with its top-left corner at (x, y). Silent before the atlas is ready. */
	public static void draw(GuiGraphicsExtractor g, Sprite sprite, float x, float y) {
		Draw.mask(g, sprite.key, x, y, SIZE, 0xFFFFFFFF);
	}
}
