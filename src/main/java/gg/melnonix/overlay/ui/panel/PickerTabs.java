package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.LabelFit;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The emoji | stickers tab well: one drawing and one hit test shared by its callers. The well is a
 * segment box, the chosen half a highlighted chip, with a focus frame on it when focused.
 */
final class PickerTabs {
    /**
     * Height of the tab row; at() and draw() share it, so hits and drawing line up.
     */
    static final int HEIGHT = 16;
    static final int BELOW = 5;
    static final int EMOJI = 0;
    static final int STICKERS = 1;

    private static final int INSET = 1; // the chosen half's padding inside the well
    private static final int LABEL_PAD = 5; // label padding on each side of a half
    /** Index-aligned with the constants above - the tab's translatable label key. */
    private static final String[] KEYS = {"chat.emoji", "chat.stickers"};

    private PickerTabs() {
    }

    /** The tab under (mx, my), or -1 while the cursor is off the tab row. */
    static int at(final double mx, final double my, final float x, final float y, final float w) {
        // The bounds are half-open, so a point on the bottom or right edge is outside the row.
        if (my < y || my >= y + HEIGHT || mx < x || mx >= x + w) return -1;
        return mx < x + w / 2f ? EMOJI : STICKERS;
    }

    /** The well: the chosen half as a chip, then the two centered labels, each fitted to its half.
     *  The hovered label is lit. */
    static void draw(
            final GuiGraphicsExtractor g, final float x, final float y, final float w,
            final int chosen, final int mouseX, final int mouseY, final boolean focus) {
        Draw.frame(g, Frames.SEGMENT_WELL, x, y, w, HEIGHT);
        // Each half is the well minus a 1 px inset on both sides, split in two. A 100 px well
        // gives slot = 49, with the halves starting at x + 1 and x + 50.
        final float slot = (w - 2f * INSET) / 2f;
        final float px = x + INSET + chosen * slot;
        Draw.frame(g, Frames.CHIP_HOVER, px, y + INSET, slot, HEIGHT - 2f * INSET);
        if (focus) Draw.frame(g, Frames.FOCUS_14, px, y + INSET, slot, HEIGHT - 2f * INSET);
        // at() gives -1 off the row, which matches no tab, so no label is lit.
        final int lit = at(mouseX, mouseY, x, y, w);
        for (int i = 0; i < 2; i++) {
            final String label = Texts.str(KEYS[i]);
            final float ox = x + INSET + i * slot;
            final int ink = i == chosen ? -264468 : i == lit ? -791587 : -4344125;
            final LabelFit.Fit fit = LabelFit.fit(
                    label, Fonts.Face.UI, 0, Math.round(slot) - 2 * LABEL_PAD, Fonts.bundled(), LabelFit.FONTS);
            LabelFit.noteForDriver(label, Fonts.Face.UI, false, Draw.scale(), fit);
            Draw.text(g, Fonts.get(fit.face()), fit.text(),
                    ox + (slot - fit.width()) / 2f,
                    Fonts.centeredY(fit.face(), y + HEIGHT / 2f), ink);
        }
    }

    /** Switches to a tab. */
    interface Switch {
        void to(int tab, boolean focus);
    }
}
