package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

/**
 * A group tag as a small chip: a tinted plate with the tag's label inside.
 */
public final class TagChip {

    /** The row's chip height. */
    public static final int ROW = 9;

    /** The chat line's chip height. */
    public static final int CHAT = 8;

    /** The gap between a chip and its neighbour. */
    public static final float GAP = 3;

    /** Whether chips are drawn at all. */
    public static volatile boolean drawn = true;

    /** Horizontal padding on each side of the label. */
    private static final float PAD_X = 2.5f;

    public final OverlayState.Badge badge;
    public final float width;
    public final int height;

    private final FormattedCharSequence text;
    private final int tint;
    private final Frames frame;

    private TagChip(OverlayState.Badge badge, int height) {
        this.badge = badge;
        this.text = Texts.visual(badge.tag());
        this.tint = CrewLook.tagTint(badge.color());
        // Never shorter than the label that has to sit inside it.
        this.height = Math.max(height, Math.round(Fonts.capHeight(Fonts.Face.TAG) + (Fonts.bundled() ? 4 : 6)));
        this.width = Fonts.tag().width(badge.tag()) + PAD_X * 2;
        // Only a height of exactly ROW or CHAT gets its sized frame. A height raised to fit the
        // label falls back to the general TAG frame.
        this.frame = this.height == ROW ? Frames.TAG_9 : this.height == CHAT ? Frames.TAG_8 : Frames.TAG;
    }

    /** The chip for a badge, or {@code null} when there is no badge. */
    public static TagChip of(OverlayState.Badge badge, int height) {
        return badge == null ? null : new TagChip(badge, height);
    }

    /** The room one chip claims: its own width plus the gap; zero for no chip. */
    public static float room(TagChip chip) {
        // A chip 20 px wide claims 23. The room is claimed even while drawn is false, so switching
        // chips off leaves the layout unchanged.
        return chip == null ? 0 : chip.width + GAP;
    }

    /** The plate's top for a row whose centre is at {@code centerY}, snapped. */
    public float top(float centerY) {
        // Halving in float keeps odd heights centred: height 9 at centre 10 gives 5.5 before
        // snapping.
        return Draw.snap(centerY - height / 2f);
    }

    /** Draws the plate and the label, left edge at {@code x}, row centred at {@code centerY}. */
    public void draw(GuiGraphicsExtractor g, float x, float centerY) {
        // This is read on every draw, so a change takes effect on the next frame without
        // rebuilding chips.
        if (!drawn) {
            return;
        }
        float y = top(centerY);
        Draw.frame(g, frame, x, y, width, height, tint);
        Draw.text(g, Fonts.tag(), text,
                x + PAD_X, Fonts.centeredY(Fonts.Face.TAG, y + height / 2f), 0xFFFBF6EC);
    }
}
