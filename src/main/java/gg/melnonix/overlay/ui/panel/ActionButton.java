/*
 * Draws a fixed-height pill button whose frame comes from its style, then fades in hover and press
 * overlays from the animated hover and press values. The icon and fitted label are drawn centered
 * on top. Clicks and selection or confirmation keys both go through activate, which plays the
 * press animation and then runs the callback. The fitted layout is cached in fit() and recomputed
 * only when the width, scale key, label, icon or largest face differs from what it was computed
 * with. A tooltip holding the full message is attached only when the label had to be cut.
 */
package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.LabelFit;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The one button used everywhere in the panel, drawn as a sprite pill.
 *
 * Hover and press animate; selection is instant.
 */
public class ActionButton extends PanelWidget {

    public static final int HEIGHT = 16;
    static final int PAD = 7;
    static final int ICON_GAP = 4;
    private static final int ICON_SIZE = 10;

    public enum Style { PRIMARY, SECONDARY, GHOST, DANGER }

    private Style style;
    private final Runnable onPress;
    private Icon icon;
    private String label;
    private int pad = PAD, iconInk;
    private boolean selected, chosen;

    // The fitted layout is memoized with the inputs that can change its answer.
    private LabelFit.Fit fit;
    /**
     * Starting at -1 marks these as unset; the fit == null check alone already forces the first
     * computation.
     */
    private int fitWidth = -1, fitScale = -1;
    private String fitLabel;
    private Icon fitIcon;
    private Fonts.Face fitLargest;

    /**
     * The largest face this button may use.
     */
    private Fonts.Face largest = Fonts.Face.UI;

    public ActionButton(Style style, Component label, Icon icon, Runnable onPress) {
        // Width starts at 10 and is expected to be replaced when the owner places the button.
        super(0, 0, 10, HEIGHT, label);
        this.style = style;
        this.onPress = onPress;
        this.icon = icon;
        setLabel(label);
    }

    /**
     * Always measures with the UI font, whatever largest face is set; with pad 7, text width 30
     * and an icon beside a non-empty label this gives 14 + 30 + 10 + 4 = 58.
     */
    public int preferredWidth() {
        return pad * 2 + Fonts.ui().width(label)
            + (icon == null ? 0 : ICON_SIZE + (label.isEmpty() ? 0 : ICON_GAP));
    }

    /**
     * Horizontal padding around the content.
     */
    public void setPadding(int value) {
        pad = value;
    }

    public void setLabel(Component text) {
        setMessage(text);
        label = text.getString();
    }

    /**
     * The largest face fitting may use for the label; the default is {@code UI}.
     */
    public void setLargestFace(Fonts.Face face) {
        largest = face;
    }

    public Fonts.Face fitFace() {
        return fit().face();
    }

    public void setStyle(Style next) {
        style = next;
    }

    public void setIcon(Icon next) {
        icon = next;
    }

    /**
     * Icon ink; 0 uses the button's label ink.
     */
    public void setIconInk(int argb) {
        iconInk = argb;
    }

    /**
     * A selected button draws with the primary style.
     */
    public void setSelected(boolean value) {
        selected = value;
    }

    /**
     * A chosen secondary button draws with the chosen frame.
     */
    public void setChosen(boolean value) {
        chosen = value;
    }

    /**
     * True for either flag, although drawing treats them differently: selected switches to the
     * primary style, chosen only swaps the secondary frame.
     */
    public boolean selected() {
        return selected || chosen;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        activate();
    }

    public boolean keyPressed(KeyEvent event) {
        // Returning false lets a hidden or inactive button pass the key on instead of consuming
        // it.
        if (!active || !visible) return false;
        if (!event.isSelection() && !event.isConfirmation()) return false;
        PanelInput.usedKeyboard();
        activate();
        return true;
    }

    private void activate() {
        pressed();
        onPress.run();
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        float x = getX(), y = getY();
        float h = hover.value(now), p = press.value(now);
        // Selection changes only what is drawn; the stored style stays as it is, so clearing
        // selection restores the old look.
        Style shown = selected ? Style.PRIMARY : style;
        switch (shown) {
            case PRIMARY -> {
                Draw.frame(g, Frames.BUTTON_PRIMARY, x, y, getWidth(), HEIGHT);
                if (h > 0) {
                    Draw.pushAlpha(h);
                    Draw.frame(g, Frames.BUTTON_PRIMARY_HOVER, x, y, getWidth(), HEIGHT);
                    Draw.popAlpha();
                }
            }
            case SECONDARY -> {
                Draw.frame(g, chosen ? Frames.BUTTON_CHOSEN : Frames.BUTTON_SECONDARY, x, y, getWidth(), HEIGHT);
                if (h > 0) {
                    Draw.pushAlpha(h);
                    Draw.frame(g, Frames.BUTTON_SECONDARY_HOVER, x, y, getWidth(), HEIGHT);
                    Draw.popAlpha();
                }
            }
            case GHOST -> {
                if (h > 0) {
                    Draw.pushAlpha(h);
                    Draw.frame(g, Frames.BUTTON_GHOST_HOVER, x, y, getWidth(), HEIGHT);
                    Draw.popAlpha();
                }
            }
            case DANGER -> {
                Draw.frame(g, Frames.BUTTON_DANGER, x, y, getWidth(), HEIGHT);
                if (h > 0) {
                    Draw.pushAlpha(h);
                    Draw.frame(g, Frames.BUTTON_DANGER_HOVER, x, y, getWidth(), HEIGHT);
                    Draw.popAlpha();
                }
            }
        }
        // Pressing darkens the pill at up to half strength, tinted with 0x66000000; primary uses
        // the secondary frame as the overlay and every other style uses the ghost hover frame.
        if (p > 0) {
            Draw.pushAlpha(p * 0.5F);
            Draw.frame(g, shown == Style.PRIMARY
                ? Frames.BUTTON_SECONDARY : Frames.BUTTON_GHOST_HOVER, x, y, getWidth(), HEIGHT, 0x66000000);
            Draw.popAlpha();
        }
        if (keyboardFocus()) Draw.frame(g, Frames.FOCUS_16, x, y, getWidth(), HEIGHT);

        int color = switch (shown) {
            case PRIMARY -> 0xFF1A0F05;
            case SECONDARY -> 0xFFF3EBDD;
            case GHOST -> Theme.mix(0xFFBDB6C3, 0xFFF3EBDD, h);
            case DANGER -> Theme.mix(0xFFF6836F, 0xFFFBF6EC, h * 0.35F);
        };
        var fitted = fit();
        // Centers the fitted content, not the full button; for a width of 80 and a fitted width of
        // 50, drawing starts at x + 15.
        float cx = x + (getWidth() - fitted.width()) / 2.0F;
        float dy = p * 0.5F;
        if (icon != null && fitted.icon()) {
            Draw.icon(g, icon, ICON_SIZE, cx, y + (HEIGHT - ICON_SIZE) / 2.0F + dy,
                iconInk != 0 ? iconInk : color);
            // The gap depends on the raw label being empty, matching the icon room reserved in
            // fit().
            cx += ICON_SIZE + (label.isEmpty() ? 0 : ICON_GAP);
        }
        if (!fitted.text().isEmpty()) {
            Font font = Fonts.get(fitted.face());
            Draw.text(g, font, fitted.text(), cx,
                Fonts.centeredY(fitted.face(), y + HEIGHT / 2.0F) + dy, color);
        }
    }

    /**
     * Fits the label and icon into the pill, recomputed whenever one of its inputs changes.
     */
    private LabelFit.Fit fit() {
        // Packs the draw scale, a bundled-font bit and the fit generation into one int. Scale 3
        // with bundled fonts gives (3 * 2 + 1) * 1024 + generation % 1024. The generation sits in
        // the low ten bits, below the scale part.
        int scale = (Draw.scale() * 2 + (Fonts.bundled() ? 1 : 0)) * 1024 + LabelFit.generation() % 1024;
        // The icon is compared by identity, so only a different Icon instance forces a refit.
        if (fit == null || fitWidth != getWidth() || fitScale != scale
            || !label.equals(fitLabel) || fitIcon != icon || fitLargest != largest) {
            int iconRoom = icon == null ? 0 : ICON_SIZE + (label.isEmpty() ? 0 : ICON_GAP);
            fit = LabelFit.fit(label, largest, iconRoom, getWidth() - 2 * pad, Fonts.bundled(), LabelFit.FONTS);
            fitWidth = getWidth();
            fitScale = scale;
            fitLabel = label;
            fitIcon = icon;
            fitLargest = largest;
            // Setting null when nothing was cut clears a tooltip left over from an earlier,
            // narrower fit.
            setTooltip(fit.cut() ? Tooltip.create(getMessage()) : null);
            LabelFit.noteForDriver(label, Fonts.Face.UI, icon != null, Draw.scale(), fit);
        }
        return fit;
    }

    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
