/*
 * Tests OverlayState by feeding it frames through apply with a fixed clock and reading its
 * getters. Frames covers incoming data: welcome, friends, conversations, history, edits,
 * reactions, toasts, host view and typing. Sending covers the lifecycle of our own lines and
 * button presses. The outer tests cover how long notes last and the seen and unread marks. chat()
 * builds the two-conversation state that many tests start from.
 */
package gg.melnonix.overlay.state;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.overlay.bridge.BridgeClient;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class OverlayStateTest {
    /**
     * A fixed clock passed to apply and to the time-based getters, so every expiry is checked at
     * exact offsets.
     */
    static final long NOW = 1_700_000_000_000L;

    /**
     * Gson's JsonParser reads in lenient mode, so the frames can use single quotes and unquoted
     * names.
     */
    static JsonObject f(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** A state with one direct chat holding one line from the friend and one of ours, sid 1 and 2. */
    static OverlayState chat() {
        OverlayState s = new OverlayState();
        // d1 is a direct chat with u1 that has one unread line and a seen mark of 2, and c1 is the
        // chat of crew k1.
        s.apply(f("{t:'conversations',conversations:[{id:'d1',title:'Ada',friend:'u1',unread:1,seen:2},"
                + "{id:'c1',title:'Crew',crew:'k1'}]}"), NOW);
        s.apply(f("{t:'history',conv:'d1',lines:[{sid:1,at:1,from:'Ada',by:'u1',text:'hi'},"
                + "{sid:2,at:2,mine:true,from:'Me',text:'yo'}]}"), NOW);
        return s;
    }

    @Nested
    class Frames {
        @Test
        void welcomeOpensTheFeaturesAndOnlineWaitsForIt() {
            OverlayState s = new OverlayState();
            s.setStatus(BridgeClient.Status.ONLINE, null);
            // ONLINE status alone is not enough; welcome is still needed.
            assertFalse(s.online());
            // apply returns a ToastRequest only for toast frames; for every other frame here it
            // gives null.
            assertNull(s.apply(f("{t:'welcome',proto:1,features:['chat','cards2']}"), NOW));
            assertTrue(s.online() && s.welcomed() && s.has("chat") && s.cards2());
            assertFalse(s.has("typing") || s.chat3());
            s.setStatus(BridgeClient.Status.OFFLINE, "lost");
            assertFalse(s.online() || s.welcomed());
            // While offline, an emojis frame returns null and leaves the revision unchanged.
            int revision = s.revision();
            assertNull(s.apply(f("{t:'emojis',on:true}"), NOW));
            assertEquals(revision, s.revision());
        }

        @Test
        void friendsCarryPresenceAndWhatOnlyTheStateReads() {
            OverlayState s = new OverlayState();
            s.apply(f("{t:'friends',friends:[{id:'u1',name:'Ada',where:'server',dnd:true,realName:'Ada L',"
                    + "world:{guests:2,max:7},invited:" + (NOW + 1000) + ",crews:{k1:'member'}},{id:'u2',name:'Bo'}],"
                    + "groups:[{id:'g1',name:'Close'}]}"), NOW);
            OverlayState.Friend ada = s.friend("u1");
            assertEquals(Presence.DND, ada.presence());
            // dnd changes the presence shown, but the friend still counts as online and in the
            // game.
            assertTrue(ada.online() && ada.inGame());
            assertEquals("member", ada.crews().get("k1"));
            assertEquals(Presence.OFFLINE, s.presenceOf("u2"));
            assertEquals(Presence.OFFLINE, s.presenceOf(null));
            assertNull(s.voicePresence("u2"));
            assertEquals("Ada L", s.realName("u1"));
            assertEquals(new OverlayState.WorldMark(2, 7), s.world("u1"));
            // invited is NOW+1000, so the invite is waiting at NOW and over at exactly that time.
            assertTrue(s.inviteWaiting("u1", NOW));
            assertFalse(s.inviteWaiting("u1", NOW + 1000));
            assertEquals("Close", s.groups().get(0).name());
        }

        @Test
        void aConversationWithLinesKeepsItsLineObjects() {
            OverlayState s = chat();
            assertEquals("k1", s.crewOf("c1"));
            assertEquals("c1", s.conversationOfCrew("k1"));
            assertEquals("u1", s.friendOfDirect("d1"));
            assertEquals("d1", s.dm("u1"));
            assertTrue(s.conversation("c1").crew());
            assertNull(s.conversation(null));
            List<OverlayState.ChatLine> lines = s.lines("d1");
            assertEquals("hi", lines.get(0).text);
            OverlayState.ChatLine first = lines.get(0);
            int revision = s.lineRevision("d1");
            // This history holds only sid 1, with edited set. The object already held is updated
            // in place and the list shrinks to one line, which is why the revision changes.
            s.apply(f("{t:'history',conv:'d1',lines:[{sid:1,at:1,from:'Ada',text:'hi',edited:true}]}"), NOW);
            assertSame(first, s.lines("d1").get(0));
            assertTrue(first.edited);
            assertEquals(1, s.lines("d1").size());
            assertNotEquals(revision, s.lineRevision("d1"));
            assertEquals("d1", s.conversationOf(first));
            // Once a conversations list leaves out d1, the held line no longer maps to any
            // conversation.
            s.apply(f("{t:'conversations',conversations:[{id:'c1',title:'Crew',crew:'k1'}]}"), NOW);
            assertNull(s.conversationOf(first));
        }

        @Test
        void editsDeletesAndReactionsChangeTheHeldLine() {
            OverlayState s = chat();
            OverlayState.ChatLine line = s.lines("d1").get(0);
            // The entry whose url is not a web link is dropped, leaving one link.
            s.apply(f("{t:'edited',conv:'d1',sid:1,text:'see https://a.io x',links:[{url:'https://a.io'},{url:'gone'}]}"), NOW);
            assertEquals("see https://a.io x", line.text);
            assertEquals(List.of(new OverlayState.Link("https://a.io", false)), line.links);
            s.apply(f("{t:'reactions',conv:'d1',sid:1,reactions:[{e:'\u2764\uFE0F',count:2,mine:true,who:['Ada']}]}"), NOW);
            // The reaction is stored with its variation selector, and looking it up with the bare
            // heart still finds it.
            assertEquals("\u2764\uFE0F", line.reaction("\u2764").emoji());
            assertEquals(1, line.ownReactions());
            // Deleting keeps the same object but clears its text and reactions.
            s.apply(f("{t:'deleted',conv:'d1',sid:1}"), NOW);
            assertTrue(line.deleted);
            assertNull(line.text);
            assertTrue(line.reactions.isEmpty());
        }

        @Test
        void aToastFrameBecomesTheToastToShow() {
            OverlayState s = new OverlayState();
            s.apply(f("{t:'badges',badges:{b1:{crew:'k1',tag:'ABC',name:'Crew',members:3}}}"), NOW);
            s.apply(f("{t:'marks',marks:[{color:'red',glyph:'star',shape:'seal',tr:'Yıldız',en:'Star'},{color:'blue'},{color:'neon'}]}"), NOW);
            // The toast's key joins kind and conversation, and at is the clock passed to apply.
            OverlayState.ToastRequest t = s.apply(f("{t:'toast',kind:'message',conv:'d1',title:'Ada',body:'hi',"
                    + "badge:'b1',marks:2,by:'u1'}"), NOW);
            assertEquals("message", t.kind());
            assertEquals("d1", t.conversation());
            assertEquals("ABC", t.badge().tag());
            assertEquals("blue", t.marks().get(0).color());
            assertEquals("message:d1", t.key());
            assertEquals(NOW, t.at());
            assertNull(s.badge("nope"));
            assertEquals(2, s.marks(3).size());
            assertEquals("blue", s.marks(4).get(0).color());
        }

        @Test
        void theHostViewMirrorsAndEndsFresh() {
            OverlayState s = new OverlayState();
            s.apply(f("{t:'host-view',open:true,max:5,guests:[{friend:'u1',guest:'g1',label:'Ada',name:'ada',state:'in'},"
                    + "{friend:'u2',state:'joining'}]}"), NOW);
            OverlayState.HostView h = s.host();
            assertTrue(h.open());
            assertEquals(1, h.inWorld());
            assertEquals("Ada", h.byGuest("g1").label());
            assertTrue(h.guests().get(1).joining());
            assertEquals("", h.guests().get(1).guest());
            s.hostEnded();
            assertNull(s.host());
        }

        @Test
        void typingRunsOutOnItsOwn() {
            OverlayState s = chat();
            s.apply(f("{t:'typing',conv:'d1',name:'Ada'}"), NOW);
            // The typing list ends at exactly NOW+TYPING_MS, and after that typingEndsAt gives
            // Long.MAX_VALUE to mean nothing is pending.
            assertEquals(List.of("Ada"), s.writers("d1", NOW + 1));
            assertEquals(NOW + OverlayState.TYPING_MS, s.typingEndsAt("d1"));
            assertEquals(List.of(), s.writers("d1", NOW + OverlayState.TYPING_MS));
            assertEquals(Long.MAX_VALUE, s.typingEndsAt("d1"));
        }
    }

    @Nested
    class Sending {
        @Test
        void aPendingLineIsSentOnTheAcknowledgement() {
            OverlayState s = chat();
            // The pending line is added after the two history lines, at index 2, and carries the
            // returned client id.
            String cid = s.addPending("d1", "hello", null, null, NOW);
            OverlayState.ChatLine line = s.lines("d1").get(2);
            assertEquals(cid, line.clientId);
            // A line stays pending up to 9,999 ms; the next test shows it fails at 10,000.
            assertEquals(OverlayState.Delivery.PENDING, line.deliveryAt(NOW + 9_999));
            // The ack updates the same line object with server id 3, after which takeFailed has
            // nothing to take back.
            s.apply(f("{t:'ack',cid:'" + cid + "',ok:true,sid:3,at:" + (NOW + 5) + "}"), NOW);
            assertSame(line, s.lines("d1").get(2));
            assertEquals(OverlayState.Delivery.SENT, line.deliveryAt(NOW + 60_000));
            assertEquals(3, line.sid);
            assertNull(s.takeFailed(cid, 0));
        }

        @Test
        void anUnansweredLineFailsAndIsTakenBackForARetry() {
            OverlayState s = chat();
            String late = s.addPending("d1", "a", null, null, NOW);
            OverlayState.ChatLine line = s.lines("d1").get(2);
            assertEquals(OverlayState.Delivery.FAILED, line.deliveryAt(NOW + 10_000));
            // A line that timed out has no reason, while markFailed and a refused ack each record
            // one.
            assertNull(line.failureAt(NOW + 10_000));
            String offline = s.addPending("d1", null, "pl1:cat", null, NOW);
            s.markFailed(offline, "offline");
            assertEquals("offline", s.lines("d1").get(3).failureAt(NOW));
            String refused = s.addPending("d1", "x.io", null, null, NOW);
            s.apply(f("{t:'ack',cid:'" + refused + "',ok:false,reason:'link',rule:'shortener'}"), NOW);
            OverlayState.ChatLine third = s.lines("d1").get(4);
            assertEquals("link", third.failureAt(NOW));
            assertEquals("shortener", third.failureRule);
            // The monotonic clock the panel passes is not held against the send time.
            assertSame(line, s.takeFailed(late, 5));
            assertEquals("pl1:cat", s.takeFailed(offline, 5).sticker);
            assertEquals(3, s.lines("d1").size());
            // A history keeps what is still ours to send.
            s.apply(f("{t:'history',conv:'d1',lines:[]}"), NOW);
            // With the history now empty, the refused line that is still ours is the only one
            // left, at index 0.
            assertSame(third, s.lines("d1").get(0));
        }

        @Test
        void aSecondPressWaitsForTheFirstsResult() {
            OverlayState s = new OverlayState();
            assertTrue(s.pressed("unblock", "u1", "Ada", null, "unblocked"));
            // A second press of the same action and id is refused while the first is pending. The
            // result clears it and leaves a person note with the given key and name.
            assertFalse(s.pressed("unblock", "u1", "Ada", null, "unblocked"));
            assertTrue(s.pressing("unblock", "u1"));
            s.apply(f("{t:'result',reply:'unblock',id:'u1',ok:true}"), NOW);
            assertFalse(s.pressing("unblock", "u1"));
            assertEquals("unblocked", s.personNote(NOW).key());
            assertEquals("Ada", s.personNote(NOW).name());
            s.pressed("edit", "7", "", "d1", null);
            // A failed press clears the pending state and leaves a plain note on d1 with key
            // failed.
            s.pressFailed("edit", "7", NOW);
            assertFalse(s.pressing("edit", "7"));
            assertEquals(new OverlayState.Note("d1", "failed", NOW), s.note(NOW));
        }

        @Test
        void aPersonActionsResultNamesThemWithItsDetail() {
            OverlayState s = new OverlayState();
            s.apply(f("{t:'requests',incoming:[{id:'u3',name:'Cy'}]}"), NOW);
            // The pending request answer and the action sent are both cleared by one failed
            // result, which leaves an error note.
            s.answered("u3");
            s.actionSent("u3", "Cy", null);
            assertTrue(s.answering("u3") && s.askedBy("u3"));
            s.apply(f("{t:'result',reply:'request',id:'u3',ok:false}"), NOW);
            assertFalse(s.answering("u3"));
            assertTrue(s.personNote(NOW).error());
            s.actionSent("u1", "Ada", "Close");
            // The result's key, here "moved", replaces the one sent, and the group name from
            // actionSent is carried into the note.
            s.apply(f("{t:'result',reply:'move',id:'u1',ok:true,key:'moved'}"), NOW);
            assertEquals(new OverlayState.PersonNote("moved", "Ada", "Close", null, false, NOW), s.personNote(NOW));
        }
    }

    @Test
    void notesHoldTheSameInstanceUntilTheyRunOut() {
        OverlayState s = new OverlayState();
        s.note("d1", "react.full", NOW);
        // A note lasts 3,200 ms: the same instance is returned at 3,199 and null at 3,200. A new
        // person note replaces the old one.
        assertSame(s.note(NOW), s.note(NOW + 3_199));
        assertNull(s.note(NOW + 3_200));
        s.personNote("copied", "", false, NOW);
        OverlayState.PersonNote note = s.personNote(NOW);
        assertSame(note, s.personNote(NOW + 3_199));
        assertNull(s.personNote(NOW + 3_200));
        s.personNoteText("done", true, NOW);
        assertNotSame(note, s.personNote(NOW));
    }

    @Test
    void seenAndUnreadMarks() {
        List<OverlayState.ChatLine> lines = chat().lines("d1");
        // The read mark covers our sid 2 but not a later one.
        assertSame(lines.get(1), OverlayState.seenLine(lines, 2));
        assertNull(OverlayState.seenLine(lines, 1));
        assertNull(OverlayState.seenLine(lines, 0));
        // Our own lines are not counted as unread.
        assertSame(lines.get(0), OverlayState.firstUnread(lines, 1));
        assertSame(lines.get(0), OverlayState.firstUnread(lines, 5));
        assertNull(OverlayState.firstUnread(lines, 0));
    }
}
