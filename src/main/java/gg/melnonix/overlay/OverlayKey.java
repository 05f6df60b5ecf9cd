package gg.melnonix.overlay;

import gg.melnonix.overlay.compat.Compat;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;

public final class OverlayKey extends ProjectsKey {
	public static final String NAME = "key.projects_overlay.toggle";

	public OverlayKey(KeyMapping.Category category) {
		super(NAME, 296, category);
	}

	/** While open, the key closes unless it would type a character into a focused field. */
	public boolean closes(KeyEvent event, boolean searchFocused) {
		return !isUnbound()
				&& matches(event)
				&& (!searchFocused || !Compat.typesCharacter(event.key()));
	}

	/** While closed, the key opens, unless it is a key that types a character. */
	public boolean opensFrom(KeyEvent event) {
		return !isUnbound()
				&& matches(event)
				&& !Compat.typesCharacter(event.key());
	}

	public boolean released(KeyEvent event) {
		return !isUnbound() && matches(event);
	}
}
