package gg.melnonix.overlay.motion;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The timing rules the widgets rely on: they call animateTo every frame and pass their own clock. */
class TweenTest {
    @Test
    void aFutureStartHoldsTheStartValueUntilItBegins() {
        Tween t = new Tween(0f);
        assertTrue(t.done(0), "never animated");
        // The animation starts at 1000 and runs for 100, so it ends at 1100.
        t.animateTo(1f, 1000, 100, Ease.OUT);
        assertEquals(0f, t.value(500));
        assertFalse(t.done(500));
        assertTrue(t.value(1050) > 0f && t.value(1050) < 1f);
        assertEquals(1f, t.value(1100));
        assertTrue(t.done(1100));
    }

    @Test
    void zeroDurationJumpsAndIsDone() {
        Tween t = new Tween(1f);
        t.animateTo(0f, 10, 0, Ease.OUT);
        assertEquals(0f, t.value(10));
        assertTrue(t.done(10));
    }

    @Test
    void aNewAnimationStartsFromTheCurrentValueAndAnUnchangedTargetIsIgnored() {
        Tween t = new Tween(0f);
        t.animateTo(1f, 0, 100, Ease.OUT);
        float mid = t.value(50);
        t.animateTo(0f, 50, 100, Ease.OUT);
        // The second animation starts from mid at 50, so the switch does not jump.
        assertEquals(mid, t.value(50));
        t.animateTo(0f, 120, 100, Ease.OUT); // same target a frame later: the clock keeps running
        // Done at 150 shows the animation that began at 50 kept running: 50 + 100.
        assertTrue(t.done(150));
        assertEquals(0f, t.value(150));
    }
}
