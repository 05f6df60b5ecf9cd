/*
 * Shows a confirmation card over a panel that is drawn still beneath it, then hands control back
 * to that panel. `init` wraps the title, body and note to the card width, sizes the card from
 * their line counts, and places cancel and action buttons at its bottom right. Both buttons switch
 * back to the panel, and only the action then runs the callback. The background draws the frozen
 * panel and a fading wash. The card fades in and rises into place from shared timing that starts
 * at `openedAt`.
 */
package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A confirmation card drawn centered over the panel, which stays visible beneath a dimming wash.
 *
 * <p>Cancel and the action both return to the panel.</p>
 */
public final class ConfirmScreen extends Screen {
    private static final int WIDTH = 236;
    private static final int PAD = 12;

    /** One decision: what is being asked, and the verb that performs it. */
    public record Question(Component title, String body, String note, Component action, Icon icon, boolean destructive) {
    }

    private final OverlayScreen panel;
    private final Question question;
    private final Runnable onConfirm;

    private ActionButton confirm;
    private ActionButton cancel;

    private List<FormattedCharSequence> body = List.of();
    private List<FormattedCharSequence> note = List.of();
    private String title = "";
    private int cardX;
    private int cardY;
    private int cardH;
    private long openedAt;

    public ConfirmScreen(OverlayScreen panel, Question question, Runnable onConfirm) {
        super(question.title());
        this.panel = panel;
        this.question = question;
        this.onConfirm = onConfirm;
    }

    OverlayScreen panel() {
        return panel;
    }

    @Override
    protected void init() {
        int textW = WIDTH - PAD * 2;
        // The 17 px taken off when an icon is present matches the `tx += 17` shift in the render
        // pass, so the fitted title never runs into the card's edge.
        title = Texts.fit(Fonts.display(), getTitle().getString(),
            textW - (question.icon() == null ? 0 : 17));
        body = question.body() == null ? List.of()
            : Texts.wrap(Fonts.ui(), question.body(), textW, 4);
        note = question.note() == null ? List.of()
            : Texts.wrap(Fonts.small(), question.note(), textW, 2);

        // Example: a two-line body with no note gives 12 + 14 + 4 + 20 = 50, and adding 12 + 16 +
        // 12 for the button row makes the card 90 px tall.
        int h = PAD + 14 + (body.isEmpty() ? 0 : 4 + body.size() * 10)
            + (note.isEmpty() ? 0 : 4 + note.size() * 9);
        h += PAD + 16 + PAD;
        cardH = h;
        cardX = (width - WIDTH) / 2;
        cardY = (height - cardH) / 2;

        // Both buttons are rebuilt on every `init`, replacing the ones made by any earlier call.
        cancel = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("join.cancel"), null, this::onClose);
        confirm = new ActionButton(question.destructive() ? ActionButton.Style.DANGER : ActionButton.Style.PRIMARY,
            question.action(), null, this::confirm);
        // Both buttons take the wider of their preferred widths. Cancel sits one button width plus
        // a 6 px gap to the left of the action.
        int bw = Math.max(confirm.preferredWidth(), cancel.preferredWidth());
        int by = cardY + h - PAD - 16;
        PanelWidget.place(confirm, cardX + WIDTH - PAD - bw, by, bw, 16);
        PanelWidget.place(cancel, cardX + WIDTH - PAD - 2 * bw - 6, by, bw, 16);
        addWidget(cancel);
        addWidget(confirm);
        // For destructive questions, focus starts on cancel rather than on the action.
        setInitialFocus(question.destructive() ? cancel : confirm);
        // `openedAt` is set only while it is zero, so a later `init` call does not restart the
        // fade and rise.
        if (openedAt == 0) openedAt = System.nanoTime() / 1_000_000L;
    }

    public void confirm() {
        // The panel becomes the current screen before the callback runs, so any screen the
        // callback sets replaces the panel rather than this card.
        Compat.setScreen(minecraft, panel);
        onConfirm.run();
    }

    @Override
    public void onClose() {
        Compat.setScreen(minecraft, panel);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        PanelInput.usedKeyboard();
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return panel.isPauseScreen();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The vanilla background is drawn only when no world is loaded.
        if (minecraft != null && minecraft.level == null) super.extractBackground(g, mouseX, mouseY, partialTick);
        long now = System.nanoTime() / 1_000_000L;
        panel.drawStill(g, now);
        // The wash eases in over 180 ms to 45% black.
        float t = Ease.OUT.at(Math.min(1f, (now - openedAt) / 180f));
        Draw.fill(g, 0, 0, width, height, Theme.withAlpha(0x000000, 0.45f * t));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime() / 1_000_000L;
        float t = Math.min(1f, (now - openedAt) / 240f);
        // The card starts 8 px low and eases up over 240 ms. With reduced motion it stays in
        // place, though it still fades in.
        float rise = panel.reducedMotion() ? 0f : (1f - Ease.OUT_EXPO.at(t)) * 8f;
        Draw.pushAlpha(Ease.OUT.at(Math.min(1f, (now - openedAt) / 160f)));
        g.pose().pushMatrix();
        g.pose().translate(0, rise);

        Draw.frame(g, Frames.DIALOG, cardX, cardY, WIDTH, cardH);
        float x = cardX + PAD;
        float y = cardY + PAD;
        float tx = x;
        if (question.icon() != null) {
            Draw.icon(g, question.icon(), 12, x, y + 1, question.destructive() ? -621713 : -600690);
            tx += 17;
        }
        Draw.text(g, Fonts.display(), title, tx, Fonts.centeredY(Fonts.Face.DISPLAY, y + 7), -264468);
        y += 14;
        if (!body.isEmpty()) {
            y += 4;
            for (FormattedCharSequence line : body) {
                Draw.text(g, Fonts.ui(), line, x, Fonts.centeredY(Fonts.Face.UI, y + 5), -4344125);
                y += 10;
            }
        }
        if (!note.isEmpty()) {
            y += 4;
            for (FormattedCharSequence line : note) {
                Draw.text(g, Fonts.small(), line, x, Fonts.centeredY(Fonts.Face.SMALL, y + 4.5f), -6581341);
                y += 9;
            }
        }

        // The mouse is shifted by the same rise as the drawing, so hover matches where the buttons
        // appear. The int cast drops the fractional part.
        cancel.extractRenderState(g, mouseX, mouseY - (int) rise, partialTick);
        confirm.extractRenderState(g, mouseX, mouseY - (int) rise, partialTick);
        g.pose().popMatrix();
        Draw.popAlpha();
    }

    @Override
    public Component getNarrationMessage() {
        Component out = Component.empty().append(getTitle());
        // The spoken text is the title alone, or the title and body joined by ". " when a body
        // exists.
        if (question.body() != null) out = Component.empty().append(out).append(". ").append(question.body());
        return out;
    }
}
