package gg.melnonix.overlay.stickers;

/**
 * The sticker motion patterns. Any unknown or blank pattern reaches the
 * default pulse.
 *
 * A pose is applied as one affine about the sticker: translate by
 * ({@link #DX},{@link #DY}), scale by ({@link #SX},{@link #SY}), rotate by
 * {@link #ANGLE} (degrees), with {@link #PIVOT} choosing the anchor.
 *
 * <p>Like {@link StickerBaker} this is pure Java with no Minecraft dependency;
 * the layer owns pushing it into the pose stack.
 */
public final class StickerMotion {
    private StickerMotion() {}

    /** Indices into a pose array; {@code SIZE} is the array's length. */
    public static final int DX = 0, DY = 1, SX = 2, SY = 3, ANGLE = 4, PIVOT = 5, SIZE = 6;

    /** The sticker artwork's base footprint in px; gestures scale with the placed size. */
    private static final float BASE = 48f;

    /** Gesture length in ms. */
    public static long duration(String pattern) {
        // A null pattern is treated as blank and gets the default 520 ms.
        return switch (pattern == null ? "" : pattern) {
            case "bounce", "beat", "nod", "swing" -> 700;
            case "wobble", "tilt" -> 800;
            case "shake" -> 560;
            case "shiver", "glitch" -> 600;
            case "wave", "float", "sink" -> 900;
            case "sway" -> 1100;
            default -> 520;
        };
    }

    /** Write the rest pose (identity gesture). */
    public static void rest(float[] pose) {
        pose[DX] = 0f;
        pose[DY] = 0f;
        pose[SX] = 1f;
        pose[SY] = 1f;
        pose[ANGLE] = 0f;
        pose[PIVOT] = 0f;
    }

    /**
     * Write the gesture's pose at {@code t} ∈ [0,1]. The gesture's endpoints
     * leave the rest pose — a sticker sits exactly where dropped.
     * {@code size} is the sticker's placed size (gestures scale 1:1 with it against a 48 px
     * base, so a tiny sticker stays a tiny gesture and a huge one a huge one).
     */
    public static void at(String pattern, float t, float size, float[] pose) {
        rest(pose);
        // t at or beyond either end returns the rest pose written above.
        if (t <= 0f || t >= 1f) return; // rest at both endpoints
        // This is the gesture scale against the 48 px base; size 24 gives 0.5, so the bounce's
        // first hop peaks at 3 px.
        float d = size / BASE;

        switch (pattern == null ? "" : pattern) {
            case "bounce" -> {
                // Two hops, the second lower than the first.
                final float settle = 0.45f;
                // The first hop peaks at 1 at t = 0.25 and the second at 0.45 at t = 0.75. Both
                // are 0 at t = 0.5, where the squash lands.
                float hop = (t < 0.5f) ? (float) Math.sin(Math.PI * t / 0.5)
                        : settle * (float) Math.sin(Math.PI * (t - 0.5) / (1 - 0.5));
                pose[DY] = -6f * d * hop;
                // A squash at the landing between the hops.
                float land = Math.max(0f, 1f - Math.abs(t - 0.5f) / 0.08f);
                pose[SX] = 1f + 0.07f * land;
                pose[SY] = 1f - 0.07f * land;
                pose[PIVOT] = 1f;
            }
            // Two full cycles with a decaying amplitude. At t = 0.125 the angle is about 9 *
            // 0.875^1.5 ≈ 7.4°.
            case "wobble" -> pose[ANGLE] = 9f * (float) (Math.sin(2 * 2 * Math.PI * t) * Math.pow(1 - t, 1.5));
            case "beat" -> {
                // A lub-dub: two quick pulses, the second smaller than the first.
                float m = 1f + 0.13f * pulse(t, 0.18f) + 0.09f * pulse(t, 0.52f);
                pose[SX] = m;
                pose[SY] = m;
            }
            // Three cycles that decay linearly to 0.
            case "shake" -> pose[DX] = 3f * d * (float) (Math.sin(3 * 2 * Math.PI * t) * (1 - t));
            // Seven cycles; the sqrt decay keeps it larger for longer than shake.
            case "shiver" -> pose[DX] = 1.2f * d * (float) (Math.sin(7 * 2 * Math.PI * t) * Math.sqrt(1 - t));
            case "wave" -> {
                // Rocks back and forth, dying down over the gesture.
                pose[ANGLE] = 12f * (float) (Math.sin(1.5 * 2 * Math.PI * t) * (1 - t));
                pose[PIVOT] = 1f;
            }
            // Positive DY throughout, as two dips. The second is damped to 0.775 at t = 0.75.
            case "nod" -> pose[DY] = 2.5f * d * (float) (Math.abs(Math.sin(2 * Math.PI * t)) * (1 - 0.3 * t));
            case "sway" -> {
                // A lazy swing over the full period, eased at both ends.
                pose[ANGLE] = 7f * (float) Math.sin(Math.PI * smooth(t));
                pose[PIVOT] = 1f;
            }
            case "float" -> {
                float arc = (float) Math.sin(Math.PI * t);
                pose[DY] = -4f * d * arc;
                pose[SX] = 1f + 0.03f * arc;
                pose[SY] = 1f + 0.03f * arc;
            }
            // Angles are not multiplied by d, so rotations are the same at any size.
            case "tilt" -> pose[ANGLE] = 10f * (float) Math.sin(Math.PI * t);
            case "swing" -> {
                // Eased chained swings:
                //   t: [0,.3] 0 -> -12   [.3,.6] -12 -> 14   [.6,1] 14 -> 0
                pose[ANGLE] = t < 0.3f ? between(0f, -12f, t / 0.3f)
                        : t < 0.6f ? between(-12f, 14f, (t - 0.3f) / 0.3f)
                        : between(14f, 0f, (t - 0.6f) / 0.4f);
                pose[PIVOT] = 1f;
            }
            case "sink" -> pose[DY] = 4f * d * (float) Math.sin(Math.PI * t);
            case "glitch" -> {
                // Step offsets with no easing. From t = 0.7 on, the sticker is already back at
                // rest.
                float dx = t < 0.1f ? 0f : t < 0.25f ? 2f : t < 0.4f ? -2f
                        : t < 0.55f ? 1.5f : t < 0.7f ? -1f : 0f;
                float dy = (t >= 0.25f && t < 0.4f) ? 1f : 0f;
                pose[DX] = d * dx;
                pose[DY] = d * dy;
            }
            default -> {
                // pulse: bellows in (sine) then out (cosine) — continuous to the rest scale
                float m = t < 0.35f ? (float) Math.sin(Math.PI / 2 * t / 0.35)
                        : (float) Math.cos(Math.PI / 2 * (t - 0.35) / 0.65);
                pose[SX] = 1f + 0.14f * m;
                pose[SY] = 1f + 0.14f * m;
            }
        }
    }

    /** A half-sine impulse over a 0.28-wide window centred at {@code c}. */
    private static float pulse(float t, float c) {
        float half = 0.28f / 2;
        // u runs from 0 to 1 across [c - 0.14, c + 0.14]; outside that the impulse is 0.
        float u = (t - c + half) / (2 * half);
        return (u <= 0f || u >= 1f) ? 0f : (float) Math.sin(Math.PI * u);
    }

    /** Eased (sine-in-out) interpolation, used by the chained swings so each joint eases. */
    private static float between(float a, float b, float u) {
        // u is clamped first, so k runs 0 to 1, with k = 0.5 at u = 0.5.
        float k = (float) (1 - Math.cos(Math.PI * Math.max(0f, Math.min(1f, u)))) / 2f;
        return a + (b - a) * k;
    }

    /** Smoothstep ease. */
    private static float smooth(float a) {
        // a is expected in [0,1]; smooth(0.5) = 0.5 and both ends have zero slope.
        return a * a * (3 - 2 * a);
    }
}
