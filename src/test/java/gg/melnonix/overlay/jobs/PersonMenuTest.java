/*
 * Tests the person menu on one shared harness. boot signs in, then sends one friend with a group,
 * a crew the user leads with one mate, and that crew's chat holding the mate's line. Each test
 * opens the Friends or Chats page and picks rows through menu, which right-clicks a name until the
 * wanted row is drawn. expect then checks that the next frame of a type names the right person id.
 * Because the harness and its state outlive each test, closed brings the screens back to a fresh
 * panel before every test.
 */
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
		// The hello lists the features the menus use, and its lang en makes the rows drawn in the
		// English text the tests click by.
		mod = ModHarness.start("{\"features\":[\"chat\",\"people\",\"people2\",\"invite\",\"crews2\",\"mates\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Player\",\"code\":\"ABC123\"}");
		// Friend f1 is drawn as Alex and is the id every friend frame must carry; group g1, drawn
		// as Best, is the one Move to group picks.
		mod.send("{\"t\":\"friends\",\"friends\":[{\"id\":\"f1\",\"name\":\"Alex\",\"where\":\"server\",\"discord\":true}],"
				+ "\"groups\":[{\"id\":\"g1\",\"name\":\"Best\"}]}");
		// The rights give crew k1 roles and lead, and give kick on mate u7. u7 is listed as a mate
		// but is not in the friends list, which the Chats half of the first test relies on.
		mod.send("{\"t\":\"crews\",\"targets\":[{\"id\":\"k1\",\"name\":\"Knights\"}],\"rights\":[{\"crew\":\"k1\",\"roles\":true,"
				+ "\"lead\":true,\"mates\":{\"u7\":{\"kick\":true}}}],\"mates\":[{\"id\":\"u7\"}]}");
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"c:k1\",\"title\":\"Knights\",\"crew\":\"k1\"}]}");
		// The line is stamped with the current time; from Mo with by u7 ties the drawn name Mo to
		// the id u7 that the crew frames must name.
		mod.send("{\"t\":\"history\",\"conv\":\"c:k1\",\"lines\":[{\"id\":\"m1\",\"at\":" + System.currentTimeMillis()
				+ ",\"from\":\"Mo\",\"by\":\"u7\",\"text\":\"hi all\"}]}");
	}

	@BeforeEach
	void closed() throws Exception {
		// Two ESCAPEs close a menu and any screen under it, title returns to the title screen and
		// F7 opens the panel again. The harness is then cleared.
		mod.run("key ESCAPE", "key ESCAPE", "title", "key F7");
		mod.clear();
	}

	/** Right-clicks {@code who} until the menu shows {@code row} (a closing menu takes the click), then picks it. */
	private static void menu(String who, String row) throws Exception {
		// A row still fading out from the last pick is still drawn, and the loop below would take
		// it as the new menu. So wait up to 1000 ms until it is gone.
		OnScreen.gone(mod, row, 1000); // the last menu fades out first
		// Up to ten right-clicks, 50 ms apart. While a menu is closing it takes the click instead
		// of opening a new one, so the click is repeated until the row is drawn.
		for (int i = 0; i < 10 && !mod.show().contains(" " + row + "\n"); i++, Thread.sleep(50)) OnScreen.click(mod, who, 1);
		OnScreen.click(mod, row);
	}

	/**
	 * Takes the next frame of type t, fails with t as the message unless its friend field equals
	 * friend, and returns the frame for further checks.
	 */
	private static JsonObject expect(String t, String friend) throws Exception {
		JsonObject f = mod.expect(t);
		assertEquals(friend, Protocol.str(f, "friend", null), t);
		return f;
	}

	@Test
	void eachMenuActionSendsItsFrameAndShowsItsNote() throws Exception {
		OnScreen.click(mod, "Friends");
		menu("Alex", "Invite to play");
		expect("invite", "f1");
		// Answers the invite with ok and key invited; the test then waits for the note Invite sent
		// to be drawn.
		mod.send("{\"t\":\"result\",\"reply\":\"invite\",\"id\":\"f1\",\"ok\":true,\"key\":\"invited\"}");
		assertTrue(OnScreen.settled(mod).contains(" Invite sent.\n"));
		menu("Alex", "Open Discord");
		expect("discord", "f1");
		menu("Alex", "Add to favorites");
		// Starting from a fresh friend, the favorite and alert frames both carry on true.
		assertTrue(Protocol.bool(expect("favorite", "f1"), "on", false));
		assertTrue(OnScreen.settled(mod).contains(" Alex is a favorite now.\n"));
		menu("Alex", "Alert when online");
		assertTrue(Protocol.bool(expect("alert", "f1"), "on", false));
		menu("Alex", "Move to group");
		// Move to group opens a second list, and clicking Best sends the group's id g1 in the move
		// frame.
		OnScreen.click(mod, "Best");
		assertEquals("g1", Protocol.str(expect("move", "f1"), "group", null));
		menu("Alex", "Invite to crew");
		assertEquals("k1", Protocol.str(expect("crew-invite", "f1"), "crew", null));
		menu("Alex", "Remove friend");
		// The second click on the same label confirms the removal; Block below works the same way.
		OnScreen.click(mod, "Remove friend"); // the confirmation
		expect("unfriend", "f1");
		menu("Alex", "Block");
		OnScreen.click(mod, "Block");
		expect("block", "f1");

		// A crewmate who is no friend, from their line in the crew's chat.
		OnScreen.click(mod, "Chats");
		// From the Chats page Mo's line in the crew's chat is on screen, so right-clicking Mo
		// opens the menu for u7.
		menu("Mo", "Add friend");
		expect("add-friend", "u7");
		menu("Mo", "Make moderator");
		JsonObject f = expect("crew-mod", "u7");
		assertEquals("k1", Protocol.str(f, "crew", null));
		assertTrue(Protocol.bool(f, "on", false));
		menu("Mo", "Make founder");
		OnScreen.click(mod, "Make founder");
		assertEquals("k1", Protocol.str(expect("crew-lead", "u7"), "crew", null));
		menu("Mo", "Remove from crew");
		OnScreen.click(mod, "Remove from crew");
		expect("crew-remove", "u7");
		// A failed result without a key shows the generic error note.
		mod.send("{\"t\":\"result\",\"reply\":\"crew-remove\",\"id\":\"u7\",\"ok\":false}");
		assertTrue(OnScreen.settled(mod).contains(" Something went wrong. Try again.\n"));
	}

	@Test
	void aReportCarriesReasonNoteAndBlock() throws Exception {
		OnScreen.click(mod, "Friends");
		menu("Alex", "Report");
		// The reason Harassment goes out as harassment, and the typed note and the ticked block
		// box go out in the same report frame.
		OnScreen.click(mod, "Harassment");
		OnScreen.click(mod, "Tell us more (optional)");
		mod.run("type griefed my base");
		OnScreen.click(mod, "Also block them");
		OnScreen.click(mod, "Send report");
		JsonObject f = expect("report", "f1");
		assertEquals("harassment", Protocol.str(f, "reason", null));
		assertEquals("griefed my base", Protocol.str(f, "note", null));
		assertTrue(Protocol.bool(f, "block", false));
	}

	@Test
	void aReportNeedsAReasonAndLeavesOutAnEmptyNote() throws Exception {
		OnScreen.click(mod, "Friends");
		menu("Alex", "Report");
		// With no reason picked, Send report sends no frame.
		OnScreen.click(mod, "Send report");
		assertFalse(mod.sentAny("report"));
		OnScreen.click(mod, "Spam");
		OnScreen.click(mod, "Send report");
		JsonObject f = expect("report", "f1");
		assertEquals("spam", Protocol.str(f, "reason", null));
		// An untouched note field and an unticked block box leave both fields out of the frame.
		assertFalse(f.has("note") || f.has("block"));
	}
}
