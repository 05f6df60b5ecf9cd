/*
 * Builds a localised chat line with the player's block coordinates, adding the dimension name only
 * for the nether and the end.
 */
package gg.melnonix.overlay.chat;

import gg.melnonix.overlay.ui.Texts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class MyLocation {

    private MyLocation() {
    }

    /**
     * Checks the same conditions under which now returns null, including when the client shows
     * only reduced info.
     */
    public static boolean available() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.level != null && !mc.showOnlyReducedInfo();
    }

    public static String now() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.showOnlyReducedInfo()) {
            return null;
        }
        BlockPos at = player.blockPosition();
        return text(at.getX(), at.getY(), at.getZ(), dimension(mc.level.dimension()));
    }

    /**
     * Returns null for the overworld and any other dimension, and text then adds no dimension
     * part.
     */
    static String dimension(ResourceKey<Level> key) {
        if (Level.NETHER.equals(key)) {
            return "nether";
        }
        if (Level.END.equals(key)) {
            return "end";
        }
        return null;
    }

    /**
     * A non-null dimension becomes a key suffix, so "nether" reads the text under
     * "chat.location.nether".
     */
    public static String text(int x, int y, int z, String dimension) {
        String line = Texts.str("chat.location.text", Integer.toString(x), Integer.toString(y), Integer.toString(z));
        if (dimension == null) {
            return line;
        }
        return Texts.str("chat.location.in", line, Texts.str("chat.location." + dimension));
    }
}
