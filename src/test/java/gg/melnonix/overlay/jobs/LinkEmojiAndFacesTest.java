package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

/** Issue 10 jobs 12, 13, 14 and 16: avatars, the codeless link, chat emoji, the launcher's connect. */
class LinkEmojiAndFacesTest {
	static ModHarness mod;
	/** Everything printed since the start: what went to the server, the servers joined. */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"cards2\",\"link\"],\"lang\":\"en\"}");
		PrintStream harness = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				printed.write(b);
				harness.write(b);
			}
		}, true, StandardCharsets.UTF_8));
		mod.expect("cards");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Ada\"}");
		mod.send("{\"t\":\"emojis\",\"on\":true}");
	}

	/** Ticks until the game printed {@code piece} after {@code from} bytes; false after 3 s. */
	static boolean printedSince(int from, String piece) throws Exception {
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			mod.run("tick");
			byte[] all = printed.toByteArray();
			if (new String(all, from, all.length - from, StandardCharsets.UTF_8).contains(piece)) return true;
		}
		return false;
	}

	static void click(String shown, String text) {
		for (String line : shown.split("\n")) {
			String[] p = line.split(" ", 3);
			if (p.length == 3 && p[2].equals(text) && p[0].matches("\\d+") && p[1].matches("\\d+")) {
				mod.run("click " + (Integer.parseInt(p[0]) + 3) + " " + (Integer.parseInt(p[1]) + 4));
				return;
			}
		}
		fail("no " + text + " drawn in\n" + shown);
	}

	static String settled() throws Exception {
		String shown = "";
		for (int i = 0; i < 10; i++) {
			Thread.sleep(40);
			shown = mod.show();
		}
		return shown;
	}

	@Test
	void facesAreAskedForAndAPictureReplacesTheLetter() throws Exception {
		mod.send("{\"t\":\"friends\",\"friends\":[{\"id\":\"f1\",\"name\":\"Bob\",\"where\":\"launcher\"}],\"groups\":[]}");
		mod.run("title", "key F7");
		mod.show();
		assertTrue(mod.expect("avatar-want").get("ids").toString().contains("\"f1\""));

		// A picture that does not decode leaves the letter.
		mod.send("{\"t\":\"avatar\",\"id\":\"f1\",\"v\":\"1\",\"n\":1,\"png\":\"bm90IGEgcG5n\"}");
		assertTrue(settled().contains(" B\n"));

		BufferedImage face = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) face.setRGB(x, y, 0xFF000000 | x * 4 << 16 | y * 4 << 8 | 128);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(face, "png", png);
		mod.send("{\"t\":\"avatar\",\"id\":\"f1\",\"v\":\"2\",\"n\":2,\"png\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}");
		String shown = settled();
		assertTrue(shown.contains(" Bob\n") && !shown.contains(" B\n"), shown);
	}

	@Test
	void theServersAskAndQuestionGoThroughTheLauncherAndBack() throws Exception {
		mod.run("title", "server play.hub.example");
		int from = printed.size();
		mod.run("payload projects:link {\"t\":\"ask\"}");
		assertEquals("Player", Protocol.str(mod.expect("link-want"), "name", null));
		assertTrue(printedSince(from, "{\"t\":\"pending\"}"));
		String nonce = "i" + "A".repeat(32);
		long expires = System.currentTimeMillis() / 1000 + 600;
		mod.send("{\"t\":\"link-offer\",\"nonce\":\"" + nonce + "\",\"name\":\"Player\",\"expiresAt\":" + expires + "}");
		assertTrue(printedSince(from, "{\"t\":\"intent\",\"nonce\":\"" + nonce + "\",\"ui\":1}"));

		// An offer for another name, or the launcher's clear, sends none.
		from = printed.size();
		mod.run("payload projects:link {\"t\":\"ask\"}");
		mod.send("{\"t\":\"link-offer\",\"nonce\":\"" + nonce + "\",\"name\":\"Someone\",\"expiresAt\":" + expires + "}");
		assertTrue(printedSince(from, "{\"t\":\"none\"}"));
		from = printed.size();
		mod.run("payload projects:link {\"t\":\"ask\"}");
		mod.send("{\"t\":\"link-clear\"}");
		assertTrue(printedSince(from, "{\"t\":\"none\"}"));

		mod.run("payload projects:link {\"t\":\"question\",\"token\":\"tok12345\",\"username\":\"Player\",\"displayName\":\"Ada\"}");
		for (long end = System.currentTimeMillis() + 3000; !mod.show().contains("screen: DiscordLinkScreen") && System.currentTimeMillis() < end; )
			mod.run("tick");
		Thread.sleep(900);
		from = printed.size();
		click(mod.show(), "Yes, link it");
		assertTrue(printedSince(from, "{\"t\":\"answer\",\"token\":\"tok12345\",\"answer\":\"yes\"}"));
	}

	@Test
	void chatEmojiFollowsTheLauncherAndTheSettingsSwitch() throws Exception {
		mod.run("title", "chat");
		mod.show();
		mod.run("key F9");
		click(mod.show(), "✌");
		assertTrue(mod.show().contains(" ✌ \n"));

		mod.run("title", "key F7", "click 945 15");
		click(settled(), "Emoji in game chat");
		assertFalse(Protocol.bool(mod.expect("emoji"), "on", true));
		mod.run("title", "chat", "key F9");
		assertFalse(mod.show().contains(" ✌\n"));

		mod.send("{\"t\":\"emojis\",\"on\":true}");
		mod.run("title", "chat", "key F9");
		assertTrue(mod.show().contains(" ✌\n"));
		mod.send("{\"t\":\"emojis\",\"on\":false}");
		mod.run("title", "chat", "key F9");
		assertFalse(mod.show().contains(" ✌\n"));
		mod.send("{\"t\":\"emojis\",\"on\":true}");
	}

	@Test
	void theLaunchersConnectTakesTheGameThereAndAnswers() throws Exception {
		int from = printed.size();
		mod.send("{\"t\":\"connect\",\"id\":\"c1\",\"host\":\"mc.example.net\",\"port\":25566}");
		assertTrue(Protocol.bool(mod.expect("connect-result", f -> "c1".equals(Protocol.str(f, "id", null))), "ok", false));
		assertTrue(printedSince(from, "server: mc.example.net:25566"));

		mod.send("{\"t\":\"connect\",\"id\":\"c2\",\"host\":\"bad host!\",\"port\":1}");
		assertEquals("invalid", Protocol.str(mod.expect("connect-result"), "reason", null));
	}
}
