package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.ui.panel.PausePanelButton;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The pause screen's panel button opens the panel over the pause screen and returns to it. */
class PauseButtonTest {
	@Test
	void theButtonOpensThePanelOverThePauseScreen() throws Exception {
		ModHarness mod = ModHarness.start("{\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Alex\"}"); // once online
		mod.run("world Test", "tick", "pause");
		mod.show(); // the button finds its free corner on the first frame
		PausePanelButton button = PausePanelButton.last();
		// 10 px in from the button's corner on both axes.
		mod.run("click " + (button.getX() + 10) + " " + (button.getY() + 10), "tick");
		// The defaults are the opposite of what is expected, so a missing field fails.
		assertTrue(Protocol.bool(mod.expect("panel"), "open", false));
		assertTrue(mod.show().contains("screen: OverlayScreen"));
		mod.run("key ESCAPE", "tick");
		assertFalse(Protocol.bool(mod.expect("panel"), "open", true));
		assertTrue(mod.show().contains("screen: PauseScreen"));
	}
}
