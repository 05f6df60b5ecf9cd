/*
 * Starts with a too-short token and the dialog-focus tweak, and reads from the captured stderr
 * that the overlay stays off while the tweak is on. F7 then leaves the title screen up and no
 * hello arrives, yet text typed into a dialog is still drawn.
 */
package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** A bad token keeps the overlay off, while the client tweak still runs. */
class StartGateTest {
	@Test
	void aBadTokenKeepsTheOverlayOffButTheDialogTweakRuns() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Stderr is captured before start because the start messages are printed there.
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		ModHarness mod = ModHarness.start(null, "projects.overlay.token=short", "projects.overlay.tweaks=dialog-focus");
		String said = log.toString(StandardCharsets.UTF_8);
		assertTrue(said.contains("Not started by Projects Launcher; the overlay stays off."), said);
		assertTrue(said.contains("Client tweaks on: dialog-focus"), said);

		mod.run("key F7", "tick 20");
		assertTrue(mod.show().contains("screen: TitleScreen"));
		assertNull(mod.hello);

		mod.run("dialog Name", "type Bob");
		assertTrue(mod.show().contains(" Bob\n"));
	}
}
