// Stand-in for Minecraft's DebugScreenOverlay: the debug screen (F3) is never shown here.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    public boolean showDebugScreen() {
        return false;
    }
}
