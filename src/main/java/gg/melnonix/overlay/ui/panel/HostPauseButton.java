/*
 * Extends the pause menu while the player is in a world. While hosting, any button whose
 * translation key matches the vanilla share key is disabled and given a tooltip. Then, if inviting
 * is possible or hosting is active, an invite-friends button is added in the top-right corner,
 * moved to the left edge when a visible widget already sits there. It is disabled with a tooltip
 * while the launcher is away.
 */
package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.compat.HostCompat;
import gg.melnonix.overlay.host.HostController;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.contents.TranslatableContents;

/** The pause-menu entry. While hosting, the vanilla LAN share button is disabled with a tooltip. */
public final class HostPauseButton {
    private static final int MARGIN = 8;

    private HostPauseButton() {}

    /**
     * Returns early outside a world; a null share key skips the disabling step but still allows
     * the invite button.
     */
    public static void attach(OverlayClient overlay, PauseScreen screen) {
        HostController host = overlay.host();
        if (!host.inWorld()) return;
        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        if (host.hosting() && HostCompat.VANILLA_SHARE_KEY != null) {
            for (AbstractWidget w : widgets) {
                // Matched by translation key, not by displayed text, so the check holds in every
                // language.
                if (w instanceof Button b
                        && b.getMessage().getContents() instanceof TranslatableContents t
                        && HostCompat.VANILLA_SHARE_KEY.equals(t.getKey())) {
                    b.active = false;
                    b.setTooltip(Tooltip.create(Texts.tr("host.lan_off")));
                }
            }
        }
        if (!host.canInvite() && !host.hosting()) return;
        ActionButton button = new ActionButton(ActionButton.Style.SECONDARY, Texts.tr("host.invite_friends"),
                Icon.USER_PLUS, () -> overlay.openWorldSharing(screen));
        int w = button.preferredWidth(), h = 16;
        int x = screen.width - w - MARGIN, y = MARGIN;
        if (taken(widgets, x, y, w, h)) x = MARGIN; // top right is taken, use the left edge
        PanelWidget.place(button, x, y, w, h);
        if (host.launcherAway()) {
            button.active = false;
            button.setTooltip(Tooltip.create(Texts.tr("host.launcher_needed")));
        }
        // Added to the screen's own widget list, so it is drawn and clicked with the rest of the
        // menu.
        widgets.add(button);
    }

    /**
     * Overlap test with a 2 px margin: for a button from x 300 to 360, a visible widget ending at
     * 299 or starting at 361 still counts as taking the spot.
     */
    private static boolean taken(List<AbstractWidget> widgets, int x, int y, int w, int h) {
        for (AbstractWidget o : widgets) {
            if (o.visible
                    && o.getX() < x + w + 2 && o.getX() + o.getWidth() > x - 2
                    && o.getY() < y + h + 2 && o.getY() + o.getHeight() > y - 2) return true;
        }
        return false;
    }
}
