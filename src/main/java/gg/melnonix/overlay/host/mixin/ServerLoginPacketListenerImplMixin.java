/*
 * Sends network logins through HostGate at two points. At hello, HostGate may switch the login to
 * an offline profile or refuse it. Before final verification, HostGate may refuse the profile.
 * Each disconnect during login is reported to HostGate with its reason. Memory connections skip
 * every hook, so they follow vanilla login.
 */
package gg.melnonix.overlay.host.mixin;

import com.mojang.authlib.GameProfile;

import gg.melnonix.overlay.host.HostGate;

import io.netty.channel.Channel;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLoginPacketListenerImpl.class)
abstract class ServerLoginPacketListenerImplMixin {
  @Shadow
  @Final
  private Connection connection;

  @Shadow
  @Final
  private MinecraftServer server;

  @Shadow
  private String requestedUsername;

  /**
   * Mixin binds this to the target's own method, so the body here never runs.
   */
  @Shadow
  private void startClientVerification(GameProfile profile) {
    throw new AssertionError();
  }

  @Shadow
  public abstract void disconnect(Component reason);

  /**
   * The hook fires just before handleHello would read the singleplayer profile. Cancelling here
   * skips the rest of vanilla's hello handling.
   */
  @Inject(
      method = "handleHello",
      at =
          @At(
              value = "INVOKE",
              target = "Lnet/minecraft/server/MinecraftServer;getSingleplayerProfile()Lcom/mojang/authlib/GameProfile;"),
      cancellable = true,
      require = 1)
  private void projects$hello(ServerboundHelloPacket packet, CallbackInfo copy) {
    if (connection.isMemoryConnection()) {
      return;
    }

    // This one-slot array is an out parameter for HostGate.hello. Only the REFUSE branch reads it,
    // as the disconnect text.
    String[] refusal = new String[1];

    switch (HostGate.hello(server, channel(), requestedUsername, refusal)) {
      case OFFLINE -> {
        // The profile is built offline from the requested name, and verification starts straight
        // away, so vanilla's own handling of this hello is skipped.
        startClientVerification(UUIDUtil.createOfflineProfile(requestedUsername));
        copy.cancel();
      }
      case REFUSE -> {
        disconnect(Component.literal(refusal[0]));
        copy.cancel();
      }
      // For any other result, vanilla continues as if no hook ran.
      default -> {}
    }
  }

  @Inject(
      method = "verifyLoginAndFinishConnectionSetup",
      at = @At("HEAD"),
      cancellable = true,
      require = 1)
  private void projects$admit(GameProfile whoever, CallbackInfo copy) {
    if (connection.isMemoryConnection()) {
      return;
    }

    // A null result admits the profile. Any other value is the refusal text shown to the guest.
    String refusal = HostGate.verify(server, channel(), whoever);

    if (refusal != null) {
      disconnect(Component.literal(refusal));
      copy.cancel();
    }
  }

  /**
   * This runs for every disconnect, including those raised by the hooks above, so HostGate also
   * sees its own refusals.
   */
  @Inject(method = "disconnect", at = @At("HEAD"), require = 1)
  private void projects$disconnected(Component why, CallbackInfo copy) {
    if (!connection.isMemoryConnection()) {
      HostGate.loginDisconnect(channel(), why);
    }
  }

  private Channel channel() {
    return ((ConnectionAccessor) connection).projects$channel();
  }
}
