package gg.melnonix.overlay.host.mixin;

import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import gg.melnonix.overlay.host.HostGate;

import java.net.InetAddress;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.server.LanServerPinger;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts how the integrated server publishes itself.
 *
 * <p>While {@link HostGate} is publishing, the listener binds to loopback and
 * no LAN pinger is created or started. A world already published by the
 * overlay refuses further publish attempts, and {@link HostGate#serverStopping}
 * is told before the world halts.</p>
 */
@Mixin(IntegratedServer.class)
abstract class IntegratedServerMixin {

    /**
     * Refuses a publish attempt for a world the overlay has already published.
     *
     * <p>Returns {@code false} instead of throwing, so callers see an ordinary
     * failed publish.</p>
     */
    @Inject(method = "publishServer", at = @At("HEAD"), cancellable = true, require = 1)
    private void projects$onlyOnce(GameType mode, boolean commands, int port, CallbackInfoReturnable<Boolean> cir) {
        // Only the overlay's own publish in progress gets through; any other attempt on a world it
        // already published is refused.
        if (!HostGate.publishing() && HostGate.publishedBy((MinecraftServer) (Object) this)) {
            // Setting a return value on a cancellable head injection skips the rest of
            // publishServer.
            cir.setReturnValue(false);
        }
    }

    /**
     * Listens on the loopback interface instead of the given address when we are
     * the ones publishing.
     *
     * <p>A port that is only reachable on {@code localhost} accepts connections
     * from this machine and from no one else.</p>
     *
     * <p>Left alone when something else is publishing.</p>
     */
    @ModifyArg(
            method = "publishServer",
            index = 0,
            require = 1,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/network/ServerConnectionListener;startTcpServerListener(Ljava/net/InetAddress;I)V"))
    private InetAddress projects$loopback(InetAddress address) {
        // Binding to loopback keeps the port reachable from this machine only while the overlay
        // publishes.
        return HostGate.publishing() ? InetAddress.getLoopbackAddress() : address;
    }

    /**
     * Creates no LAN pinger while publishing.
     *
     * <p>Without it the world would be announced for LAN discovery.</p>
     */
    @WrapOperation(
            method = "publishServer",
            require = 1,
            at = @At(value = "NEW", target = "net/minecraft/client/server/LanServerPinger"))
    private LanServerPinger projects$noPinger(String motd, String address, Operation<LanServerPinger> original) {
        // The null pinger is never started only because the start call is skipped under the same
        // condition. Change both together, or start() runs on null.
        return HostGate.publishing() ? null : original.call(motd, address);
    }

    /**
     * Never starts the broadcast thread while publishing.
     */
    @WrapWithCondition(
            method = "publishServer",
            require = 1,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/server/LanServerPinger;start()V"))
    private boolean projects$noAnnouncement(LanServerPinger pinger) {
        // Must stay in step with projects$noPinger, which left the pinger null.
        return !HostGate.publishing();
    }

    /**
     * Ends the session before the world stops answering.
     */
    @Inject(method = "halt", at = @At("HEAD"), require = 1)
    private void projects$endBeforeHalt(boolean wait, CallbackInfo ci) {
        // Runs at the head of halt, so the session ends while the world can still answer.
        HostGate.serverStopping((MinecraftServer) (Object) this);
    }
}
