package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * One-tap chat replies: canned lines for the crew, and the player's location
 * message while it is offered.
 *
 * A single focus stop: Right/Left step through the visible chips (the location
 * chip included), Enter/Space sends.
 */
public final class QuickReplies extends PanelWidget {
    /** Chip height. */
    public static final int HEIGHT = 14;
    private static final String[] KEYS = {
        "chat.quick.coming", "chat.quick.five", "chat.quick.where", "chat.quick.come",
    };
    private static final int GAP = 4;

    private final Consumer<String> onSend;
    private final BooleanSupplier locationShown;
    private final Supplier<String> location;
    private final String[] labels = new String[KEYS.length];
    private final float[] widths = new float[KEYS.length];
    private final String locationLabel;

    private final Tween shown = new Tween(1.0F);

    /** Index of the selected chip; the number of fitting chips stands for the location chip. */
    private int selected;
    private boolean hidden;
    private boolean crew = true;

    public QuickReplies(Consumer<String> onSend, BooleanSupplier locationShown, Supplier<String> location) {
        super(0, 0, 100, HEIGHT, Texts.tr("chat.quick"));
        this.onSend = onSend;
        this.locationShown = locationShown;
        this.location = location;
        for (int i = 0; i < KEYS.length; i++) labels[i] = Texts.str(KEYS[i]);
        locationLabel = Texts.str("chat.quick.location");
    }

    public void setCrew(boolean value) { crew = value; }

    /** Whether the row has any chip to show. */
    public boolean hasChips() { return crew || locationShown.getAsBoolean(); }

    private boolean withLocation() { return locationShown.getAsBoolean(); }
    /**
     * The 12 covers 6 on each side of the label, which is drawn at x + 6.
     */
    private float locationWidth() { return Fonts.small().width(locationLabel) + 12; }

    /**
     * How many canned chips fit the row: a label that outgrows the room left
     * beside the location chip drops off the end. Also clamps the selection.
     */
    private int fitting() {
        if (!crew) {
            selected = 0;
            return 0;
        }

        Font f = Fonts.small();
        // The location chip's width and one gap are reserved first. With a width of 100 and a
        // location chip of 40, canned chips get 56.
        float room = getWidth() - (withLocation() ? locationWidth() + GAP : 0);
        float x = 0;
        int n = 0;
        // Widths are re-measured on every call, so at() and draw() must call this first. The first
        // label that overflows stops the loop, so shorter labels after it are dropped as well.
        for (int i = 0; i < labels.length; i++) {
            widths[i] = f.width(labels[i]) + 12;
            // The gap after a chip is only counted once another chip follows it, so the last chip
            // may reach the room's edge exactly.
            if (x + widths[i] > room) break;
            x += widths[i] + GAP;
            n++;
        }

        // When it is shown, the location chip takes index n. With no crew and no location, last is
        // -1 and the clamp leaves selected at 0.
        int last = withLocation() ? n : n - 1;
        selected = Math.max(0, Math.min(selected, last));
        return n;
    }

    /** Fades the row out or back in; a hidden row is inactive. */
    public void setHidden(boolean value, long now) {
        if (value != hidden) {
            hidden = value;
            // Only a change restarts the fade: 110 ms out, 160 ms in.
            shown.animateTo(value ? 0.0F : 1.0F, now, value ? 110 : 160, Ease.OUT);
        }

        // Activity follows every call, even when the state is unchanged.
        active = !value;
    }

    /**
     * The location chip is pinned to the right edge, apart from the canned chips.
     */
    private float locationX() { return getX() + getWidth() - locationWidth(); }

    /** The chip under the pointer — an index (the fitting count = location), or -1 for the gaps. */
    private int at(double mouseX) {
        int n = fitting();
        float x = getX();
        for (int i = 0; i < n; i++) {
            if (mouseX >= x && mouseX < x + widths[i]) return i;
            x += widths[i] + GAP;
        }

        if (withLocation() && mouseX >= locationX() && mouseX < getX() + getWidth()) return n;
        return -1;
    }

    private void press(int i, int n) {
        if (i < n) {
            pressed();
            onSend.accept(labels[i]);
            return;
        }

        // The location chip sends nothing, and gives no press feedback, while the supplier returns
        // null.
        String line = location.get();
        if (line != null) {
            pressed();
            onSend.accept(line);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        int n = fitting();
        int i = at(event.x());
        if (i >= 0) {
            selected = i;
            press(i, n);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int n = fitting();
        // last is -1 when nothing is showing, so Enter and Space fall through and return false.
        int last = withLocation() ? n : n - 1;

        if (event.isLeft() && selected > 0) {
            PanelInput.usedKeyboard();
            selected--;
            return true;
        }

        if (event.isRight() && selected < last) {
            PanelInput.usedKeyboard();
            selected++;
            return true;
        }

        if ((event.isSelection() || event.isConfirmation()) && last >= 0) {
            PanelInput.usedKeyboard();
            press(selected, n);
            return true;
        }

        return false;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        float a = shown.value(now);
        // Returning before pushAlpha keeps the push and pop paired.
        if (a <= 0.01F) return;
        Draw.pushAlpha(a);

        int n = fitting();
        Font f = Fonts.small();
        float x = getX();
        float y = getY();

        for (int i = 0; i < n; i++) {
            chip(g, labels[i], x, y, widths[i], i, mouseX, f);
            x += widths[i] + GAP;
        }

        if (withLocation()) chip(g, locationLabel, locationX(), y, locationWidth(), n, mouseX, f);
        Draw.popAlpha();
    }

    /** One chip: its frame, the focus ring when selected, and the label. */
    private void chip(GuiGraphicsExtractor g, String label, float x, float y, float w, int index, int mouseX, Font f) {
        // The isHovered check keeps a pointer outside the widget from lighting a chip.
        boolean lit = isHovered() && mouseX >= x && mouseX < x + w;
        Draw.frame(g, lit ? Frames.CHIP_HOVER : Frames.CHIP, x, y, w, HEIGHT);

        if (keyboardFocus() && index == selected) Draw.frame(g, Frames.FOCUS_14, x, y, w, HEIGHT);
        Draw.text(g, f, label, x + 6, Fonts.centeredY(Fonts.Face.SMALL, y + HEIGHT / 2.0F),
            lit ? 0xFFFBF6EC : 0xFFBDB6C3);
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) {
        int n = fitting();
        // A selection equal to the fitting count names the location chip.
        String label = selected < n ? labels[selected] : locationLabel;
        output.add(NarratedElementType.TITLE, Texts.tr("narration.quick", label));
    }
}
