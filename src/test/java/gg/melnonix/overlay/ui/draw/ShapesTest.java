/*
 * Builds a test client at GUI scale 2, then checks that Shapes.prepare returns before the atlas is
 * ready and polls, calling prepare again, until it is. Each requested key, whether icon, disc,
 * strip, glyph or frame, must then map to a region inside the texture.
 */
package gg.melnonix.overlay.ui.draw;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The atlas bakes off the calling thread from the shipped outline data and then holds what the callers ask for. */
class ShapesTest {
	@Test
	void prepareBakesTheAtlasWithTheCallersKeys() throws InterruptedException {
		new Minecraft(new User("Tester"), new Window(480, 270, 2));
		Shapes.prepare();
		assertFalse(Shapes.ready(), "the bake does not block the caller");
		// 60_000_000_000 ns is one minute, so a bake that never finishes fails the assertion below
		// instead of hanging.
		long until = System.nanoTime() + 60_000_000_000L;
		while (!Shapes.ready() && System.nanoTime() < until) {
			Thread.sleep(20);
			Shapes.prepare();
		}
		assertTrue(Shapes.ready());
		assertNotNull(Shapes.texture());
		for (String key : new String[] {Icon.DEAF.key(10), Icon.DISCORD.key(8), ShapeSet.discKey(18), "strip:fade_top",
				"strip:panel_shadow", Emblems.glyphKey("sword"), Frames.DIALOG.key()}) {
			AtlasPacker.Region r = Shapes.region(key);
			assertNotNull(r, key);
			assertTrue(r.x() + r.width() <= Shapes.textureWidth() && r.y() + r.height() <= Shapes.textureHeight(), key);
		}
		// A size-10 icon is 20 pixels wide because the window's GUI scale is 2.
		assertEquals(20, Shapes.region(Icon.GEAR.key(10)).width(), "baked at the GUI scale");
	}
}
