/*
 * Checks the bundled sticker set end to end: the manifest loads non-empty and resolves "pl1:hello"
 * to a named sticker, the pl1 atlas image is exactly the manifest's grid of square tiles, and
 * baking its pixels at size 32 keeps that sticker's top-left pixel at the origin of its cell in
 * the sheet.
 */
package gg.melnonix.overlay.stickers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The bundled sticker set: the manifest loads, and its atlas bakes at a drawn size. */
class StickerSetTest {
	@Test
	void theBundledSetLoadsAndItsAtlasBakes() throws IOException {
		StickerSet set = StickerSet.get();
		assertFalse(set.isEmpty());
		StickerSet.Sticker hello = set.find("pl1:hello");
		assertEquals("Merhaba", hello.name(true));

		BufferedImage atlas;
		try (InputStream in = StickerSet.class.getResourceAsStream("/assets/projects_overlay/stickers/pl1.png")) {
			atlas = ImageIO.read(in);
		}
		assertEquals(set.tile() * set.columns(), atlas.getWidth());
		assertEquals(set.tile() * set.rows(), atlas.getHeight());
		int[] argb = atlas.getRGB(0, 0, atlas.getWidth(), atlas.getHeight(), null, 0, atlas.getWidth());

		// The next line expects 34 pixels per column for a drawn size of 32, so each baked cell is
		// two pixels wider than the drawn sticker.
		StickerBaker.Sheet sheet = StickerBaker.bake(argb, atlas.getWidth(), set.tile(), set.columns(), set.rows(), 32);
		assertEquals(set.columns() * 34, sheet.width());
		// Sheet offset of the first pixel of hello's cell; the atlas pixel it must match lies
		// row*tile rows down and column*tile across in a row-major array of atlas-width rows.
		int at = sheet.cellY(hello.row()) * sheet.width() + sheet.cellX(hello.column());
		assertEquals(argb[hello.row() * set.tile() * atlas.getWidth() + hello.column() * set.tile()], sheet.argb()[at]);
	}
}
