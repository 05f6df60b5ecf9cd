package gg.melnonix.overlay.ui.draw;

import com.mojang.blaze3d.platform.NativeImage;

import gg.melnonix.overlay.compat.Compat;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The overlay's shape atlas: everything in {@link ShapeSet}, baked at the current GUI scale into one texture.
 * The bake runs off the render thread; until the first one lands nothing is {@link #ready} and the drawing
 * primitives fall back to flat fills. When the GUI scale changes the set bakes again, and the old atlas keeps
 * drawing (resampled) until the new one is up.
 */
public final class Shapes {
	private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay");

	private record Baked(int scale, int width, int height, Map<String, AtlasPacker.Region> regions, NativeImage image) {}

	private static CompletableFuture<Baked> baking;
	/** The GUI scale of the latest bake started; 0 before the first. */
	private static int scale;
	private static boolean failed;
	private static int serial;

	private static Identifier texture;
	private static int width, height;
	private static Map<String, AtlasPacker.Region> regions = Map.of();

	/** The outlines, read by the first bake; a set that could not be read stays null and bakes blank. */
	private static boolean pathsRead;
	private static Map<Icon, String> iconPaths;
	private static Map<String, String> emblemPaths;

	private Shapes() {}

	/**
	 * Start a bake when the GUI scale has none, and put a finished one on the GPU. Called every tick and frame,
	 * so it is cheap when there is nothing to do.
	 */
	public static void prepare() {
		if (failed) return;
		if (baking == null) {
			int k = Draw.scale();
			if (k == scale) return;
			scale = k;
			baking = CompletableFuture.supplyAsync(() -> bake(k), Shapes::runOnDaemon)
					.exceptionally(e -> { LOG.warn("Could not bake the overlay's shapes: {}", e.toString()); return null; });
			return;
		}
		if (!baking.isDone()) return;
		Baked baked = baking.getNow(null);
		baking = null;
		if (baked == null) { failed = true; return; } // never retry a bad bake every frame

		// A fresh name per upload, so a rebake can never alias the texture it replaces.
		Identifier id = Identifier.fromNamespaceAndPath("projects_overlay", "shapes/" + baked.scale() + "_" + (++serial));
		DynamicTexture made = Compat.smoothTexture(() -> "Projects Overlay shapes " + baked.scale(), baked.image());
		TextureManager textures = Minecraft.getInstance().getTextureManager();
		textures.register(id, made);
		if (texture != null) textures.release(texture);
		texture = id;
		width = baked.width();
		height = baked.height();
		regions = baked.regions();
	}

	/** Whether an atlas is on the GPU (perhaps one baked for an earlier GUI scale). */
	public static boolean ready() {
		return texture != null;
	}

	/** Where a key's image sits in the atlas, in texels; null when the atlas has no such key. */
	public static AtlasPacker.Region region(String key) {
		return regions.get(key);
	}

	public static Identifier texture() {
		return texture;
	}

	public static int textureWidth() {
		return width;
	}

	public static int textureHeight() {
		return height;
	}

	/** Read the outlines (once) and bake the set at k. Daemon thread. */
	private static Baked bake(int k) {
		long started = System.nanoTime();
		if (!pathsRead) {
			pathsRead = true;
			try { iconPaths = Icon.loadPaths(); }
			catch (IOException e) { LOG.warn("Could not read the overlay's icons: {}", e.getMessage()); }
			try { emblemPaths = Emblems.loadPaths(); }
			catch (IOException e) { LOG.warn("Could not read the overlay's crew emblems: {}", e.getMessage()); }
		}
		AtlasPacker.Atlas atlas = ShapeSet.bake(k, iconPaths, emblemPaths);
		NativeImage image = new NativeImage(atlas.width(), atlas.height(), false);
		int[] argb = atlas.argb();
		for (int y = 0; y < atlas.height(); y++) {
			int i = y * atlas.width();
			for (int x = 0; x < atlas.width(); x++) image.setPixel(x, y, argb[i + x]);
		}
		LOG.debug("Baked the overlay's shapes at scale {} in {} ms ({}x{})",
				k, (System.nanoTime() - started) / 1_000_000L, atlas.width(), atlas.height());
		return new Baked(k, atlas.width(), atlas.height(), atlas.regions(), image);
	}

	private static void runOnDaemon(Runnable r) {
		Thread t = new Thread(r, "Projects Overlay shapes");
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY - 1);
		t.start();
	}
}
