package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.lang.Language;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

/**
 * The share tag on a live row: the localized tag text on a tinted frame. Its box is at least 9px high, taller when the font regime's cap height asks for it.
 * <p>
 * The layout is redone when the language or the font regime changes.
 * </p>
 */
public final class LiveChip {
    /** The gap kept beside the chip. */
    public static final float GAP = 3;
    private static final float PAD_X = 2.5f;
    /** The wash behind the tag. */
    private static final int TINT = Theme.withAlpha(0xFF5FCB8E, .18f);
    private Language laidOutIn;
    private boolean bundledFont;
    private FormattedCharSequence text;
    private float width;
    private int height;
    private Frames frame = Frames.TAG_9;

    private void layout() {
        Language language = Texts.current();
        boolean bundled = Fonts.bundled();
        // Text is null until the first layout, so the first call always lays out.
        if (text != null && language == laidOutIn && bundled == bundledFont) {
            return;
        }
        laidOutIn = language;
        bundledFont = bundled;
        String words = Texts.str("share.tag");
        text = Texts.visual(words);
        // Bundled: 6.5 × 0.7 + 4 rounds to 9. Game font: 7 + 6 gives 13, so only the bundled
        // regime gets the 9-pixel frame.
        height = Math.max(9, Math.round(Fonts.capHeight(Fonts.Face.TAG) + (bundled ? 4 : 6)));
        width = Fonts.tag().width(words) + PAD_X * 2;
        // TAG_9 only when the height is exactly 9; any taller box stretches the general frame.
        frame = height == 9 ? Frames.TAG_9 : Frames.TAG;
    }

    /** The chip's width. */
    public float width() {
        layout();
        return width;
    }

    /** The room a row reserves for the chip: the chip plus its gap, {@code 0} when no chip belongs there. */
    public float room(boolean live) {
        // With no chip the row gives up no room at all, not even the gap.
        return live ? width() + GAP : 0;
    }

    /** Draws the chip with its left edge at {@code x}, vertically centred on {@code centerY}. */
    public void draw(GuiGraphicsExtractor g, float x, float centerY) {
        layout();
        float y = Draw.snap(centerY - height / 2.0f);
        Draw.frame(g, frame, Draw.snap(x), y, width, height, TINT);
        Draw.text(g, Fonts.tag(), text, Draw.snap(x) + PAD_X,
            Fonts.centeredY(Fonts.Face.TAG, y + height / 2.0f), 0xFF5FCB8E);
    }

    /** Whether ({@code px}, {@code py}) lands on the chip, within a pixel of its edges. */
    public boolean contains(double px, double py, float x, float centerY) {
        layout();
        float y = Draw.snap(centerY - height / 2.0f);
        // One pixel of slack each way makes the small chip easier to hit.
        return px >= x - 1 && px < x + width + 1 && py >= y - 1 && py < y + height + 1;
    }
}
