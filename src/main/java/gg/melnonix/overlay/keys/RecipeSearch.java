package gg.melnonix.overlay.keys;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;

/**
 * Reads the vanilla recipe book's private search box through a handle resolved once. Every step fails safe: when the
 * field can't be resolved or read, the book counts as not searching.
 */
final class RecipeSearch {
  /**
   * Resolved once when the class loads. A null handle means every call answers false.
   */
  private static final VarHandle SEARCH_BOX = searchBox();

  private RecipeSearch() {}

  /** False when the field could not be resolved. */
  static boolean known() {
    return SEARCH_BOX != null;
  }

  /** Whether a visible recipe book among the screen's children has its search box visible and focused. */
  static boolean typing(Screen screen) {
    if (SEARCH_BOX == null) {
      return false;
    }

    for (GuiEventListener child : screen.children()) {
      // Only a visible book is checked, so a focused box in a hidden book does not count.
      if (child instanceof RecipeBookComponent<?> book && book.isVisible() && searching(book)) {
        return true;
      }
    }

    return false;
  }

  private static boolean searching(RecipeBookComponent<?> book) {
    Object box;

    try {
      box = SEARCH_BOX.get(book);
    } catch (RuntimeException e) {
      return false; // unreadable field counts as not searching
    }

    return box instanceof EditBox search && search.isVisible() && search.isFocused();
  }

  private static VarHandle searchBox() {
    // A missing or renamed field, a type mismatch or denied access all end in a null handle rather
    // than an error.
    try {
      return MethodHandles.privateLookupIn(RecipeBookComponent.class, MethodHandles.lookup())
          .findVarHandle(RecipeBookComponent.class, "searchBox", EditBox.class);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      return null;
    }
  }
}
