package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.compat.Compat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** Voice: the room, its HUD and controls, screen share and previews, rings, calls and crew rooms. */
class VoiceTest {
	private static final String ROOM = "{\"t\":\"voice\",\"on\":true,\"sound\":true,\"room\":{\"id\":\"r1\",\"max\":10,"
			+ "\"me\":{\"role\":\"leader\"},\"people\":[{\"id\":\"u2\",\"name\":\"Alice\",\"speaking\":true,"
			+ "\"can\":{\"mute\":true,\"kick\":true,\"mod\":true}},{\"id\":\"u3\",\"name\":\"Bob\",\"mute\":true}]}}";
	/** A 16x9 red PNG. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAJCAIAAAC0SDtlAAAAFElEQVR4nGM4YWREEmIY1TAoNAAAt/iowRkVLpcAAAAASUVORK5CYII=";
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"chat\",\"cards2\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Me\",\"code\":\"ABC\"}");
		mod.run("world W1");
	}

	@BeforeEach
	void closed() throws Exception {
		mod.run("key ESCAPE", "key ESCAPE");
		mod.send("{\"t\":\"voice\",\"on\":true}");
		OverlayClient.get().toasts().reset();
		mod.clear();
	}

	/** Opens the panel on its home page. */
	private static void open() throws Exception {
		mod.run("key F7", "tick 2");
		if (widget("Back") != null) press("Back");
		click("Friends");
	}

	private static AbstractWidget widget(String label) {
		for (var c : Compat.screen(Minecraft.getInstance()).children())
			if (c instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label)) return w;
		return null;
	}

	/** Clicks the visible widget with this label. */
	private static void press(String label) {
		mod.show();
		AbstractWidget w = widget(label);
		assertNotNull(w, label);
		mod.run("click " + (w.getX() + w.getWidth() / 2) + " " + (w.getY() + w.getHeight() / 2), "tick 2");
	}

	/** Where a text is drawn, as {x, y}, waiting a little for it to fade in. */
	private static int[] at(String text) throws Exception {
		for (int i = 0; i < 20; i++, Thread.sleep(20))
			for (String line : mod.show().split("\n")) {
				String[] p = line.split(" ", 3);
				if (p.length == 3 && p[2].equals(text)) return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]) };
			}
		return fail(text + " is not on screen");
	}

	/** Clicks the text drawn on screen. */
	private static void click(String text) throws Exception {
		int[] p = at(text);
		mod.run("click " + (p[0] + 3) + " " + (p[1] + 3), "tick 2");
	}

	private static void expect(String t, String field, String value) throws Exception {
		assertEquals(value, mod.expect(t).get(field).getAsString(), t + " " + field);
	}

	/** What the frame's handling printed (sounds). */
	private static String heard(String frame) throws Exception {
		PrintStream was = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			mod.send(frame);
		} finally {
			System.setOut(was);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void theRoomShowsAndItsControlsSendTheirFrames() throws Exception {
		mod.send(ROOM);
		mod.send("{\"t\":\"voice-share\",\"game\":\"ready\",\"edit\":true,\"mine\":[{\"n\":3,\"kind\":\"game\",\"live\":true}],"
				+ "\"live\":[{\"person\":\"u2\",\"n\":1,\"kind\":\"window\"}]}");
		// The HUD lists who speaks while the panel is closed.
		assertTrue(mod.show().contains(" Alice\nscreen: none"));

		open();
		assertTrue(mod.show().contains(" Alice, Bob\n"));
		press("Mute microphone");
		expect("voice-set", "mute", "true");
		press("Turn sound off");
		expect("voice-set", "deaf", "true");
		press("Leave");
		mod.expect("voice-leave");

		press("Open voice room");
		press("Share game");
		mod.expect("voice-share-game");
		press("Pause");
		JsonObject hold = mod.expect("voice-share-hold");
		assertEquals(3, Protocol.num(hold, "n", 0));
		assertTrue(Protocol.bool(hold, "on", false));
		press("Stop");
		expect("voice-share-stop", "n", "3");

		click("Alice");
		click("Volume");
		click("50%");
		expect("voice-vol", "percent", "50");
		click("Alice");
		click("Mute for me");
		expect("voice-lmute", "on", "true");
		click("Alice");
		click("Mute for everyone");
		expect("voice-mod", "act", "mute");

		// Resting on Alice's live chip asks for her picture; the answer replaces her dimmed face.
		int[] name = at("Alice");
		int[] chip = null;
		for (String line : mod.show().split("\n")) {
			String[] p = line.split(" ", 3);
			if (p.length == 3 && p[2].equals("LIVE") && Math.abs(Integer.parseInt(p[1]) - name[1]) <= 2)
				chip = new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]) };
		}
		assertNotNull(chip);
		mod.run("scroll " + (chip[0] + 5) + " " + (chip[1] + 3) + " 0");
		for (int i = 0; i < 3; i++) {
			mod.show();
			Thread.sleep(200);
		}
		JsonObject thumb = mod.expect("voice-thumb");
		assertEquals("r1", Protocol.str(thumb, "room", null));
		assertEquals("u2", Protocol.str(thumb, "u", null));
		int faces = mod.show().split(" A\n", -1).length;
		mod.send("{\"t\":\"voice-thumb\",\"u\":\"u2\",\"kind\":\"image\",\"png\":\"" + PNG + "\"}");
		int now = faces;
		for (int i = 0; i < 20 && now == faces; i++) {
			Thread.sleep(20);
			now = mod.show().split(" A\n", -1).length;
		}
		assertEquals(faces - 1, now);
	}

	@Test
	void aRingToastsWithItsSoundAndIsAnsweredInThePanel() throws Exception {
		long until = System.currentTimeMillis() + 60_000;
		String ring = "{\"t\":\"voice\",\"on\":true,\"sound\":true,\"rings\":[{\"room\":\"r9\",\"from\":\"u5\",\"name\":\"Carol\",\"until\":" + until + "}]}";
		assertTrue(heard(ring).contains("sound: projects_overlay:ui.call"));
		assertTrue(mod.show().contains(" Carol is calling\n"));
		open();
		press("Answer");
		JsonObject answer = mod.expect("voice-answer");
		assertEquals("r9", Protocol.str(answer, "room", null));
		assertTrue(Protocol.bool(answer, "join", false));
		press("Decline");
		assertFalse(Protocol.bool(mod.expect("voice-answer"), "join", true));
	}

	@Test
	void friendsAreCalledAndInvitedAndCrewRoomsJoined() throws Exception {
		mod.send("{\"t\":\"friends\",\"friends\":[{\"id\":\"u7\",\"name\":\"Eve\",\"where\":\"game\"}]}");
		open();
		click("Eve");
		click("Call");
		click("Call");
		expect("voice-call", "friend", "u7");
		mod.send(ROOM);
		click("Eve");
		click("Invite to call");
		expect("voice-invite", "friend", "u7");

		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"c1\",\"title\":\"Builders\",\"crew\":\"k1\",\"writable\":true}]}");
		mod.send("{\"t\":\"voice-crews\",\"crews\":[{\"crew\":\"k1\",\"conv\":\"c1\",\"add\":true,"
				+ "\"rooms\":[{\"id\":\"cr1\",\"general\":true,\"max\":8,\"people\":[{\"id\":\"u2\",\"name\":\"Alice\"}]}]}]}");
		click("Chats");
		click("General");
		JsonObject join = mod.expect("voice-join");
		assertEquals("k1", Protocol.str(join, "crew", null));
		assertEquals("cr1", Protocol.str(join, "room", null));
		click("New room");
		assertTrue(Protocol.bool(mod.expect("voice-join"), "new", false));
	}

	@Test
	void aNoticeOfAnUnknownKindIsIgnored() throws Exception {
		mod.send(ROOM);
		mod.send("{\"t\":\"voice-notice\",\"kind\":\"wobble\"}");
		assertTrue(OverlayClient.get().toasts().stack().isEmpty());
		mod.send("{\"t\":\"voice-notice\",\"kind\":\"left\",\"reason\":\"kicked\"}");
		assertTrue(mod.show().contains(" You were removed from\n"));
	}
}
