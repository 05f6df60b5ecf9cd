package gg.melnonix.overlay.ui;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import gg.melnonix.overlay.bridge.BridgeClient;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.compat.Compat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** Player pictures for the overlay: asked for over the bridge, decoded off the game thread into up to three sizes, and uploaded as textures. */
public final class Avatars {

    private Avatars() {
    }

    /**
     * Side of every accepted picture; decode rejects any other size.
     */
    public static final int SIZE = 64;

    public static final String ME = "@me";

    /** Number of sizes decoded: 64, 32 and 16 pixels. */
    private static final int LEVELS = 3;

    /** Block size of an upscaled skin face; such pictures are kept at full size only. */
    private static final int SKIN_BLOCK = 8;

    /** Longest encoded picture accepted. */
    private static final int MAX_PNG_CHARS = 65536;

    /** Fade-in time of a newly uploaded picture. */
    private static final long FADE_MS = 150;

    /**
     * Least gap between two sent batches of asks.
     */
    private static final long WANT_GAP_MS = 500;

    /** At most this many texture uploads per window, so a burst of finished decodes does not stall a frame. */
    private static final int UPLOADS_PER_FRAME = 4;
    /**
     * Window length, in milliseconds, over which UPLOADS_PER_FRAME applies.
     */
    private static final long UPLOAD_WINDOW_MS = 8;

    /** The uploaded textures, one per level. */
    private record Uploaded(Identifier[] levels, boolean blocky) {
    }

    /** A finished decode, waiting to be uploaded on the game thread. */
    private record Decoded(NativeImage[] levels, boolean blocky) {
        void close() {
           for (NativeImage level : levels) level.close();
        }
    }

    private static final AvatarBook<Uploaded, CompletableFuture<Decoded>> BOOK = new AvatarBook<>();

    private static final AvatarBook.Sink<Uploaded, CompletableFuture<Decoded>> SINK = new AvatarBook.Sink<>() {
        @Override
        public void release(Uploaded t) {
            TextureManager textures = Minecraft.getInstance().getTextureManager();
            for (Identifier level : t.levels()) textures.release(level);
        }

        @Override
        public void abandon(CompletableFuture<Decoded> pending) {
            // The images are closed once the decode has finished.
            pending.thenAccept(d -> {
                // Failed decodes complete with null, so there is nothing to close.
                if (d != null) d.close();
            });
        }
    };

    /** A single low-priority daemon worker for decoding. */
    private static final ExecutorService DECODE = new ThreadPoolExecutor(0, 1,
            30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "Projects Overlay pictures");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    /** Makes each upload's texture ids unique. */
    private static int serial;

    /** Fade of the last picture returned by {@link #picture}. */
    private static float fade = 1f;

    /** Size of the level last returned by {@link #picture}. */
    private static int size = SIZE;

    /** Whether pictures are drawn at all. */
    public static boolean shown = true;

    /** The texture for a picture drawn at about {@code pixels} on screen, or null while there is none. */
    public static Identifier picture(String name, int pixels) {
        if (!shown || name == null || name.isEmpty()) return null;
        long now = now();
        AvatarBook.Entry<Uploaded, CompletableFuture<Decoded>> e = BOOK.drawn(name, now, SINK);
        // May only start a decode. The picture appears on a later draw once the decode has
        // finished and the upload budget allows.
        if (e.texture == null && !upload(e, now)) return null;

        long at = now - e.readyAt;
        // For example, 75 ms after upload the fade is 0.5.
        fade = at >= FADE_MS ? 1f : Math.max(0f, at / (float) FADE_MS);

        // Blocky pictures have only the full level; others get the smallest level at least as large as needed.
        int level = e.texture.blocky() ? 0 : pixels > SIZE / 2 ? 0 : pixels > SIZE / 4 ? 1 : LEVELS - 1;
        size = SIZE >> level;
        return e.texture.levels()[level];
    }

    public static int size() {
        return size;
    }

    public static float fade() {
        return fade;
    }

    /** Starts the decode, or uploads a finished one within the upload budget; true once a texture is ready. */
    private static boolean upload(AvatarBook.Entry<Uploaded, CompletableFuture<Decoded>> e, long now) {
        if (e.png == null) return false;
        if (e.pending == null) {
            // Captured now, so a later change to e.png does not change this decode. A new version
            // drops the pending decode anyway.
            String png = e.png;
            e.pending = CompletableFuture.supplyAsync(() -> decode(png), DECODE)
                    // A failed decode completes with null.
                    .exceptionally(t -> null);
            return false;
        }
        if (!e.pending.isDone()) return false;

        // When a window has passed, a new one opens with a fresh budget. A failed decode also uses
        // up one upload.
        if (now >= uploadsUntil) {
            uploadsUntil = now + UPLOAD_WINDOW_MS;
            uploadsLeft = UPLOADS_PER_FRAME;
        }
        if (uploadsLeft <= 0) return false;
        uploadsLeft--;

        Decoded made = e.pending.getNow(null);
        e.pending = null;
        if (made == null) {
            // Undecodable: stop trying until another picture arrives.
            e.png = null;
            return false;
        }

        TextureManager textures = Minecraft.getInstance().getTextureManager();
        int id = ++serial;
        Identifier[] levels = new Identifier[made.levels().length];
        for (int i = 0; i < levels.length; i++) {
            // For example, serial 7 gives avatars/7_64, 7_32 and 7_16. A blocky picture gets only
            // 7_64.
            levels[i] = Identifier.fromNamespaceAndPath("projects_overlay", "avatars/" + id + "_" + (SIZE >> i));
            NativeImage image = made.levels()[i];
            textures.register(levels[i], made.blocky()
                    ? Compat.sharpTexture(() -> "Projects Overlay picture", image)
                    : Compat.smoothTexture(() -> "Projects Overlay picture", image));
        }


        e.texture = new Uploaded(levels, made.blocky());
        e.readyAt = now;
        return true;
    }


    /**
     * Long.MIN_VALUE lets the first batch and the first upload go at once.
     */
    private static long nextWantAt = Long.MIN_VALUE;
    private static long uploadsUntil = Long.MIN_VALUE;
    private static int uploadsLeft;

    /** Takes a picture answer from the bridge. */
    public static void onFrame(JsonObject msg) {
        String id = Protocol.str(msg, "id", "");
        String version = Protocol.str(msg, "v", "");
        // Ids and versions must be 1 to 64 characters long, or the answer is dropped.
        if (id.isEmpty() || id.length() > 64 || version.isEmpty() || version.length() > 64) return;

        String png = Protocol.str(msg, "png", null);
        // Empty or oversized pictures count as none.
        if (png != null && (png.isEmpty() || png.length() > MAX_PNG_CHARS)) png = null;

        // A missing n reads as 0, which answered ignores.
        BOOK.answered(id, version, Protocol.num(msg, "n", 0L), png, now(), SINK);
    }

    /** Sends queued asks, at most one batch per {@link #WANT_GAP_MS}, and sweeps unused textures. */
    public static void tick(BridgeClient bridge) {
        // Until something is drawn, there is nothing to ask for or sweep.
        if (BOOK.isEmpty()) return;
        long now = now();

        if (now >= nextWantAt && bridge.status() == BridgeClient.Status.ONLINE) {
            List<String> want = BOOK.takeWants(32, now);
            if (!want.isEmpty()) {
                // If sending fails, the asks are queued again on the next draw.
                if (bridge.send(Protocol.avatarWant(want))) nextWantAt = now + WANT_GAP_MS;
                else BOOK.unask(want);
            }
        }

        BOOK.sweep(now, SINK);
    }

    /** Connection lost: everything drawn afterwards is asked for again. */
    public static void offline() {
        BOOK.offline();
        // Reset so the first batch after reconnecting is not held back.
        nextWantAt = Long.MIN_VALUE;
    }

    /** Releases every held texture. */
    public static void releaseAll() {
        BOOK.releaseTextures(SINK);
    }

    /** How many entries are held. */
    public static int kept() {
        return BOOK.size();
    }

    private static Decoded decode(String png) {
        // Malformed Base64 throws here. The exceptionally in upload turns that into null.
        byte[] data = Base64.getDecoder().decode(png);
        NativeImage[] levels = new NativeImage[LEVELS];
        // Unless handed off, every image made here is closed on the way out.
        boolean handoff = false;
        try {
            NativeImage full = NativeImage.read(new ByteArrayInputStream(data));
            levels[0] = full;
            // Wrong size gives null; finally closes the image.
            if (full.getWidth() != SIZE || full.getHeight() != SIZE) return null;

            int[] px = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) px[y * SIZE + x] = full.getPixel(x, y);
            }
            // Set before returning, so finally leaves the full image open. The unused slots are
            // still null.
            if (AvatarBook.blocky(px, SIZE, SKIN_BLOCK)) {
                handoff = true;
                return new Decoded(new NativeImage[]{full}, true);
            }

            // Each level halves the one before, 64 to 32 to 16, reading 2x2 blocks of the previous
            // level.
            for (int i = 1; i < levels.length; i++) {
                NativeImage src = levels[i - 1];
                int to = SIZE >> i;
                NativeImage half = new NativeImage(to, to, false);
                levels[i] = half;
                for (int y = 0; y < to; y++) {
                    for (int x = 0; x < to; x++) {
                        half.setPixel(x, y, AvatarBook.halve(
                                src.getPixel(2 * x, 2 * y), src.getPixel(2 * x + 1, 2 * y),
                                src.getPixel(2 * x, 2 * y + 1), src.getPixel(2 * x + 1, 2 * y + 1)));
                    }
                }
            }
            handoff = true;
            return new Decoded(levels, false);
        } catch (IOException e) {
            return null;
        } finally {
            if (!handoff) for (NativeImage l : levels) if (l != null) l.close();
        }
    }

    private static long now() {
        // Monotonic milliseconds. Only differences are used, so wall-clock changes do not matter.
        return System.nanoTime() / 1_000_000L;
    }
}
