/*
 * Checks a message's actions in the panel. conversation() swaps in a single conversation with its
 * history. line() builds message JSON with a chosen age. strip() clicks cells in the action strip
 * by their offset from the thumbs-up. Each test clicks a line, picks an action, then checks the
 * frame sent or the note shown; reactions() builds lists that reach the limits.
 */
package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A message's toolbar: reply, edit, delete, copy, and reactions with their limits. */
class MessageActionsTest {
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"chat\",\"replies\",\"reactions\",\"chat3\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Ali\"}");
	}

	/** Shows one conversation of these lines in the open panel. */
	private static void conversation(String conv, String lines) throws Exception {
		// Each call replaces the conversation list with just this one conversation.
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"" + conv + "\",\"title\":\"Bob\",\"writable\":true}]}");
		mod.send("{\"t\":\"history\",\"conv\":\"" + conv + "\",\"lines\":[" + lines + "]}");
		// F7 is pressed only when the overlay isn't showing.
		if (!mod.show().contains("screen: OverlayScreen")) mod.run("key F7");
		mod.clear();
	}

	/** A line sent {@code age} ms ago, with {@code extra} fields. */
	private static String line(int sid, String text, boolean mine, long age, String extra) {
		// The at stamp is now minus age, so an age of 16 * 60_000 makes a line sixteen minutes
		// old; the id is "m" plus the sid.
		return "{\"id\":\"m" + sid + "\",\"sid\":" + sid + ",\"at\":" + (System.currentTimeMillis() - age) + ",\"mine\":" + mine
				+ ",\"from\":\"" + (mine ? "Ali" : "Bob") + "\",\"by\":\"bob\",\"text\":\"" + text + "\"" + extra + "}";
	}

	/** The act strip's top row cell {@code k} (the quick emoji, then more, then reply), counted from its 👍. */
	private static void strip(int k) throws Exception {
		int[] p = OnScreen.at(mod, "👍");
		// Cells are 22 px apart, so strip(6) clicks 137 px right of the thumbs-up (more) and
		// strip(7) clicks 159 px right (reply).
		mod.run("click " + (p[0] + 22 * k + 5) + " " + (p[1] + 2), "tick 2");
	}

	@Test
	void replyEditAndDeleteOwnLines() throws Exception {
		conversation("f:bob", line(1, "hi there", false, 60_000, "") + "," + line(2, "my own line", true, 30_000, ""));
		OnScreen.click(mod, "my own line", 1);
		strip(7);
		assertTrue(OnScreen.settled(mod).contains("Replying to You"));
		mod.run("type yes", "key ENTER");
		JsonObject sent = mod.expect("send");
		// The reply carries the sid of the line it answers, which is 2.
		assertEquals(2, Protocol.num(sent, "reply", 0));
		assertEquals("yes", Protocol.str(sent, "text", null));

		OnScreen.click(mod, "my own line", 1);
		OnScreen.click(mod, "Edit");
		// Typing appends to the line's text, so the edit reads "my own line!".
		mod.run("type !", "key ENTER");
		JsonObject edit = mod.expect("edit");
		assertEquals("my own line!", Protocol.str(edit, "text", null));
		assertEquals(2, Protocol.num(edit, "sid", 0));
		// A refusal with no key of its own reads as a plain failure, not a raw key.
		mod.send("{\"t\":\"result\",\"reply\":\"edit\",\"id\":\"2\",\"ok\":false}");
		assertTrue(OnScreen.settled(mod).contains(" Something went wrong. Try again.\n"));

		OnScreen.click(mod, "my own line", 1);
		OnScreen.click(mod, "Delete");
		assertTrue(OnScreen.settled(mod).contains("Delete this message?"));
		// The second Delete confirms the prompt.
		OnScreen.click(mod, "Delete");
		assertEquals(2, Protocol.num(mod.expect("delete", f -> "f:bob".equals(Protocol.str(f, "conv", null))), "sid", 0));
	}

	@Test
	void anEditPastFifteenMinutesIsNotOffered() throws Exception {
		// Sixteen minutes is past the fifteen-minute edit window, so Delete is offered but Edit is
		// not.
		conversation("f:old", line(3, "old line", true, 16 * 60_000, ""));
		OnScreen.click(mod, "old line", 1);
		String shown = OnScreen.settled(mod);
		assertTrue(shown.contains("Delete"));
		assertFalse(shown.contains("Edit"));
		mod.run("key ESCAPE");
	}

	@Test
	void roomLinesCopyAndDeleteByTheirId() throws Exception {
		String now = Long.toString(System.currentTimeMillis() - 30_000);
		// Room lines have no sid, so copy and delete work by their id.
		conversation("v:lobby", "{\"id\":\"r1\",\"at\":" + now + ",\"from\":\"Bob\",\"by\":\"bob\",\"text\":\"room hello\"},"
				+ "{\"id\":\"r2\",\"at\":" + now + ",\"mine\":true,\"from\":\"Ali\",\"text\":\"my room line\"}");
		OnScreen.click(mod, "room hello", 1);
		assertTrue(OnScreen.click(mod, "Copy").contains("clipboard: room hello"));
		assertTrue(OnScreen.settled(mod).contains("Copied."));

		OnScreen.click(mod, "my room line", 1);
		OnScreen.click(mod, "Delete");
		// The first Delete asks to confirm; the second confirms.
		OnScreen.click(mod, "Delete");
		assertEquals("r2", Protocol.str(mod.expect("room-delete"), "id", null));
	}

	@Test
	void quickStripAndPickerReact() throws Exception {
		conversation("f:react", line(4, "react to me", true, 30_000, ""));
		OnScreen.click(mod, "react to me", 1);
		strip(0);
		JsonObject react = mod.expect("react");
		assertEquals("👍", Protocol.str(react, "e", null));
		assertTrue(Protocol.bool(react, "on", false));
		assertEquals(4, Protocol.num(react, "sid", 0));

		OnScreen.click(mod, "react to me", 1);
		// Cell 6 opens the emoji picker.
		strip(6);
		OnScreen.click(mod, "😎");
		assertEquals("😎", Protocol.str(mod.expect("react"), "e", null));
	}

	/** {@code n} reactions of one each, the player's own when {@code mine}. */
	private static String reactions(int n, boolean mine) {
		StringBuilder out = new StringBuilder(",\"reactions\":[");
		String[] kinds = {"😀", "😁", "😂", "🤣", "😃", "😅", "😆", "😉", "😊", "😍"};
		// Each entry has a count of 1. n must not exceed 10; reactions(2, false) lists the first
		// two kinds, each with mine false.
		for (int i = 0; i < n; i++) out.append(i == 0 ? "" : ",").append("{\"e\":\"").append(kinds[i]).append("\",\"count\":1,\"mine\":").append(mine).append("}");
		return out.append("]").toString();
	}

	@Test
	void reactionsPastTheLimitsShowTheirNotes() throws Exception {
		// Ten kinds are already present, so a new kind is refused with a note and no react frame.
		conversation("f:full", line(5, "ten kinds", true, 30_000, reactions(10, false)));
		OnScreen.click(mod, "ten kinds", 1);
		strip(0);
		assertTrue(OnScreen.settled(mod).contains("This message has too many kinds of reaction"));
		assertFalse(mod.sentAny("react"));

		// Five reactions of the player's own are present, so a sixth is refused.
		conversation("f:own", line(6, "five mine", true, 30_000, reactions(5, true)));
		OnScreen.click(mod, "five mine", 1);
		strip(0);
		assertTrue(OnScreen.settled(mod).contains("This message has all the reactions it can"));
		assertFalse(mod.sentAny("react"));
	}
}
