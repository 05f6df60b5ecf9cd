// Stand-in for Minecraft's MouseButtonInfo: a GLFW mouse button (0 = left) and the modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
