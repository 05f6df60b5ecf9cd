package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.Perf;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The overlay's own fonts, one per face, each registered once for every GUI scale. At GUI scale 1, with the Unicode font forced, or when the game's font provider can't be reached, the game font draws instead.
 */
public final class Fonts {
    private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay");
    /** The highest GUI scale with its own bundled size. */
    static final int MAX_SCALE = 8;
    /** The distance from a line's top to its baseline. */
    public static final float BASELINE = 7;

    public enum Face {
        UI("ui", 8.5f),
        /** Names. */
        STRONG("ui_strong", 8.5f),
        /** Secondary lines and notes. */
        SMALL("small", 7.5f),
        DISPLAY("display", 9.0f),
        /** The share tag. */
        TAG("tag", 6.5f),
        /** A player's initial on its disc. */
        FACE("face", 7.5f),
        /** The last step a fitting label drops to. */
        MINI("mini", 6.5f);

        final String id;
        /** The face's nominal size in game pixels; its cap height is 0.7 of it. */
        final float size;
        /**
         * Indexed by GUI scale itself, so slot 0 stays empty and scales 1 to 8 each have a
         * resource.
         */
        final FontDescription.Resource[] byScale = new FontDescription.Resource[MAX_SCALE + 1];

        Face(String id, float size) {
            this.id = id;
            this.size = size;
            for (int scale = 1; scale <= MAX_SCALE; scale++) {
                byScale[scale] = new FontDescription.Resource(
                    Identifier.fromNamespaceAndPath("projects_overlay", id + "_" + scale));
            }
        }
    }

    /**
     * Built lazily per face and kept for good; the scale and regime are decided later, on each
     * glyph lookup.
     */
    private static final Font[] FONTS = new Font[Face.values().length];
    /**
     * Once set it is never cleared, so one failed reflective read keeps the game font for the rest
     * of the session.
     */
    private static boolean failed;
    private static Font.Provider gameProvider;
    private static Font gameProviderOf;

    private Fonts() {
    }

    /** The font for the given face. */
    public static Font get(Face face) {
        Font it = FONTS[face.ordinal()];
        if (it == null) {
            it = create(face);
            FONTS[face.ordinal()] = it;
        }
        return it;
    }

    public static Font ui() {
        return get(Face.UI);
    }

    public static Font strong() {
        return get(Face.STRONG);
    }

    public static Font small() {
        return get(Face.SMALL);
    }

    public static Font display() {
        return get(Face.DISPLAY);
    }

    public static Font tag() {
        return get(Face.TAG);
    }

    public static Font face() {
        return get(Face.FACE);
    }

    /**
     * Whether the bundled faces draw, rather than the game font.
     */
    public static boolean bundled() {
        // Read fresh on every call, so callers that cache layout must compare it themselves.
        return !failed && !useGameFont(Minecraft.getInstance());
    }

    /**
     * The cap height of a face: 0.7 of its size when bundled, 7 with the game font.
     */
    public static float capHeight(Face face) {
        return bundled() ? face.size * 0.7f : 7;
    }

    /** The text top that puts a line of {@code face} centred on {@code centerY}, whatever the font rendering it ends up being. */
    public static float centeredY(Face face, float centerY) {
        // For example a bundled FACE line (cap 5.25) centred on 10 gets a top of 5.625; with the
        // game font (cap 7) it is 6.5.
        return centerY - BASELINE + capHeight(face) / 2;
    }

    private static boolean useGameFont(Minecraft mc) {
        // At GUI scale 1, or with the Unicode font forced, the game font draws the overlay.
        return mc.getWindow().getGuiScale() <= 1 || mc.options.forceUnicodeFont().get();
    }

    private static Font create(Face face) {
        Minecraft mc = Minecraft.getInstance();
        final Font.Provider base = baseProvider(mc.font);
        if (base == null) {
            // This game font is stored in FONTS, so that face keeps the game font even if a later
            // lookup could succeed.
            return mc.font;
        }
        // Decided on every lookup, so a change of GUI scale or of the Unicode option takes effect without rebuilding the font.
        return new KeepingFont(new Font.Provider() {
            @Override
            public GlyphSource glyphs(FontDescription description) {
                // Only the default font is replaced; styled descriptions still reach the game's
                // own glyphs.
                if (description.equals(FontDescription.DEFAULT) && !useGameFont(Minecraft.getInstance())) {
                    // Clamped to 1 to MAX_SCALE, so GUI scale 10 draws the size made for 8.
                    int scale = Math.min(MAX_SCALE, Math.max(1, Minecraft.getInstance().getWindow().getGuiScale()));
                    // Each GUI scale has its own bundled size of the face.
                    return base.glyphs(face.byScale[scale]);
                }
                return base.glyphs(description);
            }

            @Override
            public EffectGlyph effect() {
                return base.effect();
            }
        });
    }

    /** A font that reuses the layout a {@link PreparedLine} keeps instead of laying the line out again. */
    private static final class KeepingFont extends Font {
        private final Font.Provider glyphs;

        KeepingFont(Font.Provider glyphs) {
            super(glyphs);
            this.glyphs = glyphs;
        }

        @Override
        public Font.PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean shadow, boolean includeEmpty, int backgroundColor) {
            // Only lines that can keep a layout for these colours take the reuse path; everything
            // else is laid out afresh.
            if (text instanceof PreparedLine line && PreparedLine.keeps(color, backgroundColor)) {
                // The default glyph source is part of the key, so a change of scale or font lays the line out again.
                Object source = glyphs.glyphs(FontDescription.DEFAULT);
                Font.PreparedText kept = line.reuse(this, source, x, y, color, shadow, includeEmpty, backgroundColor);
                if (kept != null) {
                    Perf.layoutReused();
                    return kept;
                }
                // On a miss the line is laid out once and stored, so the next frame with the same
                // key reuses it.
                Font.PreparedText made = super.prepareText(text, x, y, color, shadow, includeEmpty, backgroundColor);
                line.keep(this, source, x, y, color, shadow, includeEmpty, backgroundColor, made);
                Perf.layoutMade();
                return made;
            }
            Perf.layoutMade();
            return super.prepareText(text, x, y, color, shadow, includeEmpty, backgroundColor);
        }
    }

    /** The provider inside a game font, read by reflection, or null when it can't be reached. */
    private static Font.Provider baseProvider(Font font) {
        try {
            // The field is read by its name; if it can't be found, the bundled fonts switch off
            // rather than the overlay failing.
            Field field = Font.class.getDeclaredField("provider");
            field.setAccessible(true);
            return (Font.Provider) field.get(font);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Warned only once, though every caller that reaches here gets null.
            if (!failed) {
                LOG.warn("Bundled fonts are off, the game font draws the overlay: {}", e.toString());
            }
            failed = true;
            return null;
        }
    }

    /**
     * The game font's default glyphs, or null when its provider can't be reached.
     */
    public static GlyphSource gameGlyphs() {
        Minecraft mc = Minecraft.getInstance();
        // Cached by the identity of the game's font, so a replaced font is read again. A failure
        // here also sets failed and switches off the bundled faces.
        if (mc.font != gameProviderOf) {
            gameProviderOf = mc.font;
            gameProvider = baseProvider(mc.font);
        }
        return gameProvider == null ? null : gameProvider.glyphs(FontDescription.DEFAULT);
    }
}
