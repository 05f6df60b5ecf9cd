package gg.melnonix.overlay.stickers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The overlay's read-only view of the sticker set.
 *
 * <p>Nothing here is typed out in Java. The whole set &mdash; names, themes,
 * atlas coordinates &mdash; comes from a JSON document bundled as a class
 * resource.
 *
 * <p>Stickers are looked up by their ref; index, order and atlas position
 * come from the document and are not used as handles here.
 */
public final class StickerSet {

	private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay");

	/** Class-path location of the bundled sticker set document. */
	public static final String MANIFEST = "/assets/projects_overlay/stickers/pl1.json";

	/** One sticker, as the document describes it. */
	public record Sticker(
		String ref,
		String id,
		String theme,
		int order,
		int column,
		int row,
		String nameTr,
		String nameEn,
		/** Motion variant id ("" when none is given). */
		String motion
	) {
		public String name(boolean turkish) {
			return turkish ? nameTr : nameEn;
		}
	}

	/** One theme, as the document describes it. */
	public record Theme(String id, String nameTr, String nameEn) {
		public String name(boolean turkish) {
			return turkish ? nameTr : nameEn;
		}
	}

	/**
	 * No themes, no stickers, and a zero tile and grid.
	 */
	private static final StickerSet EMPTY = new StickerSet("", List.of(), List.of(), 0, 0, 0);

	private static volatile StickerSet loaded;

	private final String set;
	private final List<Theme> themes;
	private final List<Sticker> stickers;
	private final Map<String, Sticker> byRef = new HashMap<>();
	private final int tile;
	private final int columns;
	private final int rows;

	private StickerSet(String set, List<Theme> themes, List<Sticker> stickers, int tile, int columns, int rows) {
		this.set = set;
		this.themes = themes;
		this.stickers = stickers;
		this.tile = tile;
		this.columns = columns;
		this.rows = rows;
		// With duplicate refs the map keeps the later sticker in sorted order, but all() still
		// lists both.
		for (Sticker s : stickers) byRef.put(s.ref(), s);
	}

	/** The shipped set, parsed once and kept. Never null; empty if the
	 *  resource is missing or cannot be read, so the overlay still runs. */
	public static StickerSet get() {
		// The volatile field hands other threads a fully built set. Concurrent first calls may
		// each parse, and the last write is kept.
		StickerSet s = loaded;
		if (s == null) {
			s = load();
			loaded = s;
		}
		return s;
	}

	private static StickerSet load() {
		try (InputStream in = StickerSet.class.getResourceAsStream(MANIFEST)) {
			if (in == null) {
				LOG.warn("The overlay's sticker set is missing; stickers show as a quiet box");
				return EMPTY;
			}
			return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			LOG.warn("The overlay's sticker set could not be read: {}", e.toString());
			return EMPTY;
		}
	}

	/**
	 * Parses the sticker set JSON. Throws if a sticker lies outside the atlas.
	 *
	 * <p>Sort order is themed: by the document's theme order first (stickers
	 * of unknown themes last), then by {@code order} within a theme, with
	 * declaration position inside the sticker list as the final tiebreak.
	 */
	public static StickerSet parse(String json) {
		JsonObject root = JsonParser.parseString(json).getAsJsonObject();
		String set = root.get("set").getAsString();

		JsonObject overlay = root.getAsJsonObject("formats").getAsJsonObject("overlay");
		int tile = overlay.get("tile").getAsInt();
		int columns = overlay.get("columns").getAsInt();
		int rows = overlay.get("rows").getAsInt();

		List<Theme> themes = new ArrayList<>();
		for (JsonElement e : root.getAsJsonArray("themes")) {
			JsonObject t = e.getAsJsonObject();
			themes.add(new Theme(t.get("id").getAsString(), t.get("tr").getAsString(), t.get("en").getAsString()));
		}

		List<Sticker> stickers = new ArrayList<>();
		JsonArray list = root.getAsJsonArray("stickers");
		for (JsonElement e : list) {
			JsonObject s = e.getAsJsonObject();
			JsonObject name = s.getAsJsonObject("name");
			JsonObject atlas = s.getAsJsonObject("atlas");
			int column = atlas.get("column").getAsInt();
			int row = atlas.get("row").getAsInt();
			// Valid cells are 0 to columns-1 and 0 to rows-1. With 8 columns, column 8 is
			// rejected.
			if (column < 0 || column >= columns || row < 0 || row >= rows) {
				// This check runs before ref is read, so a sticker with no ref reports "null"
				// here.
				throw new IllegalArgumentException("sticker outside the atlas: " + s.get("ref"));
			}
			JsonElement motion = s.get("motion");
			stickers.add(new Sticker(
				s.get("ref").getAsString(),
				s.get("id").getAsString(),
				s.get("theme").getAsString(),
				s.get("order").getAsInt(),
				column, row,
				name.get("tr").getAsString(),
				name.get("en").getAsString(),
				motion != null && !motion.isJsonNull() ? motion.getAsString() : ""
			));
		}

		List<String> order = themes.stream().map(Theme::id).toList();
		// List.sort is stable, so stickers with equal theme position and order keep their
		// declaration order.
		stickers.sort(
			Comparator.<Sticker>comparingInt(s -> {
					// With duplicate theme ids, indexOf uses the first one's position.
					int at = order.indexOf(s.theme());
					// Unknown themes sort after every known one.
					return at < 0 ? Integer.MAX_VALUE : at;
				})
				.thenComparingInt(Sticker::order)
		);
		// The copies are immutable, so all() and themes() can be returned without wrapping.
		return new StickerSet(set, List.copyOf(themes), List.copyOf(stickers), tile, columns, rows);
	}

	public String set() { return set; }
	public boolean isEmpty() { return stickers.isEmpty(); }
	public List<Sticker> all() { return stickers; }
	public List<Theme> themes() { return themes; }
	/**
	 * A null ref or an unknown ref both give null.
	 */
	public Sticker find(String ref) { return ref == null ? null : byRef.get(ref); }

	public int tile() { return tile; }
	public int columns() { return columns; }
	public int rows() { return rows; }
}
