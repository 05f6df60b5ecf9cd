package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** With projects.overlay.panel=off only the chat picker and the toasts run, and the hello says so. */
class PanelOffStartTest {
	@Test
	void onlyThePickerAndTheToastsRun() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Catches stderr before start, so the start line can be read back.
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		ModHarness mod = ModHarness.start(null, "projects.overlay.panel=off", "projects.overlay.world=Nowhere");
		assertTrue(log.toString(StandardCharsets.UTF_8).contains("chat emoji picker on (the overlay itself is off)"));
		// Up to 5 s of ticks for the hello.
		for (long until = System.currentTimeMillis() + 5000; mod.hello == null && System.currentTimeMillis() < until; )
			mod.run("tick");
		assertNotNull(mod.hello, "no hello");
		// The JSON text is compared, so the order of the features counts too.
		assertEquals("[\"lang\",\"emoji\",\"panel-off\"]", mod.hello.get("features").toString());

		// The world asked for at start is missing: its toast shows over the title screen.
		mod.run("tick");
		mod.show();
		mod.run("tick");
		assertTrue(OnScreen.settled(mod).contains(" The world Nowhere is\n"));

		// F7 opens nothing: the title screen stays and no panel frame goes out.
		mod.run("key F7", "tick");
		assertTrue(mod.show().contains("screen: TitleScreen"));
		assertFalse(mod.sentAny("panel"));

		mod.run("chat");
		mod.show();
		mod.run("key F9");
		// F9 in chat opens the emoji picker, which draws ✌.
		assertTrue(OnScreen.settled(mod).contains(" ✌\n"));
	}
}
