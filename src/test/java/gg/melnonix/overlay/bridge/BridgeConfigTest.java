/*
 * Checks that the port and token strings gating the overlay give null on any bad value instead of
 * throwing. It also checks that reading the token from system properties clears it, so a second
 * read finds no config.
 */
package gg.melnonix.overlay.bridge;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The start gate: the launcher's properties must be whole and sane, or the overlay stays off. */
class BridgeConfigTest {
	private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz012345";

	@Test
	void badPortsAndTokensGiveNothing() {
		// Surrounding spaces are trimmed from the port. The ports 80 and 70000 and a non-number
		// are refused, as are a token that is too short, one holding '!', and a null token.
		assertEquals(52000, BridgeConfig.parse(" 52000 ", TOKEN).port());
		assertNull(BridgeConfig.parse(null, TOKEN));
		assertNull(BridgeConfig.parse("80", TOKEN));
		assertNull(BridgeConfig.parse("70000", TOKEN));
		assertNull(BridgeConfig.parse("port", TOKEN));
		assertNull(BridgeConfig.parse("52000", "short"));
		assertNull(BridgeConfig.parse("52000", TOKEN + "!"));
		assertNull(BridgeConfig.parse("52000", null));
	}

	@Test
	void theTokenPropertyIsClearedOnRead() {
		System.setProperty(BridgeConfig.PORT_PROPERTY, "52000");
		System.setProperty(BridgeConfig.TOKEN_PROPERTY, TOKEN);
		try {
			assertNotNull(BridgeConfig.fromSystemProperties());
			assertNull(System.getProperty(BridgeConfig.TOKEN_PROPERTY));
			assertNull(BridgeConfig.fromSystemProperties());
		} finally {
			// Only the port property needs clearing here, because the read already removed the
			// token.
			System.clearProperty(BridgeConfig.PORT_PROPERTY);
		}
	}
}
