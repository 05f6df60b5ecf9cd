// Stand-in for Minecraft's TitleScreen: Singleplayer and Multiplayer buttons; Escape does not close it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        // Only these two buttons exist in this stub; the game's title screen also offers Realms,
        // Options and Quit Game, among others.
        addRenderableWidget(new Button(x, y, 200, 20, Component.translatable("menu.singleplayer"),
            b -> minecraft.gui.setScreen(new SelectWorldScreen(this))));
        addRenderableWidget(new Button(x, y + 24, 200, 20, Component.translatable("menu.multiplayer"),
            b -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this))));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        drawCenteredTitle(g, height / 4);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
