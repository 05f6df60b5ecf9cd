package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.state.Presence;
import gg.melnonix.overlay.ui.draw.Draw;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The small disc that shows a friend's presence: one colour for playing, one for the launcher,
 * and a disc with a bar for do-not-disturb.
 */
public final class PresenceDot {
  public static final int DOT = 5;
  /** The disc behind the dot in {@link #onFace}, in the surface's colour. */
  public static final int PLATE = 8;

  public static final int LAUNCHER_JADE = 0xFF3B7153;

  private PresenceDot() {
  }

  /**
   * Draws the dot on top of a face, on a plate of the surface's colour so it stands apart from
   * the face; nothing when the friend is offline.
   */
  public static void onFace(final GuiGraphicsExtractor g, final Presence presence, final float cx, final float cy, final int surface) {
    if (presence == null || !presence.online()) {
      return;
    }
    // The plate goes down first and the dot on top; the 8 wide plate leaves a ring around the 5
    // wide dot.
    Draw.disc(g, PLATE, cx, cy, surface);
    dot(g, presence, cx, cy);
  }

  /**
   * Draws the dot for a presence centered on the given point; other presences draw nothing.
   */
  public static void dot(final GuiGraphicsExtractor g, final Presence presence, final float cx, final float cy) {
    if (presence == null) {
      return;
    }
    switch (presence) {
      case PLAYING ->
        Draw.disc(g, DOT, cx, cy, 0xFF5FCB8E);
      case LAUNCHER ->
        Draw.disc(g, DOT, cx, cy, LAUNCHER_JADE);
      case DND -> {
        Draw.disc(g, DOT, cx, cy, 0xFFF0B849);
        // A 3 by 1 bar centred on the dot, snapped so it stays one pixel thick.
        final float bx = Draw.snap(cx - 1.5f);
        final float by = Draw.snap(cy - 0.5f);
        Draw.fill(g, bx, by, bx + 3, by + 1, 0xFF0A090C);
      }
      // Any other presence draws nothing, even on a plate that onFace already drew.
      default -> {
      }
    }
  }

  /** The spoken words for a presence; only do-not-disturb has any. */
  public static String spoken(final Presence presence) {
    if (presence != Presence.DND) {
      return null;
    }
    final String words = Texts.str("presence.dnd");
    // The first letter is lowercased in the current language's locale so the words read
    // mid-sentence after a comma. An empty text is returned as is, since substring(0, 1) would
    // throw on it.
    return words.isEmpty() ? words
      : words.substring(0, 1).toLowerCase(Texts.current().locale) + words.substring(1);
  }

  /** Says where an online friend is, followed by do-not-disturb when set; null when offline. */
  public static String heard(final OverlayState.Friend f) {
    if (f == null || !f.online()) {
      return null;
    }
    final String key = switch (f.where()) {
      case "projects", "launcher", "single", "server", "game" -> f.where();
      // Any unknown place is read as "game", so the lookup key is always one of the listed texts.
      default -> "game";
    };
    final String place = Texts.str("friend.where." + key);
    final String dnd = spoken(f.presence());
    return dnd == null ? place : place + ", " + dnd;
  }
}
