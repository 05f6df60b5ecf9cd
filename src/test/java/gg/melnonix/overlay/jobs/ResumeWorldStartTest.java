package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** Issue 10 jobs 15 and 18 with the launcher: the world named at start opens from the title screen; the dialog tweak. */
class ResumeWorldStartTest {
	static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"cards2\"]}", "projects.overlay.world=Old%20Farm", "projects.overlay.tweaks=dialog-focus");
		mod.expect("cards");
	}

	@Test
	void theWorldOpensOnceATitleFrameWasDrawn() throws Exception {
		Files.createDirectories(mod.dir.resolve("saves").resolve("Old Farm"));
		assertFalse(mod.run("title", "tick 3").contains("world: Old Farm"));
		String out = mod.run("show", "tick");
		assertTrue(out.contains("world: Old Farm"), out);
		assertEquals("Old Farm", Protocol.str(mod.expect("host-world"), "folder", null));
	}

	@Test
	void theDialogOpensWithItsTextBoxFocused() {
		mod.run("dialog Name", "type Bob");
		assertTrue(mod.show().contains(" Bob\n"));
	}
}
