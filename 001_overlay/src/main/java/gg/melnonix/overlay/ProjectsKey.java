/*
 * Base for the overlay's keyboard key mappings: reads the current binding as a display name or raw
 * keyboard code, tests whether it is held, rebinds it from a saved string, and exposes all this to
 * the settings list through a Shortcut adapter.
 */
package gg.melnonix.overlay;

import com.mojang.blaze3d.platform.InputConstants;

import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.panel.SettingsList;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public abstract class ProjectsKey extends KeyMapping {
	protected ProjectsKey(String name, int defaultKey, KeyMapping.Category category) {
		super(name, Compat.KEYBOARD, defaultKey, category);
	}

	public String keyName() {
		return isUnbound() ? null : getTranslatedKeyMessage().getString();
	}

	public int keyboardKey() {
		// -1 marks an unbound or non-keyboard binding; heldNow and functionKey rely on it falling
		// outside their ranges.
		return !isUnbound() && key.getType() == Compat.KEYBOARD ? key.getValue() : -1;
	}

	public boolean functionKey() {
		int code = keyboardKey();
		// Range of the function-key codes.
		return code >= 290 && code <= 301;
	}

	public boolean heldNow() {
		int code = keyboardKey();
		return code >= 0 && Compat.keyDown(Minecraft.getInstance(), code);
	}

	public void bind(String saved) {
		// A null saved string, or one getKey rejects, leaves the default key.
		InputConstants.Key next = getDefaultKey();
		if (saved != null) {
			try {
				next = InputConstants.getKey(saved);
			} catch (IllegalArgumentException ignored) {
			}
		}
		setKey(next);
		// Rebuilds the mapping lookup so the new key takes effect, then persists options.
		KeyMapping.resetMapping();
		Minecraft.getInstance().options.save();
	}

	public SettingsList.Shortcut shortcut(String label, Runnable change) {
		return new SettingsList.Shortcut() {
			@Override
			public String label() {
				return Texts.str(label);
			}

			@Override
			public String name() {
				return keyName();
			}

			@Override
			public void change() {
				change.run();
			}

			@Override
			public String saved() {
				return saveString();
			}

			@Override
			public boolean isDefault() {
				return ProjectsKey.this.isDefault();
			}

			@Override
			public void bind(String saved) {
				ProjectsKey.this.bind(saved);
			}
		};
	}
}
