/*
 * Builds one FrameSpec per constant when the enum class initialises. Each spec starts from
 * FrameSpec.rounded with a corner radius, a fill colour and an edge colour, and may chain
 * withHighlight, withShadow, withRing, withGradient, chamfer, fixed or fixedWidth. Every colour
 * comes from Theme.withAlpha or Theme.mix applied to literal values, so no spec depends on runtime
 * state. Each constant also stores a key built from its own name, so callers read spec to draw a
 * frame and key() to name the baked result.
 */
package gg.melnonix.overlay.ui.draw;

import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.ShapeBaker.FrameSpec;

/**
 * The catalogue of every framed shape the interface uses. Each constant names
 * one thing you see and carries the {@link FrameSpec} that draws it. A caller
 * states what a button or card or pill is, and this file decides what that
 * looks like.
 *
 * <p>Call sites use {@link #key()} as the bake key; it is derived from the
 * constant's name.
 */
public enum Frames {
    // Floating surfaces.
    TOAST(FrameSpec.rounded(6, Theme.withAlpha(0xFF121016, Alphas.TOAST), Theme.withAlpha(0xFFFFFF, 0.10f))
            .withHighlight(Theme.withAlpha(0xFFFFFF, 0.07f))
            .withShadow(Theme.withAlpha(0x220606, 0.5f), 8, 3)
            .fixedWidth(Sizes.TOAST_WIDTH)),
    /**
     * Sizes.TOAST_WIDTH and Alphas.TOAST are compile-time constants, so they can be read here
     * while the enum constants are still being built. TOAST_CALL keeps TOAST's radius, shadow and
     * fixed width, and changes only the mixed fill, the edge and the highlight colours.
     */
    TOAST_CALL(FrameSpec.rounded(6, Theme.withAlpha(Theme.mix(0xFF121016, 0xFFE89A2C, 0.06f), Alphas.TOAST),
                    Theme.withAlpha(0xFFF0B849, 0.34f))
            .withHighlight(Theme.withAlpha(0xFFFAE5B3, 0.08f))
            .withShadow(Theme.withAlpha(0x220606, 0.5f), 8, 3)
            .fixedWidth(Sizes.TOAST_WIDTH)),
    /**
     * TOAST_HOVER sets no highlight or shadow and has a low-alpha fill, but carries the same
     * fixedWidth as the two toasts above.
     */
    TOAST_HOVER(FrameSpec.rounded(6, Theme.withAlpha(0xFFFFFF, 0.04f), Theme.withAlpha(0xFFF0B849, 0.45f))
            .fixedWidth(Sizes.TOAST_WIDTH)),

    /**
     * DIALOG writes its fill alpha as the literal 0.92f, the same number as Alphas.DIALOG. Its
     * shadow arguments are 5 and 2, against 8 and 3 for the toasts.
     */
    DIALOG(FrameSpec.rounded(6, Theme.withAlpha(0xFF121016, 0.92f), Theme.withAlpha(0xFFFFFF, 0.10f))
            .withHighlight(Theme.withAlpha(0xFFFFFF, 0.07f))
            .withShadow(Theme.withAlpha(0x220606, 0.32f), 5, 2)),

    // Cards and bubbles.
    CARD(FrameSpec.rounded(5, Theme.withAlpha(0xFF1B1820, 0.86f), Theme.withAlpha(0xFFFFFF, 0.07f))),
    /**
     * CARD_GOLD starts from CARD's fill, mixed by 0.11 toward the second colour, with its alpha
     * raised from 0.86 to 0.92 and a stronger edge.
     */
    CARD_GOLD(FrameSpec.rounded(5, Theme.withAlpha(Theme.mix(0xFF1B1820, 0xFFE89A2C, 0.11f), 0.92f),
            Theme.withAlpha(0xFFF0B849, 0.30f))),

    BUBBLE_THEIRS(FrameSpec.rounded(5, Theme.withAlpha(0xFF1B1820, 0.90f), Theme.withAlpha(0xFFFFFF, 0.07f))),
    BUBBLE_MINE(FrameSpec.rounded(5, Theme.withAlpha(Theme.BUBBLE_MINE, 0.96f), Theme.withAlpha(0xFFF0B849, 0.20f))),
    /**
     * BUBBLE_FAILED has the same fill as BUBBLE_MINE; only the edge colour and its alpha (0.50
     * against 0.20) differ.
     */
    BUBBLE_FAILED(FrameSpec.rounded(5, Theme.withAlpha(Theme.BUBBLE_MINE, 0.96f), Theme.withAlpha(0xFFF0624D, 0.50f))),
    BUBBLE_MENTION(FrameSpec.rounded(5, Theme.withAlpha(Theme.mix(0xFF1B1820, 0xFFE89A2C, 0.08f), 0.92f),
            Theme.withAlpha(0xFFF0B849, 0.50f))),
    /**
     * BUBBLE_DELETED uses BUBBLE_THEIRS's base fill at 0.35 alpha instead of 0.90.
     */
    BUBBLE_DELETED(FrameSpec.rounded(5, Theme.withAlpha(0xFF1B1820, 0.35f), Theme.withAlpha(0xFFFFFF, 0.06f))),

    // Inputs: idle, hovered, focused and in error.
    FIELD(FrameSpec.rounded(5, Theme.withAlpha(0xFF1B1820, 0.82f), Theme.withAlpha(0xFFFFFF, 0.10f))),
    /**
     * FIELD_HOVER differs from FIELD only in its edge alpha, which rises from 0.10 to 0.18.
     */
    FIELD_HOVER(FrameSpec.rounded(5, Theme.withAlpha(0xFF1B1820, 0.82f), Theme.withAlpha(0xFFFFFF, 0.18f))),
    /**
     * FIELD_FOCUS is the only field state that adds a ring, 1.5 wide, outside its edge.
     */
    FIELD_FOCUS(FrameSpec.rounded(5, Theme.withAlpha(0xFF1B1820, 0.86f), Theme.withAlpha(0xFFF0B849, 0.60f))
            .withRing(Theme.withAlpha(0xFFF0B849, 0.20f), 1.5f)),
    FIELD_ERROR(FrameSpec.rounded(5, Theme.withAlpha(0xFF1B1820, 0.86f), Theme.withAlpha(0xFFF0624D, 0.55f))),

    // Buttons.
    BUTTON_PRIMARY(FrameSpec.rounded(3, 0, 0xFFC9741A).withGradient(Theme.mix(0xFFF6D58E, 0xFFF0B849, 0.45f), 0xFFC9741A).chamfer().fixed(16)),
    /**
     * Like BUTTON_PRIMARY, this passes 0 as the fill and sets a gradient. It keeps the same edge,
     * radius, chamfer and fixed(16); only the two gradient ends change.
     */
    BUTTON_PRIMARY_HOVER(FrameSpec.rounded(3, 0, 0xFFC9741A).withGradient(0xFFFAE5B3, Theme.mix(0xFFE89A2C, 0xFFC9741A, 0.4f)).chamfer().fixed(16)),
    BUTTON_SECONDARY(FrameSpec.rounded(3, Theme.withAlpha(0xFF1B1820, 0.88f), Theme.withAlpha(0xFFFFFF, 0.12f)).chamfer().fixed(16)),
    BUTTON_SECONDARY_HOVER(FrameSpec.rounded(3, Theme.withAlpha(0xFF27222C, 0.92f), Theme.withAlpha(0xFFFFFF, 0.20f)).chamfer().fixed(16)),
    BUTTON_CHOSEN(FrameSpec.rounded(3, Theme.withAlpha(0xFF27222C, 0.95f), Theme.withAlpha(0xFFF0B849, 0.40f)).chamfer().fixed(16)),
    /**
     * BUTTON_GHOST_HOVER is the only button that passes 0 as its edge colour.
     */
    BUTTON_GHOST_HOVER(FrameSpec.rounded(3, Theme.withAlpha(0xFFFFFF, 0.07f), 0).chamfer().fixed(16)),
    BUTTON_DANGER(FrameSpec.rounded(3, Theme.withAlpha(0xFF1B1820, 0.88f), Theme.withAlpha(0xFFF0624D, 0.50f)).chamfer().fixed(16)),
    BUTTON_DANGER_HOVER(FrameSpec.rounded(3, Theme.withAlpha(Theme.mix(0xFF1B1820, 0xFFF0624D, 0.16f), 0.94f),
            Theme.withAlpha(0xFFF0624D, 0.78f)).chamfer().fixed(16)),

    // Marks within rows and tiles.
    CHECK_OFF(FrameSpec.rounded(2, Theme.withAlpha(0xFF0A090C, 0.55f), Theme.withAlpha(0xFFFFFF, 0.24f)).chamfer().fixed(10)),
    /**
     * CHECK_ON reuses BUTTON_PRIMARY's gradient and edge, at radius 2 and fixed(10) to match
     * CHECK_OFF.
     */
    CHECK_ON(FrameSpec.rounded(2, 0, 0xFFC9741A).withGradient(Theme.mix(0xFFF6D58E, 0xFFF0B849, 0.45f), 0xFFC9741A).chamfer().fixed(10)),
    /**
     * Each FOCUS_ constant passes 0 for both fill and edge and adds a 1.5 ring in one shared
     * colour. It copies the radius, chamfer and fixed value of its group; here that is radius 3,
     * chamfer and fixed(16), as on the buttons.
     */
    FOCUS_16(FrameSpec.rounded(3, 0, 0).withRing(0xFFF6D58E, 1.5f).chamfer().fixed(16)),

    CHIP(FrameSpec.rounded(3, Theme.withAlpha(0xFFFFFF, 0.055f), Theme.withAlpha(0xFFFFFF, 0.08f)).chamfer().fixed(14)),
    CHIP_HOVER(FrameSpec.rounded(3, Theme.withAlpha(0xFFFFFF, 0.10f), Theme.withAlpha(0xFFFFFF, 0.14f)).chamfer().fixed(14)),
    CHIP_SELECTED(FrameSpec.rounded(3, Theme.withAlpha(0xFF27222C, 0.95f), Theme.withAlpha(0xFFF0B849, 0.40f)).chamfer().fixed(14)),
    /**
     * FOCUS_14 matches the CHIP constants: radius 3, chamfer and fixed(14).
     */
    FOCUS_14(FrameSpec.rounded(3, 0, 0).withRing(0xFFF6D58E, 1.5f).chamfer().fixed(14)),

    ROW_HOVER(FrameSpec.rounded(4, Theme.withAlpha(0xFFFFFF, 0.10f), Theme.withAlpha(0xFFFFFF, 0.14f))),
    /**
     * FOCUS_ROW matches ROW_HOVER's radius 4, with no chamfer and no fixed value.
     */
    FOCUS_ROW(FrameSpec.rounded(4, 0, 0).withRing(0xFFF6D58E, 1.5f)),

    FACE(FrameSpec.rounded(2, Theme.withAlpha(0xFF8E4A12, 0.40f), Theme.withAlpha(0xFFFFFF, 0.10f))),
    /**
     * FACE_RING shares FACE's radius and edge but passes 0 as its fill.
     */
    FACE_RING(FrameSpec.rounded(2, 0, Theme.withAlpha(0xFFFFFF, 0.10f))),
    CHOICE_PICKED(FrameSpec.rounded(4, Theme.withAlpha(Theme.mix(0xFF1B1820, 0xFFE89A2C, 0.09f), 0.90f),
            Theme.withAlpha(0xFFF0B849, 0.40f))),

    PAUSE_BUTTON(FrameSpec.rounded(3, Theme.withAlpha(0xFF1B1820, 0.90f), Theme.withAlpha(0xFFFFFF, 0.14f))
            .withHighlight(Theme.withAlpha(0xFFFFFF, 0.05f)).chamfer()),
    PAUSE_BUTTON_HOVER(FrameSpec.rounded(3, Theme.withAlpha(0xFF27222C, 0.94f), Theme.withAlpha(0xFFF0B849, 0.45f))
            .withHighlight(Theme.withAlpha(0xFFFFFF, 0.07f)).chamfer()),
    /**
     * FOCUS_PAUSE matches the pause buttons: radius 3 and chamfer, with no fixed value.
     */
    FOCUS_PAUSE(FrameSpec.rounded(3, 0, 0).withRing(0xFFF6D58E, 1.5f).chamfer()),

    ADDRESS(FrameSpec.rounded(4, Theme.withAlpha(0xFF27222C, 0.95f), Theme.withAlpha(0xFFF0B849, 0.40f)).fixed(14)),

    // Badges.
    TAG(FrameSpec.rounded(2, 0xFFFFFFFF, 0).chamfer()),
    /**
     * TAG_9 and TAG_8 differ from TAG only in the value passed to fixed.
     */
    TAG_9(FrameSpec.rounded(2, 0xFFFFFFFF, 0).chamfer().fixed(9)),
    TAG_8(FrameSpec.rounded(2, 0xFFFFFFFF, 0).chamfer().fixed(8)),

    SEND_READY(FrameSpec.rounded(4, 0, 0xFFC9741A).withGradient(Theme.mix(0xFFF6D58E, 0xFFF0B849, 0.45f), 0xFFC9741A).fixed(18)),
    SEND_HOVER(FrameSpec.rounded(4, Theme.withAlpha(0xFFFFFF, 0.07f), 0).fixed(18)),
    /**
     * FOCUS_18 matches the SEND_ constants: radius 4 and fixed(18), without chamfer.
     */
    FOCUS_18(FrameSpec.rounded(4, 0, 0).withRing(0xFFF6D58E, 1.5f).fixed(18)),

    SPEAKER(FrameSpec.rounded(4, Theme.withAlpha(0xFF121016, 0.80f), Theme.withAlpha(0xFFFFFF, 0.10f)).fixed(14)),
    /**
     * SPEAKING uses a 1.0 ring in a colour that differs from the focus rings.
     */
    SPEAKING(FrameSpec.rounded(2, 0, 0).withRing(0xFF5FCB8E, 1.0f)),

    // Keycaps, pills, toggles and sliders.
    KEYCAP(FrameSpec.rounded(2, 0xFF27222C, Theme.withAlpha(0xFFFFFF, 0.13f))
            .withShadow(Theme.withAlpha(0xFF0A090C, 0.9f), 0.5f, 1).fixed(10)),
    /**
     * In this group the radius is half the fixed value. For example, PILL has 4.5 for fixed(9),
     * the toggles have 5 for fixed(10), and the sliders have 1.5 for fixed(3).
     */
    PILL(FrameSpec.rounded(4.5f, 0xFF27222C, Theme.withAlpha(0xFFFFFF, 0.10f)).fixed(9)),
    PILL_GOLD(FrameSpec.rounded(4.5f, 0xFFE89A2C, 0).fixed(9)),
    TOGGLE_OFF(FrameSpec.rounded(5, 0xFF27222C, Theme.withAlpha(0xFFFFFF, 0.14f)).fixed(10)),
    TOGGLE_ON(FrameSpec.rounded(5, 0xFFE89A2C, 0xFFC9741A).withGradient(0xFFF0B849, 0xFFE89A2C).fixed(10)),
    FOCUS_10(FrameSpec.rounded(5, 0, 0).withRing(0xFFF6D58E, 1.5f).fixed(10)),
    SLIDER_TRACK(FrameSpec.rounded(1.5f, 0xFF27222C, Theme.withAlpha(0xFFFFFF, 0.08f)).fixed(3)),
    SLIDER_FILL(FrameSpec.rounded(1.5f, 0xFFE89A2C, 0).fixed(3)),

    // A segmented bar: a background well and an accent plate.
    SEGMENT_WELL(FrameSpec.rounded(3, Theme.withAlpha(0xFF0A090C, 0.55f), Theme.withAlpha(0xFFFFFF, 0.09f)).chamfer().fixed(16)),
    /**
     * SEGMENT_PLATE is smaller than SEGMENT_WELL, with radius 2.5 and fixed(12) against 3 and
     * fixed(16), and it reuses the primary button gradient.
     */
    SEGMENT_PLATE(FrameSpec.rounded(2.5f, 0, 0xFFC9741A).withGradient(Theme.mix(0xFFF6D58E, 0xFFF0B849, 0.45f), 0xFFC9741A).chamfer().fixed(12)),

    POPOVER(FrameSpec.rounded(5, 0xFF16131A, Theme.withAlpha(0xFFFFFF, 0.11f)).withHighlight(Theme.withAlpha(0xFFFFFF, 0.05f))
            .withShadow(Theme.withAlpha(0x0A0408, 0.55f), 5, 2)),
    TOOLTIP(FrameSpec.rounded(4, 0xFF0A090C, Theme.withAlpha(0xFFFFFF, 0.12f)).withShadow(Theme.withAlpha(0x0A0408, 0.5f), 4, 1.5f)),

    REACTION(FrameSpec.rounded(2.5f, Theme.withAlpha(0xFFFFFF, 0.06f), Theme.withAlpha(0xFFFFFF, 0.10f)).chamfer().fixed(12)),
    REACTION_HOVER(FrameSpec.rounded(2.5f, Theme.withAlpha(0xFFFFFF, 0.11f), Theme.withAlpha(0xFFFFFF, 0.18f)).chamfer().fixed(12)),
    REACTION_MINE(FrameSpec.rounded(2.5f, Theme.withAlpha(0xFFFFFF, 0.16f), Theme.withAlpha(0xFFF3EBDD, 0.42f)).chamfer().fixed(12)),
    /**
     * FOCUS_12 matches the REACTION constants: radius 2.5, chamfer and fixed(12).
     */
    FOCUS_12(FrameSpec.rounded(2.5f, 0, 0).withRing(0xFFF6D58E, 1.5f).chamfer().fixed(12)),
    /**
     * FOCUS_BUBBLE matches the bubbles' radius of 5, with no chamfer and no fixed value.
     */
    FOCUS_BUBBLE(FrameSpec.rounded(5, 0, 0).withRing(0xFFF6D58E, 1.5f)),
    FLASH(FrameSpec.rounded(5, Theme.withAlpha(0xFFF0B849, 0.16f), Theme.withAlpha(0xFFF0B849, 0.45f))),

    STICKER_TILE(FrameSpec.rounded(6, Theme.withAlpha(0xFFFFFF, 0.045f), Theme.withAlpha(0xFFFFFF, 0.07f))),
    CELL_HOVER(FrameSpec.rounded(3, Theme.withAlpha(0xFFFFFF, 0.08f), Theme.withAlpha(0xFFFFFF, 0.12f)).chamfer()),
    /**
     * CELL_FOCUS matches CELL_HOVER's radius 3 and chamfer. The semicolon ends the constant list,
     * and only after it may fields and methods follow.
     */
    CELL_FOCUS(FrameSpec.rounded(3, 0, 0).withRing(0xFFF6D58E, 1.5f).chamfer());

    /** The width every toast is laid out at. */
    public static final int TOAST_WIDTH = Sizes.TOAST_WIDTH;

    /** Fixed widths used by the constants above. */
    private static final class Sizes { static final int TOAST_WIDTH = 184; }

    /** Surface opacities. */
    public static final class Alphas {
        /** The floating toast. */
        public static final float TOAST = 0.80f;
        /** Inline panels. */
        public static final float PANEL = 0.88f;
        /** Dialogs. */
        public static final float DIALOG = 0.92f;

        /**
         * The private constructor leaves Alphas as a holder of constants that cannot be
         * instantiated.
         */
        private Alphas() {}
    }

    /**
     * Each constant holds exactly one spec, built once, so every caller that reads this field gets
     * the same object.
     */
    public final FrameSpec spec;
    /**
     * The key is built once in the constructor, so each key() call returns the same string rather
     * than concatenating a new one.
     */
    private final String key;

    /**
     * Runs once per constant, in declaration order, during class initialisation. For TOAST it
     * yields the key "frame:TOAST".
     */
    Frames(FrameSpec spec) {
        this.spec = spec;
        // The enum name alone: distinct across the catalogue by construction,
        // and stable for as long as the constant keeps its name.
        this.key = "frame:" + name();
    }

    /** The bake key for this frame. */
    public String key() { return key; }
}
