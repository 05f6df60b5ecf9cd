package gg.melnonix.overlay;

import com.mojang.blaze3d.platform.InputConstants;

import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.panel.SettingsList;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * One PROJECTS keybinding: a named binding on its key category, shown by
 * the name the player's keyboard gives it, with a rebind row for the
 * settings screen.
 */
public abstract class ProjectsKey extends KeyMapping {
	protected ProjectsKey(String name, int defaultKey, KeyMapping.Category category) {
		super(name, Compat.KEYBOARD, defaultKey, category);
	}

	/** What the row shows as current, null if unbound. */
	public String keyName() {
		return isUnbound() ? null : getTranslatedKeyMessage().getString();
	}

	/** The bound GLFW key, -1 when unbound or a mouse button. */
	public int keyboardKey() {
		return isUnbound() || key.getType() != Compat.KEYBOARD
				? -1
				: key.getValue();
	}

	/** Whether the key is one of F1 to F12. */
	public boolean functionKey() {
		int key = keyboardKey();
		return key >= 290 && key <= 301;
	}

	/** Whether the physical key is down at this very moment. */
	public boolean heldNow() {
		int key = keyboardKey();
		return key >= 0
				&& Compat.keyDown(Minecraft.getInstance(), key);
	}

	/**
	 * Binds a saved key name; a name the game does not know falls back to
	 * the default instead of failing.
	 */
	public void bind(String saved) {
		InputConstants.Key key = getDefaultKey();

		if (saved != null) {
			try {
				key = InputConstants.getKey(saved);
			} catch (IllegalArgumentException ignored) {
			}
		}

		setKey(key);
		KeyMapping.resetMapping();
		Minecraft.getInstance().options.save();
	}

	/** The settings screen's view of this key: its rebind row. */
	public SettingsList.Shortcut shortcut(String label, Runnable change) {
		return new SettingsList.Shortcut() {
			@Override
			public String label() {
				return Texts.str(label);
			}

			@Override
			public String name() {
				return ProjectsKey.this.keyName();
			}

			@Override
			public void change() {
				change.run();
			}

			@Override
			public String saved() {
				return ProjectsKey.this.saveString();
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
