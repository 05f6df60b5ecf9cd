/*
 * Tests reporting a line in a voice room's chat and a crew call, on one shared harness. Before
 * each test closed returns to the title screen and clears the harness. report builds room v:r1
 * holding Alex's line m1, reaches it from Chats, right-clicks the line and fills the report form.
 * It then answers the room-report frame ok. The call test grants call rights on k1, presses Call
 * crew, and after a result and a calls list answers the call card twice.
 */
package gg.melnonix.overlay.jobs;

import com.google.gson.JsonObject;
import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.bridge.Protocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Reporting a line in a voice room's chat, and a crew call with its answers. */
class RoomsAndCallsTest {
	private static ModHarness mod;

	@BeforeAll
	static void boot() throws Exception {
		mod = ModHarness.start("{\"features\":[\"chat\",\"calls\",\"crews2\"],\"lang\":\"en\"}");
		mod.send("{\"t\":\"me\",\"signedIn\":true,\"name\":\"Player\",\"code\":\"ABC123\"}");
	}

	@BeforeEach
	void closed() throws Exception {
		mod.run("key ESCAPE", "key ESCAPE", "title");
		mod.clear();
	}

	/** Opens the room's chat, reports Alex's line for spam with {@code note}, and returns the frame. */
	private static JsonObject report(String note) throws Exception {
		// The line is stamped with the current time.
		long now = System.currentTimeMillis();
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"v:r1\",\"title\":\"Room One\"}]}");
		mod.send("{\"t\":\"history\",\"conv\":\"v:r1\",\"lines\":[{\"id\":\"m1\",\"at\":" + now
				+ ",\"from\":\"Alex\",\"by\":\"f1\",\"text\":\"hello there\"}]}");
		mod.run("key F7");
		OnScreen.click(mod, "Chats");
		// Button 1 is a right-click, which opens the line's menu holding Report.
		OnScreen.click(mod, "hello there", 1);
		OnScreen.click(mod, "Report");
		OnScreen.click(mod, "Spam");
		OnScreen.click(mod, "Tell us more (optional)");
		// The note is typed as given, so aBlankReportNoteIsLeftOut can pass only spaces.
		mod.run("type " + note);
		OnScreen.click(mod, "Send report");
		JsonObject f = mod.expect("room-report");
		// Until the launcher answers, the same line can't be reported again.
		mod.send("{\"t\":\"result\",\"reply\":\"room-report\",\"id\":\"m1\",\"ok\":true}");
		return f;
	}

	@Test
	void aRoomLineIsReportedWithReasonAndNote() throws Exception {
		JsonObject f = report("rude words");
		assertEquals("v:r1", Protocol.str(f, "conv", null));
		// The frame names the room's conversation and the reported line's id, m1.
		assertEquals("m1", Protocol.str(f, "id", null));
		assertEquals("spam", Protocol.str(f, "reason", null));
		assertEquals("rude words", Protocol.str(f, "note", null));
	}

	@Test
	void aBlankReportNoteIsLeftOut() throws Exception {
		// Three spaces count as blank: the frame carries no note field.
		assertFalse(report("   ").has("note"));
	}

	@Test
	void theCallPillCallsOnceAndTheCardSendsTheAnswers() throws Exception {
		// An empty calls list comes first, so no call card is drawn before the pill is pressed.
		mod.send("{\"t\":\"calls\",\"calls\":[]}");
		mod.send("{\"t\":\"conversations\",\"conversations\":[{\"id\":\"c:k1\",\"title\":\"Knights\",\"crew\":\"k1\"}]}");
		// The call right on k1 is what the Call crew pill in the Knights chat is tested against.
		mod.send("{\"t\":\"crews\",\"rights\":[{\"crew\":\"k1\",\"call\":true}]}");
		mod.run("key F7");
		OnScreen.click(mod, "Chats");
		OnScreen.click(mod, "Call crew");
		assertEquals("k1", Protocol.str(mod.expect("crew-call"), "crew", null));
		// Unanswered, the pill waits and a second press sends nothing.
		OnScreen.click(mod, "Call crew");
		assertFalse(mod.sentAny("crew-call"));

		// The ok result ends the pill's wait. The calls list then holds call1, valid ten more
		// minutes (600,000 ms), and its card reads Alex calls Knights.
		mod.send("{\"t\":\"result\",\"reply\":\"crew-call\",\"id\":\"k1\",\"ok\":true}");
		mod.send("{\"t\":\"calls\",\"calls\":[{\"id\":\"call1\",\"crew\":\"Knights\",\"from\":\"Alex\",\"coming\":1,\"until\":"
				+ (System.currentTimeMillis() + 600_000) + "}]}");
		assertTrue(OnScreen.settled(mod).contains(" Alex calls Knights\n"));
		// Soon goes out as soon and Can't as cant, each in its own answer frame naming call1.
		OnScreen.click(mod, "Soon");
		JsonObject a = mod.expect("answer");
		assertEquals("call1", Protocol.str(a, "call", null));
		assertEquals("soon", Protocol.str(a, "answer", null));
		OnScreen.click(mod, "Can't");
		assertEquals("cant", Protocol.str(mod.expect("answer"), "answer", null));
	}
}
