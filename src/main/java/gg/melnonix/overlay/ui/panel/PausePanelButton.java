package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Button on the vanilla pause menu that opens the panel as an overlay. */
public final class PausePanelButton extends PanelWidget {
    /**
     * Side of the square button and of its pause-screen hit area, in GUI pixels.
     */
    public static final int SIZE = 20;
    private static final int SPRITE = 16;
    private static final int MARGIN = 8;
    private static final int TRIES = 3;
    private static final Identifier SPRITE_TEXTURE = Identifier.fromNamespaceAndPath("projects_overlay",
            "textures/gui/overlay_button.png");

    private static final long TIP_DELAY_MS = 250;
    private static final long TIP_IN_MS = 110;
    private static final int TIP_H = 14;
    private static final int TIP_PAD = 5;
    private static final int TIP_GAP = 3;
    private static final int KEY_H = 10;
    private static final int KEY_PAD = 3;

    /** The most recently attached button, so the driver can reach it. */
    private static PausePanelButton last;

    public static PausePanelButton last() {
        return last;
    }

    /** Lets the driver press the button: opens the panel from the pause screen. */
    public void pressForDriver() {
        open();
    }

    private final OverlayClient overlay;
    private final Screen screen;
    private boolean placed;

    private final FormattedCharSequence tipWords;
    private final FormattedCharSequence tipKey;
    private final String tipWordsText;
    private final String tipKeyText;
    /** 0 while the cursor is elsewhere; else the time the cursor settled on the button. */
    private long tipSince;

    private PausePanelButton(final OverlayClient overlay, final Screen screen, final Component label, final String key) {
        super(0, 0, SIZE, SIZE, label);
        this.overlay = overlay;
        this.screen = screen;
        // Hidden until placeOnce() runs, so it is never drawn or clicked at the (0, 0) placeholder
        // position.
        this.visible = false; // shown by placeOnce() in beforeExtract, once screen.width/height are live
        this.tipWordsText = Texts.str("pause.button");
        this.tipWords = Texts.visual(tipWordsText);
        this.tipKeyText = key;
        this.tipKey = key == null ? null : Texts.visual(key);
    }

    /** Register the button on the pause screen, only while the pause menu shows and the overlay is online. */
    public static void attach(final OverlayClient overlay, final Screen screen) {
        if (!(screen instanceof PauseScreen pause) || !pause.showsPauseMenu() || !overlay.state().online()) {
            return;
        }
        final String key = overlay.key().keyName();
        final Component label =
                key == null ? Texts.tr("pause.button") : Texts.tr("pause.button.key", key);
        final PausePanelButton button = new PausePanelButton(overlay, screen, label, key);
        // Each attach replaces the previous reference, so the driver always reaches the button on
        // the newest pause screen.
        last = button;
        Screens.getWidgets(screen).add(button);
        ScreenEvents.beforeExtract(screen)
                .register((s, g, mouseX, mouseY, delta) -> button.placeOnce());
        ScreenEvents.afterExtract(screen)
                .register((s, g, mouseX, mouseY, delta) -> button.drawTip(g));
    }

    /** Find a free corner once: bottom-right first, else bottom-left, stacking upward. */
    private void placeOnce() {
        // The spot is picked only once, from the first frame's screen size and widgets, so the
        // button does not jump while the menu stays open.
        if (this.placed) return;
        this.placed = true;
        final List<AbstractWidget> others = Screens.getWidgets(this.screen);
        // Each entry is {x, starting y, y step direction}. For a 240-high screen the bottom spot
        // is y = 240 - 20 - 8 = 212, and stacking tries 212, 188 and 164.
        final int[][] corners = {
                {this.screen.width - SIZE - MARGIN, this.screen.height - SIZE - MARGIN, -1}, // bottom-right, stack up
                {MARGIN, this.screen.height - SIZE - MARGIN, -1}, // bottom-left, stack up
        };
        for (final int[] corner : corners) {
            for (int i = 0; i < TRIES; i++) {
                final int x = corner[0];
                final int y = corner[1] + corner[2] * i * (SIZE + 4);
                if (y < MARGIN) continue; // stacking off the top of a very short window is not a corner
                if (this.free(others, x, y)) {
                    this.setX(x);
                    this.setY(y);
                    this.visible = true;
                    return;
                }
            }
        }
        // Every corner taken: stay hidden.
    }

    /**
     * A spot is free when no other visible widget comes within 3 px of the button's square. Hidden
     * widgets and the button itself are ignored.
     */
    private boolean free(final List<AbstractWidget> others, final int x, final int y) {
        for (final AbstractWidget o : others) {
            if (o == this || !o.visible) continue;
            if (o.getX() < x + SIZE + 3 && o.getX() + o.getWidth() > x - 3
                    && o.getY() < y + SIZE + 3 && o.getY() + o.getHeight() > y - 3) {
                return false;
            }
        }
        return true;
    }

    private void open() {
        this.pressed();
        this.overlay.openPanelFrom(this.screen);
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        this.open();
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Only Selection or Confirmation keys open the panel, and only while the button is usable
        // and placed. Other keys return false so the screen still handles them.
        if (this.active && this.visible && (event.isSelection() || event.isConfirmation())) {
            this.open();
            return true;
        }
        return false;
    }

    @Override
    protected void draw(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final long now) {
        final float x = this.getX(), y = this.getY();
        // Hover shows whenever the button has the pointer or the focus.
        final float h = Math.max(this.hover.value(now), this.isFocused() ? 1f : 0f);
        Draw.frame(g, Frames.PAUSE_BUTTON, x, y, SIZE, SIZE);
        if (h > 0f) {
            Draw.pushAlpha(h);
            Draw.frame(g, Frames.PAUSE_BUTTON_HOVER, x, y, SIZE, SIZE);
            Draw.popAlpha();
        }
        if (this.isFocused()) {
            Draw.frame(g, Frames.FOCUS_PAUSE, x, y, SIZE, SIZE);
        }
        // The press animation nudges the sprite down by up to half its value to give a pressed
        // look.
        final float dy = this.press.value(now) * 0.5f;
        // Centres the 16 px sprite in the 20 px square, with a 2 px inset on every side.
        final float inset = (SIZE - SPRITE) / 2f;
        Draw.texture(g, SPRITE_TEXTURE, x + inset, y + inset + dy, SPRITE, SPRITE, 0, 0, SPRITE, SPRITE, SPRITE, SPRITE, 0xFFFFFFFF);
    }

    /** Draws the tooltip after the screen, on hover or keyboard focus, with the key binding as a keycap. */
    private void drawTip(final GuiGraphicsExtractor g) {
        final long now = now();
        // Keyboard focus shows the tip without the dwell delay.
        final boolean focusedByKeys =
                this.isFocused() && !this.isHovered() && Minecraft.getInstance().getLastInputType().isKeyboard();
        if (!this.visible || !(this.isHovered() || focusedByKeys)) {
            // Reset so that the next hover starts a fresh dwell delay.
            this.tipSince = 0;
            return;
        }
        // tipSince is set back by the delay for keyboard focus, so shown starts at 0 and the tip
        // fades in at once.
        if (this.tipSince == 0) this.tipSince = focusedByKeys ? now - TIP_DELAY_MS : now;
        final long shown = now - this.tipSince - TIP_DELAY_MS;
        if (shown < 0) return; // dwell delay
        final Font small = Fonts.small();
        final float wordsW = small.width(this.tipWordsText);
        final float keyW = this.tipKey == null ? 0 : small.width(this.tipKeyText) + 2 * KEY_PAD;
        // Example: 40 px of words and a 10 px key name give keyW = 10 + 6 = 16 and w = 5 + 40 + 4
        // + 16 + 5 = 70.
        final float w = TIP_PAD + wordsW + (this.tipKey == null ? 0 : 4f + keyW) + TIP_PAD;
        float x = this.getX() + this.getWidth() / 2f > this.screen.width / 2f
                ? this.getX() + this.getWidth() - w : this.getX(); // hang toward screen center
        // Clamps the tip to stay 2 px inside both screen edges, then snaps it to the pixel grid.
        x = Draw.snap(Math.max(2f, Math.min(this.screen.width - 2f - w, x)));
        float y = this.getY() - (TIP_GAP + TIP_H); // flips below when the button crowds the top edge
        if (y < 2) y = this.getY() + this.getHeight() + TIP_GAP;
        y = Draw.snap(y);
        Draw.stratum(g);
        // Fades in over TIP_IN_MS after the dwell delay. The ratio is capped at 1 before easing.
        Draw.pushAlpha(Ease.OUT.at(Math.min(1f, shown / (float) TIP_IN_MS)));
        Draw.frame(g, Frames.TOOLTIP, x, y, w, TIP_H);
        final float textY = Fonts.centeredY(Fonts.Face.SMALL, y + TIP_H / 2f);
        Draw.text(g, small, this.tipWords, x + TIP_PAD, textY, -791587);
        if (this.tipKey != null) {
            final float kx = x + TIP_PAD + wordsW + 4f, ky = y + (TIP_H - KEY_H) / 2f;
            Draw.frame(g, Frames.KEYCAP, kx, ky, keyW, KEY_H);
            Draw.text(g, small, this.tipKey, kx + KEY_PAD,
                    Fonts.centeredY(Fonts.Face.SMALL, ky + KEY_H / 2f) - 0.5f, -791587);
        }
        Draw.popAlpha();
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
