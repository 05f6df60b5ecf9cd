/*
 * Opens one conversation whose two lines each carry a link, one https and one javascript:. The
 * panel is opened once at boot, and each test clicks one of the links.
 */
package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A link in a line: the confirmation naming its domain hands it to the browser; an unsafe one does nothing. */
class LinkTest {
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"chat\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Ali\"}");
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"f:bob\",\"title\":\"Bob\",\"writable\":true}]}");
		// Both lines are stamped a minute in the past.
		long at = System.currentTimeMillis() - 60_000;
		mod.send("{\"t\":\"history\",\"conv\":\"f:bob\",\"lines\":["
				+ "{\"id\":\"m1\",\"sid\":1,\"at\":" + at + ",\"from\":\"Bob\",\"text\":\"https://www.example.com/page\","
				+ "\"links\":[{\"url\":\"https://www.example.com/page\",\"trusted\":false}]},"
				+ "{\"id\":\"m2\",\"sid\":2,\"at\":" + at + ",\"from\":\"Bob\",\"text\":\"javascript:alert(1)\","
				+ "\"links\":[{\"url\":\"javascript:alert(1)\",\"trusted\":false}]}]}");
		mod.run("key F7");
	}

	@Test
	void openAsksNamingTheDomainThenHandsTheAddressToTheBrowser() throws Exception {
		OnScreen.click(mod, "https://www.example.com/page");
		String asked = OnScreen.settled(mod);
		assertTrue(asked.contains("This link goes to example.com."), asked);
		assertTrue(asked.contains("screen: LinkScreen"));
		// Open prints the address handed to the browser, and the overlay screen returns.
		assertTrue(OnScreen.click(mod, "Open").contains("open: https://www.example.com/page"));
		assertTrue(mod.show().contains("screen: OverlayScreen"));
	}

	@Test
	void anUnsafeLinkDoesNothing() throws Exception {
		String printed = OnScreen.click(mod, "javascript:alert(1)");
		// No open line is printed and no confirmation screen appears.
		assertFalse(printed.contains("open:"));
		assertTrue(OnScreen.settled(mod).contains("screen: OverlayScreen"));
	}
}
