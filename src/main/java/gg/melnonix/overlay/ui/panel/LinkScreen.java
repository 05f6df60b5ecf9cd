package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.state.LinkRule;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.net.URI;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The confirmation shown before a link in the overlay opens a browser. It names the link's target domain
 * and shows the URL, fitted to the card. Open leaves for the confirmed address; Cancel returns to the
 * panel. Never opens a link without the press.
 *
 * <p>Constructed only through {@link #of}, which drops a link that fails {@link LinkRule} before there is
 * anything to confirm.
 */
public final class LinkScreen extends Screen {
    /**
     * Logger name used for every message from this screen; the only message is the browser-open
     * failure in confirm().
     */
    private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay");

    /**
     * Card width in GUI units. The text inside wraps or fits to WIDTH - 2 * PAD = 212.
     */
    private static final int WIDTH = 236;
    private static final int PAD = 12;

    private final OverlayScreen panel;
    private final URI uri;
    private final String url;
    private final String domain;

    private ActionButton open;
    private ActionButton cancel;

    private List<FormattedCharSequence> body = List.of();
    /** The fitted URL, in visual order. See {@link Texts}. */
    private FormattedCharSequence address;
    private float addressW;
    private FormattedCharSequence note;
    private String title = "";

    private int cardX;
    private int cardY;
    private int cardH;
    private long openedAt;

    private LinkScreen(OverlayScreen panel, String url, URI uri) {
        super(Texts.tr("link.title"));
        this.panel = panel;
        this.url = url;
        this.uri = uri;
        // Computed once from the raw string that of() has already checked, so the named domain and
        // the opened URI come from the same input.
        this.domain = LinkRule.domain(LinkRule.host(url));
    }

    /** The panel this returns to. */
    OverlayScreen panel() {
        return panel;
    }

    /**
     * Builds a confirm screen for a link, or null when the overlay must not open it at all: a link the rule
     * rejects, or one that has no URI form.
     */
    public static LinkScreen of(OverlayScreen panel, String url) {
        // The rule runs on the raw string before any URI is built. A rejected link never produces
        // a screen, so the caller gets null and nothing to show.
        if (!LinkRule.safe(url)) {
            return null;
        }
        URI uri = LinkRule.uri(url);
        // A string that passes the rule but yields no URI is also dropped, so a constructed screen
        // always has a target to open.
        return uri == null ? null : new LinkScreen(panel, url, uri);
    }

    @Override
    protected void init() {
        net.minecraft.client.gui.Font ui = Fonts.ui();
        net.minecraft.client.gui.Font small = Fonts.small();
        title = getTitle().getString();

        // At most three lines fit in 212 units. cardH counts the actual lines, so a one-line body
        // gives a shorter card.
        body = Texts.wrap(ui, Texts.str("link.body", domain), WIDTH - PAD * 2, 3);

        // The URL is fitted 12 units narrower than the body to leave the chip 6 units of inset on
        // each side.
        String shown = Texts.fit(small, url, WIDTH - PAD * 2 - 12);
        address = Texts.visual(shown);
        // Width is measured on the logical string, before Texts.visual reorders it. The 12 goes
        // back on, so a 150-wide fitted URL gets a 162-wide chip.
        addressW = small.width(shown) + 12;
        note = Texts.visual(Texts.fit(small, Texts.str("link.browser"), WIDTH - PAD * 2));

        // Title row, body, the address chip, the note, then the button row.
        cardH = PAD + 18 + body.size() * 10 + 6 + 14 + 6 + 9 + PAD + 16 + PAD;
        // Integer division floors an odd leftover. With a two-line body cardH is 125, so a
        // 240-tall screen puts cardY at 57.
        cardX = (width - WIDTH) / 2;
        cardY = (height - cardH) / 2;

        cancel = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("link.cancel"), null, this::onClose);
        open = new ActionButton(ActionButton.Style.PRIMARY, Texts.tr("link.open"), Icon.OPEN, this::confirm);

        // Both buttons take the wider of the two preferred widths. Open sits flush with the right
        // inset and Cancel sits one width plus a 6-unit gap to its left.
        int bw = Math.max(open.preferredWidth(), cancel.preferredWidth());
        // Same bottom PAD and 16-unit row that close out the cardH sum, so the buttons always land
        // in the reserved row.
        int by = cardY + cardH - PAD - 16;
        PanelWidget.place(open, cardX + WIDTH - PAD - bw, by, bw, 16);
        PanelWidget.place(cancel, cardX + WIDTH - PAD - bw * 2 - 6, by, bw, 16);
        // Registered for input and focus only. extractRenderState draws them itself, inside the
        // rising pose.
        this.addWidget(cancel);
        this.addWidget(open);
        // Focus Cancel, so Return dismisses rather than opens the link.
        this.setInitialFocus(cancel);

        // init runs again on a resize. Keeping the first timestamp stops the fade and rise from
        // replaying.
        if (openedAt == 0) {
            // Milliseconds on the nanoTime clock, which the render methods read the same way.
            openedAt = System.nanoTime() / 1_000_000L;
        }
    }

    /** Opens the confirmed address in the system browser, then closes. */
    private void confirm() {
        try {
            // Only runtime failures are caught. The screen still closes after logging one.
            Compat.openUri(uri);
        } catch (RuntimeException e) {
            // A failure to open the browser still returns to the panel.
            LOG.warn("Could not open a link from the overlay: {}", e.toString());
        }
        // Runs whether or not the browser opened, so the panel always comes back.
        onClose();
    }

    @Override
    public void onClose() {
        // Escape reaches the panel through this same override, not an empty screen.
        Compat.setScreen(minecraft, panel);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Recorded before super, so Tab, Escape and Return all count as keyboard use.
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
        // The vanilla backdrop paints only with no world loaded. In a world, the panel drawn next
        // shows behind the dim instead.
        if (minecraft != null && minecraft.level == null) {
            super.extractBackground(g, mouseX, mouseY, partialTick);
        }
        long now = System.nanoTime() / 1_000_000L;
        panel.drawStill(g, now);
        // The dim eases in over 180 ms up to 45% black. At 90 ms it is Ease.OUT of 0.5 times that.
        float t = Ease.OUT.at(Math.min(1f, (now - openedAt) / 180f));
        Draw.fill(g, 0, 0, width, height, Theme.withAlpha(0, 0.45f * t));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime() / 1_000_000L;
        // The card's rise runs over 240 ms; its alpha runs over 160 ms.
        float t = Math.min(1f, (now - openedAt) / 240f);
        // The card starts 8 units low and settles. Reduced motion keeps the fade and drops the
        // rise.
        float rise = panel.reducedMotion() ? 0f : (1f - Ease.OUT_EXPO.at(t)) * 8f;
        Draw.pushAlpha(Ease.OUT.at(Math.min(1f, (now - openedAt) / 160f)));
        g.pose().pushMatrix();
        g.pose().translate(0f, rise);

        Draw.frame(g, Frames.DIALOG, cardX, cardY, WIDTH, cardH);

        float x = cardX + PAD;
        float y = cardY + PAD;
        Draw.icon(g, Icon.OPEN, 12, x, y + 1, -600690);
        Draw.text(g, Fonts.display(), title, x + 17, Fonts.centeredY(Fonts.Face.DISPLAY, y + 7), -264468);
        // Past the 18-unit title row that cardH reserves.
        y += 18;

        for (FormattedCharSequence line : body) {
            Draw.text(g, Fonts.ui(), line, x, Fonts.centeredY(Fonts.Face.UI, y + 5), -4344125);
            y += 10;
        }

        y += 6;
        Draw.frame(g, Frames.ADDRESS, x, y, addressW, 14);
        Draw.text(g, Fonts.small(), address, x + 6, Fonts.centeredY(Fonts.Face.SMALL, y + 7), -791587);
        // The 14-unit chip plus its 6-unit gap, matching cardH.
        y += 20;
        Draw.text(g, Fonts.small(), note, x, Fonts.centeredY(Fonts.Face.SMALL, y + 4.5f), -6581341);

        // The buttons are drawn under the translated pose, so the pointer is shifted by the same
        // rise to keep hover where the button appears. The cast truncates a fractional rise.
        cancel.extractRenderState(g, mouseX, mouseY - (int) rise, partialTick);
        open.extractRenderState(g, mouseX, mouseY - (int) rise, partialTick);

        g.pose().popMatrix();
        Draw.popAlpha();
    }

    @Override
    public Component getNarrationMessage() {
        // Narration reads the title, the domain sentence and the browser note; the URL itself is
        // not read.
        return Component.empty()
                .append(getTitle())
                .append(". ")
                .append(Texts.tr("link.body", domain))
                .append(" ")
                .append(Texts.tr("link.browser"));
    }
}
