// Stand-in for Minecraft's LevelLoadingScreen: shown while a world loads; the stand-in game loads at once.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.translatable("connect.joining"));
    }
}
