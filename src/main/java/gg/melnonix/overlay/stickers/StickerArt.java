package gg.melnonix.overlay.stickers;

import com.mojang.blaze3d.platform.NativeImage;

import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.ui.draw.Draw;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The overlay's own texture of its stickers. Each drawn size bakes its own
 * sheet from the shipped atlas, kept in one of a few slots. Decode and
 * resample run off the render thread; a size whose bake has not landed yet
 * is simply not drawn. Slots idle for a minute give their texture back.
 */
public final class StickerArt {

    private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay");
    private static final String ATLAS = "/assets/projects_overlay/stickers/pl1.png";
    private static final long KEEP_MS = 60_000L;
    private static final int SLOTS = 4;

    private static final class Slot {
        final int px;
        CompletableFuture<Baked> baking;
        Identifier texture;
        int width, height;
        long lastDrawn;
        Slot(int px) { this.px = px; }
    }

    private record Baked(StickerBaker.Sheet sheet, NativeImage image) {}

    private static final Slot[] SLOT = new Slot[SLOTS];
    private static SoftReference<int[]> source = new SoftReference<>(null);
    private static int sourceW;
    private static boolean failed;
    private static int serial;

    private StickerArt() {}

    static long now() { return System.nanoTime() / 1_000_000L; }

    /** The device-pixel size a sticker of {@code guiSize} is baked and drawn at. */
    public static int pixels(int guiSize) {
        // The tile is floored at 1 so the result stays at least 1 px even if the set reports a
        // zero tile.
        int tile = Math.max(1, StickerSet.get().tile());
        // The size is capped at the atlas tile, so it is never upscaled. With tile 64 and scale 3,
        // guiSize 16 gives 48 and guiSize 32 gives 64.
        return Math.max(1, Math.min(tile, guiSize * Draw.scale()));
    }

    /** Start the bake for this size without waiting on it. */
    public static void prepare(int guiSize) {
        if (failed || StickerSet.get().isEmpty()) return;
        Slot slot = slot(pixels(guiSize));
        if (slot != null) {
            // Preparing counts as drawing, so tick does not give back a slot that has only been
            // prepared.
            slot.lastDrawn = now();
            ready(slot);
        }
    }

    /**
     * Draw one placed sticker. Returns false until its art is ready. Call
     * {@link #prepare} a frame ahead and this is a single blit.
     */
    public static boolean draw(GuiGraphicsExtractor g, StickerSet.Sticker sticker, int guiSize, float x, float y) {
        if (sticker == null || failed) return false;
        Slot slot = slot(pixels(guiSize));
        if (slot == null) return false;
        slot.lastDrawn = now();
        if (!ready(slot)) return false;

        // Cells are read at a stride of px + 2 with a 1 px inset. At px 48, column 2 gives u = 2 *
        // 50 + 1 = 101.
        int u = sticker.column() * (slot.px + 2) + 1;
        int v = sticker.row() * (slot.px + 2) + 1;
        Draw.texture(g, slot.texture, x, y, guiSize, guiSize, u, v, slot.px, slot.px, slot.width, slot.height, 0xFFFFFFFF);
        return true;
    }

    /** Give back textures nobody has drawn for a minute. */
    public static void tick(long now) {
        for (int i = 0; i < SLOTS; i++) {
            Slot slot = SLOT[i];
            // A slot still baking is kept; nulling it would drop the pending bake's result.
            if (slot == null || slot.baking != null) continue;
            if (now - slot.lastDrawn > KEEP_MS) {
                free(slot);
                SLOT[i] = null;
            }
        }
    }

    /** Give back every sheet the overlay uploaded, except slots still baking. */
    public static void releaseAll() {
        for (int i = 0; i < SLOTS; i++) {
            Slot slot = SLOT[i];
            // A baking slot survives here too, so a full release can leave a slot that uploads
            // later.
            if (slot == null || slot.baking != null) continue;
            free(slot);
            SLOT[i] = null;
        }
    }

    /** The slot for this bake size: a ready one if present, else a fresh one to fill. */
    private static Slot slot(int px) {
        // An exact px match anywhere wins. Otherwise the first empty index is used, and only then
        // the least recently drawn idle slot.
        int empty = -1, oldest = -1;
        for (int i = 0; i < SLOTS; i++) {
            Slot slot = SLOT[i];
            if (slot == null) { empty = empty < 0 ? i : empty; continue; }
            if (slot.px == px) return slot;
            // A slot whose bake is in flight is never an eviction candidate.
            if (slot.baking == null && (oldest < 0 || slot.lastDrawn < SLOT[oldest].lastDrawn)) oldest = i;
        }
        int at = empty >= 0 ? empty : oldest;
        if (at < 0) return null; // every slot is still baking; skip this frame
        // The evicted slot's texture is released before its index is reused.
        if (SLOT[at] != null) free(SLOT[at]);
        Slot made = new Slot(px);
        SLOT[at] = made;
        return made;
    }

    /** True once the slot's sheet is decoded and on the GPU. Kicks the bake off first. */
    private static boolean ready(Slot slot) {
        if (slot.texture != null) return true;

        if (slot.baking == null) {
            int px = slot.px;
            // Each bake gets its own daemon thread. A failure is logged and turned into a null
            // result.
            slot.baking = CompletableFuture.supplyAsync(() -> bake(px), StickerArt::runOnDaemon)
                    .exceptionally(e -> { LOG.warn("Could not bake the overlay's stickers: {}", e.toString()); return null; });
            // The first call for a slot is never ready; the bake has only just started.
            return false;
        }
        if (!slot.baking.isDone()) return false;
        // getNow cannot block here, because isDone was checked just above.
        Baked baked = slot.baking.getNow(null);
        slot.baking = null;
        if (baked == null) { failed = true; return false; } // never retry a bad decode every frame

        // A fresh name per upload, so a rebake can never alias the texture it replaces.
        Identifier id = Identifier.fromNamespaceAndPath("projects_overlay", "stickers/" + baked.sheet().px() + "_" + (++serial));
        int px = baked.sheet().px();
        DynamicTexture texture = Compat.smoothTexture(() -> "Projects Overlay stickers " + px, baked.image());
        Minecraft.getInstance().getTextureManager().register(id, texture);
        slot.texture = id;
        slot.width = baked.sheet().width();
        slot.height = baked.sheet().height();
        return true;
    }

    /**
     * Only the texture is released; a bake in flight on this slot is left alone.
     */
    private static void free(Slot slot) {
        if (slot.texture != null) {
            Minecraft.getInstance().getTextureManager().release(slot.texture);
            slot.texture = null;
        }
    }

    /** Decode (cached) the shipped atlas and bake one sheet for {@code px}. Daemon thread. */
    private static Baked bake(int px) {
        long started = System.nanoTime();
        StickerSet set = StickerSet.get();
        // The decoded atlas is cached softly, so it is shared across bakes but may be reclaimed
        // under memory pressure and decoded again.
        int[] atlas = source.get();
        if (atlas == null) {
            atlas = decode();
            source = new SoftReference<>(atlas);
        }
        // sourceW is the decoded atlas's row length; decode sets it alongside the array it
        // returns.
        StickerBaker.Sheet sheet = StickerBaker.bake(atlas, sourceW, set.tile(), set.columns(), set.rows(), px);

        NativeImage image = new NativeImage(sheet.width(), sheet.height(), false);
        int[] argb = sheet.argb();
        // The baked ARGB array is row-major, so row y starts at y * width.
        for (int y = 0; y < sheet.height(); y++) {
            int i = y * sheet.width();
            for (int x = 0; x < sheet.width(); x++) image.setPixel(x, y, argb[i + x]);
        }
        LOG.debug("Baked the overlay's stickers at {} px in {} ms ({}x{})",
            px, (System.nanoTime() - started) / 1_000_000L, sheet.width(), sheet.height());
        // the sheet's own array is no longer needed; the image holds the pixels now
        return new Baked(new StickerBaker.Sheet(sheet.px(), sheet.columns(), sheet.rows(),
            sheet.width(), sheet.height(), new int[0]), image);
    }

    private static int[] decode() {
        try (InputStream in = StickerArt.class.getResourceAsStream(ATLAS)) {
            // A missing atlas throws; the bake then yields null and failed stops all further
            // bakes.
            if (in == null) throw new IllegalStateException("missing " + ATLAS);
            try (NativeImage image = NativeImage.read(in)) {
                int w = image.getWidth(), h = image.getHeight();
                int[] out = new int[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) out[y * w + x] = image.getPixel(x, y);
                sourceW = w;
                return out;
            }
        } catch (IOException e) {
            // IOException is wrapped because the async supplier cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static void runOnDaemon(Runnable r) {
        // The daemon flag keeps the thread from holding the JVM open, and it runs just below
        // normal priority.
        Thread t = new Thread(r, "Projects Overlay stickers");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }
}
