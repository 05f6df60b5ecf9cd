/*
 * Drives the overlay's Friends page through one shared harness. The one-time boot signs in and
 * feeds the harness a roster of eight friends, a crew invite and a crew ask. Before each test the
 * friend requests are resent, the panel is reopened from the title screen and the Friends page is
 * clicked. Each test then checks the rendered text, or the frames the mod sends back, after clicks
 * and keys.
 */
package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Friends page: the roster in its sections, search, and answering requests, crew invites and asks. */
class FriendsTest {
	/**
	 * Started once in boot and shared by every test, so state that one test leaves in the mod,
	 * such as an answered request, is still there in the next test.
	 */
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"chat\",\"people\",\"people4\",\"people5\",\"crews2\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Player\",\"code\":\"ABC123\"}");
		// The where values decide the sections checked later: server and solo make "In game — 2"
		// (Alex, Dora), launcher makes "Online — 2" (Bea, Finn), and the four offline friends make
		// "Offline — 4".
		mod.send("{\"t\":\"friends\",\"friends\":[{\"id\":\"f1\",\"name\":\"Alex\",\"where\":\"server\",\"host\":\"mc.example.net\"},"
				+ "{\"id\":\"f2\",\"name\":\"Bea\",\"where\":\"launcher\"},{\"id\":\"f3\",\"name\":\"Cid\",\"where\":\"offline\",\"seen\":\"today\"},"
				+ "{\"id\":\"f4\",\"name\":\"Dora\",\"where\":\"solo\"},{\"id\":\"f5\",\"name\":\"Eve\",\"where\":\"offline\"},"
				+ "{\"id\":\"f6\",\"name\":\"Finn\",\"where\":\"launcher\"},{\"id\":\"f7\",\"name\":\"Gus\",\"where\":\"offline\"},"
				+ "{\"id\":\"f8\",\"name\":\"Hal\",\"where\":\"offline\"}]}");
		// One invite into crew k2 and one ask into crew k1 from user u5;
		// crewInvitesAndAsksAreAnswered answers both of these rows.
		mod.send("{\"t\":\"crews\",\"invites\":[{\"crew\":\"k2\",\"name\":\"Wolves\",\"from\":\"Kai\",\"by\":\"f9\"}],"
				+ "\"asks\":[{\"crew\":\"k1\",\"id\":\"u5\",\"name\":\"Lou\",\"crewName\":\"Knights\"}]}");
	}

	@BeforeEach
	void friendsPage() throws Exception {
		// Resent before every test, so a request that an earlier test answered or cancelled is
		// listed again. "Friend requests — 3" matches this one incoming request plus the crew
		// invite and the crew ask.
		mod.send("{\"t\":\"requests\",\"incoming\":[{\"id\":\"r1\",\"name\":\"Ivy\"}],\"outgoing\":[{\"id\":\"r2\",\"name\":\"Jon\"}]}");
		// The two Escapes close whatever screen the previous test left open, then the title screen
		// is shown and F7 opens the panel.
		mod.run("key ESCAPE", "key ESCAPE", "title", "key F7");
		OnScreen.click(mod, "Friends");
		mod.clear();
	}

	@Test
	void theRosterShowsItsSectionsAndCtrlFSearchesIt() throws Exception {
		String shown = OnScreen.settled(mod);
		for (String s : new String[] {"Friend requests — 3", "In game — 2", "Online — 2", "Offline — 4", "Sent requests — 1"})
			assertTrue(shown.contains(" " + s + "\n"), s);
		// The search "ev" matches only Eve, who is offline, so the Offline count drops to 1 and
		// Alex is filtered out.
		mod.run("key ctrl+F", "type ev", "tick");
		shown = OnScreen.settled(mod);
		assertTrue(shown.contains(" Offline — 1\n") && shown.contains(" Eve\n"));
		assertFalse(shown.contains(" Alex\n"));
	}

	@Test
	void endWalksTheRosterToItsLastRow() throws Exception {
		// The empty incoming list and the single outgoing request put Max's sent request on the
		// roster's last row.
		mod.send("{\"t\":\"requests\",\"incoming\":[],\"outgoing\":[{\"id\":\"r3\",\"name\":\"Max\"}]}");
		// Ctrl+F focuses the search, DOWN moves into the list, END jumps to the last row and ENTER
		// opens it.
		mod.run("key ctrl+F", "key DOWN", "key END", "key ENTER");
		OnScreen.click(mod, "Cancel request"); // Max's, the last row
		assertEquals("r3", Protocol.str(mod.expect("cancel-request"), "id", null));
	}

	@Test
	void requestsAreAnsweredOnceAndWithdrawn() throws Exception {
		OnScreen.click(mod, "Accept"); // Ivy's, the first row
		JsonObject f = mod.expect("request");
		assertEquals("r1", Protocol.str(f, "id", null));
		assertTrue(Protocol.bool(f, "accept", false));
		// While the answer is in flight a second one is ignored.
		OnScreen.click(mod, "Accept");
		assertFalse(mod.sentAny("request"));
		// A failed result for r1 ends the answer in flight, so Ivy's request can be answered again
		// below.
		mod.send("{\"t\":\"result\",\"reply\":\"request\",\"id\":\"r1\",\"ok\":false}");

		OnScreen.click(mod, "Ivy");
		OnScreen.click(mod, "Decline");
		assertFalse(Protocol.bool(mod.expect("request"), "accept", true));
		OnScreen.click(mod, "Jon");
		OnScreen.click(mod, "Cancel request");
		assertEquals("r2", Protocol.str(mod.expect("cancel-request"), "id", null));
	}

	@Test
	void crewInvitesAndAsksAreAnswered() throws Exception {
		OnScreen.click(mod, "Join");
		JsonObject f = mod.expect("crew-answer");
		assertEquals("k2", Protocol.str(f, "crew", null));
		assertTrue(Protocol.bool(f, "accept", false));
		OnScreen.click(mod, "Lou");
		OnScreen.click(mod, "Decline");
		f = mod.expect("crew-ask");
		assertEquals("k1", Protocol.str(f, "crew", null));
		assertEquals("u5", Protocol.str(f, "id", null));
		assertFalse(Protocol.bool(f, "accept", true));
	}
}
