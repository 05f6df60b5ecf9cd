package gg.melnonix.overlay.keys;

import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.ui.panel.OverlayScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;

/**
 * Whether a screen is taking text input. Only text widgets qualify, not focus on any widget, and visibility is judged
 * along with the focus flag.
 */
public final class TextFocus {
  // Bounds the walk down nested focus so a cycle cannot loop forever.
  private static final int MAX_DEPTH = 8;

  private TextFocus() {}

  /** True while the window is active and its screen takes text: a visible text box, a sign or a book being edited. */
  public static boolean now(Minecraft mc) {
    return mc.isWindowActive() && typing(Compat.screen(mc));
  }

  static boolean typing(Screen screen) {
    if (screen == null) {
      return false;
    }

    // The overlay's own panel decides for itself, ahead of any generic check.
    if (screen instanceof OverlayScreen panel) {
      return panel.typesText();
    }

    // Sign and book editors count outright, without any check on which widget has focus.
    if (screen instanceof AbstractSignEditScreen || screen instanceof BookEditScreen) {
      return true;
    }

    GuiEventListener focused = screen.getFocused();

    // Follows focus down through nested containers for at most MAX_DEPTH steps. For example,
    // screen to panel to list to box takes three checks.
    for (int depth = 0; focused != null && depth < MAX_DEPTH; depth++) {
      if (textBox(focused)) {
        return true;
      }

      focused = focused instanceof ContainerEventHandler container ? container.getFocused() : null;
    }

    // A visible, focused text box directly on the screen also counts.
    for (GuiEventListener child : screen.children()) {
      if (child instanceof EditBox box && box.isVisible() && box.isFocused()) {
        return true;
      }
    }

    // Checked last, the recipe book's search box is read through a reflective handle.
    return RecipeSearch.typing(screen);
  }

  private static boolean textBox(GuiEventListener element) {
    if (element instanceof EditBox box) {
      return box.isVisible();
    }

    if (element instanceof MultiLineEditBox area) {
      return area.visible;
    }

    return false;
  }
}
