package gg.melnonix.overlay.voice;

import gg.melnonix.overlay.ui.draw.Icon;

/** Chooses the mute/deafen glyph and its colour for voice indicators. */
public final class VoiceMarks {

    public record Mark(Icon icon, int ink) {
    }

    private VoiceMarks() {
    }

    /** Own-session state. Deafen outranks mute; {@code null} when neither applies. */
    public static Icon own(boolean mute, boolean deaf) {
        return deaf ? Icon.DEAF : mute ? Icon.MIC_OFF : null;
    }

    /**
     * Face-bubble mark. Moderator mute outranks own state and gets its own colour;
     * {@code null} means no mark at all.
     */
    public static Mark face(boolean mute, boolean deaf, boolean mutedByModerator) {
        // Own mute and deafen flags are ignored here, so deafen never replaces this glyph.
        if (mutedByModerator) return new Mark(Icon.MIC_OFF, -621713);
        Icon own = own(mute, deaf);
        // Own-state marks always use the neutral ink.
        return own == null ? null : new Mark(own, -4344125);
    }
}
