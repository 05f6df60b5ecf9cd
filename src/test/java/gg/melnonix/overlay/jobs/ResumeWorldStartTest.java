/*
 * Starts with the world property Old%20Farm and checks that the world Old Farm opens from the
 * title screen, but only once a frame of it has been drawn.
 */
package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** The world named at start opens from the title screen, with the launcher. */
class ResumeWorldStartTest {
	static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"cards2\"]}", "projects.overlay.world=Old%20Farm");
		mod.expect("cards");
	}

	@Test
	void theWorldOpensOnceATitleFrameWasDrawn() throws Exception {
		// The save folder is created so the world exists. Ticks alone on the title screen leave it
		// closed; one show, which draws a frame, followed by a tick opens it.
		Files.createDirectories(mod.dir.resolve("saves").resolve("Old Farm"));
		assertFalse(mod.run("title", "tick 3").contains("world: Old Farm"));
		String out = mod.run("show", "tick");
		assertTrue(out.contains("world: Old Farm"), out);
	}
}
