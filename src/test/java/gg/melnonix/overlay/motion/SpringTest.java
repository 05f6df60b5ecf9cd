/*
 * Checks that a snappy Spring reports motion from step until it rests on its target, and that snap
 * sets the value and the target together so the next step reports still.
 */
package gg.melnonix.overlay.motion;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SpringTest {
    @Test
    void settlesOnItsTargetAndThenReportsStill() {
        Spring s = Spring.snappy(0f);
        assertFalse(s.step(0f), "at rest");
        s.setTarget(100f);
        // Even a step of zero time reports motion once the target has changed.
        assertTrue(s.step(0f), "a new target moves it even on a zero first frame");
        assertTrue(s.step(0.016f));
        assertTrue(s.value() > 0f && s.value() < 100f);
        boolean moving = true;
        // The loop ends after 200 steps of 16 ms (about 3.2 s) at most; the spring must settle
        // before then.
        for (int i = 0; i < 200 && moving; i++) moving = s.step(0.016f);
        assertFalse(moving);
        assertEquals(100f, s.value());
    }

    @Test
    void snapStopsItWhereItIs() {
        Spring s = Spring.snappy(0f);
        s.setTarget(50f);
        s.step(0.05f);
        s.snap(20f);
        assertEquals(20f, s.target());
        assertFalse(s.step(0.016f));
        assertEquals(20f, s.value());
    }
}
