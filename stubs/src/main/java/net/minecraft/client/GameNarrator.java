// Stand-in for Minecraft's GameNarrator: there is no speech here, so what it is asked to say goes nowhere.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    public void saySystemQueued(Component message) {
    }
}
