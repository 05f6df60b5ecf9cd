// Stand-in for Minecraft's SelectWorldScreen: the world list (no worlds are listed here), with a Back button.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        // Back is the only widget here; Minecraft's screen also has a search box and Play, Create
        // New World, Edit and Delete buttons.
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
