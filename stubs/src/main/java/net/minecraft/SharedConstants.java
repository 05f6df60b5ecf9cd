// Stand-in for Minecraft's SharedConstants: the network protocol number of the stand-in game.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    /** The stand-in game's own number; no real client speaks to it. */
    public static int getProtocolVersion() {
        return 1;
    }
}
