// Stand-in for Minecraft's BlockPos: a block's coordinates.
package net.minecraft.core;

/**
 * No coordinate equality here, unlike Minecraft's.
 */
public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
