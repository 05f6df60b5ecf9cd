/*
 * Defines the overlay toggle key, defaulting to code 296, and the key-event checks for closing,
 * opening and releasing, each false while the key is unbound.
 */
package gg.melnonix.overlay;

import gg.melnonix.overlay.compat.Compat;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;

public final class OverlayKey extends ProjectsKey {
	public static final String NAME = "key.projects_overlay.toggle";

	public OverlayKey(KeyMapping.Category category) {
		super(NAME, 296, category);
	}

	/**
	 * With search true, a binding that types a character never closes.
	 */
	public boolean closes(KeyEvent event, boolean search) {
		return !isUnbound() && matches(event) && (!search || !Compat.typesCharacter(event.key()));
	}

	public boolean opensFrom(KeyEvent event) {
		return !isUnbound() && matches(event) && !Compat.typesCharacter(event.key());
	}

	public boolean released(KeyEvent event) {
		return !isUnbound() && matches(event);
	}
}
