package gg.melnonix.overlay.motion;

/**
 * Easing curves over normalised progress. {@link #at} clamps its input to 0..1, so a fade whose clock has not
 * started yet (negative progress) stays at 0.
 */
public enum Ease {
    /** Cubic ease-out: the house curve for fades, hovers and presses. */
    OUT,
    /** Exponential ease-out: a fast start that settles late, for rises and rides. */
    OUT_EXPO,
    /** Quintic ease-out: the panel's slide, longer in the tail than {@link #OUT}. */
    DRAWER;

    /** The eased value at progress {@code t}: 0 at 0, 1 at 1, rising in between. */
    public float at(float t) {
        float p = Math.max(0f, Math.min(1f, t));
        return switch (this) {
            case OUT -> 1f - (1f - p) * (1f - p) * (1f - p);
            case OUT_EXPO -> p >= 1f ? 1f : 1f - (float) Math.pow(2, -10 * p);
            case DRAWER -> 1f - (float) Math.pow(1f - p, 5);
        };
    }
}
