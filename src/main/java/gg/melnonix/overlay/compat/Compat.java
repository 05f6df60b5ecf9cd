package gg.melnonix.overlay.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.net.URI;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Util;

/**
 * Version-specific client calls, kept behind one seam so the shared code
 * does not touch them directly.
 */
public final class Compat {
    /** The Minecraft line this build targets. */
    public static final String VERSION = "26.2";

    /** The input type keyboard bindings are registered with. */
    public static final InputConstants.Type KEYBOARD = InputConstants.Type.KEYSYM;

    /** GLFW menu key. */
    public static final int KEY_MENU = 348;

    /**
     * Holds only static calls and is never instantiated.
     */
    private Compat() {
    }

    /**
     * True for GLFW key codes in the printable range, from space through
     * the world keys.
     */
    public static boolean typesCharacter(int key) {
        // Both bounds are inclusive: 32 is space and 162 the second world key, so function, arrow
        // and other keys from 256 up return false.
        return key >= 32 && key <= 162;
    }

    /** Whether the key is held down in the game window. */
    public static boolean keyDown(Minecraft mc, int key) {
        // The key is a GLFW key code, checked against this client's window.
        return InputConstants.isKeyDown(mc.getWindow(), key);
    }

    /** Opens the chat screen for a plain message. */
    public static void openChat(Minecraft mc) {
        mc.gui.openChatScreen(ChatComponent.ChatMethod.MESSAGE);
    }

    /** The screen currently open. */
    public static Screen screen(Minecraft mc) {
        return mc.gui.screen();
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        mc.gui.setScreen(screen);
    }

    /** Whether a loading overlay is showing. */
    public static boolean overlayShowing(Minecraft mc) {
        // Any non-null overlay counts as showing.
        return mc.gui.overlay() != null;
    }

    public static boolean hudHidden(Minecraft mc) {
        return mc.gui.hud.isHidden();
    }

    public static void openUri(URI uri) {
        Util.getPlatform().openUri(uri);
    }

    /** A texture sampled with linear filtering. */
    public static DynamicTexture smoothTexture(Supplier<String> label, NativeImage image) {
        // The anonymous subclass exists only to reach the sampler field, and each call makes a new
        // texture.
        return new DynamicTexture(label, image) {
            {
                // The instance initializer runs after the DynamicTexture constructor, so this
                // replaces whatever sampler that constructor set. Clamp to edge keeps samples at
                // the border from wrapping to the opposite side.
                sampler =
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            }
        };
    }

    /** A texture sampled with nearest filtering, for pixel art and crisp small shapes. */
    public static DynamicTexture sharpTexture(Supplier<String> label, NativeImage image) {
        return new DynamicTexture(label, image) {
            {
                // Same as the smooth texture but with nearest filtering, so neighbouring texels
                // are never blended.
                sampler =
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            }
        };
    }

    /** The scancode carried by a key event. */
    public static int scancode(KeyEvent event) {
        return event.scancode();
    }
}
