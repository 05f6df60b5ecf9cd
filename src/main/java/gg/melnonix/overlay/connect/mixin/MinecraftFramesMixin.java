/*
 * Counts each frame Minecraft starts by calling WorldResume.frameStarted at the head of
 * renderFrame, so a world resume request can wait for a frame later than the one that showed the
 * title screen.
 */
package gg.melnonix.overlay.connect.mixin;

import gg.melnonix.overlay.connect.WorldResume;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Observes Minecraft's real frame boundary without adding an overlay-owned update loop. */
@Mixin(Minecraft.class)
abstract class MinecraftFramesMixin {
    /**
     * With require = 0, a renderFrame that cannot be found leaves this hook unapplied instead of
     * failing the game, and the frame count then stays put.
     */
    @Inject(method = "renderFrame", at = @At("HEAD"), require = 0)
    private void projects$frame(boolean advanceGameTime, CallbackInfo callbackInfo) {
        WorldResume.frameStarted();
    }
}
