/*
 * Drives the chat panel end to end through one ModHarness, started once for the class with the
 * chat, typing and cards2 features. Before each test, two ESCAPE presses and the leave and title
 * commands return to the title screen with the panel closed, then the harness is cleared. Tests
 * push launcher frames with send, press keys and type with run, and read outgoing frames with
 * expect. They read the drawn panel through OnScreen, where each line is checked as a space, its
 * text and a newline.
 */
package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.state.OverlayState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Browsing conversations, sending a message, and the toast an inbound message raises. */
class ChatsTest {
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"chat\",\"typing\",\"cards2\"],\"lang\":\"en\"}");
	}

	@BeforeEach
	void closed() throws Exception {
		mod.run("key ESCAPE", "key ESCAPE", "leave", "title");
		mod.clear();
	}

	@Test
	void chatsOpenOnTheUnreadThreadAndAChipOpensAnother() throws Exception {
		// now puts lines under the Today heading, while the fixed older time is expected under the
		// November 14, 2023 heading.
		long now = System.currentTimeMillis();
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"f:a\",\"title\":\"Alex\",\"writable\":true},"
				+ "{\"id\":\"f:b\",\"title\":\"Bea\",\"unread\":2,\"writable\":true}]}");
		// A line with neither text nor a known sticker is not kept (b0, b4), nor an edit that empties one (b1): the thread still draws.
		mod.send("{\"t\":\"history\",\"conv\":\"f:b\",\"lines\":[{\"id\":\"b0\",\"sid\":9,\"at\":1699963200000,\"text\":\"\"},"
				+ "{\"id\":\"b1\",\"sid\":1,\"at\":1699963200000,\"text\":\"old line\"},"
				+ "{\"id\":\"b2\",\"sid\":2,\"at\":" + (now - 1000) + ",\"sticker\":\"pl1:hello\"},"
				+ "{\"id\":\"b3\",\"sid\":3,\"at\":" + now + ",\"sticker\":\"pl1:nope\"}]}");
		// b4 has empty text and a sticker reference that is not well formed, so it is dropped as
		// well.
		mod.send("{\"t\":\"message\",\"conv\":\"f:b\",\"id\":\"b4\",\"sid\":4,\"at\":" + now + ",\"text\":\"\",\"sticker\":\"bad ref!\"}");
		mod.send("{\"t\":\"edited\",\"conv\":\"f:b\",\"sid\":1,\"text\":\"\"}");
		mod.send("{\"t\":\"history\",\"conv\":\"f:a\",\"lines\":[{\"id\":\"a1\",\"sid\":1,\"at\":" + now + ",\"text\":\"alex says\"}]}");
		mod.run("key F7");
		// Opening the panel selects the thread with unread lines and reports it to the launcher as
		// open-conv.
		assertEquals("f:b", Protocol.str(mod.expect("open-conv"), "conv", null));
		String shown = OnScreen.settled(mod);
		// Days, the unread divider, and a placeholder only for the sticker the pack lacks.
		for (String text : List.of(" November 14, 2023", " old line", " Today", " New", " Sticker"))
			assertTrue(shown.contains(text + "\n"), text);
		// Counting the pieces split on the placeholder shows exactly one, for pl1:nope, since the
		// pack has pl1:hello.
		assertEquals(1, shown.split(" Sticker\n", -1).length - 1);
		assertTrue(shown.indexOf(" New\n") < shown.indexOf(" Sticker\n"));

		OnScreen.click(mod, "Alex");
		assertEquals("f:a", Protocol.str(mod.expect("open-conv"), "conv", null));
		assertTrue(OnScreen.settled(mod).contains(" alex says\n"));
	}

	@Test
	void enterSendsTheDraftWhichRetriesAfterFailing() throws Exception {
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"f:s\",\"title\":\"Sam\",\"writable\":true}]}");
		mod.run("key F7");
		mod.expect("open-conv");
		mod.run("key ENTER");
		assertFalse(mod.sentAny("send"), "an empty message sends nothing");

		mod.run("type h");
		// The first typed character sends a typing frame for the open thread; typing straight
		// after it sends no other.
		assertEquals("f:s", Protocol.str(mod.expect("typing"), "conv", null));
		mod.run("type i there");
		assertFalse(mod.sentAny("typing"), "typing goes out at most every 4 s");
		mod.run("key ENTER");
		JsonObject sent = mod.expect("send");
		assertEquals("f:s", Protocol.str(sent, "conv", null));
		assertEquals("hi there", Protocol.str(sent, "text", null));
		String cid = Protocol.str(sent, "cid", null);
		List<OverlayState.ChatLine> lines = OverlayClient.get().state().lines("f:s");
		// The local copy of the line stays PENDING until the launcher acks its cid.
		assertEquals(OverlayState.Delivery.PENDING, lines.getLast().deliveryAt(System.currentTimeMillis()));
		assertTrue(OnScreen.settled(mod).contains(" hi there\n"));

		// A failed ack with no reason shows the connection notice with Retry, which resends the
		// same text under a new cid.
		mod.send("{\"t\":\"ack\",\"cid\":\"" + cid + "\",\"ok\":false}");
		assertTrue(OnScreen.settled(mod).contains(" Not sent. Check your connection.\n"));
		OnScreen.click(mod, "Retry");
		JsonObject again = mod.expect("send");
		assertEquals("hi there", Protocol.str(again, "text", null));
		assertNotEquals(cid, Protocol.str(again, "cid", null));
		// A line refused for its words comes back to the composer, ready for typing.
		mod.send("{\"t\":\"ack\",\"cid\":\"" + Protocol.str(again, "cid", null) + "\",\"ok\":false,\"reason\":\"too-long\"}");
		// A failed ack with a reason offers Edit, which puts the text back in the composer, so
		// typing ! and pressing ENTER sends the longer line.
		OnScreen.click(mod, "Edit");
		mod.run("type !", "key ENTER");
		assertEquals("hi there!", Protocol.str(mod.expect("send"), "text", null));
	}

	@Test
	void anInboundMessageRaisesAToast() throws Exception {
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"f:t\",\"title\":\"Tess\",\"writable\":true}]}");
		// A world is loaded before the toast frame arrives.
		mod.run("world Test");
		// The sound prints as the frame is taken.
		int from = mod.printedSize();
		mod.send("{\"t\":\"toast\",\"kind\":\"message\",\"conv\":\"f:t\",\"title\":\"Tess\",\"body\":\"are you there?\"}");
		// printedSince looks only at what was printed after from, so a sound from an earlier step
		// does not count.
		assertTrue(mod.printedSince(from, "sound: projects_overlay:ui.message"));
		String shown = OnScreen.settled(mod);
		assertTrue(shown.contains(" Tess\n") && shown.contains(" are you there?\n"));
	}
}
