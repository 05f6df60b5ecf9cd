// Stand-in for Minecraft's JoinMultiplayerScreen: the server list (no servers are listed here), with a Back button.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.translatable("multiplayer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        // Back is the only widget here; Minecraft's screen also has Join Server, Direct
        // Connection, Add Server and Refresh buttons.
        addRenderableWidget(new Button(width / 2 - 100, height - 28, 200, 20, Component.translatable("gui.back"),
            b -> onClose()));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        drawCenteredTitle(g, 20);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
