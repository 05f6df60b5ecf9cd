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

import org.lwjgl.glfw.GLFW;

/** Version-specific calls into the game client, kept in one place. */
public final class Compat {
    /** The Minecraft version this tree targets. */
    public static final String VERSION = "26.1.2";

    /** The input type keyboard keys are bound under. */
    public static final InputConstants.Type KEYBOARD = InputConstants.Type.KEYSYM;
    public static final int KEY_MENU = GLFW.GLFW_KEY_MENU;

    private Compat() {}

    /**
     * Whether {@code key} is a key that types a character: a GLFW key code in the range from
     * space through {@code GLFW_KEY_WORLD_2}. Function and navigation keys lie above that range.
     */
    public static boolean typesCharacter(int key) {
        // Both ends are inclusive. Function keys, navigation keys and GLFW_KEY_UNKNOWN (-1) fall
        // outside and give false.
        return key >= GLFW.GLFW_KEY_SPACE && key <= GLFW.GLFW_KEY_WORLD_2;
    }

    /** Is physical {@code key} held right now? {@code key} is a GLFW key code. */
    public static boolean keyDown(Minecraft mc, int key) {
        return InputConstants.isKeyDown(mc.getWindow(), key);
    }

    /** Open the chat screen. */
    public static void openChat(Minecraft mc) {
        mc.openChatScreen(ChatComponent.ChatMethod.MESSAGE);
    }

    /** The screen currently open, or {@code null}. */
    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    /** Close/switch the current screen. */
    public static void setScreen(Minecraft mc, Screen screen) {
        mc.setScreen(screen);
    }

    /** A load overlay is covering the screen. */
    public static boolean overlayShowing(Minecraft mc) {
        return mc.getOverlay() != null;
    }

    /** F1 (hide GUI) is on, so the HUD isn't drawn. */
    public static boolean hudHidden(Minecraft mc) {
        return mc.options.hideGui;
    }

    /** Open {@code uri} in the platform browser. */
    public static void openUri(URI uri) {
        Util.getPlatform().openUri(uri);
    }

    /** A {@code DynamicTexture} sampled clamp-to-edge with a <em>linear</em> filter. */
    public static DynamicTexture smoothTexture(Supplier<String> label, NativeImage image) {
        return new DynamicTexture(
                label, image) {
            {
                // This instance initializer runs after the DynamicTexture constructor, so it
                // replaces the sampler the superclass set, and every draw of this texture then
                // blends neighbouring pixels and clamps at the edges.
                sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            }
        };
    }

    /** A {@code DynamicTexture} sampled clamp-to-edge with a <em>nearest</em> (pixel-perfect) filter. */
    public static DynamicTexture sharpTexture(Supplier<String> label, NativeImage image) {
        return new DynamicTexture(
                label, image) {
            {
                // This runs after the superclass constructor, like the linear variant, so this
                // texture keeps hard pixel edges when scaled.
                sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            }
        };
    }

    /** A key event's layout-independent scancode. */
    public static int scancode(KeyEvent event) {
        // Scancodes are specific to the platform, so compare them only with scancodes read on the
        // same machine.
        return event.scancode();
    }
}
