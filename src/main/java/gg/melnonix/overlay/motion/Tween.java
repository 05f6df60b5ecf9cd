package gg.melnonix.overlay.motion;

/**
 * A value eased from where it is toward a target over a fixed time. Time is passed in as monotonic milliseconds,
 * so the tween keeps no clock of its own.
 */
public final class Tween {
    private float from;
    private float to;
    private long start;
    private long duration;
    private Ease ease = Ease.OUT;

    public Tween(float value) {
        from = to = value;
    }

    /**
     * Ease from the current value to {@code target}, starting at {@code startMs} (which may lie ahead). A call with
     * the target already set changes nothing, so it can be made every frame.
     */
    public void animateTo(float target, long startMs, long durationMs, Ease ease) {
        if (target == to) return;
        from = value(startMs);
        to = target;
        start = startMs;
        duration = Math.max(0, durationMs);
        this.ease = ease;
    }

    /** The value at {@code now}: the start value before the start time, the target once done. */
    public float value(long now) {
        if (done(now)) return to;
        if (now <= start) return from;
        return from + (to - from) * ease.at((now - start) / (float) duration);
    }

    public float target() {
        return to;
    }

    /** Jump to {@code v} and stop any animation. */
    public void snap(float v) {
        from = to = v;
        duration = 0;
    }

    /** Whether no animation is running at {@code now}: never started, snapped, or finished. */
    public boolean done(long now) {
        return duration <= 0 || now >= start + duration;
    }
}
