package gg.melnonix.overlay.ui.draw;

import gg.melnonix.overlay.ui.CrewLook;
import gg.melnonix.overlay.ui.Theme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Crew plates: a baked frame shape (fill, light and edge layers) with a baked
 * emblem glyph on top, each tinted from the crew's tone.
 */
public final class Emblems {
    /** Drawn size of a crew plate, in GUI units. */
    public static final int MARK = 16;
    /** Drawn size of the emblem glyph, in GUI units. */
    public static final int GLYPH = 8;

    /** Edge stroke width, in frame units (out of 40). */
    static final float EDGE_UNITS = 2f;
    /** Strength of the light layer at the top edge. */
    static final float LIGHT = 0.14f;

    private static final String RESOURCE = "/assets/projects_overlay/icons/emblems.txt";

    /**
     * Both maps are filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> GLYPH_KEYS = new HashMap<>();
    private static final Map<String, String[]> FRAME_KEYS = new HashMap<>();

    static {
        for (String[] e : CrewLook.EMBLEMS) GLYPH_KEYS.put(e[0], "emblem:" + e[0]);
        for (CrewLook.Shape s : CrewLook.SHAPES) {
            // fill, edge, light
            FRAME_KEYS.put(s.key(), new String[]{
                    "crewframe:" + s.key() + ":fill",
                    "crewframe:" + s.key() + ":edge",
                    "crewframe:" + s.key() + ":light"});
        }
    }

    private Emblems() {}

    /**
     * Emblem key → outline path, read from the bundled resource. Throws if the
     * resource is missing or any emblem has no outline.
     */
    public static Map<String, String> loadPaths() throws IOException {
        // Keeps file order, which is the order bake adds glyphs. A repeated key takes the later
        // path but keeps its first position.
        Map<String, String> paths = new LinkedHashMap<>();
        // Closing the stream here also ends the reader wrapped around it.
        try (InputStream in = Emblems.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IOException("missing " + RESOURCE);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Fields are key, an ignored middle field and the path. With a limit of 3, any
                // further tabs stay inside the path. Unknown keys are skipped.
                String[] parts = line.split("\t", 3);
                if (parts.length == 3 && GLYPH_KEYS.containsKey(parts[0])) paths.put(parts[0], parts[2]);
            }
        }

        // Checked after reading, so a single missing outline fails the whole load.
        for (String[] e : CrewLook.EMBLEMS) {
            if (!paths.containsKey(e[0])) throw new IOException("no outline for emblem " + e[0]);
        }
        return paths;
    }

    public static String glyphKey(String emblem) {
        // May return null; Draw.mask draws nothing for a null key.
        return GLYPH_KEYS.get(CrewLook.emblem(emblem));
    }

    static String[] frameKeys(String frame) {
        return FRAME_KEYS.get(CrewLook.shape(frame).key());
    }

    /** Rasterise every frame shape and, when paths are given, every emblem glyph. */
    static void bake(AtlasPacker packer, int k, Map<String, String> emblemPaths) {
        // Flattening tolerance in frame units: a twentieth of a device pixel.
        float tolerance = CrewLook.VIEW_BOX / (MARK * k) / 20f;
        for (CrewLook.Shape s : CrewLook.SHAPES) {
            List<float[]> contours = SvgPath.parse(s.path(), tolerance).contours();
            String[] keys = FRAME_KEYS.get(s.key());
            ShapeBaker.Image fill = ShapeBaker.icon(contours, CrewLook.VIEW_BOX, MARK, k);
            packer.add(keys[0], fill);
            // Edge width in texels. With the 40-unit frame at k = 2, 2 × 16 × 2 / 40 = 1.6 texels.
            packer.add(keys[1], ShapeBaker.stroke(contours, CrewLook.VIEW_BOX, MARK, k, EDGE_UNITS * MARK * k / CrewLook.VIEW_BOX));
            // Built from the fill image, so the light follows exactly the same coverage.
            packer.add(keys[2], light(fill));
        }
        // Without paths, only the frames are baked and the glyph keys have no image.
        if (emblemPaths == null) return;
        for (Map.Entry<String, String> e : emblemPaths.entrySet()) {
            packer.add(GLYPH_KEYS.get(e.getKey()), ShapeBaker.icon(Icon.contours(e.getValue(), GLYPH * k), Icon.VIEW_BOX, GLYPH, k));
        }
    }

    /**
     * A white overlay whose alpha follows the fill's coverage, fading from
     * {@link #LIGHT} at the top to zero at the bottom.
     */
    static ShapeBaker.Image light(ShapeBaker.Image fill) {
        int w = fill.width();
        int h = fill.height();
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Sampled at row centres. With h = 32, row 0 gets about 0.138 and row 31 about 0.002,
            // so strength is never exactly LIGHT or zero.
            float strength = LIGHT * (1f - (y + .5f) / h);

            for (int x = 0; x < w; x++) {
                float a = (fill.argb()[y * w + x] >>> 24 & 0xFF) / 255f;
                out[y * w + x] = Theme.withAlpha(0xFFFFFF, a * strength);
            }
        }
        return new ShapeBaker.Image(w, h, out);
    }

    // --- drawing --------------------------------------------------------------

    /** One crew plate at (x, y): fill, light, edge, then the emblem glyph. */
    public static void draw(GuiGraphicsExtractor g, String color, String frame, String emblem, float x, float y) {
        CrewLook.Tone tone = CrewLook.tone(color);
        CrewLook.Shape shape = CrewLook.shape(frame);
        String[] keys = frameKeys(frame);
        Draw.mask(g, keys[0], x, y, MARK, tone.fill());
        // The light is drawn over the fill and under the edge. White keeps the baked colour, so
        // only the alpha stack fades it.
        Draw.mask(g, keys[2], x, y, MARK, 0xFFFFFFFF);
        Draw.mask(g, keys[1], x, y, MARK, tone.edge());
        // Centre the glyph on the shape's glyph line (given in frame units of 40).
        float gy = y + shape.glyphY() / CrewLook.VIEW_BOX * MARK - GLYPH / 2f;
        // (16 - 8) / 2 = 4 centres the glyph horizontally. Only y is snapped, since x + 4 stays on
        // the grid whenever x is.
        Draw.mask(g, glyphKey(emblem), x + (MARK - GLYPH) / 2f, Draw.snap(gy), GLYPH, tone.glyph());
    }
}
