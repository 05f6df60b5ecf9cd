// Stand-in for Minecraft's Tooltip: the text shown while the pointer rests on a widget.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private Tooltip() {
    }

    /**
     * The message is dropped in this stub, unlike Minecraft, whose tooltip keeps and shows it.
     */
    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}
