// Stand-in for Minecraft's MouseHandler: where the mouse is, in GUI coordinates (the stand-in
// game moves it with its click and scroll commands).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

public class MouseHandler {
    private double x;
    private double y;

    /** The stand-in game's way to move the mouse. */
    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getScaledXPos(Window window) {
        return x;
    }

    public double getScaledYPos(Window window) {
        return y;
    }
}
