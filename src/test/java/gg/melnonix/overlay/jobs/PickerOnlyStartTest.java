package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The picker-only start: the launcher turned the panel off. */
class PickerOnlyStartTest {
	@Test
	void helloAdvertisesOnlyLangEmojiAndPanelOff() throws Exception {
		ModHarness mod = ModHarness.start(null, "projects.overlay.panel=off");
		for (long until = System.currentTimeMillis() + 5000; mod.hello == null && System.currentTimeMillis() < until; )
			mod.run("tick");
		assertNotNull(mod.hello, "no hello");
		assertEquals("[\"lang\",\"emoji\",\"panel-off\"]", mod.hello.get("features").toString());
	}
}
