package gg.melnonix.overlay.ui.draw;

import gg.melnonix.overlay.ui.Theme;

import java.util.Map;

/**
 * Everything the shape atlas holds and the keys it is found by: the {@link Frames}, the discs, the fade strips,
 * every {@link Icon} at each of its sizes, the crew plates of {@link Emblems}, the {@link MarkSprites} and the
 * {@link PixelSprites}. {@link Shapes} owns the texture; this file decides what goes in it.
 */
public final class ShapeSet {
	/** The panel body. The list fades below are baked from it, so they melt into it. */
	public static final int PANEL_FILL = Theme.withAlpha(Theme.OBSIDIAN_900, Frames.Alphas.PANEL);

	/** The popover body, for the fades inside popovers. */
	private static final int POPOVER_FILL = Frames.POPOVER.spec.fillTop();

	/** What the panel casts on the world beside it, at the panel's edge. */
	private static final int PANEL_SHADOW = Theme.withAlpha(0xFF000000, 0.35f);

	/** Every disc diameter the interface draws, in GUI units. */
	private static final int[] DISCS = {3, 5, 8, 10, 18};

	/** The slash through a struck icon: stroke and clearance either side, in icon box units. */
	private static final float SLASH_STROKE = 16f, SLASH_GAP = 12f;

	private ShapeSet() {}

	public static String discKey(int diameter) {
		return "disc:" + diameter;
	}

	/**
	 * Bake the whole set at {@code k} device pixels per GUI unit. Icons are left out when {@code iconPaths} is null,
	 * and emblem glyphs when {@code emblemPaths} is.
	 */
	static AtlasPacker.Atlas bake(int k, Map<Icon, String> iconPaths, Map<String, String> emblemPaths) {
		AtlasPacker packer = new AtlasPacker();
		for (Frames frame : Frames.values()) packer.add(frame.key(), ShapeBaker.frame(frame.spec, k));
		for (int d : DISCS) packer.add(discKey(d), ShapeBaker.disc(d, k));
		// Columns run top to bottom, rows left to right; Draw.column and Draw.strip stretch them across.
		packer.add("strip:fade_top", ramp(8 * k, k, false, PANEL_FILL, false));
		packer.add("strip:fade_bottom", ramp(8 * k, k, false, PANEL_FILL, true));
		packer.add("strip:fade_left", ramp(14 * k, k, true, PANEL_FILL, false));
		packer.add("strip:fade_right", ramp(14 * k, k, true, PANEL_FILL, true));
		packer.add("strip:popover_fade_top", ramp(8 * k, k, false, POPOVER_FILL, false));
		packer.add("strip:popover_fade_bottom", ramp(8 * k, k, false, POPOVER_FILL, true));
		packer.add("strip:panel_shadow", ramp(18 * k, k, true, PANEL_SHADOW, true));
		if (iconPaths != null) {
			for (Icon icon : Icon.values()) {
				for (int size : Icon.SIZES) {
					ShapeBaker.Image image = ShapeBaker.icon(Icon.contours(iconPaths.get(icon), size * k), Icon.VIEW_BOX, size, k);
					packer.add(icon.key(size), icon.slashed ? ShapeBaker.slashed(image, Icon.VIEW_BOX, SLASH_STROKE, SLASH_GAP) : image);
				}
			}
		}
		Emblems.bake(packer, k, emblemPaths);
		MarkSprites.bake(packer, k);
		PixelSprites.bake(packer, k);
		return packer.pack();
	}

	/**
	 * A fade {@code length} texels long and {@code thick} across: the colour at one end, clear at the other. It
	 * rises along its length when {@code rising}, and falls otherwise.
	 */
	private static ShapeBaker.Image ramp(int length, int thick, boolean row, int color, boolean rising) {
		int w = row ? length : thick, h = row ? thick : length;
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				float t = ((row ? x : y) + 0.5f) / length;
				out[y * w + x] = Theme.fade(color, rising ? t : 1f - t);
			}
		return new ShapeBaker.Image(w, h, out);
	}
}
