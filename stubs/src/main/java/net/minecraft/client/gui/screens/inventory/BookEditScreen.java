// Stand-in for Minecraft's BookEditScreen: the book editor (only its type is used here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookEditScreen extends Screen {
    public BookEditScreen(Component title) {
        super(title);
    }
}
