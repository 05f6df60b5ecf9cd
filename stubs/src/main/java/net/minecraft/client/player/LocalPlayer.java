// Stand-in for Minecraft's LocalPlayer: the player, standing at the origin with no effects.
package net.minecraft.client.player;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;

public class LocalPlayer {
    private final BlockPos position = new BlockPos(0, 0, 0);

    public BlockPos blockPosition() {
        return position;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return List.of();
    }
}
