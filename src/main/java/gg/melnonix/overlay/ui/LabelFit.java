package gg.melnonix.overlay.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fits a label into its row instead of letting it run into the next. A label first steps down its face's ramp keeping its icon, then without the icon, and only when even the smallest face is too wide is it cut with an ellipsis.
 * <p>
 * The driver hooks turn fitting off, so every label keeps its own face, and record the fits that changed a label.
 * </p>
 */
public final class LabelFit {
    /**
     * When icon is true, width includes the icon's width.
     */
    public record Fit(Fonts.Face face, boolean icon, String text, boolean cut, int width) {
    }

    /** Measures a label's width in a face. */
    public interface Measure {
        int width(Fonts.Face face, String text);
    }

    /** Real pixel widths from the fonts. */
    public static final Measure FONTS = (face, text) -> Fonts.get(face).width(text);

    private static final String ELLIPSIS = "\u2026";

    /** When off, every label keeps its own face whole and rows split evenly. */
    private static boolean fitting = true;
    /** Bumped on every fitting switch. */
    private static int generation;
    private static Map<String, String> notes;

    private LabelFit() {
    }

    /** Turns fitting on or off. Driver-only. */
    public static void fittingForDriver(boolean on) {
        fitting = on;
        generation++;
    }

    public static int generation() {
        return generation;
    }

    /** Starts or stops recording the fits that change a label. */
    public static void recordForDriver(boolean on) {
        notes = on ? new LinkedHashMap<>() : null;
    }

    /** The fits recorded so far, keyed by label and scale. */
    public static Map<String, String> notesForDriver() {
        // A copy, so the caller can't change what is recorded.
        return notes == null ? Map.of() : new LinkedHashMap<>(notes);
    }

    /** Notes one fit, when it was cut or changed the label's face or icon. */
    public static void noteForDriver(String label, Fonts.Face own, boolean icon, int scale, Fit fit) {
        // Fits that left the label as it was aren't recorded; a later fit of the same label and
        // scale replaces the earlier note.
        if (notes == null || (!fit.cut() && fit.face() == own && fit.icon() == icon)) {
            return;
        }
        notes.put(label + " @" + scale,
            fit.face() + (fit.icon() ? "+icon" : "") + (fit.cut() ? " cut: " + fit.text() : ""));
    }

    /**
     * The faces a label tries, its own first: with the bundled fonts UI and STRONG step down through SMALL to MINI, SMALL steps to MINI, and the rest keep their own face.
     */
    public static List<Fonts.Face> steps(Fonts.Face face, boolean bundled) {
        if (!bundled) {
            return List.of(face);
        }
        return switch (face) {
            case UI, STRONG -> List.of(face, Fonts.Face.SMALL, Fonts.Face.MINI);
            case SMALL -> List.of(face, Fonts.Face.MINI);
            default -> List.of(face);
        };
    }

    /**
     * The first fit down the steps whose width is {@code inner} pixels or less: the icon first at every step, then without it, and the cut label at the smallest face last.
     */
    public static Fit fit(String label, Fonts.Face face, int icon, int inner, boolean bundled, Measure measure) {
        if (!fitting) {
            // With fitting off the icon is kept whenever there is one, and the width may exceed
            // inner.
            return new Fit(face, icon > 0, label, false, icon + measure.width(face, label));
        }
        List<Fonts.Face> faces = steps(face, bundled);
        if (icon > 0) {
            for (Fonts.Face next : faces) {
                // An empty label with an icon takes only the icon's width.
                int width = icon + (label.isEmpty() ? 0 : measure.width(next, label));
                if (width <= inner) {
                    return new Fit(next, true, label, false, width);
                }
            }
        }
        for (Fonts.Face next : faces) {
            int width = measure.width(next, label);
            if (width <= inner) {
                return new Fit(next, false, label, false, width);
            }
        }
        // The floor is the last step, the smallest face the ramp allows.
        Fonts.Face floor = faces.get(faces.size() - 1);
        String cut = cut(label, floor, inner, measure);
        // The width is measured again because the cut text is what gets drawn; an empty cut
        // measures as whatever the font gives for nothing.
        return new Fit(floor, false, cut, true, measure.width(floor, cut));
    }

    /**
     * Lays {@code want} side by side inside {@code total} pixels: equal columns while every want fits one, otherwise in proportion to the wants, so two long labels split a row instead of one swallowing it. The last column takes what is left.
     */
    public static int[] row(int total, int[] want) {
        int n = want.length;
        int[] out = new int[n];
        if (n == 0) {
            return out;
        }
        int equal = total / n;
        boolean fits = true;
        long asked = 0;
        for (int w : want) {
            fits &= w <= equal;
            // Each want counts at least 1, so a zero want still gets a column and asked is never 0
            // here.
            asked += Math.max(1, w);
        }
        fits |= !fitting;
        int used = 0;
        for (int i = 0; i < n - 1; i++) {
            // For example, total 100 with wants 30, 40 and 50: 40 and 50 overflow an equal 33, so
            // asked is 120 and the columns are 25, 33 and the last takes 42.
            out[i] = fits ? equal : (int) (total * Math.max(1, want[i]) / asked);
            used += out[i];
        }
        // The remainder goes here, so the columns always add up to total exactly.
        out[n - 1] = total - used;
        return out;
    }

    /** The smallest of the given faces by size. */
    public static Fonts.Face smallest(Fonts.Face... of) {
        // The array must not be empty; on a tie the earlier face wins.
        Fonts.Face least = of[0];
        for (Fonts.Face face : of) {
            if (face.size < least.size) {
                least = face;
            }
        }
        return least;
    }

    /** The longest prefix of {@code label} ending in an ellipsis that {@code face} draws within {@code inner}. */
    static String cut(String label, Fonts.Face face, int inner, Measure measure) {
        for (int end = label.length(); end > 0; ) {
            // Trailing spaces are dropped so the ellipsis sits against the last letter.
            String head = label.substring(0, end).stripTrailing() + ELLIPSIS;
            if (measure.width(face, head) <= inner) {
                return head;
            }
            end--;
            // Steps back over a whole surrogate pair, so a cut never splits one character.
            if (end > 0 && Character.isHighSurrogate(label.charAt(end - 1))) {
                end--;
            }
        }
        // When no prefix fits, a lone ellipsis is tried; an empty string is returned only when
        // even that is too wide.
        return measure.width(face, ELLIPSIS) <= inner ? ELLIPSIS : "";
    }
}
