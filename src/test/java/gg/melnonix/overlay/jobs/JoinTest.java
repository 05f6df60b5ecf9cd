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
		mod.send("{\"t\":\"friends\",\"friends\":["
				+ "{\"id\":\"u1\",\"name\":\"Sam\",\"where\":\"server\",\"host\":\"mc.example.net:25566\",\"joinable\":true},"
				+ "{\"id\":\"u2\",\"name\":\"Kim\",\"where\":\"projects\",\"onProjects\":true,\"joinable\":true},"
				+ "{\"id\":\"u4\",\"name\":\"Bo\",\"where\":\"server\",\"host\":\"no such host!\",\"joinable\":true},"
				+ "{\"id\":\"u3\",\"name\":\"Lee\",\"where\":\"solo\",\"joinable\":true,\"world\":{\"guests\":1,\"max\":4}}]}");
	}

	@BeforeEach
	void menus() throws Exception {
		mod.run("key ESCAPE", "disconnect", "leave", "title");
		mod.clear();
	}

	/** Where the text is drawn on screen, once it has faded in and stands still; null when it is not. */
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
		return null;
	}

	/** Opens the panel and clicks the Join beside the friend's name; false when there is none. */
	private static boolean join(String name) throws InterruptedException {
		mod.run("key F7", "tick");
		int[] n = at(name);
		assertNotNull(n, name + " is not on screen");
		for (String line : mod.show().split("\n")) {
			String[] p = line.split(" ", 3);
			if (p.length == 3 && p[2].equals("Join") && Math.abs(Integer.parseInt(p[1]) - n[1] - 4) <= 2) {
				mod.run("click " + (Integer.parseInt(p[0]) + 2) + " " + (Integer.parseInt(p[1]) + 3), "tick");
				return true;
			}
		}
		return false;
	}

	@Test
	void joinConfirmedTakesTheGameToTheServerOrProjects() throws Exception {
		assertTrue(join("Sam"));
		assertNotNull(at("Join Sam?"));
		assertNotNull(at("mc.example.net:25566"));
		assertTrue(mod.run("key ENTER", "tick").contains("server: mc.example.net:25566"));
		assertEquals("u1", Protocol.str(mod.expect("join"), "friend", null));
		assertFalse(join("Sam"), "no Join where we already are");

		mod.run("key ESCAPE", "disconnect", "world Home", "tick");
		assertTrue(join("Kim"));
		assertNotNull(at("Your world is saved first."));
		assertTrue(mod.run("key ENTER", "tick").contains("server: play.hub.example"));
		assertEquals("u2", Protocol.str(mod.expect("join"), "friend", null));
	}

	@Test
	void anIllFormedAddressJoinsNothing() throws Exception {
		assertTrue(join("Bo"));
		assertNotNull(at("Join Bo?"));
		assertFalse(mod.run("key ENTER", "tick").contains("server:"));
		assertFalse(mod.sentAny("join"));
	}

	@Test
	void hostedWorldIsJoinedThroughTheLaunchersConnect() throws Exception {
		mod.run("world Mine", "tick");
		assertTrue(join("Lee"));
		assertNotNull(at("Join their world?"));
		mod.run("key ENTER");
		assertEquals("u3", Protocol.str(mod.expect("join"), "friend", null));
		assertNotNull(at("Getting ready to join…"));

		mod.send("{\"t\":\"connect\",\"id\":\"c1\",\"host\":\"127.0.0.1\",\"port\":40001,\"label\":\"Lee's world\"}");
		JsonObject r = mod.expect("connect-result");
		assertEquals("c1", Protocol.str(r, "id", null));
		assertTrue(Protocol.bool(r, "ok", false));
		assertFalse(join("Lee"), "no Join once in their world");
	}

	@Test
	void anIllFormedConnectIsRefused() throws Exception {
		mod.send("{\"t\":\"connect\",\"id\":\"c2\",\"host\":\"no such host!\",\"port\":25565}");
		JsonObject r = mod.expect("connect-result");
		assertFalse(Protocol.bool(r, "ok", true));
		assertEquals("invalid", Protocol.str(r, "reason", null));
	}
}
