package gg.melnonix.overlay.ui;

/**
 * Palette and colour helpers.
 */
public final class Theme {

    // --- Obsidian scale -------------------------------------------------------
    public static final int OBSIDIAN_950 = 0xFF0A090C;
    public static final int OBSIDIAN_900 = 0xFF121016;
    public static final int OBSIDIAN_850 = 0xFF16131A;
    public static final int OBSIDIAN_800 = 0xFF1B1820;
    public static final int OBSIDIAN_700 = 0xFF27222C;
    public static final int OBSIDIAN_600 = 0xFF3A3340;

    // --- Ash: greys -----------------------------------------------------------
    public static final int ASH_500 = 0xFF7D7586;
    public static final int ASH_400 = 0xFF9B93A3;
    public static final int ASH_300 = 0xFFBDB6C3;

    // --- Bone: warm cream -------------------------------------------------------
    public static final int BONE_100 = 0xFFF3EBDD;
    public static final int BONE_50 = 0xFFFBF6EC;
    /**
     * This is 45% of the way from BONE_100 to ASH_300, channel by channel.
     */
    public static final int BONE_300 = mix(BONE_100, ASH_300, 0.45f);

    // --- Signals: gold, ember, jade ---------------------------------------------
    public static final int GOLD_200 = 0xFFFAE5B3;
    public static final int GOLD_300 = 0xFFF6D58E;
    public static final int GOLD_400 = 0xFFF0B849;
    public static final int GOLD_500 = 0xFFE89A2C;
    public static final int GOLD_600 = 0xFFC9741A;
    public static final int GOLD_700 = 0xFF8E4A12;
    public static final int GOLD_INK = 0xFF1A0F05;
    public static final int EMBER_950 = 0xFF220606;
    public static final int EMBER_900 = 0xFF3F0A0A;
    public static final int JADE_400 = 0xFF5FCB8E;

    // --- Flare ------------------------------------------------------------------
    public static final int FLARE_300 = 0xFFF6836F;
    public static final int FLARE_400 = 0xFFF0624D;

    /** Pure white. */
    public static final int WHITE = 0xFFFFFFFF;

    /** Obsidian 800 tinted toward Gold 500. */
    public static final int BUBBLE_MINE = mix(OBSIDIAN_800, GOLD_500, 0.17f);

    /** The modal dim: translucent black. */
    public static final int SCRIM = 0x47000000;

    private Theme() {
    }

    /** {@code argb} with its alpha scaled by {@code factor}; unchanged at {@code 1} or above. */
    public static int fade(int argb, float factor) {
        if (factor >= 1) {
            return argb;
        }
        // The shift binds before the mask, so this is (argb >>> 24) & 0xFF: the alpha as 0–255.
        int a = argb >>> 24 & 0xFF;
        // A negative factor counts as 0. Alpha 255 at 0.5 gives Math.round(127.5) = 128.
        int scaled = Math.round(a * Math.max(0, factor));
        // The & binds tighter than |, so the RGB is kept and only the alpha byte is replaced.
        return scaled << 24 | argb & 0x00FFFFFF;
    }

    /** Replaces {@code rgb}'s alpha ({@code 0}–{@code 1}), keeping its hue. */
    public static int withAlpha(int rgb, float alpha) {
        // The alpha is clamped to 0–1 before scaling, so 0.5 gives 128 and 1.5 gives 255.
        int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        return a << 24 | rgb & 0x00FFFFFF;
    }

    /** The alpha byte of an ARGB colour, 0–255. */
    public static int alpha(int argb) {
        return argb >>> 24 & 0xFF;
    }

    /** {@code a} where {@code t = 0}, {@code b} where {@code t = 1}; channelwise linear. */
    public static int mix(int a, int b, float t) {
        // t is clamped, so values outside 0–1 return a or b rather than extrapolating.
        float u = Math.max(0, Math.min(1, t));
        int aa = a >>> 24 & 0xFF, ar = a >>> 16 & 0xFF, ag = a >>> 8 & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24 & 0xFF, br = b >>> 16 & 0xFF, bg = b >>> 8 & 0xFF, bb = b & 0xFF;
        return Math.round(aa + (ba - aa) * u) << 24
                | Math.round(ar + (br - ar) * u) << 16
                | Math.round(ag + (bg - ag) * u) << 8
                | Math.round(ab + (bb - ab) * u);
    }

    /**
     * {@code top} composited over {@code bottom}; unlike {@link #mix}, the colour
     * channels are weighted by alpha.
     */
    public static int over(int top, int bottom) {
        float ta = (top >>> 24 & 0xFF) / 255f;
        float ba = (bottom >>> 24 & 0xFF) / 255f;
        // This is the standard "over" alpha: a half-opaque top over an opaque bottom gives 0.5 + 1
        // × 0.5 = 1.
        float oa = ta + ba * (1 - ta);
        // Both inputs fully transparent would mean dividing by zero below, so the result is
        // transparent black.
        if (oa <= 0) {
            return 0;
        }
        // Dividing by the output alpha turns the alpha-weighted sum back into a plain channel
        // value.
        float r = ((top >>> 16 & 0xFF) * ta + (bottom >>> 16 & 0xFF) * ba * (1 - ta)) / oa;
        float g = ((top >>> 8 & 0xFF) * ta + (bottom >>> 8 & 0xFF) * ba * (1 - ta)) / oa;
        float b = ((top & 0xFF) * ta + (bottom & 0xFF) * ba * (1 - ta)) / oa;
        return Math.round(oa * 255) << 24
                | Math.round(r) << 16
                | Math.round(g) << 8
                | Math.round(b);
    }
}
