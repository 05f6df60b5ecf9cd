package gg.melnonix.overlay.ui;

import com.mojang.blaze3d.platform.NativeImage;

import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.voice.VoiceState;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Decodes a stream picture in the background and hands it to the draw code as a
 * registered dynamic texture.
 *
 * <p>Decoding runs on a single low-priority daemon thread, so the render thread only
 * registers the finished image.
 */
final class SharePicture {

    /** The largest encoded picture admitted; bounds the buffer one decode can hold. */
    static final int MAX_BYTES = 180_000;

    /**
     * One thread runs decodes one at a time in submission order; as a daemon it never holds the
     * JVM open on exit.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Projects Overlay previews");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Makes each registered texture id unique. */
    private static int serial;

    /**
     * shownAt, decodingAt and failedAt use -1 for "none", so a thumb whose at() is -1 is treated
     * as already handled. These fields have no locks, so texture, release and close must all run
     * on one thread.
     */
    private Identifier shown;
    private int shownAt = -1;
    private int width;
    private int height;

    private CompletableFuture<NativeImage> pending;
    private int decodingAt = -1;
    private int failedAt = -1;

    /**
     * Starts decoding {@code thumb} if it is new and returns the texture, or the
     * previous one while the next decode works. A picture that failed to decode is not
     * retried every frame.
     */
    Identifier texture(VoiceState.Thumb thumb) {
        // Each at() value is decoded at most once while it is shown, decoding or the last failure.
        // failedAt keeps only the latest failure, so a second failing thumb makes the first one
        // retryable.
        if (thumb != null && thumb.image()
                && thumb.at() != shownAt
                && thumb.at() != decodingAt
                && thumb.at() != failedAt) {
            // A decode still in flight is abandoned here so its image is closed rather than
            // leaked.
            cancel();
            decodingAt = thumb.at();
            byte[] picture = thumb.picture();
            pending = CompletableFuture.supplyAsync(() -> decode(picture), DECODER);
        }

        // Polled each frame; isDone and getNow never block the caller.
        if (pending != null && pending.isDone()) {
            NativeImage image = pending.getNow(null);
            // decodingAt is read before it is reset, because it names the picture that just
            // finished.
            int at = decodingAt;
            pending = null;
            decodingAt = -1;
            if (image == null) {
                failedAt = at;
            } else {
                // Release resets shownAt, so shownAt is only set after the new texture is
                // registered.
                release();
                // The counter only grows, so a new id never reuses the id of a texture just
                // released.
                Identifier id = Identifier.fromNamespaceAndPath("projects_overlay", "share-preview/" + (++serial));
                width = image.getWidth();
                height = image.getHeight();
                // The image is not closed here; it is handed to the registered texture.
                Minecraft.getInstance().getTextureManager()
                        .register(id, Compat.smoothTexture(() -> "Projects Overlay stream preview", image));
                shown = id;
                shownAt = at;
            }
        }
        // Returns null until the first picture lands, then keeps the last picture while the next
        // one decodes.
        return shown;
    }

    /** The shown picture's width, or zero before one has landed. */
    int width() {
        return width;
    }

    /** The shown picture's height, or zero before one has landed. */
    int height() {
        return height;
    }

    /** Drops the texture; safe to call when nothing is shown. */
    void release() {
        if (shown != null) {
            Minecraft.getInstance().getTextureManager().release(shown);
            shown = null;
            shownAt = -1;
        }
    }

    /** Drops everything, the pending decode and the shown texture. */
    void close() {
        cancel();
        release();
    }

    /**
     * If the future has already completed, thenAccept runs the close at once on the calling
     * thread.
     */
    private void cancel() {
        if (pending != null) {
            // The decode may still finish; its image is closed once it does.
            pending.thenAccept(image -> {
                if (image != null) {
                    image.close();
                }
            });
            pending = null;
        }
        // Cleared even with nothing pending, so the same at() can start again on the next call.
        decodingAt = -1;
    }

    /**
     * Decodes encoded picture bytes to an opaque {@link NativeImage}, or {@code null}
     * if the bytes are missing, over {@link #MAX_BYTES}, not a picture STB can parse, or
     * larger than 640 pixels on a side.
     */
    static NativeImage decode(byte[] picture) {
        // The length cap is checked before any native memory is allocated.
        if (picture == null || picture.length == 0 || picture.length > MAX_BYTES) {
            return null;
        }

        // STB reads from native memory, so the bytes are copied into a native buffer.
        ByteBuffer data = MemoryUtil.memAlloc(picture.length);
        // data is allocated before this try; the outer finally frees it on every return, including
        // the early nulls.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            data.put(picture).flip();

            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer channels = stack.mallocInt(1);
            // The size is read from the header first, so an oversized picture is never decoded.
            if (!STBImage.stbi_info_from_memory(data, w, h, channels)) {
                return null;
            }
            int width = w.get(0);
            int height = h.get(0);
            // The 640 cap bounds the RGBA decode at 640 × 640 × 4 = 1,638,400 bytes.
            if (width <= 0 || height <= 0 || width > 640 || height > 640) {
                return null;
            }
            // Requesting 4 channels makes STB return RGBA whatever the source holds, so the stride
            // below is always 4.
            ByteBuffer pixels = STBImage.stbi_load_from_memory(data, w, h, channels, 4);
            if (pixels == null) {
                return null;
            }
            try {
                NativeImage image = new NativeImage(width, height, false);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // For example, x = 2, y = 1 and width = 10 give byte offset (10 + 2) × 4 =
                        // 48.
                        int i = (y * width + x) * 4;
                        int r = pixels.get(i) & 0xff;
                        int g = pixels.get(i + 1) & 0xff;
                        int b = pixels.get(i + 2) & 0xff;
                        // Alpha is dropped: every pixel is written opaque.
                        image.setPixel(x, y, 0xff000000 | (r << 16) | (g << 8) | b);
                    }
                }
                return image;
            } finally {
                // Freed even when building the NativeImage throws.
                STBImage.stbi_image_free(pixels);
            }
        } finally {
            MemoryUtil.memFree(data);
        }
    }
}
