// Stand-in for Minecraft's KeyboardHandler: setting the clipboard prints what was copied.
package net.minecraft.client;

public class KeyboardHandler {
    public void setClipboard(String text) {
        System.out.println("clipboard: " + text);
    }
}
