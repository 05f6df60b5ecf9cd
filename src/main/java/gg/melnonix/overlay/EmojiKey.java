/*
 * Defines the emoji keybinding, which counts a key event as a press only while bound and matching.
 */
package gg.melnonix.overlay;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;

public final class EmojiKey extends ProjectsKey {
	public static final String NAME = "key.projects_overlay.emoji";

	public EmojiKey(KeyMapping.Category category) {
		super(NAME, 298, category);
	}

	public boolean pressed(KeyEvent event) {
		// An unbound key never reports a press, whatever the event.
		return !isUnbound() && matches(event);
	}
}
