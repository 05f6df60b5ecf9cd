package gg.melnonix.overlay.motion;

/**
 * A damped spring pulling a value toward its target, advanced by the caller's frame delta. It may overshoot a
 * little before it settles.
 */
public final class Spring {
    /** Longest integration step (s); a frame's delta is split into steps no longer than this. */
    private static final float SUB_STEP = 1f / 120f;
    /** Within these distances of rest (value, value per second) the spring parks on its target. */
    private static final float REST_X = 0.01f, REST_V = 0.05f;

    private final float stiffness;
    private final float damping;
    private float value;
    private float velocity;
    private float target;

    private Spring(float stiffness, float dampingRatio, float initial) {
        this.stiffness = stiffness;
        this.damping = 2f * dampingRatio * (float) Math.sqrt(stiffness);
        this.value = this.target = initial;
    }

    /** A quick, slightly under-damped spring that settles in about a quarter second. */
    public static Spring snappy(float initial) {
        return new Spring(500f, 0.9f, initial);
    }

    public float value() {
        return value;
    }

    public float target() {
        return target;
    }

    /** Retarget without touching the velocity, so calling it every frame is harmless. */
    public void setTarget(float target) {
        this.target = target;
    }

    /** Place the spring at {@code v}, at rest. */
    public void snap(float v) {
        value = target = v;
        velocity = 0;
    }

    /** Advance by {@code dt} seconds (semi-implicit Euler); true while it is still moving. */
    public boolean step(float dt) {
        for (float left = dt; left > 0; left -= SUB_STEP) {
            float h = Math.min(SUB_STEP, left);
            velocity += (stiffness * (target - value) - damping * velocity) * h;
            value += velocity * h;
        }
        if (Math.abs(target - value) < REST_X && Math.abs(velocity) < REST_V) {
            snap(target);
            return false;
        }
        return true;
    }
}
