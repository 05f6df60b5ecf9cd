/*
 * Checks the composer's picker and quick chips on one harness, inside world Home and signed in as
 * Ali. Each test first calls conversation, which sends a list of one writable crew conversation,
 * makes sure the panel is open, closes a picker left open and clears the harness. The test then
 * clicks the picker icon at a fixed point, or a chip by its text, and reads the send frames.
 */
package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The composer's picker (stickers, emoji with search) and the quick chips above it, location included. */
class PickerAndRepliesTest {
	/** The picker button: an icon left of the send button at the composer's right end. */
	private static final String PICKER = "click 922 518";
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"chat\",\"stickers\"],\"lang\":\"en\"}");
		mod.run("world Home");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Ali\"}");
	}

	/** Shows a crew conversation in the open panel, its picker closed; {@code extra} adds fields. */
	private static void conversation(String conv, String extra) throws Exception {
		// Each test passes its own conversation id; the sticker test picks its send frame by that
		// id.
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"" + conv + "\",\"title\":\"Team\",\"crew\":\"team\",\"writable\":true" + extra + "}]}");
		// F7 is pressed only when the panel is not already the open screen.
		if (!mod.show().contains("screen: OverlayScreen")) mod.run("key F7");
		// A picker left open by an earlier test shows its Stickers tab. ESCAPE closes it, so the
		// next PICKER click opens it instead of shutting it.
		if (OnScreen.settled(mod).contains("Stickers")) mod.run("key ESCAPE");
		mod.clear();
	}

	@Test
	void aStickerIsSentAndRemembered() throws Exception {
		conversation("c:stickers", "");
		// tick 2 lets the picker open before its Stickers tab is searched for.
		mod.run(PICKER, "tick 2");
		OnScreen.click(mod, "Stickers");
		// ENTER sends the selected sticker, and its id, which must start with pl1:, comes in the
		// send frame for c:stickers.
		mod.run("key ENTER");
		String sticker = Protocol.str(mod.expect("send", f -> "c:stickers".equals(Protocol.str(f, "conv", null))), "sticker", "");
		assertTrue(sticker.startsWith("pl1:"), sticker);
		Path saved = mod.dir.resolve("projects-overlay.json");
		// The settings file may be written after the send, so poll it up to 50 times 40 ms apart
		// (2 s) until it holds the sticker id.
		for (int i = 0; i < 50 && !(Files.exists(saved) && Files.readString(saved).contains(sticker)); i++) Thread.sleep(40);
		// The sent id must be the first entry of the recentStickers array.
		assertTrue(Files.readString(saved).matches("(?s).*\"recentStickers\": \\[\\s*\"" + sticker + "\".*"));
	}

	@Test
	void aSearchedEmojiLandsInTheComposer() throws Exception {
		conversation("c:emoji", "");
		mod.run(PICKER, "tick 2");
		OnScreen.click(mod, "Emoji");
		// zzqx matches no emoji, so ENTER picks nothing. Four BACKSPACEs then clear those four
		// letters before fire is typed.
		mod.run("type zzqx");
		assertTrue(OnScreen.settled(mod).contains("No emoji found"));
		mod.run("key ENTER");
		for (int i = 0; i < 4; i++) mod.run("key BACKSPACE");
		mod.run("type fire");
		// ENTER puts the first match into the composer, ESCAPE closes the picker, and the last
		// ENTER sends the composer's text.
		mod.run("key ENTER", "key ESCAPE", "key ENTER");
		assertEquals("🔥", Protocol.str(mod.expect("send"), "text", null));
	}

	@Test
	void quickChipsSendTheirWordsAndTheLocation() throws Exception {
		conversation("c:quick", "");
		OnScreen.click(mod, "On my way");
		assertEquals("On my way", Protocol.str(mod.expect("send"), "text", null));
		OnScreen.click(mod, "My location");
		assertEquals("I'm at 0 0 0", Protocol.str(mod.expect("send"), "text", null));
	}

	@Test
	void slowModeHoldsChipsAndStickers() throws Exception {
		// slowUntil lies 30 s ahead, so the conversation is still waiting out slow mode: neither
		// the chip nor the sticker may produce a send frame.
		conversation("c:slow", ",\"slow\":30,\"slowUntil\":" + (System.currentTimeMillis() + 30_000));
		OnScreen.click(mod, "On my way");
		mod.run(PICKER, "tick 2");
		OnScreen.click(mod, "Stickers");
		mod.run("key ENTER");
		assertFalse(mod.sentAny("send"));
	}
}
