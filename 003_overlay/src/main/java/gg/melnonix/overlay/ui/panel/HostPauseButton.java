package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.OverlayClient;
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

/**
 * The hosting affordances the overlay adds to the pause screen.
 *
 * <p>While hosting, the vanilla "Open to LAN" button is disabled. This adds one
 * button that opens the world-sharing screen.</p>
 */
public final class HostPauseButton {

    private static final int MARGIN = 8;

    private HostPauseButton() {}

    /**
     * Adds the invite button in the top right corner, or the top left one when
     * the right corner is already taken.
     */
    public static void attach(OverlayClient overlay, PauseScreen screen) {
        HostController host = overlay.host();
        // Outside a world the pause screen is left unchanged.
        if (!host.inWorld()) {
            return;
        }

        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        if (host.hosting() && "menu.shareToLan" != null) {
            for (AbstractWidget widget : widgets) {
                if (widget instanceof Button button
                        && button.getMessage().getContents() instanceof TranslatableContents text
                        && "menu.shareToLan".equals(text.getKey())) {
                    // Only a button whose message carries the shareToLan translation key is
                    // matched.
                    button.active = false;
                    button.setTooltip(Tooltip.create(Texts.tr("host.lan_off")));
                }
            }
        }

        if (!host.canInvite() && !host.hosting()) {
            return;
        }

        ActionButton button = new ActionButton(ActionButton.Style.SECONDARY,
                Texts.tr("host.invite_friends"), Icon.USER_PLUS, () -> overlay.openWorldSharing(screen));

        int width = button.preferredWidth();
        int height = 16;
        // Top right: a 320-wide screen and a 90-wide button give x = 320 - 90 - 8 = 222.
        int x = screen.width - width - MARGIN;
        int y = MARGIN;
        if (taken(widgets, x, y, width, height)) {
            // The top-left spot is not checked again and may overlap.
            x = MARGIN;
        }
        PanelWidget.place(button, x, y, width, height);

        // The button is still added but disabled, so the tooltip can say why.
        if (host.launcherAway()) {
            button.active = false;
            button.setTooltip(Tooltip.create(Texts.tr("host.launcher_needed")));
        }
        widgets.add(button);
    }

    /** Whether any visible widget already occupies the rectangle. */
    private static boolean taken(List<AbstractWidget> widgets, int x, int y, int width, int height) {
        for (AbstractWidget widget : widgets) {
            // Hidden widgets never block a spot. The rectangle is widened by 2 pixels on each
            // side, so a widget closer than that also counts as taken.
            if (widget.visible
                    && widget.getX() < x + width + 2
                    && widget.getX() + widget.getWidth() > x - 2
                    && widget.getY() < y + height + 2
                    && widget.getY() + widget.getHeight() > y - 2) {
                return true;
            }
        }
        return false;
    }
}
