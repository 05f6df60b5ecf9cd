/*
 * Covers crew plans on one harness that is signed in, lists crew conversation k1 and grants plan
 * rights on k1. Before each test closed returns to the title screen and clears the harness. make
 * opens the panel on an empty plan list, fills the Make a plan form with a note and returns the
 * plan-make frame. It then answers that frame ok, so the next test may make a plan again. The
 * answer test instead sends one plan and answers it from its card.
 */
package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A crew's plans: answering one from the plan pill, making one from the Make pill. */
class PlansTest {
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"chat\",\"plans\",\"plan-notes\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Player\",\"code\":\"ABC123\"}");
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"c:k1\",\"title\":\"Knights\",\"crew\":\"k1\"}]}");
		// The rights let the user make plans in k1; planFrom is given as 0.
		mod.send("{\"t\":\"crews\",\"rights\":[{\"crew\":\"k1\",\"plan\":true,\"planFrom\":0}]}");
	}

	@BeforeEach
	void closed() throws Exception {
		// Nothing is left open; make and the answer test each press F7 themselves.
		mod.run("key ESCAPE", "key ESCAPE", "title");
		mod.clear();
	}

	/** Makes a plan with {@code note} typed into its note field, and returns the frame. */
	private static JsonObject make(String note) throws Exception {
		// An empty plan list drops any plan left from an earlier test, so the Make a plan pill is
		// drawn.
		mod.send("{\"t\":\"plans\",\"plans\":[]}");
		mod.run("key F7");
		OnScreen.click(mod, "Make a plan");
		OnScreen.click(mod, "Add a note");
		// The note is typed as given, spaces included, so aBlankPlanNoteIsLeftOut can pass three
		// spaces.
		mod.run("type " + note);
		OnScreen.click(mod, "Make plan");
		JsonObject f = mod.expect("plan-make");
		// Until the launcher answers, the crew can't make another.
		mod.send("{\"t\":\"result\",\"reply\":\"plan-make\",\"id\":\"k1\",\"ok\":true}");
		return f;
	}

	@Test
	void makingAPlanSendsCrewTimeAndNote() throws Exception {
		JsonObject f = make("bring swords");
		assertEquals("k1", Protocol.str(f, "crew", null));
		// An epoch second ahead of now.
		assertTrue(Protocol.num(f, "at", 0) > System.currentTimeMillis() / 1000);
		assertEquals("bring swords", Protocol.str(f, "note", null));
	}

	@Test
	void aBlankPlanNoteIsLeftOut() throws Exception {
		// Three spaces count as blank: the frame has no note field at all.
		assertFalse(make("   ").has("note"));
	}

	@Test
	void answeringAPlanSendsTheAnswer() throws Exception {
		// The plan lies two hours ahead (7,200,000 ms) and has 2 yes answers, so its pill reads 2
		// coming.
		mod.send("{\"t\":\"plans\",\"plans\":[{\"id\":\"p1\",\"crew\":\"k1\",\"at\":" + (System.currentTimeMillis() + 7_200_000)
				+ ",\"by\":\"Alex\",\"yes\":2,\"maybe\":1,\"note\":\"castle raid\"}]}");
		mod.run("key F7");
		// Clicking the pill opens the plan's card, which draws the note in quotes.
		OnScreen.click(mod, "2 coming");
		assertTrue(OnScreen.settled(mod).contains(" \"castle raid\"\n"));
		OnScreen.click(mod, "Maybe");
		JsonObject f = mod.expect("plan-answer");
		assertEquals("p1", Protocol.str(f, "plan", null));
		assertEquals("maybe", Protocol.str(f, "answer", null));
	}
}
