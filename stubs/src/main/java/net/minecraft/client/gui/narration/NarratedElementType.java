// Stand-in for Minecraft's NarratedElementType: the kinds of text a widget narrates.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    HINT,
    USAGE
}
