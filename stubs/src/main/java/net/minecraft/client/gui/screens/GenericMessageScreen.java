// Stand-in for Minecraft's GenericMessageScreen: a screen with one line, such as "Saving world".
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component title) {
        super(title);
    }
}
