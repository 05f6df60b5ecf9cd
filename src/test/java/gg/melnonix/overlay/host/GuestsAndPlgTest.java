/*
 * Tests the guest name bindings and the signed PLG header. A binding ties a player name, compared
 * without case, to a 22-character friend id. Bindings are saved to a file under a key and reload
 * only under that same key. A file of an unknown version is moved aside under a .bad name and
 * logged once. The header is built and verified with a key derived from a launcher token, and
 * verify returns the guest identity or null.
 */
package gg.melnonix.overlay.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class GuestsAndPlgTest {
    private static final String KIRA = "K".repeat(22);
    private static final String MIRA = "M".repeat(22);

    @Test
    void aNameStaysWithItsFriendAndTheFileKeepsItUnderTheSameKeyOnly(@TempDir Path dir) throws IOException {
        GuestBindings guests = GuestBindings.empty("key00001");
        assertEquals(GuestBindings.Verdict.FREE, guests.check("Kira", KIRA));
        // A name binds only once a run: binding it again fails even for the same friend, yet check
        // reports it OURS for that friend and TAKEN for another.
        assertTrue(guests.bind("Kira", KIRA, 100));
        assertFalse(guests.bind("kira", KIRA, 101), "once a run");
        assertFalse(guests.bind("KIRA", MIRA, 102), "another friend's name");
        assertEquals(GuestBindings.Verdict.OURS, guests.check("kIRA", KIRA));
        assertEquals(GuestBindings.Verdict.TAKEN, guests.check("Kira", MIRA));

        Path file = dir.resolve(GuestBindings.FILE);
        guests.save(file);
        List<String> log = new ArrayList<>();
        assertEquals(guests.entries(), GuestBindings.load(file, "key00001", log::add).entries());
        // Loading under another key gives no entries but logs nothing, unlike the version change
        // below.
        assertEquals(0, GuestBindings.load(file, "key00002", log::add).size(), "written under another key");
        assertEquals(List.of(), log);

        // Changing the version from 1 to 2 relies on toJson writing the field with exactly this
        // spacing.
        Files.writeString(file, guests.toJson().replace("\"v\": 1", "\"v\": 2"));
        assertEquals(0, GuestBindings.load(file, "key00001", log::add).size());
        assertFalse(Files.exists(file));
        assertTrue(Files.exists(dir.resolve(GuestBindings.FILE + ".bad")), "a refused file is kept aside");
        assertEquals(1, log.size());
    }

    @Test
    void theLeastRecentlySeenNameMakesRoomPastTheCap() {
        GuestBindings guests = GuestBindings.empty("key00001");
        for (int i = 0; i < GuestBindings.MAX_ENTRIES; i++) {
            // guest7 gets the oldest seen time, 1, so the newcomer bound past MAX_ENTRIES pushes
            // it out while the count stays at the cap.
            guests.bind("guest" + i, KIRA, i == 7 ? 1 : 1000 + i);
        }
        assertTrue(guests.bind("newcomer", MIRA, 5000));
        assertEquals(GuestBindings.MAX_ENTRIES, guests.size());
        assertEquals(GuestBindings.Verdict.FREE, guests.check("guest7", KIRA));
        assertEquals(GuestBindings.Verdict.OURS, guests.check("guest0", KIRA));
    }

    @Test
    void aHeaderVerifiesOnlyUnderTheTokensKeyAndUnchanged() {
        byte[] key = PlgHeader.gateKey("launcher-token-0123456789-abcdefghijkl");
        String json = "{\"v\":1,\"conn\":3,\"id\":\"pub1\",\"guest\":\"g3\",\"name\":\"Kira\",\"premium\":true,\"friend\":\"" + KIRA + "\"}";
        byte[] header = PlgHeader.build(key, json);
        assertEquals(header.length, PlgHeader.length(header));
        assertEquals(new GuestIdentity("pub1", 3, "g3", "Kira", true, KIRA), PlgHeader.verify(key, header));

        assertNull(PlgHeader.verify(PlgHeader.gateKey("another-token-0123456789-abcdefghijk"), header));
        // Flipping one bit inside the body or in the last byte, or cutting off the last byte,
        // makes verify refuse the header.
        for (int at : new int[] {PlgHeader.PREFIX + 10, header.length - 1}) {
            byte[] changed = header.clone();
            changed[at] ^= 1;
            assertNull(PlgHeader.verify(key, changed), "byte " + at);
        }
        byte[] cut = new byte[header.length - 1];
        System.arraycopy(header, 0, cut, 0, cut.length);
        assertNull(PlgHeader.verify(key, cut));

        // The header is signed properly but premium holds a string, and verify still refuses it.
        String unsigned = json.replace("\"premium\":true", "\"premium\":\"yes\"");
        assertNull(PlgHeader.verify(key, PlgHeader.build(key, unsigned)), "a signed header with a bad field");
        // This short byte input gives -1 from length instead of a header length.
        assertEquals(-1, PlgHeader.length("PLG2\0\2".getBytes(StandardCharsets.US_ASCII)));
    }
}
