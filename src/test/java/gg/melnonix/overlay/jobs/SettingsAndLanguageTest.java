/*
 * Checks the settings page and the panel's language on one harness started with lang=tr. The tests
 * run in order because the first one ends by switching the panel back to English, and the second
 * clicks English labels. openSettings goes to the title screen, opens the panel and clicks the
 * settings icon at its fixed point 945,15. saved ticks and rereads the settings file every 20 ms,
 * for up to 3 s, until a predicate holds.
 */
package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.settings.OverlaySettings;
import gg.melnonix.overlay.settings.SettingsStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Path;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/** The settings page saved in projects-overlay.json, and the panel's language. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsAndLanguageTest {
	static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"cards2\",\"people5\"]}", "projects.overlay.lang=tr");
		mod.expect("cards");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Ada\"}");
		// The blocked list holds Mallory (u9), which gives the second test an Unblock row to
		// press.
		mod.send("{\"t\":\"requests\",\"incoming\":[],\"outgoing\":[],\"blocked\":[{\"id\":\"u9\",\"name\":\"Mallory\"}]}");
	}

	/** Opens the panel's settings page and returns what it shows once it has slid in. */
	static String openSettings() throws Exception {
		mod.run("title", "key F7", "click 945 15");
		return OnScreen.settled(mod);
	}

	static OverlaySettings saved(Predicate<OverlaySettings> until) throws Exception {
		Path file = mod.dir.resolve(SettingsStore.FILE_NAME);
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			mod.run("tick");
			// The file is read once for the check and again for the returned settings.
			if (file.toFile().exists() && until.test(SettingsStore.read(file))) return SettingsStore.read(file);
		}
		// fail throws, so its return value only satisfies the compiler's type check.
		return fail("projects-overlay.json never held the change");
	}

	@Test
	@Order(1)
	void thePropertyTheWelcomeAndTheChoiceSwitchTheLanguage() throws Exception {
		String shown = openSettings();
		// The property lang=tr makes the panel Turkish from the start: Ayarlar is the Turkish
		// title of the page.
		assertTrue(shown.contains(" Ayarlar\n"), shown);
		// Before the launcher named a language the choice is disabled: nothing goes out.
		OnScreen.click(mod, "English");
		assertFalse(mod.sentAny("lang"));

		// A welcome naming en turns the panel English, and the language choice now sends a lang
		// frame.
		mod.send("{\"t\":\"welcome\",\"proto\":1,\"features\":[\"cards2\",\"people5\"],\"lang\":\"en\"}");
		shown = OnScreen.settled(mod);
		assertTrue(shown.contains(" Settings\n"), shown);
		OnScreen.click(mod, "Türkçe");
		assertEquals("tr", Protocol.str(mod.expect("lang"), "lang", null));
		// The panel turns Turkish again once a welcome names tr; the last welcome puts English
		// back for the second test.
		mod.send("{\"t\":\"welcome\",\"proto\":1,\"features\":[\"cards2\",\"people5\"],\"lang\":\"tr\"}");
		assertTrue(OnScreen.settled(mod).contains(" Ayarlar\n"));
		mod.send("{\"t\":\"welcome\",\"proto\":1,\"features\":[\"cards2\",\"people5\"],\"lang\":\"en\"}");
	}

	@Test
	@Order(2)
	void switchesAndChoicesAreSavedResetCanBeUndoneAndUnblockGoesOut() throws Exception {
		openSettings();
		OnScreen.click(mod, "Show key hints");
		OnScreen.click(mod, "Long");
		OnScreen.click(mod, "Reduce motion");
		// Show key hints starts on, so one click turns it off. saved waits until the file shows
		// that, and the other two changes are checked on the same read.
		OverlaySettings s = saved(x -> !x.showKeyHint());
		assertEquals(OverlaySettings.Duration.LONG, s.duration());
		assertTrue(s.reduceMotion());

		// Scrolls down by 30 at 800,300 to bring the blocked list's Unblock button into view.
		mod.run("scroll 800 300 -30");
		OnScreen.click(mod, "Unblock");
		assertEquals("u9", Protocol.str(mod.expect("unblock"), "id", null));

		OnScreen.click(mod, "Reset settings");
		// Reset brings key hints back on and the duration away from LONG; Undo then restores the
		// saved choices.
		assertTrue(saved(OverlaySettings::showKeyHint).duration() != OverlaySettings.Duration.LONG);
		OnScreen.click(mod, "Undo");
		assertEquals(OverlaySettings.Duration.LONG, saved(x -> !x.showKeyHint()).duration());
	}
}
