package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The person menu's actions on a friend and on a crewmate, and reporting a person. */
class PersonMenuTest {
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"chat\",\"people\",\"people2\",\"invite\",\"crews2\",\"mates\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Player\",\"code\":\"ABC123\"}");
		mod.send("{\"t\":\"friends\",\"friends\":[{\"id\":\"f1\",\"name\":\"Alex\",\"where\":\"server\",\"discord\":true}],"
				+ "\"groups\":[{\"id\":\"g1\",\"name\":\"Best\"}]}");
		mod.send("{\"t\":\"crews\",\"targets\":[{\"id\":\"k1\",\"name\":\"Knights\"}],\"rights\":[{\"crew\":\"k1\",\"roles\":true,"
				+ "\"lead\":true,\"mates\":{\"u7\":{\"kick\":true}}}],\"mates\":[{\"id\":\"u7\"}]}");
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"c:k1\",\"title\":\"Knights\",\"crew\":\"k1\"}]}");
		mod.send("{\"t\":\"history\",\"conv\":\"c:k1\",\"lines\":[{\"id\":\"m1\",\"at\":" + System.currentTimeMillis()
				+ ",\"from\":\"Mo\",\"by\":\"u7\",\"text\":\"hi all\"}]}");
	}

	@BeforeEach
	void closed() throws Exception {
		mod.run("key ESCAPE", "key ESCAPE", "title", "key F7");
		mod.clear();
	}

	/** Clicks the text drawn on screen ({@code how} " 1" for the right button), once it shows and stands still. */
	private static void click(String text, String how) throws InterruptedException {
		String last = "";
		for (int i = 0; i < 50; i++, Thread.sleep(20)) {
			String shown = mod.show();
			if (shown.equals(last))
				for (String line : shown.split("\n")) {
					String[] p = line.split(" ", 3);
					if (p.length == 3 && p[2].equals(text)) {
						mod.run("click " + (Integer.parseInt(p[0]) + 3) + " " + (Integer.parseInt(p[1]) + 3) + how, "tick");
						return;
					}
				}
			last = shown;
		}
		fail(text + " is not on screen");
	}

	/** Right-clicks {@code who} until the menu shows {@code row} (a closing menu takes the click), then picks it. */
	private static void menu(String who, String row) throws InterruptedException {
		// The last menu fades out first.
		for (int i = 0; i < 50 && mod.show().contains(" " + row + "\n"); i++) Thread.sleep(20);
		for (int i = 0; i < 10 && !mod.show().contains(" " + row + "\n"); i++, Thread.sleep(50)) click(who, " 1");
		click(row, "");
	}

	/** Ticks until the text shows (a note fades in on the frame after it is set). */
	private static boolean shows(String text) throws InterruptedException {
		for (int i = 0; i < 20; i++, Thread.sleep(20)) if (mod.show().contains(" " + text + "\n")) return true;
		return false;
	}

	private static JsonObject expect(String t, String friend) throws Exception {
		JsonObject f = mod.expect(t);
		assertEquals(friend, Protocol.str(f, "friend", null), t);
		return f;
	}

	@Test
	void eachMenuActionSendsItsFrameAndShowsItsNote() throws Exception {
		click("Friends", "");
		menu("Alex", "Invite to play");
		expect("invite", "f1");
		mod.send("{\"t\":\"result\",\"reply\":\"invite\",\"id\":\"f1\",\"ok\":true,\"key\":\"invited\"}");
		assertTrue(shows("Invite sent."));
		menu("Alex", "Open Discord");
		expect("discord", "f1");
		menu("Alex", "Add to favorites");
		assertTrue(Protocol.bool(expect("favorite", "f1"), "on", false));
		assertTrue(shows("Alex is a favorite now."));
		menu("Alex", "Alert when online");
		assertTrue(Protocol.bool(expect("alert", "f1"), "on", false));
		menu("Alex", "Move to group");
		click("Best", "");
		assertEquals("g1", Protocol.str(expect("move", "f1"), "group", null));
		menu("Alex", "Invite to crew");
		assertEquals("k1", Protocol.str(expect("crew-invite", "f1"), "crew", null));
		menu("Alex", "Remove friend");
		click("Remove friend", ""); // the confirmation
		expect("unfriend", "f1");
		menu("Alex", "Block");
		click("Block", "");
		expect("block", "f1");

		// A crewmate who is no friend, from their line in the crew's chat.
		click("Chats", "");
		menu("Mo", "Add friend");
		expect("add-friend", "u7");
		menu("Mo", "Make moderator");
		JsonObject f = expect("crew-mod", "u7");
		assertEquals("k1", Protocol.str(f, "crew", null));
		assertTrue(Protocol.bool(f, "on", false));
		menu("Mo", "Make founder");
		click("Make founder", "");
		assertEquals("k1", Protocol.str(expect("crew-lead", "u7"), "crew", null));
		menu("Mo", "Remove from crew");
		click("Remove from crew", "");
		expect("crew-remove", "u7");
		mod.send("{\"t\":\"result\",\"reply\":\"crew-remove\",\"id\":\"u7\",\"ok\":false}");
		assertTrue(shows("Something went wrong. Try again."));
	}

	@Test
	void aReportCarriesReasonNoteAndBlock() throws Exception {
		click("Friends", "");
		menu("Alex", "Report");
		click("Harassment", "");
		click("Tell us more (optional)", "");
		mod.run("type griefed my base");
		click("Also block them", "");
		click("Send report", "");
		JsonObject f = expect("report", "f1");
		assertEquals("harassment", Protocol.str(f, "reason", null));
		assertEquals("griefed my base", Protocol.str(f, "note", null));
		assertTrue(Protocol.bool(f, "block", false));
	}

	@Test
	void aReportNeedsAReasonAndLeavesOutAnEmptyNote() throws Exception {
		click("Friends", "");
		menu("Alex", "Report");
		click("Send report", "");
		assertFalse(mod.sentAny("report"));
		click("Spam", "");
		click("Send report", "");
		JsonObject f = expect("report", "f1");
		assertEquals("spam", Protocol.str(f, "reason", null));
		assertFalse(f.has("note") || f.has("block"));
	}
}
