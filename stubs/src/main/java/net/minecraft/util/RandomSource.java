// Stand-in for Minecraft's RandomSource: a source of randomness handed to sounds; nothing draws from it here.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() {
        return new RandomSource() {
        };
    }
}
