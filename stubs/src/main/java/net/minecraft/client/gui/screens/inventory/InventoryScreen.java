// Stand-in for Minecraft's InventoryScreen: the player's inventory with the recipe book open beside it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;

public class InventoryScreen extends AbstractContainerScreen {
    private RecipeBookComponent<?> recipeBook;

    /**
     * Takes no player, unlike Minecraft's InventoryScreen, which is built from the player whose
     * inventory it shows.
     */
    public InventoryScreen() {
        super(Component.translatable("container.crafting"));
    }

    @Override
    protected void init() {
        recipeBook = addWidget(new RecipeBookComponent<>(font, width / 2 - 160, height / 2 - 70));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.text(font, title.getString(), width / 2 + 10, height / 2 - 78, 0xFF404040, false);
        recipeBook.extractRenderState(g, mouseX, mouseY, partialTick);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
