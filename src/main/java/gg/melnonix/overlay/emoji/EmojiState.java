package gg.melnonix.overlay.emoji;

import com.google.gson.JsonObject;

import gg.melnonix.overlay.bridge.Protocol;

/**
 * What this client currently holds of the emoji bridge: the switch, and the
 * list the last advert described, or the bundled list before any advert.
 *
 * <p>The switch starts from {@link #SWITCH_PROPERTY}: {@code "off"} is the only
 * value that turns it off; an absent or other value is on. Later it is changed
 * by adverts and through {@link #switchTo(boolean)}.
 */
public final class EmojiState {
    /** Set to {@code "off"} to start with the feature off; anything else is on. */
    public static final String SWITCH_PROPERTY = "projects.overlay.emoji";

    private boolean on;
    private boolean heard;
    /** Before any advert the list is the bundled one. */
    private EmojiList projects = EmojiList.builtin();
    /** Bumped on every change, so a screen rebuilds its palette only when it must. */
    private int version;

    public EmojiState(boolean on) {
        this.on = on;
    }

    /** Off only for {@code "off"}, ignoring case and surrounding space. */
    public static boolean onAtStart(String property) {
        // A null property was never set, so the feature starts on.
        return property == null || !property.strip().equalsIgnoreCase("off");
    }

    public boolean on() { return on; }

    /** Whether a relay has spoken. */
    public boolean heard() { return heard; }

    public EmojiList projects() { return projects; }

    public int version() { return version; }

    /** Adopts an advert in full, replacing the list with the one it carries. */
    public void apply(JsonObject frame) {
        on = Protocol.bool(frame, "on", on);
        heard = true;
        // A frame without hosts or emojis leaves an empty list, not the bundled one; nothing here
        // brings the bundled list back.
        projects = EmojiList.read(frame);
        // Bumped even when the frame repeats the current state.
        version++;
    }

    public void switchTo(boolean value) {
        // No bump for an unchanged value, so a repeated switch does not make screens rebuild.
        if (on == value) return;
        on = value;
        version++;
    }

    /** Turns the feature off when the launcher ends it. */
    public void endedByLauncher() {
        switchTo(false);
    }
}
