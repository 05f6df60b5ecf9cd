/*
 * Drives the voice features end to end through one shared ModHarness. Frames are pushed in with
 * send, keys and mouse actions run as harness commands, the drawn text is read back through
 * OnScreen, and each frame the overlay sends out is taken with expect and checked field by field.
 * The harness starts once for the class, signed in and in a world. Before each test the panel is
 * closed, voice is reset to a bare "on" frame, toasts are reset and the harness is cleared, so the
 * tests do not depend on each other's order.
 */
package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Voice: the room, its HUD and controls, screen share and previews, rings, calls and crew rooms. */
class VoiceTest {
	/**
	 * A room r1 for up to 10 where we are leader, with two members: u2 is speaking and has mute,
	 * kick and mod allowed, and u3 is muted. Tests send it as is, or with one field patched in by
	 * string replace.
	 */
	private static final String ROOM = "{\"t\":\"voice\",\"on\":true,\"sound\":true,\"room\":{\"id\":\"r1\",\"max\":10,"
			+ "\"me\":{\"role\":\"leader\"},\"people\":[{\"id\":\"u2\",\"name\":\"Alice\",\"speaking\":true,"
			+ "\"can\":{\"mute\":true,\"kick\":true,\"mod\":true}},{\"id\":\"u3\",\"name\":\"Bob\",\"mute\":true}]}}";
	/** A 16x9 red PNG. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAJCAIAAAC0SDtlAAAAFElEQVR4nGM4YWREEmIY1TAoNAAAt/iowRkVLpcAAAAASUVORK5CYII=";
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		// Only the chat and cards2 features are on, and the language is English; the tests press
		// buttons by their English labels.
		mod = ModHarness.start("{\"features\":[\"chat\",\"cards2\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Me\",\"code\":\"ABC\"}");
		mod.run("world W1");
	}

	/**
	 * Escape is pressed twice, so a test that left a page open on top of the panel still leaves
	 * the next test with everything closed.
	 */
	@BeforeEach
	void closed() throws Exception {
		mod.run("key ESCAPE", "key ESCAPE");
		// A voice frame that is on but has no room, rings or share, so each test starts from an
		// empty voice state.
		mod.send("{\"t\":\"voice\",\"on\":true}");
		// Resetting toasts keeps the empty-stack check in aNoticeOfAnUnknownKindIsIgnored free of
		// toasts from earlier tests.
		OverlayClient.get().toasts().reset();
		mod.clear();
	}

	/** Opens the panel on its home page. */
	private static void open() throws Exception {
		// F7 opens the panel and two ticks let it draw. A visible Back button means a sub-page is
		// still showing, so it steps back before picking the Friends tab.
		mod.run("key F7", "tick 2");
		if (OnScreen.widget("Back") != null) OnScreen.press(mod, "Back");
		OnScreen.click(mod, "Friends");
	}

	/**
	 * Takes the next outgoing frame of type t and compares one field as a string. The message
	 * names the type and the field, so a failure shows which send went wrong.
	 */
	private static void expect(String t, String field, String value) throws Exception {
		assertEquals(value, mod.expect(t).get(field).getAsString(), t + " " + field);
	}

	@Test
	void theRoomShowsAndItsControlsSendTheirFrames() throws Exception {
		mod.send(ROOM);
		// Our own share, number 3 of kind game, is live, and u2 has a live window share. These
		// give the Pause and Stop buttons and u2's LIVE chip that are used later.
		mod.send("{\"t\":\"voice-share\",\"game\":\"ready\",\"edit\":true,\"mine\":[{\"n\":3,\"kind\":\"game\",\"live\":true}],"
				+ "\"live\":[{\"person\":\"u2\",\"n\":1,\"kind\":\"window\"}]}");
		// The HUD lists who speaks while the panel is closed.
		assertTrue(OnScreen.settled(mod).contains(" Alice\nscreen: none"));

		// With the panel open, both member names appear, not only the speaker the HUD showed.
		open();
		assertTrue(OnScreen.settled(mod).contains(" Alice, Bob\n"));
		OnScreen.press(mod, "Mute microphone");
		expect("voice-set", "mute", "true");
		OnScreen.press(mod, "Turn sound off");
		expect("voice-set", "deaf", "true");
		OnScreen.press(mod, "Leave");
		mod.expect("voice-leave");

		// Leave was pressed just before this, so the room page is opened again to reach the share
		// controls.
		OnScreen.press(mod, "Open voice room");
		OnScreen.press(mod, "Share game");
		mod.expect("voice-share-game");
		OnScreen.press(mod, "Pause");
		JsonObject hold = mod.expect("voice-share-hold");
		// Defaults of 0 and false make a missing n or on field fail the checks, instead of passing
		// by chance.
		assertEquals(3, Protocol.num(hold, "n", 0));
		assertTrue(Protocol.bool(hold, "on", false));
		// The page's buttons read what pressing them now does: resume the paused share, turn sound back on.
		mod.send("{\"t\":\"voice-share\",\"game\":\"ready\",\"edit\":true,\"mine\":[{\"n\":3,\"kind\":\"game\",\"live\":true,\"hold\":\"paused\"}],"
				+ "\"live\":[{\"person\":\"u2\",\"n\":1,\"kind\":\"window\"}]}");
		// Adds deaf to our own me block, which should turn the sound button into its "on" form.
		mod.send(ROOM.replace("\"role\":\"leader\"", "\"role\":\"leader\",\"deaf\":true"));
		String page = OnScreen.settled(mod);
		assertTrue(page.contains(" Resume\n") && page.contains(" Turn sound on\n"), page);
		OnScreen.press(mod, "Stop");
		expect("voice-share-stop", "n", "3");

		// The member menu is opened again before each choice; every choice sends its own frame:
		// volume 50 percent, a local mute, then a room-wide mute.
		OnScreen.click(mod, "Alice");
		OnScreen.click(mod, "Volume");
		OnScreen.click(mod, "50%");
		expect("voice-vol", "percent", "50");
		OnScreen.click(mod, "Alice");
		OnScreen.click(mod, "Mute for me");
		expect("voice-lmute", "on", "true");
		OnScreen.click(mod, "Alice");
		OnScreen.click(mod, "Mute for everyone");
		expect("voice-mod", "act", "mute");

		// Resting on Alice's live chip asks for her picture; the answer replaces her dimmed face.
		int[] chip = OnScreen.beside(mod, "Alice", "LIVE", 0);
		assertNotNull(chip);
		// A scroll of zero at a point 5 and 3 pixels inside the chip's corner places the pointer
		// over the chip without scrolling anything.
		mod.run("scroll " + (chip[0] + 5) + " " + (chip[1] + 3) + " 0");
		// Three draws 200 ms apart, about 600 ms in total, let the pointer rest on the chip long
		// enough to ask for the preview.
		for (int i = 0; i < 3; i++) {
			mod.show();
			Thread.sleep(200);
		}
		JsonObject thumb = mod.expect("voice-thumb");
		assertEquals("r1", Protocol.str(thumb, "room", null));
		assertEquals("u2", Protocol.str(thumb, "u", null));
		// Counts the drawn lines that end in " A". The -1 limit keeps trailing empty pieces, so
		// the number of pieces is always that count plus one.
		int faces = OnScreen.settled(mod).split(" A\n", -1).length;
		mod.send("{\"t\":\"voice-thumb\",\"u\":\"u2\",\"kind\":\"image\",\"png\":\"" + PNG + "\"}");
		int now = faces;
		// Draws again every 20 ms, for up to 20 tries (about 400 ms), until the count changes. The
		// check then wants exactly one fewer, meaning only u2's placeholder was replaced by the
		// image.
		for (int i = 0; i < 20 && now == faces; i++) {
			Thread.sleep(20);
			now = mod.show().split(" A\n", -1).length;
		}
		assertEquals(faces - 1, now);
	}

	@Test
	void aRingToastsWithItsSoundAndIsAnsweredInThePanel() throws Exception {
		// The ring's until is one minute from now, so it is still live while the test runs.
		long until = System.currentTimeMillis() + 60_000;
		String ring = "{\"t\":\"voice\",\"on\":true,\"sound\":true,\"rings\":[{\"room\":\"r9\",\"from\":\"u5\",\"name\":\"Carol\",\"until\":" + until + "}]}";
		// Marks where the printed output stands now, so the sound line is searched for only in
		// what this ring prints.
		int from = mod.printedSize();
		mod.send(ring);
		assertTrue(mod.printedSince(from, "sound: projects_overlay:ui.call"));
		assertTrue(OnScreen.settled(mod).contains(" Carol is calling\n"));
		open();
		OnScreen.press(mod, "Answer");
		JsonObject answer = mod.expect("voice-answer");
		assertEquals("r9", Protocol.str(answer, "room", null));
		// The default values are the opposite of the expected ones: join must be sent as true
		// here, and as false after Decline.
		assertTrue(Protocol.bool(answer, "join", false));
		OnScreen.press(mod, "Decline");
		assertFalse(Protocol.bool(mod.expect("voice-answer"), "join", true));
	}

	@Test
	void friendsAreCalledAndInvitedAndCrewRoomsJoined() throws Exception {
		mod.send("{\"t\":\"friends\",\"friends\":[{\"id\":\"u7\",\"name\":\"Eve\",\"where\":\"game\"}]}");
		open();
		OnScreen.click(mod, "Eve");
		// Call is clicked twice, and only after the second click is a voice-call for u7 expected.
		OnScreen.click(mod, "Call");
		OnScreen.click(mod, "Call");
		expect("voice-call", "friend", "u7");
		// Dialling with nobody in the room yet, the room page's leave button cancels.
		mod.send("{\"t\":\"voice\",\"on\":true,\"room\":{\"id\":\"r2\",\"people\":[]},\"calling\":{\"id\":\"u7\",\"name\":\"Eve\"}}");
		OnScreen.press(mod, "Open voice room");
		assertTrue(OnScreen.settled(mod).contains(" Cancel\n"));
		OnScreen.press(mod, "Back");
		// Sends the full room again, so Invite to call is offered for u7 in place of Call.
		mod.send(ROOM);
		OnScreen.click(mod, "Eve");
		OnScreen.click(mod, "Invite to call");
		expect("voice-invite", "friend", "u7");

		// Conversation c1 belongs to crew k1, and crew k1's voice entry lists one general room,
		// cr1, with add set.
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"c1\",\"title\":\"Builders\",\"crew\":\"k1\",\"writable\":true}]}");
		mod.send("{\"t\":\"voice-crews\",\"crews\":[{\"crew\":\"k1\",\"conv\":\"c1\",\"add\":true,"
				+ "\"rooms\":[{\"id\":\"cr1\",\"general\":true,\"max\":8,\"people\":[{\"id\":\"u2\",\"name\":\"Alice\"}]}]}]}");
		OnScreen.click(mod, "Chats");
		OnScreen.click(mod, "General");
		JsonObject join = mod.expect("voice-join");
		assertEquals("k1", Protocol.str(join, "crew", null));
		assertEquals("cr1", Protocol.str(join, "room", null));
		// New room sends a voice-join with new set; join above named crew k1 and room cr1.
		OnScreen.click(mod, "New room");
		assertTrue(Protocol.bool(mod.expect("voice-join"), "new", false));
	}

	@Test
	void aNoticeOfAnUnknownKindIsIgnored() throws Exception {
		mod.send(ROOM);
		// An unknown notice kind adds no toast. A left notice with reason kicked shows the removal
		// message.
		mod.send("{\"t\":\"voice-notice\",\"kind\":\"wobble\"}");
		assertTrue(OverlayClient.get().toasts().stack().isEmpty());
		mod.send("{\"t\":\"voice-notice\",\"kind\":\"left\",\"reason\":\"kicked\"}");
		assertTrue(OnScreen.settled(mod).contains(" You were removed from\n"));
	}
}
