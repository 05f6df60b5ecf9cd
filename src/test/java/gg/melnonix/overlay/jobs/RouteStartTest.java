package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The route named at start is followed once the lobby says it is ready. */
class RouteStartTest {
	@Test
	void theLobbysReadySendsTheSwitchCommandAndShowsTheTravelCard() throws Exception {
		ModHarness mod = ModHarness.start("{\"features\":[\"cards2\"]}", "projects.overlay.route=survival1");
		mod.expect("cards");
		mod.run("server play.hub.example");
		// Anything but ready on the route channel asks for nothing.
		assertFalse(mod.run("payload projects:route {\"t\":\"nope\"}", "tick 2").contains("to server: command"));

		// Only a ready payload sends the switch command, and it names the route given by the
		// property at start.
		assertTrue(mod.run("payload projects:route {\"t\":\"ready\"}", "tick 2").contains("to server: command server survival1"));
		assertTrue(OnScreen.settled(mod).contains(" Going to survival1…\n"));
		mod.run("server survival.example", "tick 2");
		// Arriving on another server takes the travel card down.
		assertFalse(OnScreen.gone(mod, "Going to survival1…", 400).contains("Going to survival1"));
	}
}
