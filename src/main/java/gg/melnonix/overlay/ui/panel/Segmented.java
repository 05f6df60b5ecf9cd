package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.LabelFit;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A segmented control: a well split into equal slots, with a plate that springs under the selected
 * option. Each label's color blends by how much of its slot the plate covers, and an option can
 * carry a marker dot beside its label.
 */
public class Segmented extends PanelWidget {

    public static final int HEIGHT = 16;

    /** Text inset from a slot's edge. */
    private static final int LABEL_PAD = 5;
    /** Room reserved beside a label for the marker's dot. */
    private static final int MARKER_ROOM = 10;

    // The 2px well surrounds the plate, so the plate is the well shrunk by it on every side.
    private static final int INSET = 2;

    private final Component[] options;
    private final String[]    labels;
    private final int[]       labelWidths;
    private final boolean[]   markers;
    private final IntConsumer onPick;

    /** Plate offset from the control's left edge. */
    private final Spring plateX = Spring.snappy(0);

    private int     selected;
    private boolean placed;
    private boolean reducedMotion;
    private long    lastFrame;

    public Segmented(Component name, Component[] options, int selected, IntConsumer onPick) {
        super(0, 0, 100, HEIGHT, name);
        this.options = options;
        this.labels = new String[options.length];
        this.labelWidths = new int[options.length];
        this.markers = new boolean[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].getString();
            labelWidths[i] = Fonts.ui().width(labels[i]);
        }
        this.selected = selected;
        this.onPick = onPick;
    }

    public int selected() {
        return selected;
    }

    public void setReducedMotion(boolean value) {
        reducedMotion = value;
    }

    /** Show the marker dot beside an option's label, or hide it. */
    public void setMarker(int option, boolean on) {
        // The option must be a valid index, because nothing here clamps it.
        markers[option] = on;
    }

    /** Jump to an option without announcing the change. */
    public void select(int option) {
        // Out-of-range values clamp to the first or last option.
        selected = Math.max(0, Math.min(options.length - 1, option));
    }

    /** The control's width when every slot fits the widest label. */
    public int preferredWidth() {
        int widest = 0;
        for (int w : labelWidths) {
            widest = Math.max(widest, w);
        }
        // The trailing 4 is the inset on both sides. A widest label of 30 with 3 options gives 48
        // * 3 + 4 = 148.
        return (widest + 18) * options.length + 4;
    }

    private float slot() {
        return (getWidth() - 2 * INSET) / (float) options.length;
    }

    private void pick(int option) {
        // Arrow steps past either end and re-picking the current option are ignored, so onPick
        // fires only on a real change.
        if (option < 0 || option >= options.length || option == selected) {
            return;
        }
        selected = option;
        onPick.accept(option);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        // The click's x picks the slot. With width 100 and 3 options each slot is 32, so a click
        // 40px in gives (40 - 2) / 32 = 1.19, which is slot 1. Clicks on the well's border clamp
        // to the end slots.
        int option = (int) ((event.x() - getX() - INSET) / slot());
        pick(Math.max(0, Math.min(options.length - 1, option)));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isLeft()) {
            PanelInput.usedKeyboard();
            pick(selected - 1);
            return true;
        }
        if (event.isRight()) {
            PanelInput.usedKeyboard();
            pick(selected + 1);
            return true;
        }
        return false;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        float x = getX(), y = getY(), slot = slot();
        float target = INSET + selected * slot;
        // The first frame steps by zero, and longer gaps are capped at 0.05s. A 300ms stall then
        // moves the spring as if only 50ms passed, so the plate does not fling past its target.
        float dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // The first draw, and every draw under reduced motion, snaps the plate straight to its
        // slot, so it never slides in from the left edge when the control appears.
        if (placed && !reducedMotion) {
            plateX.setTarget(target);
            plateX.step(dt);
        } else {
            plateX.snap(target);
            placed = true;
        }

        Draw.frame(g, Frames.SEGMENT_WELL, x, y, getWidth(), HEIGHT);
        float px = x + plateX.value();
        Draw.frame(g, Frames.SEGMENT_PLATE, px, y + INSET, slot, HEIGHT - 2 * INSET);
        if (keyboardFocus()) {
            Draw.frame(g, Frames.FOCUS_16, x, y, getWidth(), HEIGHT);
        }

        for (int i = 0; i < options.length; i++) {
            float ox = x + INSET + i * slot;
            // How much of this slot the plate is sitting over drives the label's colors, so they
            // cross at the plate's edge rather than on and off.
            float overlap = Math.max(0, Math.min(ox + slot, px + slot) - Math.max(ox, px)) / slot;
            boolean lit = isHovered() && mouseX >= ox && mouseX < ox + slot;
            int idle = lit ? -791587 : -4344125;
            int ink = Theme.mix(idle, -15069435, overlap);
            // The width offered to the fit leaves LABEL_PAD on both sides and, with a marker, room
            // for its dot.
            LabelFit.Fit fit = LabelFit.fit(labels[i], Fonts.Face.UI, 0,
                    Math.round(slot) - LABEL_PAD * 2 - (markers[i] ? MARKER_ROOM : 0),
                    Fonts.bundled(), LabelFit.FONTS);
            LabelFit.noteForDriver(labels[i], Fonts.Face.UI, false, Draw.scale(), fit);
            // With a marker, the label shifts left so the label and dot sit together in the slot.
            float lx = ox + (slot - fit.width()) / 2 - (markers[i] ? 3.0f : 0);
            Draw.text(g, Fonts.get(fit.face()), fit.text(), lx,
                    Fonts.centeredY(fit.face(), y + HEIGHT / 2f), ink);
            if (markers[i]) {
                Draw.disc(g, 5, lx + fit.width() + MARKER_ROOM / 2f,
                        y + HEIGHT / 2f, Theme.mix(-1533396, -15069435, overlap));
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE,
                Texts.tr("narration.tab", options[selected], selected + 1, options.length));
        output.add(NarratedElementType.USAGE, Texts.tr("narration.tab.usage"));
    }
}
