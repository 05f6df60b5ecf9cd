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

	/** Where the text is drawn on screen, once it has faded in and stands still. */
	private static int[] at(String text) throws InterruptedException {
		String was = null;
		for (int i = 0; i < 50; i++, Thread.sleep(20)) {
			String now = null;
			for (String line : mod.show().split("\n"))
				if (now == null && line.endsWith(" " + text) && line.split(" ", 3)[2].equals(text)) now = line;
			if (now != null && now.equals(was)) {
				String[] p = now.split(" ");
				return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
			}
			was = now;
		}
		return fail(text + " is not on screen");
	}

	/** Clicks the text drawn on screen, {@code dx} to its right. */
	private static String click(String text, int dx) throws InterruptedException {
		int[] p = at(text);
		return mod.run("click " + (p[0] + dx) + " " + (p[1] + 3), "tick");
	}

	@Test
	void statusIsChosenWithAPresetOrPlain() throws Exception {
		click("Alex", -8); // the status dot before the name
		click("Do not disturb", 2);
		click("For 1 hour", 2);
		JsonObject f = mod.expect("status");
		assertEquals("dnd", Protocol.str(f, "status", null));
		assertEquals("hour", Protocol.str(f, "for", null));

		click("Alex", -8);
		click("Online", 2);
		f = mod.expect("status");
		assertEquals("online", Protocol.str(f, "status", null));
		assertFalse(f.has("for"));
	}

	@Test
	void aFoundCodeOffersSendAcceptOrJoin() throws Exception {
		click("Add friend", 2);
		mod.run("type WXYZ-9876", "key ENTER");
		assertEquals("WXYZ-9876", Protocol.str(mod.expect("find"), "code", null));
		mod.send("{\"t\":\"found\",\"code\":\"WXYZ-9876\",\"kind\":\"friend\",\"name\":\"Sam\",\"id\":\"u7\",\"relation\":\"none\"}");
		mod.run("key ENTER");
		assertEquals("WXYZ-9876", Protocol.str(mod.expect("add-code"), "code", null));

		click("Add friend", 2);
		mod.run("type QQQQ-1111", "key ENTER");
		mod.send("{\"t\":\"found\",\"code\":\"QQQQ-1111\",\"kind\":\"friend\",\"name\":\"Kim\",\"id\":\"u9\",\"relation\":\"incoming\"}");
		mod.run("key ENTER");
		JsonObject r = mod.expect("request");
		assertEquals("u9", Protocol.str(r, "id", null));
		assertTrue(Protocol.bool(r, "accept", false));

		click("Join crew", 2);
		mod.run("type CREW-42", "key ENTER");
		mod.send("{\"t\":\"found\",\"code\":\"CREW-42\",\"kind\":\"crew\",\"name\":\"Builders\",\"members\":4,\"relation\":\"none\",\"approval\":true}");
		at("Ask to join");
		mod.run("key ENTER");
		assertEquals("CREW-42", Protocol.str(mod.expect("crew-join"), "code", null));
	}

	@Test
	void ownCodeIsCopied() throws Exception {
		click("Add friend", 2);
		assertTrue(click("Copy", 2).contains("clipboard: ABCD-1234"));
	}

	@Test
	void anUnknownCodeOffersNothing() throws Exception {
		click("Add friend", 2);
		mod.run("type NOPE-0000", "key ENTER");
		mod.send("{\"t\":\"found\",\"code\":\"NOPE-0000\",\"kind\":\"none\",\"reason\":\"not-found\"}");
		at("No one has that code.");
		mod.run("key ENTER"); // asks again rather than adding
		assertFalse(mod.sentAny("add-code"));
	}
}
