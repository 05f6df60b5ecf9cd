/*
 * Boots the mod through the harness with a launcher welcome that names its features and language,
 * then checks the hello the mod sent. It then presses keys and checks both the panel frames sent
 * out and the screen the harness reports.
 */
package gg.melnonix.overlay;

import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The start through fabric.mod.json's entrypoint, the handshake, and the panel key. */
class StartTest {
	@Test
	void handshakeThenThePanelOpensOnF7AndClosesOnEscape() throws Exception {
		ModHarness mod = ModHarness.start("{\"features\":[\"cards2\"],\"lang\":\"en\"}");
		mod.expect("cards");
		assertEquals(ModHarness.TOKEN, Protocol.str(mod.hello, "token", null));
		assertEquals("1.0.0", Protocol.str(mod.hello, "mod", null));
		assertEquals("26.2", Protocol.str(mod.hello, "mc", null));

		// F7 opens the panel and ESCAPE closes it. Each toggle is answered by a panel frame whose
		// open flag is read with a default opposite to the expected value, so a missing flag
		// fails.
		mod.run("key F7");
		assertTrue(Protocol.bool(mod.expect("panel"), "open", false));
		assertTrue(mod.show().contains("screen: OverlayScreen"));
		mod.run("key ESCAPE");
		assertFalse(Protocol.bool(mod.expect("panel"), "open", true));
		assertTrue(mod.show().contains("screen: TitleScreen"));
	}
}
