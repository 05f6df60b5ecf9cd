/*
 * Changes how the integrated server publishes while HostGate reports that it is publishing. In
 * that case the game listener binds to loopback, and no LAN pinger is built or started. When
 * unpublishServer runs while HostGate is not unpublishing, HostGate is handed the server. HostGate
 * is also told when the server halts.
 */
package gg.melnonix.overlay.host.mixin;

import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import gg.melnonix.overlay.host.HostGate;

import java.net.InetAddress;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.server.LanServerPinger;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IntegratedServer.class)
abstract class IntegratedServerMixin {
  /**
   * This is the method descriptor shared by the three publish injectors. Each one sets require =
   * 1, so a changed signature fails at load instead of silently skipping the hook.
   */
  private static final String PUBLISH = "publishServer(Lnet/minecraft/server/MinecraftServer$MultiplayerScope;I)Z";

  // While the host gate publishes, the server listens on loopback only.
  @ModifyArg(
      method = PUBLISH,
      at =
          @At(
              value = "INVOKE",
              target = "Lnet/minecraft/server/network/ServerConnectionListener;startTcpServerListener(Ljava/net/InetAddress;I)V"),
      index = 0,
      require = 1)
  private InetAddress projects$loopback(InetAddress host) {
    // Argument index 0 is the bind address, so a loopback address limits the listener to
    // connections from this machine. Otherwise the address vanilla chose passes through unchanged.
    return HostGate.publishing() ? InetAddress.getLoopbackAddress() : host;
  }

  // No LAN pinger is created while the host gate publishes.
  @WrapOperation(
      method = PUBLISH,
      at = @At(value = "NEW", target = "net/minecraft/client/server/LanServerPinger"),
      require = 1)
  private LanServerPinger projects$noPinger(String motd, String address, Operation<LanServerPinger> original) {
    // The constructor is skipped and null takes its place. The start() call that follows is
    // suppressed under the same publishing() test, so that call never receives the null.
    return HostGate.publishing() ? null : original.call(motd, address);
  }

  // ...and none is started, since there is none to start.
  @WrapWithCondition(
      method = PUBLISH,
      at = @At(value = "INVOKE", target = "Lnet/minecraft/client/server/LanServerPinger;start()V"),
      require = 1)
  private boolean projects$noAnnouncement(LanServerPinger pinger) {
    return !HostGate.publishing();
  }

  /**
   * This runs at HEAD, before vanilla closes anything.
   */
  @Inject(method = "unpublishServer", at = @At("HEAD"), require = 1)
  private void projects$vanillaOff(CallbackInfoReturnable<Boolean> done) {
    // When HostGate is running its own unpublish, this hook does nothing, so HostGate is not
    // notified of its own unpublish.
    if (!HostGate.unpublishing()) {
      HostGate.vanillaUnpublishing((MinecraftServer) (Object) this);
    }
  }

  /**
   * HostGate hears about the halt before any of vanilla's shutdown work runs.
   */
  @Inject(method = "halt", at = @At("HEAD"), require = 1)
  private void projects$endBeforeHalt(boolean onThread, CallbackInfo halt) {
    HostGate.serverStopping((MinecraftServer) (Object) this);
  }
}
