package gg.melnonix.overlay.ui.draw;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The marker sprites: a shape drawn in a palette colour, a darker drop shadow one cell down-right of it and a white
 * glyph on top. Shapes and glyphs are cell rows ('X' = set); the atlas tiles are baked from these same rows.
 */
public final class MarkSprites {
	/** Cells per shape side. */
	public static final int SIZE = 9;

	/** Cells per side of a glyph. */
	public static final int GLYPH = 5;

	/** The drawn tile: the shape drops a shadow down-right, so it spills one cell off the shape's box. */
	public static final int FOOT = SIZE + 1;

	private MarkSprites() {}

	/**
	 * fillKey and shadowKey are the atlas keys bake writes and draw reads, and both take them from
	 * this record.
	 */
	record Shape(String[] rows, int glyphY, String fillKey, String shadowKey) {}

	record Glyph(String[] rows, String key) {}

	/**
	 * Insertion order is kept, so shapes(), glyphs() and bake list entries in the order declared.
	 */
	private static final Map<String, Shape> SHAPES = new LinkedHashMap<>();
	private static final Map<String, Glyph> GLYPHS = new LinkedHashMap<>();

	static {
		// glyphY is the shape row where the glyph's top row lands.
		shape("seal", 2,"....X....","..XXXXX..",".XXXXXXX.",".XXXXXXX.","XXXXXXXXX",".XXXXXXX.",".XXXXXXX.","..XXXXX..","....X....");
		shape("round", 2,"...XXX...",".XXXXXXX.",".XXXXXXX.","XXXXXXXXX","XXXXXXXXX","XXXXXXXXX",".XXXXXXX.",".XXXXXXX.","...XXX...");
		shape("shield", 1,"XXXXXXXXX","XXXXXXXXX","XXXXXXXXX","XXXXXXXXX","XXXXXXXXX",".XXXXXXX.","..XXXXX..","...XXX...","....X....");
		glyph("check", "....X","...XX","X.XX.","XXX..",".X...");
		glyph("star", "..X..","XXXXX",".XXX.",".X.X.",".....");
		glyph("cloud", ".....","..XX.",".XXXX","XXXXX",".....");
		glyph("bolt", "..XXX",".XXX.","XXXX.","..XX.",".X...");
		glyph("crown", "..X..","X.X.X","X.X.X","XXXXX","XXXXX");
		glyph("heart", ".X.X.","XXXXX","XXXXX",".XXX.","..X..");
		glyph("flask", "..X..","..X..",".XXX.","XXXXX","XXXXX");
		glyph("play", ".X...",".XX..",".XXX.",".XX..",".X...");
		glyph("trophy", ".XXX.","XXXXX",".XXX.","..X..",".XXX.");
	}

	private static void shape(String name, int glyphY, String... rows) {
		SHAPES.put(name, new Shape(rows, glyphY, "mark:" + name, "mark:" + name + ":shadow"));
	}

	private static void glyph(String name, String... rows) {
		GLYPHS.put(name, new Glyph(rows, "mark:glyph:" + name));
	}

	/** The available shape names. */
	public static Set<String> shapes() {
		return SHAPES.keySet();
	}

	/** The pictures a mark can stamp. */
	public static Set<String> glyphs() {
		return GLYPHS.keySet();
	}

	/**
	 * The colour a config name selects from the mark palette. 0 for a null or unknown name, which draws nothing.
	 */
	public static int color(String name) {
		return name == null ? 0x00000000 : switch (name) {
			case "red" -> 0xFFE0434A;
			case "orange" -> 0xFFD95F1A;
			case "green" -> 0xFF219453;
			case "teal" -> 0xFF138D89;
			case "blue" -> 0xFF2A8AF0;
			case "indigo" -> 0xFF6673E8;
			case "purple" -> 0xFF9B5EEB;
			case "pink" -> 0xFFDF378B;
			case "slate" -> 0xFF7F7A9F;
			default -> 0x00000000;
		};
	}

	/** The colour at a quarter of its brightness, fully opaque. */
	public static int shadow(int argb) {
		// Masking with 0xFCFCFC clears each channel's low two bits, so the shift cannot carry bits
		// into the channel below. For example, 0xFFE0434A becomes 0xE04048 >>> 2, which gives
		// 0xFF381012. The source alpha is dropped and forced opaque.
		return 0xFF000000 | ((argb & 0xFCFCFC) >>> 2);
	}

	/** Whether the cell is part of the shape: on the tile and a set cell. */
	static boolean covers(String shape, int x, int y) {
		var s = SHAPES.get(shape);
		// Bounds are checked before charAt, which relies on every row being SIZE characters long.
		return s != null && x >= 0 && y >= 0 && x < SIZE && y < SIZE && s.rows()[y].charAt(x) == 'X';
	}

	/** Whether the glyph lights the cell: on the tile and a lit glyph cell. */
	static boolean inGlyph(String glyph, int x, int y) {
		var g = GLYPHS.get(glyph);
		return g != null && x >= 0 && y >= 0 && x < GLYPH && y < GLYPH && g.rows()[y].charAt(x) == 'X';
	}

	/** Where a shape carries a glyph: centred horizontally, at the shape's glyph row. Null for an unknown name. */
	static int[] glyphAt(String shape, String glyph) {
		var s = SHAPES.get(shape);
		// (9 - 5) / 2 = 2, so a glyph covers shape columns 2 to 6.
		return s == null || !GLYPHS.containsKey(glyph) ? null : new int[] {(SIZE - GLYPH) / 2, s.glyphY()};
	}

	/** The drop shadow: one cell down-right of the shape, and never where the shape itself sits. */
	static boolean inShadow(String shape, int x, int y) {
		// (x-1, y-1) may be -1 or the cell past the grid; covers bounds-checks both, so row and
		// column 9 of the FOOT tile can only be shadow.
		return covers(shape, x - 1, y - 1) && !covers(shape, x, y);
	}

	/**
	 * The composed mark as a FOOTxFOOT grid of ARGB (0 where nothing draws): drop shadow, the shape in its colour and
	 * the glyph in white on top. Null for an unknown colour, shape or glyph.
	 */
	public static int[] compose(String shape, String glyph, String color) {
		int fill = color(color);
		var at = glyphAt(shape, glyph);
		// Colour 0 marks an unknown colour name, so nothing is composed rather than a transparent
		// grid.
		if (fill == 0 || at == null) return null;
		int[] out = new int[FOOT * FOOT];
		for (int y = 0; y < FOOT; y++)
			for (int x = 0; x < FOOT; x++) {
				int px = 0;
				if (inShadow(shape, x, y)) px = shadow(fill);
				// This runs after the shadow step, so a shape cell overwrites it. inGlyph rejects
				// offsets outside its 5x5 box, so cells around the glyph keep the fill.
				if (covers(shape, x, y)) px = inGlyph(glyph, x - at[0], y - at[1]) ? 0xFFFFFFFF : fill;
				out[y * FOOT + x] = px;
			}
		return out;
	}

	/**
	 * Bakes every shape at k pixels per cell: the fill key holds the shape's white coverage, the `:shadow` key the
	 * FOOT-square shadow coverage. Glyphs bake to {@link #GLYPH}-square white tiles.
	 */
	static void bake(AtlasPacker packer, int k) {
		for (var e : SHAPES.entrySet()) {
			String shape = e.getKey();
			packer.add(e.getValue().fillKey(), blocks(SIZE, k, (x, y) -> covers(shape, x, y)));
			// The drop shadow is one cell wider than the shape, so it bakes to the FOOT-cell tile.
			packer.add(e.getValue().shadowKey(), blocks(FOOT, k, (x, y) -> inShadow(shape, x, y)));
		}
		for (var e : GLYPHS.entrySet()) {
			String glyph = e.getKey();
			packer.add(e.getValue().key(), blocks(GLYPH, k, (x, y) -> inGlyph(glyph, x, y)));
		}
	}

	interface Cells {
		boolean set(int x, int y);
	}

	/** The shape is made of whole cells, so it blocks out at the cell grid's own scale: crisp, never antialiased. */
	static ShapeBaker.Image blocks(int n, int k, Cells cells) {
		int side = n * k;
		int[] out = new int[side * side];
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++) out[y * side + x] = cells.set(x / k, y / k) ? 0xFFFFFFFF : 0;
		return new ShapeBaker.Image(side, side, out);
	}

	/**
	 * Draws a mark at (x,y): the shadow, the shape in the configured colour and the glyph in white on top. A missing
	 * or unknown name draws nothing.
	 */
	public static void draw(GuiGraphicsExtractor g, String color, String glyph, String shape, float x, float y) {
		int fill = color(color);
		var s = shape == null ? null : SHAPES.get(shape);
		var gl = glyph == null ? null : GLYPHS.get(glyph);
		if (fill == 0 || s == null || gl == null) return;
		// Draw order matters: shadow, then fill, then glyph on top. The shadow tile shares the
		// shape's origin because its offset is baked into its cells.
		Draw.mask(g, s.shadowKey(), x, y, FOOT, shadow(fill));
		Draw.mask(g, s.fillKey(), x, y, SIZE, fill);
		Draw.mask(g, gl.key(), x + (SIZE - GLYPH) / 2f, y + s.glyphY(), GLYPH, 0xFFFFFFFF);
	}
}
