/*
 * Tests picking your own status and adding by code on one harness signed in as Alex with code
 * ABCD-1234. Before each test the panel is reopened from the title screen and the harness cleared.
 * statusDot finds the drawn name Alex and clicks 8 px to its left. The add tests type a code and
 * press ENTER, which sends find. They then answer with a found frame and press ENTER again to take
 * the action it offers.
 */
package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Own status from the button beside the signed-in name, and adding a friend or a crew by code. */
class StatusAndAddTest {
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"people4\",\"people5\",\"soc-next\",\"crews2\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Alex\",\"code\":\"ABCD-1234\"}");
	}

	@BeforeEach
	void panel() throws Exception {
		mod.run("key ESCAPE", "key ESCAPE", "title", "key F7", "tick 2");
		mod.clear();
	}

	/** Clicks the status dot drawn before the signed-in name. */
	private static void statusDot() throws Exception {
		int[] p = OnScreen.at(mod, "Alex");
		// x minus 8 lands on the dot drawn before the name; y plus 3 stays inside the text row.
		mod.run("click " + (p[0] - 8) + " " + (p[1] + 3), "tick 2");
	}

	@Test
	void statusIsChosenWithAPresetOrPlain() throws Exception {
		statusDot();
		OnScreen.click(mod, "Do not disturb");
		// A status with a preset duration sends both status dnd and for hour.
		OnScreen.click(mod, "For 1 hour");
		JsonObject f = mod.expect("status");
		assertEquals("dnd", Protocol.str(f, "status", null));
		assertEquals("hour", Protocol.str(f, "for", null));

		statusDot();
		// Plain Online sends a status frame with no for field.
		OnScreen.click(mod, "Online");
		f = mod.expect("status");
		assertEquals("online", Protocol.str(f, "status", null));
		assertFalse(f.has("for"));
	}

	@Test
	void aFoundCodeOffersSendAcceptOrJoin() throws Exception {
		OnScreen.click(mod, "Add friend");
		mod.run("type WXYZ-9876", "key ENTER");
		assertEquals("WXYZ-9876", Protocol.str(mod.expect("find"), "code", null));
		// With relation none, ENTER sends add-code for the found code.
		mod.send("{\"t\":\"found\",\"code\":\"WXYZ-9876\",\"kind\":\"friend\",\"name\":\"Sam\",\"id\":\"u7\",\"relation\":\"none\"}");
		mod.run("key ENTER");
		assertEquals("WXYZ-9876", Protocol.str(mod.expect("add-code"), "code", null));

		OnScreen.click(mod, "Add friend");
		mod.run("type QQQQ-1111", "key ENTER");
		// With relation incoming, ENTER instead accepts Kim's request: a request frame with id u9
		// and accept true.
		mod.send("{\"t\":\"found\",\"code\":\"QQQQ-1111\",\"kind\":\"friend\",\"name\":\"Kim\",\"id\":\"u9\",\"relation\":\"incoming\"}");
		mod.run("key ENTER");
		JsonObject r = mod.expect("request");
		assertEquals("u9", Protocol.str(r, "id", null));
		assertTrue(Protocol.bool(r, "accept", false));

		OnScreen.click(mod, "Join crew");
		mod.run("type CREW-42", "key ENTER");
		// With approval true the card offers Ask to join. at waits until that is drawn before
		// ENTER sends crew-join.
		mod.send("{\"t\":\"found\",\"code\":\"CREW-42\",\"kind\":\"crew\",\"name\":\"Builders\",\"members\":4,\"relation\":\"none\",\"approval\":true}");
		OnScreen.at(mod, "Ask to join");
		mod.run("key ENTER");
		assertEquals("CREW-42", Protocol.str(mod.expect("crew-join"), "code", null));
	}

	@Test
	void ownCodeIsCopied() throws Exception {
		OnScreen.click(mod, "Add friend");
		// click returns the harness output, which reports the own code placed on the clipboard.
		assertTrue(OnScreen.click(mod, "Copy").contains("clipboard: ABCD-1234"));
	}

	@Test
	void anUnknownCodeOffersNothing() throws Exception {
		OnScreen.click(mod, "Add friend");
		mod.run("type NOPE-0000", "key ENTER");
		// kind none with reason not-found draws No one has that code. and offers nothing to add.
		mod.send("{\"t\":\"found\",\"code\":\"NOPE-0000\",\"kind\":\"none\",\"reason\":\"not-found\"}");
		OnScreen.at(mod, "No one has that code.");
		mod.run("key ENTER"); // asks again rather than adding
		assertFalse(mod.sentAny("add-code"));
	}
}
