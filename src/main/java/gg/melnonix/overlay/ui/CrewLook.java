package gg.melnonix.overlay.ui;

import java.util.List;
import java.util.Map;

/** A crew tag's appearance: colour tone, frame shape and emblem, each looked up by key. */
public final class CrewLook {

    private CrewLook() {
    }

    /**
     * Packed colours, opaque in the top byte: frame fill, frame edge, and emblem glyph.
     */
    public record Tone(int fill, int edge, int glyph) {
    }

    public record Shape(String key, String path, float glyphY) {
    }

    /** Side of the square view box the shape paths are drawn in. */
    public static final float VIEW_BOX = 40f;

    /** Alpha of the edge colour used as a tag's tint. */
    public static final float TAG_TINT = 0.24f;

    // Glyph colours.
    private static final int GOLD_GLYPH = 0xFFF6D58E;
    private static final int BONE_GLYPH = 0xFFF3EBDD;

    /**
     * Must keep a "gold" entry. tone falls back to it, and tagTint would fail on a null tone.
     * Duplicate keys fail when the class loads.
     */
    private static final Map<String, Tone> TONES = Map.ofEntries(
        Map.entry("gold", new Tone(0xFF6E4A12, 0xFFE89A2C, GOLD_GLYPH)),
        Map.entry("copper", new Tone(0xFF74361A, 0xFFD9824E, GOLD_GLYPH)),
        Map.entry("crimson", new Tone(0xFF6E1C22, 0xFFD9574D, GOLD_GLYPH)),
        Map.entry("rose", new Tone(0xFF6C2141, 0xFFDB6E99, GOLD_GLYPH)),
        Map.entry("purple", new Tone(0xFF452868, 0xFFA57BE0, GOLD_GLYPH)),
        Map.entry("navy", new Tone(0xFF1C2B57, 0xFF6F8EE0, GOLD_GLYPH)),
        Map.entry("blue", new Tone(0xFF17466E, 0xFF5AA6E0, BONE_GLYPH)),
        Map.entry("teal", new Tone(0xFF12514F, 0xFF46BDB4, BONE_GLYPH)),
        Map.entry("green", new Tone(0xFF1C4F31, 0xFF5DB47E, GOLD_GLYPH)),
        Map.entry("silver", new Tone(0xFF3A3D48, 0xFFB3B9C8, BONE_GLYPH)),
        Map.entry("ivory", new Tone(0xFFD6CAB4, 0xFFF3EBDD, 0xFF2A1D10)),
        Map.entry("obsidian", new Tone(0xFF141118, 0xFF6B6172, GOLD_GLYPH))
    );

    /** The tone for a colour key; unknown keys get gold. */
    public static Tone tone(String key) {
        // Checked first because maps from Map.ofEntries throw on get(null).
        Tone t = key == null ? null : TONES.get(key);
        return t != null ? t : TONES.get("gold");
    }

    public static int tagTint(String key) {
        return Theme.withAlpha(tone(key).edge(), TAG_TINT);
    }

    // Frame outlines as SVG path data in the view box, with the glyph's vertical position.
    public static final List<Shape> SHAPES = List.of(
        new Shape("cut", "M9 1.5H38.5V31L31 38.5H1.5V9Z", 20f),
        new Shape("shield", "M20 1.5L36.5 6.5V19C36.5 28.6 29.6 35.2 20 38.5C10.4 35.2 3.5 28.6 3.5 19V6.5Z", 18.5f),
        new Shape("banner", "M4.5 1.5H35.5V38.5L20 31L4.5 38.5Z", 16.5f),
        new Shape("hex", "M20 1.5L36.5 10.75V29.25L20 38.5L3.5 29.25V10.75Z", 20f)
    );

    /** The shape for a key; unknown keys get the first one. */
    public static Shape shape(String key) {
        for (Shape s : SHAPES) {
            if (s.key().equals(key)) {
                return s;
            }
        }
        return SHAPES.get(0);
    }

    /** Emblem key and icon name. */
    public static final List<String[]> EMBLEMS = List.of(
        new String[]{"sword", "Sword"}, new String[]{"shield", "Shield"}, new String[]{"axe", "Axe"},
        new String[]{"crown", "Crown"}, new String[]{"trophy", "Trophy"}, new String[]{"flag", "Flag"},
        new String[]{"target", "Target"}, new String[]{"skull", "Skull"}, new String[]{"ghost", "Ghost"},
        new String[]{"flame", "Fire"}, new String[]{"bolt", "Lightning"}, new String[]{"sun", "Sun"},
        new String[]{"moon", "Moon"}, new String[]{"star", "Star"}, new String[]{"planet", "Planet"},
        new String[]{"snowflake", "Snowflake"}, new String[]{"waves", "Waves"}, new String[]{"leaf", "Leaf"},
        new String[]{"tree", "Tree"}, new String[]{"cactus", "Cactus"}, new String[]{"paw", "PawPrint"},
        new String[]{"cat", "Cat"}, new String[]{"horse", "Horse"}, new String[]{"bird", "Bird"},
        new String[]{"fish", "FishSimple"}, new String[]{"butterfly", "Butterfly"}, new String[]{"heart", "Heart"},
        new String[]{"diamond", "Diamond"}, new String[]{"cube", "Cube"}, new String[]{"rocket", "Rocket"},
        new String[]{"potion", "Flask"}, new String[]{"wand", "MagicWand"}, new String[]{"castle", "CastleTurret"},
        new String[]{"controller", "GameController"}, new String[]{"alien", "Alien"}, new String[]{"robot", "Robot"}
    );

    /** The emblem key if known, otherwise "shield". */
    public static String emblem(String code) {
        for (String[] e : EMBLEMS) {
            if (e[0].equals(code)) {
                return e[0];
            }
        }
        return "shield";
    }
}
