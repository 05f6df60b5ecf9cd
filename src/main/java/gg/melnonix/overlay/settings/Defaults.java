package gg.melnonix.overlay.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/** "Reset all to defaults", decided once: whether a page still differs from default,
 *  restoring everything that does, and taking the reset back.
 *
 *  The undo only rebinds the slots that were changed. */
public final class Defaults {
    /** One slot the page lets the player change: its saved form, whether it is at its
     *  default, and binding a saved form to it (null for the default). */
    public interface Key {
        String saved();
        boolean isDefault();
        void bind(String saved);
    }

    /** What a reset replaced, for taking it back. */
    public record Undo(OverlaySettings settings, List<String> keys) {}

    private Defaults() {}

    /** Whether the settings and every slot are at their defaults. */
    public static boolean all(OverlaySettings settings, List<? extends Key> keys) {
        if (!settings.isDefault()) return false;
        for (Key key : keys) if (!key.isDefault()) return false;
        return true;
    }

    /** Restore everything that differs from default, and return what was there to take it
     *  back with — or null when nothing differed. */
    public static Undo reset(OverlaySettings current, Consumer<UnaryOperator<OverlaySettings>> apply, List<? extends Key> keys) {
        // Null means there is nothing to take back, and nothing is touched.
        if (all(current, keys)) return null;
        List<String> saved = new ArrayList<>(keys.size());
        // Null marks a slot that was already at its default.
        for (Key key : keys) saved.add(key.isDefault() ? null : key.saved());
        // Settings are reset only when they differ. Slots already at default are never rebound.
        if (!current.isDefault()) apply.accept(OverlaySettings::reset);
        for (Key key : keys) if (!key.isDefault()) key.bind(null);
        // The undo keeps the settings passed in, as they stood before the reset.
        return new Undo(current, saved);
    }

    /** Take a reset back: the recorded settings, and each changed slot to the saved form
     *  it held. */
    public static void undo(Undo undo, Consumer<UnaryOperator<OverlaySettings>> apply, List<? extends Key> keys) {
        OverlaySettings back = undo.settings();
        // Settings go back through apply before any slot is rebound.
        apply.accept(back::keptFrom);
        // Stops at the shorter list, so a key list that changed length is never indexed past its
        // end.
        for (int i = 0; i < keys.size() && i < undo.keys().size(); i++) {
            String saved = undo.keys().get(i);
            // Null entries are skipped, so slots that were at default before the reset keep their
            // current binding.
            if (saved != null) keys.get(i).bind(saved);
        }
    }
}
