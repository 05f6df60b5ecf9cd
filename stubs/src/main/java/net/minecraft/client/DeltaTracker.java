// Stand-in for Minecraft's DeltaTracker: the frame timing handed to HUD layers; the project reads nothing from it.
package net.minecraft.client;

public interface DeltaTracker {
}
