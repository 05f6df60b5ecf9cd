// Stand-in for Minecraft's DialogScreen: a server dialog with a title, one labelled text input and a Done button.
package net.minecraft.client.gui.screens.dialog;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DialogScreen extends Screen {
    private final Screen previousScreen;
    private final Component label;
    private EditBox input;

    public DialogScreen(Screen previousScreen, Component title, Component label) {
        super(title);
        this.previousScreen = previousScreen;
        this.label = label;
    }

    @Override
    protected void init() {
        input = addRenderableWidget(new EditBox(font, width / 2 - 100, height / 2 - 10, 200, 20, label));
        addRenderableWidget(new Button(width / 2 - 100, height / 2 + 20, 200, 20, Component.translatable("gui.done"),
            b -> onClose()));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(previousScreen);
    }

    /**
     * Never pauses in this stub, whereas Minecraft's DialogScreen pauses or not as the dialog's
     * own pause setting says.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        drawCenteredTitle(g, 20);
        g.text(font, label.getString(), input.getX(), input.getY() - 12, 0xFFA0A0A0, true);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
