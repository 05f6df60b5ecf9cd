// Stand-in for Minecraft's AbstractSignEditScreen: the sign editor (only its type is used here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractSignEditScreen extends Screen {
    protected AbstractSignEditScreen(Component title) {
        super(title);
    }
}
