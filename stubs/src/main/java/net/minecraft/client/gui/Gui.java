// Stand-in for Minecraft's Gui (26.2 holds the open screen here): opens, closes and initialises screens.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /**
     * Closes the open screen ({@code removed}) and opens the new one ({@code added}, then {@code init} at the window's GUI
     * size). With no world, no screen means the title screen.
     */
    public void setScreen(Screen next) {
        if (next == null && minecraft.level == null) next = new TitleScreen();
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void openChatScreen(ChatComponent.ChatMethod method) {
        setScreen(new ChatScreen(""));
    }

    /** No loading overlay is ever shown here. */
    public Overlay overlay() {
        return null;
    }

    public static class Hud {
        public boolean isHidden() {
            return false;
        }
    }
}
