// Stand-in for Minecraft's KeyBindsScreen: the controls screen, a button a key mapping ("name: key") and a Done button.
// Clicking a mapping's button and then pressing a key binds it to that key (Escape unbinds it) through Options.setKey.
package net.minecraft.client.gui.screens.options.controls;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;
    /** The mapping waiting for its new key. */
    private KeyMapping selected;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        int y = 40;
        for (KeyMapping mapping : KeyMapping.all()) {
            Component label = mapping == selected ? Component.literal("> " + mapping.getName() + " <")
                : Component.translatable(mapping.getName()).append(": ").append(mapping.getTranslatedKeyMessage());
            addRenderableWidget(new Button(width / 2 - 100, y, 200, 20, label, b -> {
                selected = mapping;
                rebuildWidgets();
            }));
            y += 24;
        }
        // Done is the only button besides the mappings; Minecraft's controls list also has a Reset
        // Keys button.
        addRenderableWidget(new Button(width / 2 - 100, height - 28, 200, 20, Component.translatable("gui.done"),
            b -> onClose()));
    }

    /**
     * Only keys bind here: a mouse click while a mapping waits goes to the buttons, whereas
     * Minecraft's KeyBindsScreen binds that mouse button to the mapping.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (selected == null) return super.keyPressed(event);
        options.setKey(selected, event.isEscape() ? InputConstants.Type.KEYSYM.getOrCreate(-1)
            : InputConstants.Type.KEYSYM.getOrCreate(event.key()));
        selected = null;
        KeyMapping.resetMapping();
        rebuildWidgets();
        return true;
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
