/*
 * Runs onSend only when the ready supplier answers true, whether the press comes from a mouse
 * click or from a selection or confirmation key. Each draw polls ready again and moves the face
 * tween toward 1 or 0 over 150 ms. That tween's value sets the alpha of the hover and ready frames
 * and the tint of the icon, so the button eases between its idle and ready looks. Narration falls
 * back to the default button text.
 */
package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The composer's send button: plain at rest, filled when there is something to send.
 */
public final class SendButton extends PanelWidget {

    public static final int SIZE = 18;

    /**
     * Polled on every draw and again on every send attempt; while it answers false, presses do
     * nothing.
     */
    private final BooleanSupplier ready;
    private final Runnable        onSend;

    /** Which face is shown: 0 idle, 1 ready. */
    private final Tween face = new Tween(0);

    public SendButton(BooleanSupplier ready, Runnable onSend) {
        super(0, 0, SIZE, SIZE, Texts.tr("chat.send"));
        this.ready = ready;
        this.onSend = onSend;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        send();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only selection or confirmation keys act. Other keys return false so they stay unhandled
        // here, while a matching key is consumed even when nothing is ready to send.
        if (!event.isSelection() && !event.isConfirmation()) {
            return false;
        }
        PanelInput.usedKeyboard();
        send();
        return true;
    }

    /**
     * Both input paths end here. The early return skips pressed() as well as the callback, so an
     * idle button gives no press feedback.
     */
    private void send() {
        if (!ready.getAsBoolean()) {
            return;
        }
        pressed();
        onSend.run();
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        boolean on = ready.getAsBoolean();
        // The target is taken from the live ready state on every frame, so the face follows
        // changes in either direction.
        face.animateTo(on ? 1 : 0, now, 150L, Ease.OUT);
        float f = face.value(now), h = hover.value(now);
        float x = getX(), y = getY();

        // Cross-fade the hover face out as the ready face fades in.
        if (f < 1 && h > 0) {
            // The hover alpha is h * (1 - f). With full hover and f = 0.5 it is 0.5, and once f
            // reaches 1 the hover frame is skipped entirely.
            Draw.pushAlpha(h * (1 - f));
            Draw.frame(g, Frames.SEND_HOVER, x, y, SIZE, SIZE);
            Draw.popAlpha();
        }
        if (f > 0) {
            Draw.pushAlpha(f);
            Draw.frame(g, Frames.SEND_READY, x, y, SIZE, SIZE);
            Draw.popAlpha();
        }
        if (keyboardFocus()) {
            Draw.frame(g, Frames.FOCUS_18, x, y, SIZE, SIZE);
        }

        // Scales the press value by half a pixel to nudge the icon down while pressed.
        float dy = press.value(now) * 0.5f;
        // A 4px inset on each side around the 10px icon fills the 18px square (4 + 10 + 4), and
        // its color moves from the first color at f = 0 to the second at f = 1.
        Draw.icon(g, Icon.SEND, 10, x + 4, y + 4 + dy, Theme.mix(-6581341, -15069435, f));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
