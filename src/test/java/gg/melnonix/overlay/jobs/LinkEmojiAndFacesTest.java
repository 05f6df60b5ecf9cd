/*
 * Covers four launcher round trips with one shared harness: friend avatars, the server link asks
 * passed through the launcher, the chat emoji bar with its on/off switch, and the launcher's
 * connect command. Boot turns emoji on, and the emoji test ends by turning it on again, so test
 * order does not change that setting. printedSize and printedSince bracket the output of a single
 * step.
 */
package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.chat.ChatEmojiBar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

/** Avatars, the codeless link, chat emoji, the launcher's connect. */
class LinkEmojiAndFacesTest {
	static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"cards2\",\"link\"],\"lang\":\"en\"}");
		mod.expect("cards");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Ada\"}");
		mod.send("{\"t\":\"emojis\",\"on\":true}");
	}

	@Test
	void facesAreAskedForAndAPictureReplacesTheLetter() throws Exception {
		mod.send("{\"t\":\"friends\",\"friends\":[{\"id\":\"f1\",\"name\":\"Bob\",\"where\":\"launcher\"}],\"groups\":[]}");
		mod.run("title", "key F7");
		// Rendering the panel is what produces the avatar-want frame for the shown friend ids.
		mod.show();
		assertTrue(mod.expect("avatar-want").get("ids").toString().contains("\"f1\""));

		// A picture that does not decode leaves the letter.
		mod.send("{\"t\":\"avatar\",\"id\":\"f1\",\"v\":\"1\",\"n\":1,\"png\":\"bm90IGEgcG5n\"}");
		// The bad picture leaves the initial letter B in place.
		assertTrue(OnScreen.settled(mod).contains(" B\n"));

		BufferedImage face = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		// A 64×64 opaque gradient: red is x*4, green is y*4 and blue is 128, so pixel (10, 20) is
		// 0xFF285080; the largest channel value, 252, still fits in a byte.
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) face.setRGB(x, y, 0xFF000000 | x * 4 << 16 | y * 4 << 8 | 128);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(face, "png", png);
		// This picture is sent as version 2 and, unlike the first one, decodes.
		mod.send("{\"t\":\"avatar\",\"id\":\"f1\",\"v\":\"2\",\"n\":2,\"png\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}");
		// Decoded off the thread, the picture fades in over the letter (150 ms).
		String shown = OnScreen.gone(mod, "B", 400);
		assertTrue(shown.contains(" Bob\n") && !shown.contains(" B\n"), shown);
	}

	@Test
	void theServersAskAndQuestionGoThroughTheLauncherAndBack() throws Exception {
		mod.run("title", "server play.hub.example");
		// Marks the current end of the printed output, so printedSince looks only at lines printed
		// after this point.
		int from = mod.printedSize();
		mod.run("payload projects:link {\"t\":\"ask\"}");
		assertEquals("Player", Protocol.str(mod.expect("link-want"), "name", null));
		// While the launcher is asked, the server is answered with pending.
		assertTrue(mod.printedSince(from, "{\"t\":\"pending\"}"));
		String nonce = "i" + "A".repeat(32);
		// expiresAt is in epoch seconds, 600 s from now.
		long expires = System.currentTimeMillis() / 1000 + 600;
		mod.send("{\"t\":\"link-offer\",\"nonce\":\"" + nonce + "\",\"name\":\"Player\",\"expiresAt\":" + expires + "}");
		// The launcher's offer is relayed to the server as an intent carrying the same nonce.
		assertTrue(mod.printedSince(from, "{\"t\":\"intent\",\"nonce\":\"" + nonce + "\",\"ui\":1}"));

		// The launcher's clear sends none.
		from = mod.printedSize();
		mod.run("payload projects:link {\"t\":\"ask\"}");
		mod.send("{\"t\":\"link-clear\"}");
		assertTrue(mod.printedSince(from, "{\"t\":\"none\"}"));

		mod.run("payload projects:link {\"t\":\"question\",\"token\":\"tok12345\",\"username\":\"Player\",\"displayName\":\"Ada\"}");
		// Ticks for up to 3 s until the link screen appears.
		for (long end = System.currentTimeMillis() + 3000; !mod.show().contains("screen: DiscordLinkScreen") && System.currentTimeMillis() < end; )
			mod.run("tick");
		Thread.sleep(900); // its buttons arm after 800 ms
		from = mod.printedSize();
		OnScreen.click(mod, "Yes, link it");
		assertTrue(mod.printedSince(from, "{\"t\":\"answer\",\"token\":\"tok12345\",\"answer\":\"yes\"}"));
	}

	@Test
	void chatEmojiFollowsTheLauncherAndTheSettingsSwitch() throws Exception {
		mod.run("title", "chat");
		mod.show();
		// F9 opens the emoji bar in chat.
		mod.run("key F9");
		OnScreen.click(mod, "✌");
		assertTrue(mod.show().contains(" ✌ \n"));

		mod.run("title", "key F7", "click 945 15");
		OnScreen.click(mod, "Emoji in game chat");
		// Switching the setting off tells the launcher emoji is off, and the bar then lacks the
		// emoji.
		assertFalse(Protocol.bool(mod.expect("emoji"), "on", true));
		mod.run("title", "chat", "key F9");
		assertFalse(OnScreen.settled(mod).contains(" ✌\n"));

		// The launcher's emojis message turns the bar on and off; the last one restores the boot
		// state.
		mod.send("{\"t\":\"emojis\",\"on\":true}");
		mod.run("title", "chat", "key F9");
		assertTrue(OnScreen.settled(mod).contains(" ✌\n"));
		mod.send("{\"t\":\"emojis\",\"on\":false}");
		mod.run("title", "chat", "key F9");
		assertFalse(OnScreen.settled(mod).contains(" ✌\n"));
		mod.send("{\"t\":\"emojis\",\"on\":true}");
	}

	@Test
	void aKeyTakesThePickerBackFromAPointerThatRests() throws Exception {
		mod.run("title", "chat", "key F9");
		int[] p = OnScreen.at(mod, "✌");
		// The pointer moves over the grid and takes the focus from the keys, then rests.
		for (int dx = 2; dx <= 4; dx++) mod.run("scroll " + (p[0] + dx) + " " + (p[1] + 2) + " 0", "show");
		// RIGHT and ENTER pick an emoji with the keys; the picked emoji reaches the chat line.
		mod.run("key RIGHT", "show", "key ENTER");
		assertFalse(ChatEmojiBar.last().lineForDriver().isEmpty());
	}

	@Test
	void theLaunchersConnectTakesTheGameThereAndAnswers() throws Exception {
		int from = mod.printedSize();
		mod.send("{\"t\":\"connect\",\"id\":\"c1\",\"host\":\"mc.example.net\",\"port\":25566}");
		assertTrue(Protocol.bool(mod.expect("connect-result", f -> "c1".equals(Protocol.str(f, "id", null))), "ok", false));
		assertTrue(mod.printedSince(from, "server: mc.example.net:25566"));

		mod.send("{\"t\":\"connect\",\"id\":\"c2\",\"host\":\"bad host!\",\"port\":1}");
		// An invalid host is refused with the reason "invalid".
		assertEquals("invalid", Protocol.str(mod.expect("connect-result"), "reason", null));
	}
}
