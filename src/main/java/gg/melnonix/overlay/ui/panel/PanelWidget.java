package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.ui.draw.Draw;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Shared behaviour for every widget the panel draws itself: the hover and press tweens, the keyboard
 * focus rule, and the sound policy. A widget only draws in {@link #draw}; this base class ticks the
 * motion and asks {@link #keyboardFocus} whether to show the focus ring.
 */
public abstract class PanelWidget extends AbstractWidget {
    /** Hover ease duration, in millis. */
    static final long HOVER_MS = 120;
    /** Press release duration back to rest, in millis. */
    static final long PRESS_MS = 140;

    /** Eased hover intensity, updated each frame by {@link #extractWidgetRenderState}. */
    protected final Tween hover = new Tween(0);
    /** Eased press depth: kicked to 1 and animated back to 0 by {@link #pressed}. */
    protected final Tween press = new Tween(0);
    private boolean wasLit;

    protected PanelWidget(int x, int y, int w, int h, Component message) {
        super(x, y, w, h, message);
    }

    /** The panel's tween clock, in millis from {@code nanoTime}. */
    static long now() {
        // Millis from a monotonic clock, not wall time. JoinScreen uses the same arithmetic for
        // its own timings.
        return System.nanoTime() / 1_000_000L;
    }

    /** Moves and resizes a widget. */
    public static void place(AbstractWidget widget, int x, int y, int width, int height) {
        widget.setX(x);
        widget.setY(y);
        widget.setWidth(width);
        widget.setHeight(height);
    }

    /** Eases the hover tween, dims a disabled widget, then draws the body. */
    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = now();
        // A disabled widget is never lit, so its hover fades out when it is disabled while
        // hovered.
        boolean lit = this.active && this.isHovered();
        // Animating only when lit changes keeps the tween from being re-issued every frame.
        if (lit != wasLit) {
            hover.animateTo(lit ? 1f : 0f, now, HOVER_MS, Ease.OUT);
            wasLit = lit;
        }
        // Disabled widgets draw at 0.45 alpha. The push and pop must stay paired around draw.
        Draw.pushAlpha(this.active ? 1f : 0.45f);
        draw(g, mouseX, mouseY, now);
        Draw.popAlpha();
    }

    /** Draws the widget body. Disabled styling is applied by {@link #extractWidgetRenderState}. */
    protected abstract void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now);

    /** Whether the keyboard focus ring should show: only while keyboard navigation is in play. */
    protected boolean keyboardFocus() {
        // Focus alone is not enough; the ring also needs keyboard mode, which a click or pointer
        // move ends.
        return this.isFocused() && PanelInput.keyboardMode();
    }

    /** Fires a press: the press tween kicks to 1 and back to 0 over {@link #PRESS_MS}. */
    protected void pressed() {
        long now = now();
        // Snapping to 1 first means a repeated press restarts from full depth rather than from the
        // current depth.
        press.snap(1f);
        press.animateTo(0f, now, PRESS_MS, Ease.OUT);
    }

    @Override
    public void playDownSound(SoundManager manager) {
        // Silent always: panel widgets play no click sound.
    }
}
