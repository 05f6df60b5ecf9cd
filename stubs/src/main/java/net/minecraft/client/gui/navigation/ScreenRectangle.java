// Stand-in for Minecraft's ScreenRectangle: an area of the screen in GUI pixels, by its top and height.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int top, int height) {
    public static ScreenRectangle empty() {
        return new ScreenRectangle(0, 0);
    }

    public int bottom() {
        return top + height;
    }
}
