package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * One on/off setting row: the label on the left and a toggle at the trailing
 * edge. The whole row is the click target.
 *
 * <p>The thumb moves on a spring and the "on" plate fades in over 150 ms; the
 * first frame and reduced motion snap instead of animating.
 */
public final class ToggleRow extends PanelWidget {
    /**
     * One row's height; the label and the toggle both centre on its midpoint.
     */
    public static final int HEIGHT = 16;

    /**
     * At 18 by 10 the thumb travels HOP = 8 px, so the disc centre runs from tx + 5 when off to tx
     * + 13 when on.
     */
    private static final int TOGGLE_W = 18, TOGGLE_H = 10;
    /** The thumb's travel across the toggle. */
    private static final int HOP = TOGGLE_W - TOGGLE_H;

    private final Spring thumb = Spring.snappy(0.0F);
    /** Fade of the "on" plate over the "off" plate. */
    private final Tween lit = new Tween(0.0F);
    private boolean on;
    private boolean placed;
    private boolean reducedMotion;
    private long lastFrame;
    private FormattedCharSequence line;
    /**
     * -1 matches no width, so the first draw always fits the label; after that it is refitted only
     * when the width changes.
     */
    private int lineFor = -1;

    public ToggleRow(Component label, boolean on) {
        super(0, 0, 100, HEIGHT, label);
        this.on = on;
    }

    public boolean on() { return on; }

    /** Sets the state without the press feedback. */
    public void set(boolean value) { this.on = value; }

    public void setReducedMotion(boolean value) { this.reducedMotion = value; }

    private void flip() {
        // An inactive row ignores both click and key and plays no press feedback.
        if (!active) return;
        set(!on);
        pressed();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        flip();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Other keys return false so they reach the next handler.
        if (!event.isSelection() && !event.isConfirmation()) return false;
        PanelInput.usedKeyboard();
        flip();
        return true;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        Font ui = Fonts.ui();
        if (lineFor != getWidth()) {
            lineFor = getWidth();
            // The label gets what is left after the toggle and an 8 px gap: a 100 px row fits it
            // to 74 px.
            line = Texts.visual(Texts.fit(ui, getMessage().getString(), getWidth() - TOGGLE_W - 8));
        }

        // A lastFrame of 0 means no previous frame, so the first step is 0; a stall is capped at
        // 50 ms so the spring can't leap.
        float dt = lastFrame == 0 ? 0 : Math.min(0.05F, (now - lastFrame) / 1000.0F);
        lastFrame = now;
        float target = on ? 1.0F : 0.0F;
        // The first frame snaps so the toggle never animates in from the default.
        if (placed && !reducedMotion) {
            thumb.setTarget(target);
            thumb.step(dt);
            // Started only when the target changes, so a fade in progress isn't restarted every
            // frame.
            if (lit.target() != target) lit.animateTo(target, now, 150, Ease.OUT);
        } else {
            thumb.snap(target);
            lit.snap(target);
            placed = true;
        }

        float mid = getY() + HEIGHT / 2.0F;
        // The label brightens with hover.
        float h = hover.value(now);
        Draw.text(g, ui, line, getX(), Fonts.centeredY(Fonts.Face.UI, mid),
                Theme.mix(-4344125, -791587, Math.max(h, 0.35F)));

        float tx = getX() + getWidth() - TOGGLE_W;
        float ty = mid - TOGGLE_H / 2.0F;
        float l = lit.value(now);
        // The "off" plate, then the "on" plate faded over it.
        Draw.frame(g, Frames.TOGGLE_OFF, tx, ty, TOGGLE_W, TOGGLE_H);
        if (l > 0) {
            Draw.pushAlpha(l);
            Draw.frame(g, Frames.TOGGLE_ON, tx, ty, TOGGLE_W, TOGGLE_H);
            Draw.popAlpha();
        }
        if (keyboardFocus()) Draw.frame(g, Frames.FOCUS_10, tx, ty, TOGGLE_W, TOGGLE_H);

        // The thumb is a filled disc riding the spring across the toggle.
        Draw.disc(g, 8, tx + 5.0F + HOP * thumb.value(), mid,
                Theme.mix(-4344125, -264468, l));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Texts.tr("narration.setting", getMessage(),
                Texts.tr(on ? "host.narration.on" : "host.narration.off")));
    }
}
