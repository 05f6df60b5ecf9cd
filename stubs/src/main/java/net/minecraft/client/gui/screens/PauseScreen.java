// Stand-in for Minecraft's PauseScreen: the game menu with Back to Game and the LAN share button (labelled by the key
// menu.multiplayerOptions.button); the stand-in has no LAN screen behind it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    @Override
    protected void init() {
        // Minecraft also adds Options and Save and Quit; this stub adds just two buttons.
        if (!showPauseMenu) return;
        int x = width / 2 - 102;
        int y = height / 4 + 8;
        addRenderableWidget(new Button(x, y, 204, 20, Component.translatable("menu.returnToGame"),
            b -> minecraft.gui.setScreen(null)));
        addRenderableWidget(new Button(x, y + 24, 204, 20, Component.translatable("menu.multiplayerOptions.button"),
            b -> { }));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (showPauseMenu) drawCenteredTitle(g, 40);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
