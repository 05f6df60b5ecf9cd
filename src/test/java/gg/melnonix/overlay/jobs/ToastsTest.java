/*
 * Tests toast cards on one harness that is signed in, with two direct conversations and world W1
 * entered. Before each test, closed escapes any open screens, empties the toast list and clears
 * the harness. The first test clicks toasts over the chat screen and checks where the panel opens.
 * The second turns categories off in settings and checks that a muted kind adds nothing to the
 * toast stack.
 */
package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Toast cards: clicked over the chat they open the panel where they point; their categories and desktop notifications. */
class ToastsTest {
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"chat\",\"cards2\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Me\",\"code\":\"ABC\"}");
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"f:a\",\"title\":\"Alex\",\"writable\":true},"
				+ "{\"id\":\"f:b\",\"title\":\"Bea\",\"writable\":true}]}");
		mod.run("world W1");
	}

	@BeforeEach
	void closed() throws Exception {
		mod.run("key ESCAPE", "key ESCAPE");
		// Without this reset, toasts from an earlier test would still be stacked and could be
		// clicked or counted.
		OverlayClient.get().toasts().reset();
		mod.clear();
	}

	@Test
	void aToastClickedOverTheChatOpensThePanelWhereItPoints() throws Exception {
		mod.send("{\"t\":\"toast\",\"kind\":\"message\",\"conv\":\"f:b\",\"title\":\"Bea\",\"body\":\"see you there\"}");
		// The chat screen opens after the toast has arrived, and the click lands on the toast
		// drawn over it.
		mod.run("chat");
		OnScreen.click(mod, "see you there");
		assertEquals("f:b", Protocol.str(mod.expect("open-conv"), "conv", null));

		mod.run("key ESCAPE");
		mod.send("{\"t\":\"toast\",\"kind\":\"request\",\"title\":\"Carl\"}");
		mod.run("chat");
		OnScreen.click(mod, "Carl");
		// A request toast names no conversation. Clicking it opens the panel on the Friends page,
		// which is empty here.
		mod.expect("panel");
		OnScreen.at(mod, "No friends yet. Add one with their code."); // the Friends page opened
	}

	@Test
	void categoriesSendCardsAndAMutedOneShowsNoToast() throws Exception {
		// favoritesOnline starts false, so the click below sends on true.
		mod.send("{\"t\":\"prefs\",\"favoritesOnline\":false}");
		mod.run("key F7", "tick 2");
		OnScreen.press(mod, "Settings");
		OnScreen.click(mod, "Friends online");
		// Turning off Friends online sends a cards frame whose off list holds online.
		assertEquals("[\"online\"]", mod.expect("cards").get("off").toString());
		OnScreen.click(mod, "Favorites come online");
		var notify = mod.expect("notify-set");
		assertEquals("favoritesOnline", Protocol.str(notify, "key", null));
		assertTrue(Protocol.bool(notify, "on", false));

		mod.run("key ESCAPE", "key ESCAPE");
		mod.send("{\"t\":\"toast\",\"kind\":\"online\",\"title\":\"Alex\"}");
		// The muted kind online adds no toast, while a request toast still does.
		assertTrue(OverlayClient.get().toasts().stack().isEmpty());
		mod.send("{\"t\":\"toast\",\"kind\":\"request\",\"title\":\"Dina\"}");
		assertFalse(OverlayClient.get().toasts().stack().isEmpty());
	}
}
