/*
 * Checks the Join button beside a friend in the panel. Boot feeds four joinable friends: two on a
 * server, one on Projects and one hosting a world. Before each test the game returns to the title
 * screen with no world and no server. join() opens the panel, looks for a Join beside a name and
 * clicks it. A confirmation accepted with ENTER should print a server line and send a join frame,
 * except for a malformed address. A hosted world is entered only after the launcher's connect.
 */
package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Joining a friend: on a server or Projects after the join confirmation, or in their hosted world through the launcher's connect. */
class JoinTest {
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Alex\"}");
		// Bo's host is malformed on purpose. Lee is hosting a world with one guest of four.
		mod.send("{\"t\":\"friends\",\"friends\":["
				+ "{\"id\":\"u1\",\"name\":\"Sam\",\"where\":\"server\",\"host\":\"mc.example.net:25566\",\"joinable\":true},"
				+ "{\"id\":\"u2\",\"name\":\"Kim\",\"where\":\"projects\",\"onProjects\":true,\"joinable\":true},"
				+ "{\"id\":\"u4\",\"name\":\"Bo\",\"where\":\"server\",\"host\":\"no such host!\",\"joinable\":true},"
				+ "{\"id\":\"u3\",\"name\":\"Lee\",\"where\":\"solo\",\"joinable\":true,\"world\":{\"guests\":1,\"max\":4}}]}");
	}

	@BeforeEach
	void menus() throws Exception {
		// Disconnect and leave clear a server or world that an earlier test left the game in, so
		// each test starts from the title screen.
		mod.run("key ESCAPE", "disconnect", "leave", "title");
		mod.clear();
	}

	/** Opens the panel and clicks the Join beside the friend's name; false when there is none. */
	private static boolean join(String name) throws Exception {
		mod.run("key F7", "tick");
		int[] p = OnScreen.beside(mod, name, "Join", 4);
		// null means no Join was found beside the name, which is how the tests check that Join is
		// hidden.
		if (p == null) return false;
		// The click lands 3 px inside the point that was found.
		mod.run("click " + (p[0] + 3) + " " + (p[1] + 3), "tick 2");
		return true;
	}

	@Test
	void joinConfirmedTakesTheGameToTheServerOrProjects() throws Exception {
		assertTrue(join("Sam"));
		OnScreen.at(mod, "Join Sam?");
		OnScreen.at(mod, "mc.example.net:25566");
		assertTrue(mod.run("key ENTER", "tick").contains("server: mc.example.net:25566"));
		assertEquals("u1", Protocol.str(mod.expect("join"), "friend", null));
		// Once the game is on Sam's server, his Join is no longer offered.
		assertFalse(join("Sam"), "no Join where we already are");

		// A world is open before joining Kim, so the confirmation warns that it is saved first.
		mod.run("key ESCAPE", "disconnect", "world Home", "tick");
		assertTrue(join("Kim"));
		OnScreen.at(mod, "Your world is saved first.");
		assertTrue(mod.run("key ENTER", "tick").contains("server: play.hub.example"));
		assertEquals("u2", Protocol.str(mod.expect("join"), "friend", null));
	}

	@Test
	void anIllFormedAddressJoinsNothing() throws Exception {
		assertTrue(join("Bo"));
		OnScreen.at(mod, "Join Bo?");
		// Confirming Bo's malformed address prints no server line and sends no join frame.
		assertFalse(mod.run("key ENTER", "tick").contains("server:"));
		assertFalse(mod.sentAny("join"));
	}

	@Test
	void hostedWorldIsJoinedThroughTheLaunchersConnect() throws Exception {
		mod.run("world Mine", "tick");
		assertTrue(join("Lee"));
		OnScreen.at(mod, "Join their world?");
		// For a hosted world, ENTER only sends join and waits. The launcher's later connect moves
		// the game and is answered with connect-result.
		mod.run("key ENTER");
		assertEquals("u3", Protocol.str(mod.expect("join"), "friend", null));
		OnScreen.at(mod, "Getting ready to join…");

		mod.send("{\"t\":\"connect\",\"id\":\"c1\",\"host\":\"127.0.0.1\",\"port\":40001,\"label\":\"Lee's world\"}");
		JsonObject r = mod.expect("connect-result");
		assertEquals("c1", Protocol.str(r, "id", null));
		assertTrue(Protocol.bool(r, "ok", false));
		assertFalse(join("Lee"), "no Join once in their world");
	}
}
