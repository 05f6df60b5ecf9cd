/*
 * Runs at the head of KeyboardHandler.keyPress and passes the key, its scancode and the action to
 * the overlay.
 */
package gg.melnonix.overlay.keys.mixin;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.compat.Compat;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every raw key the game hears to the overlay, before the game acts on it. */
@Mixin(KeyboardHandler.class)
abstract class KeyboardHandlerMixin {
    /**
     * With require = 0, loading goes on if the injection point is missing, and keys are then not
     * forwarded.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), require = 0)
    private void projects$heard(long window, int action, KeyEvent event, CallbackInfo callbackInfo) {
        // get() can be null while no overlay client exists, and keys heard then are dropped.
        OverlayClient overlay = OverlayClient.get();
        if (overlay != null) overlay.heardKey(event.key(), Compat.scancode(event), action);
    }
}
