package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A square 16px icon-only control. Flat, with a faint frame on hover and a focus frame under keyboard
 * focus. The icon's colour eases between a baseline and a hover colour instead of jumping.
 */
public class IconButton extends PanelWidget {
    public static final int SIZE = 16;

    private Icon icon;
    private final Runnable onPress;
    /**
     * Packed colours; setColors replaces both.
     */
    private int color = -4344125;
    private int hoverColor = -791587;

    /** @param icon the glyph to draw. @param name the accessibility name. @param onPress what clicking does. */
    public IconButton(Icon icon, Component name, Runnable onPress) {
        super(0, 0, SIZE, SIZE, name);
        this.icon = icon;
        this.onPress = onPress;
    }

    /** @param next the glyph to draw from now on. */
    public void setIcon(Icon next) {
        this.icon = next;
    }

    /** @param idle the baseline colour. @param lit the colour it eases to on hover. Packed colours. */
    public void setColors(int idle, int lit) {
        this.color = idle;
        this.hoverColor = lit;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // A click leaves keyboard mode, so the focus frame drops before the action runs.
        PanelInput.usedMouse();
        pressed();
        onPress.run();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Enter or Space-style keys press. A hidden or disabled button returns false so the
        // screen can handle the key.
        if (this.active && this.visible && (event.isSelection() || event.isConfirmation())) {
            PanelInput.usedKeyboard();
            pressed();
            onPress.run();
            return true;
        }
        return false;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        // The hover tween only ever animates toward 0 or 1, so h is a fade amount for the frame
        // and colour.
        float h = hover.value(now);
        float x = getX();
        float y = getY();

        // Hover frame: faint, so the glyph stays the subject.
        if (h > 0f) {
            // Scales the frame's alpha by the hover amount; every push must be paired with the
            // popAlpha below.
            Draw.pushAlpha(h);
            Draw.frame(g, Frames.BUTTON_GHOST_HOVER, x, y, SIZE, SIZE);
            Draw.popAlpha();
        }
        if (keyboardFocus()) {
            Draw.frame(g, Frames.FOCUS_16, x, y, SIZE, SIZE);
        }

        // The press sinks the glyph half a pixel; the colour eases between the baseline and the hover colour.
        float dy = press.value(now) * 0.5f;
        // A 10px glyph inset 3px each side fills SIZE: 3 + 10 + 3 = 16. Any focus, not only
        // keyboard focus, holds the glyph at the full hover colour.
        Draw.icon(g, icon, 10, x + 3, y + 3 + dy, Theme.mix(color, hoverColor, Math.max(h, isFocused() ? 1f : 0f)));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
