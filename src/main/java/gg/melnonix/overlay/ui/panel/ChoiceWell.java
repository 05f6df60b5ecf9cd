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
 * The value control for settings with a fixed set of options. Every option sits in its own cell on a shared track;
 * the selected cell carries a plate that slides to it on a spring, or snaps there when reduced motion is on.
 */
public final class ChoiceWell extends PanelWidget {
    public static final int HEIGHT = 14;

    private static final int INSET = 2;

    private final Component[] options;
    private final String[] labels;
    private final IntConsumer onPick;
    /** The plate's left edge, in pixels from the track's inner edge. */
    private final Spring plate = Spring.snappy(0);
    private LabelFit.Fit[] fitted;
    private int fittedFor = -1;
    private int selected;
    private boolean placed;
    private boolean reducedMotion;
    private long lastFrame;

    public ChoiceWell(Component name, Component[] options, int selected, IntConsumer onPick) {
        super(0, 0, 100, HEIGHT, name);
        this.options = options;
        this.labels = new String[options.length];
        for (int i = 0; i < options.length; i++) labels[i] = options[i].getString();
        this.selected = selected;
        this.onPick = onPick;
    }

    public int selected() {
        return selected;
    }

    /** Shows a choice made elsewhere without notifying the listener. */
    public void select(int option) {
        // Clamped into the valid index range, so narration and drawing can index options directly.
        this.selected = Math.max(0, Math.min(options.length - 1, option));
    }

    public void setReducedMotion(boolean value) {
        this.reducedMotion = value;
    }

    private float slot() {
        // Each cell's width after both insets; width 100 with 3 options gives 96 / 3 = 32.
        return (getWidth() - INSET * 2f) / options.length;
    }

    private void pick(int option) {
        // The listener fires only on a real change: inactive wells, out-of-range indexes and
        // re-picking the current option are ignored.
        if (!active || option < 0 || option >= options.length || option == selected) return;
        selected = option;
        onPick.accept(option);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        // Cell under the pointer; x 70 past the left edge with slot 32 gives (70 - 2) / 32 =
        // 2.125, truncated to 2. Clicks in either inset clamp to the end cells.
        int option = (int) ((event.x() - getX() - INSET) / slot());
        pick(Math.max(0, Math.min(options.length - 1, option)));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isLeft()) {
            PanelInput.usedKeyboard();
            // The ends do not wrap, yet the key is still consumed when nothing changes.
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
        float slot = slot();
        // Fold in everything the labels are fitted against — width, scale, bundled font, font generation — so they
        // re-fit only when the fit could have changed.
        int key = ((getWidth() * 32 + Draw.scale() * 2 + (Fonts.bundled() ? 1 : 0)) * 1024) + LabelFit.generation() % 1024;
        if (fittedFor != key) {
            fittedFor = key;
            fitted = new LabelFit.Fit[labels.length];
            for (int i = 0; i < labels.length; i++) {
                fitted[i] = LabelFit.fit(labels[i], Fonts.Face.SMALL, 0,
                    Math.max(8, Math.round(slot) - 6), Fonts.bundled(), LabelFit.FONTS);
                LabelFit.noteForDriver(labels[i], Fonts.Face.SMALL, false, Draw.scale(), fitted[i]);
            }
        }

        float x = getX();
        float y = getY();
        float target = selected * slot;
        // Frame time in seconds, capped at 0.05 so a long gap between draws cannot fling the
        // spring; the first draw steps by zero.
        float dt = lastFrame == 0 ? 0f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // The first draw snaps so the plate starts under the selected cell instead of sliding in
        // from the left edge. Later changes from select() slide.
        if (!placed || reducedMotion) {
            plate.snap(target);
            placed = true;
        } else {
            plate.setTarget(target);
            plate.step(dt);
        }

        Draw.frame(g, Frames.CHIP, x, y, getWidth(), HEIGHT);
        float px = x + INSET + plate.value();
        Draw.frame(g, Frames.CHIP_SELECTED, px, y, slot, HEIGHT);
        if (keyboardFocus()) Draw.frame(g, Frames.FOCUS_14, x, y, getWidth(), HEIGHT);

        float mid = y + HEIGHT / 2f;
        for (int i = 0; i < labels.length; i++) {
            float ox = x + INSET + i * slot;
            // Measure how much of THIS cell the plate is behind right now: the label re-inks continuously from the
            // unselected ink to the selected one as the plate slides over it, rather than flipping when it's reached.
            float overlap = Math.max(0, Math.min(ox + slot, px + slot) - Math.max(ox, px)) / slot;
            boolean over = isHovered() && active && mouseX >= ox && mouseX < ox + slot;
            int ink = Theme.mix(over ? -791587 : -4344125, -264468, overlap);
            LabelFit.Fit fit = fitted[i];
            Draw.text(g, Fonts.get(fit.face()), fit.text(), ox + (slot - fit.width()) / 2f, Fonts.centeredY(fit.face(), mid), ink);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Texts.tr("narration.setting", getMessage(), options[selected]));
        output.add(NarratedElementType.USAGE, Texts.tr("narration.tab.usage"));
    }
}
