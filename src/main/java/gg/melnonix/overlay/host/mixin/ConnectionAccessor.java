/*
 * Exposes the Connection's private Netty channel, so other mixins can reach its pipeline and
 * attributes.
 */
package gg.melnonix.overlay.host.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Connection.class)
public interface ConnectionAccessor {
  @Accessor("channel")
  Channel projects$channel();
}
