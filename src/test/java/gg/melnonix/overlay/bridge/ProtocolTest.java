package gg.melnonix.overlay.bridge;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProtocolTest {
	@Test
	void plainKeepsTextAndDropsWhatCannotBeShown() {
		assertEquals("a b", Protocol.plain("  a\n\tb \r", 10));
		assertEquals("cred", Protocol.plain("\u00a7cred\u200b", 10));
		assertEquals("\u2764 \uD83D\uDC4D", Protocol.plain("\u2764\uFE0F \uD83D\uDC4D\uD83C\uDFFD", 10));
		assertEquals("ab", Protocol.plain("a\u0000b\uE000", 10));
		assertEquals("\uD83D\uDE00\uD83D\uDE00", Protocol.plain("\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00", 2));
		assertEquals("a", Protocol.plain("a\nb", 2));
		assertEquals("", Protocol.plain(null, 5));
		assertEquals("", Protocol.plain("abc", 0));
	}
}
