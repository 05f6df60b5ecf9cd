// Stand-in for Minecraft's ChatComponent: only the ways chat can be opened.
package net.minecraft.client.gui.components;

public class ChatComponent {
    public enum ChatMethod {
        MESSAGE
    }
}
