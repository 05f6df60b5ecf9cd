/*
 * Checks key bindings, the toast's key hint and the text-focus reports, with the harness started
 * under the Mac OS os.name. The tests share one harness and run in a fixed order. The first test
 * needs F7 not yet used, so the hint can be seen to change. The second rebinds the panel key to
 * F8, which later tests inherit.
 */
package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Key bindings, the toasts' key hint, the text-focus guard, on a Mac (a laptop keyboard). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeysAndFocusTest {
	static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		// The second argument sets the os.name property. The first cards frame is awaited before
		// sign-in.
		mod = ModHarness.start("{\"features\":[\"cards2\"],\"lang\":\"en\"}", "os.name=Mac OS X");
		mod.expect("cards");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Ada\"}");
	}

	@Test
	@Order(1)
	void theToastNamesFnAndThePanelKeyUntilTheKeyWasUsed() throws Exception {
		mod.run("world Home");
		mod.send("{\"t\":\"toast\",\"kind\":\"message\",\"conv\":\"c1\",\"title\":\"Bob\",\"body\":\"hi\"}");
		String shown = OnScreen.settled(mod);
		// Before the panel key has ever been used, the hint names both Fn and F7.
		assertTrue(shown.contains(" Fn\n") && shown.contains(" F7\n"), shown);

		// After F7 has been used once, the next toast shows F7 without Fn.
		mod.run("key F7", "tick", "key ESCAPE");
		mod.send("{\"t\":\"toast\",\"kind\":\"message\",\"conv\":\"c2\",\"title\":\"Cy\",\"body\":\"yo\"}");
		shown = OnScreen.settled(mod);
		assertTrue(shown.contains(" F7\n") && !shown.contains(" Fn\n"), shown);
		mod.run("leave");
	}

	@Test
	@Order(2)
	void theSettingsRowRebindsThePanelKeyAndTheGameSavesIt() throws Exception {
		mod.run("title", "key F7", "click 945 15", "scroll 800 300 -30");
		OnScreen.click(mod, "Change");
		assertTrue(mod.show().contains("screen: KeyBindsScreen"));
		OnScreen.click(mod, "key.projects_overlay.toggle: F7");
		// Pressing F8 while the binding waits for a key rebinds it, and the game saves its options
		// at once.
		String out = mod.run("key F8");
		assertTrue(out.contains("options: saved"), out);
		assertTrue(mod.show().contains("key.projects_overlay.toggle: F8"));

		mod.run("key ESCAPE", "key ESCAPE");
		mod.clear();
		mod.run("key F7");
		// F7 is no longer bound, so the title screen stays.
		assertTrue(mod.show().contains("screen: TitleScreen"));
		mod.run("key F8");
		assertTrue(Protocol.bool(mod.expect("panel"), "open", false));
	}

	@Test
	@Order(3)
	void textBoxesInGameScreensSendTextFocusOnceTheLauncherAsked() throws Exception {
		mod.run("title", "chat");
		// No text-focus frame is sent before the launcher sends keys-guard.
		assertFalse(mod.sentAny("text-focus"));
		mod.run("key ESCAPE");

		mod.send("{\"t\":\"keys-guard\"}");
		mod.run("chat");
		assertTrue(Protocol.bool(mod.expect("text-focus"), "on", false));
		mod.run("key ESCAPE");
		assertFalse(Protocol.bool(mod.expect("text-focus"), "on", true));

		// The recipe-book search and the dialog's field are two more kinds of text box. Each sends
		// on when focused and off when its screen closes.
		mod.run("inventory");
		OnScreen.click(mod, "gui.recipebook.search_hint");
		assertTrue(Protocol.bool(mod.expect("text-focus"), "on", false));
		mod.run("key ESCAPE");
		assertFalse(Protocol.bool(mod.expect("text-focus"), "on", true));

		mod.run("dialog Name", "click 400 270");
		assertTrue(Protocol.bool(mod.expect("text-focus"), "on", false));
		mod.run("key ESCAPE");
		assertFalse(Protocol.bool(mod.expect("text-focus"), "on", true));
	}
}
