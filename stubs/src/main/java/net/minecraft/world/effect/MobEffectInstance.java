// Stand-in for Minecraft's MobEffectInstance: an effect on the player; the project only counts them.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
