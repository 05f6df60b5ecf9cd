/*
 * A header chip that runs onPress on a mouse click, or on a selection or confirmation key while it
 * is active and visible. show() stores a presence string and a translated narration hint. draw
 * reads that string to choose the dot at the chip's left, and narration reads the hint. Hover
 * fades in a chip frame and requests a pointing-hand cursor, and keyboard focus adds a ring.
 */
package gg.melnonix.overlay.ui.panel;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import gg.melnonix.overlay.state.Presence;
import gg.melnonix.overlay.ui.PresenceDot;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The status chip in the header: pressing it runs its action, and a dot at its left shows the
 * current presence.
 */
public final class StatusButton extends PanelWidget {

    public static final int HEIGHT = 14;

    public static final int DOT_ROOM = 9;

    private final Runnable onPress;

    /**
     * Compared only against "dnd" and "invisible" in draw; any other value, this default included,
     * gets the playing dot.
     */
    private String    presence = "online";
    /**
     * Empty until show is first called, so before that the narration hint says nothing.
     */
    private Component spoken   = Component.empty();

    public StatusButton(Runnable onPress) {
        super(0, 0, 40, HEIGHT, Texts.tr("status.title"));
        this.onPress = onPress;
    }

    /** Update the shown presence and its spoken description. */
    public void show(String status, String words) {
        // The status is kept as given with no check, because draw falls back for unknown values.
        presence = status;
        // The words are wrapped into a translated sentence rather than stored raw.
        spoken = Texts.tr("status.narration", words);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        pressed();
        onPress.run();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key path checks active and visible itself and returns false to leave the key
        // unhandled.
        if (!active || !visible || (!event.isSelection() && !event.isConfirmation())) {
            return false;
        }
        PanelInput.usedKeyboard();
        pressed();
        onPress.run();
        return true;
    }

    /** Horizontal center of the presence dot. */
    public float dotX() {
        // A 3px inset plus 2.5 puts the center 5.5px in, so a chip at x = 100 has its dot centered
        // at 105.5.
        return getX() + 3 + 2.5f;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        float h = hover.value(now);
        float x = getX(), y = getY();

        if (h > 0) {
            Draw.pushAlpha(h);
            Draw.frame(g, Frames.CHIP_HOVER, x, y, getWidth(), HEIGHT);
            Draw.popAlpha();
        }
        // Requested on every frame while hovered, so the cursor reverts once the pointer leaves.
        if (isHovered()) {
            g.requestCursor(CursorTypes.POINTING_HAND);
        }
        if (keyboardFocus()) {
            Draw.frame(g, Frames.FOCUS_14, x, y, getWidth(), HEIGHT);
        }

        float cx = dotX(), cy = y + HEIGHT / 2f;
        switch (presence) {
            case "dnd"       -> PresenceDot.dot(g, Presence.DND, cx, cy);
            case "invisible" -> Draw.disc(g, 5, cx, cy, -8555130);
            default          -> PresenceDot.dot(g, Presence.PLAYING, cx, cy);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // The title is the message set in the constructor; the hint is the latest description from
        // show.
        output.add(NarratedElementType.TITLE, getMessage());
        output.add(NarratedElementType.HINT, spoken);
    }
}
