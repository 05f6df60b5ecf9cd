// Stand-in for Minecraft's RecipeBookComponent: the recipe book beside a container, here just its search box.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class RecipeBookComponent<T> implements GuiEventListener {
    private final EditBox searchBox;
    private boolean visible = true;

    public RecipeBookComponent(Font font, int x, int y) {
        searchBox = new EditBox(font, x, y, 80, 14, Component.translatable("itemGroup.search"));
        searchBox.setMaxLength(50);
        searchBox.setHint(Component.translatable("gui.recipebook.search_hint"));
    }

    /**
     * Always true in this stub, as nothing sets visible to false; Minecraft's recipe book is
     * visible only while it is open in the player's recipe book settings.
     */
    public boolean isVisible() {
        return visible;
    }

    /** A click on the search box focuses it; a click elsewhere unfocuses it. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!visible) return false;
        boolean onBox = searchBox.mouseClicked(event, doubleClick);
        searchBox.setFocused(onBox);
        return onBox;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return visible && searchBox.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return visible && searchBox.charTyped(event);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && searchBox.isMouseOver(mouseX, mouseY);
    }

    @Override
    public void setFocused(boolean focused) {
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (visible) searchBox.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
