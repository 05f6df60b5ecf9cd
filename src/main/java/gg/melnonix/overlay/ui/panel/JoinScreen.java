package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The in-game confirmation shown before the overlay connects to a server. "Connect" hands the target to
 * the overlay client; "Cancel" returns to the panel.
 *
 * <p>For a streamer the server address is not shown.
 */
public final class JoinScreen extends Screen {
    private static final int WIDTH = 236;
    private static final int PAD = 12;

    /** A server a friend has announced they are playing on. */
    public record Target(String friendId, String name, String host, boolean projects) {}

    private final OverlayScreen panel;
    private final Target target;

    private ActionButton connect;
    private ActionButton cancel;

    private List<FormattedCharSequence> body = List.of();
    private String title = "";
    /** The note shown when a singleplayer world is open, else null. */
    private String saved;

    private int cardX;
    private int cardY;
    private int cardH;

    /** Millis, stamped at the first init. The dialog fades and rises in from here. */
    private long openedAt;
    private boolean showHost;

    /** @param panel the panel to return to. @param target the server to connect to. */
    public JoinScreen(OverlayScreen panel, Target target) {
        // A projects target gets its own title key; the title is fixed at construction.
        super(Texts.tr(target.projects() ? "join.title.projects" : "join.title.server"));
        this.panel = panel;
        this.target = target;
    }

    /** The panel this returns to. */
    OverlayScreen panel() {
        return panel;
    }

    // -- Lifecycle ------------------------------------------------------------

    @Override
    protected void init() {
        net.minecraft.client.gui.Font ui = Fonts.ui();
        title = getTitle().getString();

        String text = Texts.str("join.body", target.name());
        // Wrapped to the card's inner width: 236 − 2 × 12 = 212.
        body = Texts.wrap(ui, text, WIDTH - PAD * 2, 4);

        saved = minecraft.hasSingleplayerServer() ? Texts.str("join.saved") : null;

        // Card height: title row and body, the optional address and note, then the button row.
        int h = PAD + 18 + body.size() * 10;
        // A streamer's dialog carries no address line.
        OverlayClient client = OverlayClient.get();
        // A projects target never shows the address. With no client, the address is shown.
        showHost = !target.projects() && (client == null || !client.state().streamer());
        if (showHost) {
            h += 20;
        }
        if (saved != null) {
            h += 13;
        }
        h += PAD + 16 + PAD;
        cardH = h;
        // Centred with integer division, so an odd gap leaves the extra pixel below or to the
        // right.
        cardX = (width - WIDTH) / 2;
        cardY = (height - cardH) / 2;

        cancel = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("join.cancel"), null, this::onClose);
        connect = new ActionButton(ActionButton.Style.PRIMARY, Texts.tr("join.connect"), Icon.JOIN, this::confirm);

        // Both the same width, right-aligned; the slack between them is what reads as two buttons rather
        // than one long strip.
        int bw = Math.max(connect.preferredWidth(), cancel.preferredWidth());
        int by = cardY + cardH - PAD - 16;
        // Example: bw = 60 puts Connect at cardX + 164 and Cancel at cardX + 98, leaving a 6px
        // gap.
        PanelWidget.place(connect, cardX + WIDTH - PAD - bw, by, bw, 16);
        PanelWidget.place(cancel, cardX + WIDTH - PAD - bw * 2 - 6, by, bw, 16);
        // Registered for input only. Both buttons are drawn in extractRenderState, inside the
        // card's translated pose, so they rise with it.
        this.addWidget(cancel);
        this.addWidget(connect);
        this.setInitialFocus(connect);

        // init runs again on every resize; keeping the first stamp stops the open animation from
        // replaying.
        if (openedAt == 0) {
            openedAt = System.nanoTime() / 1_000_000L;
        }
    }

    /** Hands the server to the overlay client to connect. */
    private void confirm() {
        OverlayClient client = OverlayClient.get();
        // With no client, Connect does nothing and the dialog stays open.
        if (client != null) {
            client.connect(target);
        }
    }

    @Override
    public void onClose() {
        Compat.setScreen(minecraft, panel);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Any key switches to keyboard mode so the focus ring shows on the dialog's buttons.
        PanelInput.usedKeyboard();
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // -- Render ---------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // With no world loaded there is nothing behind the panel, so the standard background goes
        // down first.
        if (minecraft != null && minecraft.level == null) {
            super.extractBackground(g, mouseX, mouseY, partialTick);
        }
        long now = System.nanoTime() / 1_000_000L;
        // The panel stays visible underneath, drawn still, under a fading dim.
        panel.drawStill(g, now);
        // The dim reaches 0.45 alpha after 180 ms and then holds.
        float t = Ease.OUT.at(Math.min(1f, (now - openedAt) / 180f));
        Draw.fill(g, 0, 0, width, height, Theme.withAlpha(0, 0.45f * t));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime() / 1_000_000L;
        // The three timings differ: the card rises over 240 ms, fades in over 160 ms, and the dim
        // lasts 180 ms.
        float t = Math.min(1f, (now - openedAt) / 240f);
        float eased = Ease.OUT_EXPO.at(t);
        // The card starts 8px low. Reduced motion drops the rise but keeps the fade.
        float rise = panel.reducedMotion() ? 0f : (1f - eased) * 8f;
        Draw.pushAlpha(Ease.OUT.at(Math.min(1f, (now - openedAt) / 160f)));
        g.pose().pushMatrix();
        g.pose().translate(0f, rise);

        Draw.frame(g, Frames.DIALOG, cardX, cardY, WIDTH, cardH);

        float x = cardX + PAD;
        float y = cardY + PAD;
        Draw.icon(g, Icon.JOIN, 12, x, y + 1, -600690);
        Draw.text(g, Fonts.display(), title, x + 17, Fonts.centeredY(Fonts.Face.DISPLAY, y + 7), -264468);
        y += 18;

        for (FormattedCharSequence line : body) {
            Draw.text(g, Fonts.ui(), line, x, Fonts.centeredY(Fonts.Face.UI, y + 5), -4344125);
            y += 10;
        }

        if (showHost) {
            y += 6;
            // The address, framed like the link address chip so it reads as a thing to verify.
            Font display = Fonts.display();
            // 12px is kept for the chip's 6px padding on each side.
            String host = Texts.fit(display, target.host(), WIDTH - PAD * 2 - 12);
            float hw = display.width(host) + 12;
            Draw.frame(g, Frames.ADDRESS, x, y, hw, 14);
            Draw.text(g, display, host, x + 6, Fonts.centeredY(Fonts.Face.DISPLAY, y + 7), -334413);
            y += 14;
        }

        if (saved != null) {
            y += 4;
            Draw.text(g, Fonts.small(), saved, x, Fonts.centeredY(Fonts.Face.SMALL, y + 4.5f), -6581341);
        }

        // Cancel sits to the left of Connect: the safe option left, the affirmative right.
        cancel.extractRenderState(g, mouseX, mouseY - (int) rise, partialTick);
        connect.extractRenderState(g, mouseX, mouseY - (int) rise, partialTick);

        g.pose().popMatrix();
        Draw.popAlpha();
    }

    @Override
    public Component getNarrationMessage() {
        // Narration reads the title, then the body, keeping the screen reader in step with what is
        // shown.
        return Component.empty()
                .append(getTitle())
                .append(". ")
                .append(Texts.tr("join.body", target.name()));
    }
}
