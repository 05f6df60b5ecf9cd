/*
 * Loads the bundled Turkish and English emoji catalogs and searches them as the panel does. The
 * Turkish list finds an emoji by its Turkish name, by that name without the cedilla, and by its
 * English name. The English catalog's stored name turns into the display name Fire.
 */
package gg.melnonix.overlay.emoji;

import gg.melnonix.overlay.ui.EmojiGlyphs;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The bundled emoji lists, searched as the panel searches them. */
class EmojiSearchTest {
	@Test
	void anEmojiIsFoundByItsEnglishAndItsTurkishName() {
		EmojiCatalog turkish = EmojiCatalog.load("tr", EmojiGlyphs::colour);
		EmojiCatalog english = EmojiCatalog.load("en", EmojiGlyphs::colour);
		assertEquals("🔥", EmojiFinder.search(turkish, "ateş").get(0).emoji());
		assertEquals("🔥", EmojiFinder.search(turkish, "ates").get(0).emoji()); // typed without the cedilla
		assertEquals("🔥", EmojiFinder.search(turkish, "fire").get(0).emoji());
		assertEquals("🔥", EmojiFinder.search(english, "fire").get(0).emoji());
		assertEquals("Fire", EmojiCatalog.displayName(english.find("🔥").name(), false));
	}
}
