// Stand-in for Mojang's Window: a fixed GUI size and scale, and the keys the stand-in game holds down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    /** GLFW codes of the keys held down now; the stand-in game adds a key while it presses it. */
    public final Set<Integer> held = new HashSet<>();
    private final int guiScaledWidth;
    private final int guiScaledHeight;
    private final int guiScale;

    public Window(int guiScaledWidth, int guiScaledHeight, int guiScale) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
        this.guiScale = guiScale;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
