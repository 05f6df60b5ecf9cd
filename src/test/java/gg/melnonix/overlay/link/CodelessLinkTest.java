/*
 * Drives CodelessLink with its outputs captured: the Out passed in adds server strings and
 * launcher objects to two lists. Tests call onAsk, onOffer, onClear, tick, onQuestion,
 * takeQuestion and answer with explicit times, then compare the lists with what the LinkMessages
 * builders give. The fields are per instance, and JUnit makes a new instance for each test, so
 * each test starts with a fresh link and empty lists.
 */
package gg.melnonix.overlay.link;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CodelessLinkTest {
    private static final String NONCE = "i" + "a".repeat(32);
    private static final long WALL = 1_000_000_000_000L;
    /**
     * FRESH is the WALL time turned into seconds plus 600, so an offer ends ten minutes after the
     * wall clock given with it.
     */
    private static final long FRESH = WALL / 1000 + 600;

    private final List<String> server = new ArrayList<>();
    private final List<JsonObject> launcher = new ArrayList<>();
    private final CodelessLink link = new CodelessLink(new CodelessLink.Out() {
        @Override public void toServer(String json) { server.add(json); }
        @Override public void toLauncher(JsonObject message) { launcher.add(message); }
    });

    @Test
    void anAskIsPassedOnAndOnlyAFreshOfferForTheAskedNameBecomesAnIntent() {
        // With the second flag false, nothing is sent to the server.
        link.onAsk(0, false, "Kira", true);
        assertEquals(List.of(), server, "not on a Projects server");
        link.onAsk(0, true, "Kira", true);
        link.onAsk(1, true, "Kira", true);
        assertEquals(List.of(LinkMessages.pending()), server, "a second ask while asking is ignored");
        assertEquals("Kira", launcher.getFirst().get("name").getAsString());
        // The offer's name differs from the asked one only in letter case and is still accepted.
        link.onOffer(NONCE, "kira", FRESH, WALL);
        assertEquals(LinkMessages.intent(NONCE), server.getLast());

        link.onAsk(2, true, "Kira", true);
        link.onOffer(NONCE, "Mira", FRESH, WALL);
        assertEquals(LinkMessages.none(), server.getLast(), "another name");
        link.onAsk(3, true, "Kira", true);
        // An offer that ends exactly PERMIT_MARGIN_MS after the wall clock is refused, so it must
        // last longer than the margin.
        link.onOffer(NONCE, "Kira", WALL / 1000 + CodelessLink.PERMIT_MARGIN_MS / 1000, WALL);
        assertEquals(LinkMessages.none(), server.getLast(), "a permit about to lapse");
        link.onOffer(NONCE, "Kira", FRESH, WALL);
        // The six server messages are pending, intent, pending, none, pending, none. The last
        // offer arrives after the ask was already answered, so it adds nothing.
        assertEquals(6, server.size(), "an offer nobody asked for is dropped");
    }

    @Test
    void aClearAnUnvouchedAskOrTenSecondsOfSilenceAnswerNone() {
        // With the fourth flag false, the ask is answered none at once and the launcher is never
        // asked.
        link.onAsk(0, true, "Kira", false);
        assertEquals(List.of(LinkMessages.none()), server);
        assertEquals(List.of(), launcher);

        link.onAsk(0, true, "Kira", true);
        link.onClear();
        assertEquals(LinkMessages.none(), server.getLast());

        server.clear();
        link.onAsk(100, true, "Kira", true);
        // One ms before LAUNCHER_WAIT_MS only pending has been sent; at exactly the limit, none
        // follows.
        link.tick(100 + CodelessLink.LAUNCHER_WAIT_MS - 1);
        assertEquals(List.of(LinkMessages.pending()), server);
        link.tick(100 + CodelessLink.LAUNCHER_WAIT_MS);
        assertEquals(List.of(LinkMessages.pending(), LinkMessages.none()), server);
        link.onOffer(NONCE, "Kira", FRESH, WALL);
        assertEquals(2, server.size(), "a late offer is dropped");
    }

    @Test
    void aQuestionWaitsForAFreeScreenAndIsAnsweredOnce() {
        LinkMessages.Question q = (LinkMessages.Question) LinkMessages.read(
                "{\"t\":\"question\",\"token\":\"tok12345\",\"username\":\"kira_x\"}");
        assertEquals("kira_x", q.displayName(), "the username stands in for a missing display name");
        // The question comes in at 0, but the wait starts at the first look where the screen is
        // free, at 10. That is why 10+SETTLE_MS-1 is still too early, though it is more than
        // SETTLE_MS after 0.
        link.onQuestion(0, q, true);
        assertNull(link.takeQuestion(0, false));
        assertNull(link.takeQuestion(10, true));
        assertNull(link.takeQuestion(10 + CodelessLink.SETTLE_MS - 1, true));
        assertSame(q, link.takeQuestion(10 + CodelessLink.SETTLE_MS, true));
        link.answer(q, true);
        // The second answer adds nothing, so the server gets exactly one answer, the first.
        link.answer(q, false);
        assertEquals(List.of(LinkMessages.answer("tok12345", true)), server);
    }

    @Test
    void onlyAWellFormedAskOrQuestionIsRead() {
        assertInstanceOf(LinkMessages.Ask.class, LinkMessages.read("{\"t\":\"ask\"}"));
        // A question is not read when its token is too short or its username is missing.
        assertInstanceOf(LinkMessages.Other.class, LinkMessages.read("{\"t\":\"question\",\"token\":\"short\",\"username\":\"kira\"}"));
        assertInstanceOf(LinkMessages.Other.class, LinkMessages.read("{\"t\":\"question\",\"token\":\"tok12345\"}"));
        // Padding of MAX_BYTES characters pushes the message over the size limit, so even a valid
        // ask becomes Other.
        assertInstanceOf(LinkMessages.Other.class, LinkMessages.read("{\"t\":\"ask\",\"pad\":\"" + "x".repeat(LinkMessages.MAX_BYTES) + "\"}"));
        assertInstanceOf(LinkMessages.Other.class, LinkMessages.read("[\"ask\"]"));
        assertInstanceOf(LinkMessages.Other.class, LinkMessages.read("{\"t\":"));
    }
}
