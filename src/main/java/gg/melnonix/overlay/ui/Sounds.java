package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.settings.OverlaySettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The two cues the overlay plays: a message and a call.
 *
 * <p>Repeats inside a {@link #QUIET_MS quiet window} after the last cue are suppressed.
 */
public final class Sounds {

    /** The two cues the overlay has. */
    public enum Cue {
        MESSAGE,
        CALL
    }

    private static final Identifier MESSAGE = Identifier.fromNamespaceAndPath("projects_overlay", "ui.message");
    private static final Identifier CALL = Identifier.fromNamespaceAndPath("projects_overlay", "ui.call");

    /** The repeat window, in milliseconds. */
    private static final long QUIET_MS = 1_200;

    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * When a cue last played, for the quiet window. Starts far enough back that the
     * first cue always plays, without overflowing the subtraction.
     */
    private static long lastPlayed = Long.MIN_VALUE / 2;

    private Sounds() {
    }

    /**
     * Plays cue, if it is switched on and the quiet window has passed.
     *
     * @param now a clock reading, in milliseconds
     */
    public static void play(Cue cue, OverlaySettings settings, long now) {
        boolean on = cue == Cue.CALL ? settings.callSound() : settings.messageSound();
        int volume = cue == Cue.CALL ? settings.callVolume() : settings.messageVolume();
        // Both cues share one quiet window, so a call 1000 ms after a message is also dropped
        // (1000 < 1200). Since now is never negative, lastPlayed's start of Long.MIN_VALUE / 2
        // keeps this subtraction from overflowing.
        if (!on || volume <= 0 || now - lastPlayed < QUIET_MS) {
            return;
        }
        // Only a cue that actually plays moves the window, so suppressed repeats never stretch it.
        lastPlayed = now;
        preview(cue, volume);
    }

    /**
     * Plays cue immediately at {@code volume} percent, regardless of the switches and
     * the quiet window.
     */
    public static void preview(Cue cue, int volume) {
        if (volume <= 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        float pitch = 1;
        // The volume is a percentage turned into a gain: 75 gives 0.75.
        float gain = volume / 100f;
        // {@code true} = relative: played anywhere, which is what a UI cue is.
        mc.getSoundManager().play(new SimpleSoundInstance(
                cue == Cue.CALL ? CALL : MESSAGE, SoundSource.UI, gain, pitch, RANDOM,
                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }
}
