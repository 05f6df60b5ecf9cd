package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.lang.Language;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.MarkSprites;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Where a mark sits in a row, after the row's name.
 *
 * <p>One place for this geometry, so every painter that puts a mark on a row agrees on it.</p>
 */
public final class Marks {
  /** Between the end of the name and the mark. */
  public static final float GAP = 3;

  private Marks() {
  }

  /** The room a row needs for its mark, or nothing for a row without one. */
  public static float room(final List<OverlayState.MarkDef> marks) {
    // The room is fixed however many marks there are, because only the first is painted.
    return marks == null || marks.isEmpty() ? 0 : 12;
  }

  /** Where the first mark starts, given where the text ended. */
  public static float left(final float nameEnd) {
    // Snapped so the sprite lands on whole pixels.
    return Draw.snap(nameEnd + GAP);
  }

  /** The top edge of a mark centered on {@code centerY}. */
  public static float top(final float centerY) {
    // MarkTip adds the same 4.5 to its anchor, so the tip centres on the sprite placed here.
    return Draw.snap(centerY - 4.5f);
  }

  /** Paints the first mark after the name. */
  public static void draw(final GuiGraphicsExtractor g, final List<OverlayState.MarkDef> marks, final float nameEnd, final float centerY) {
    if (marks == null || marks.isEmpty()) {
      return;
    }
    final OverlayState.MarkDef first = marks.get(0);
    MarkSprites.draw(g, first.color(), first.glyph(), first.shape(), left(nameEnd), top(centerY));
  }

  /** Whether the pointer is on the 10x10 square of a mark whose top-left corner is given. */
  public static boolean over(final double mx, final double my, final float cx, final float cy) {
    // Half-open edges mean two squares 10 apart never both claim a point on their shared edge.
    return mx >= cx && mx < cx + 10 && my >= cy && my < cy + 10;
  }

  /**
   * The row's spoken name followed by the names of its marks, so a screen reader hears them too.
   */
  public static String spoken(final String name, final List<OverlayState.MarkDef> marks, final Language language) {
    if (marks == null || marks.isEmpty()) {
      return name;
    }
    final StringBuilder b = new StringBuilder(name);
    for (final OverlayState.MarkDef m : marks) {
      // Every mark is spoken, although the row paints only the first.
      b.append(", ").append(m.name(language));
    }
    return b.toString();
  }
}
