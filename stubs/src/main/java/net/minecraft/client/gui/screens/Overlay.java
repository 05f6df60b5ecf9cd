// Stand-in for Minecraft's Overlay: a loading overlay drawn over everything (none is ever shown here).
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
