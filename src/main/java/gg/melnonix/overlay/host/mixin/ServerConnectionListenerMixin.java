/*
 * While HostGate publishes, the game's child handler for its TCP listener is wrapped in a
 * GateInitializer. Otherwise the game's own handler goes through unchanged.
 */
package gg.melnonix.overlay.host.mixin;

import gg.melnonix.overlay.host.HostGate;
import gg.melnonix.overlay.host.net.GateInitializer;

import io.netty.channel.ChannelHandler;

import net.minecraft.server.network.ServerConnectionListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ServerConnectionListener.class)
abstract class ServerConnectionListenerMixin {
  // While the host gate publishes, every connection meets the gate before the game's own handlers.
  @ModifyArg(
      method = "startTcpServerListener",
      at =
          @At(
              value = "INVOKE",
              target = "Lio/netty/bootstrap/ServerBootstrap;childHandler(Lio/netty/channel/ChannelHandler;)Lio/netty/bootstrap/ServerBootstrap;"),
      index = 0,
      require = 1)
  private ChannelHandler projects$gate(ChannelHandler game) {
    // Publishing is checked once, when the listener starts. A listener that started before
    // publishing began keeps the plain handler.
    return HostGate.publishing() ? new GateInitializer(game) : game;
  }
}
