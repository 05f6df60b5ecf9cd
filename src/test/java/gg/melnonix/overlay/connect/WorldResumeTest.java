/*
 * Tests resuming a world named by a system property. A fake game on the title screen knows one
 * world and records whether a world was opened or reported missing. Each tick takes a frame number
 * and a time. A world opens only on a frame after the one in which the title screen was seen, and
 * a missing world is reported only after a title frame has been drawn.
 */
package gg.melnonix.overlay.connect;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class WorldResumeTest {
    /** A game on the title screen with these worlds on disk. */
    static final class Game implements WorldResume.Game {
        final Set<String> worlds = Set.of("My World");
        final List<String> did = new ArrayList<>();

        @Override public boolean onTitleScreen() { return true; }
        @Override public boolean elsewhere() { return false; }
        @Override public boolean exists(String name) { return worlds.contains(name); }
        @Override public void open(String name) { did.add("open " + name); }
        @Override public void missing(String name) { did.add("missing " + name); }
    }

    private static WorldResume resume(String value) {
        System.setProperty(WorldResume.PROPERTY, value);
        return WorldResume.fromSystemProperty();
    }

    @Test
    void aWorldThatExistsOpensFromTheTitleScreenOnALaterFrame() {
        // The value is percent-decoded, so %20 becomes the space in My World.
        WorldResume r = resume("My%20World");
        Game game = new Game();
        r.tick(game, 5, 0);
        assertTrue(game.did.isEmpty(), "not before the title screen was seen");
        r.titleScreen(5, 0);
        r.tick(game, 5, 10);
        assertTrue(game.did.isEmpty(), "not in the frame the title screen was seen in");
        r.tick(game, 6, 20);
        assertEquals(List.of("open My World"), game.did);
        assertNull(r.pending());
    }

    @Test
    void aWorldThatDoesNotExistIsMissingOnceATitleFrameIsDrawn() {
        WorldResume r = resume("Gone");
        Game game = new Game();
        r.titleScreen(5, 0);
        // A title screen has been seen but no title frame drawn yet, so a world that does not
        // exist is not reported yet.
        r.tick(game, 6, 10);
        assertTrue(game.did.isEmpty());
        r.titleFrame();
        r.tick(game, 7, 20);
        assertEquals(List.of("missing Gone"), game.did);
        // A value that steps to a parent directory gives no resume.
        assertNull(resume("../saves"));
    }
}
