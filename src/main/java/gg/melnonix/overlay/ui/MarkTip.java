package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.lang.Language;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.MarkSprites;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

/**
 * A small tooltip naming the marks under the pointer.
 *
 * <p>One instance serves every row: callers report what is hovered each frame through
 * {@link #track}, and the tip is drawn on top of everything through {@link #draw}.</p>
 */
public final class MarkTip {
  /** How long the pointer rests before the tip opens. */
  public static final long DELAY_MS = 280;

  /** Moving within this window changes the label instead of restarting the delay: scanning a
   * column of dots reads the whole column, waiting at each one does not. */
  static final long QUICK_MS = 400;
  static final long FADE_MS = 110;
  static final int PAD_X = 6;
  static final int PAD_Y = 3;
  static final int LINE_H = 10;
  /** Line height when several marks are listed, each with its sprite. */
  static final int MARK_LINE_H = 12;
  /** Where the names start in a multi-mark tip: past the sprite column. */
  static final int NAME_X = 13;
  static final int MAX_NAME_W = 150;
  private static final int GAP = 3;
  /** Rows move, so a tip outlives the frame that last reported it, but not by much. */
  private static final long STALE_MS = 250;

  /**
   * Half of Long.MIN_VALUE keeps now - trackedAt from overflowing. It stays hugely positive, above
   * STALE_MS, so the first call counts as stale.
   */
  private long trackedAt = Long.MIN_VALUE / 2;
  private Object key;
  /** The marks of the open tip; a change in them redoes the layout. */
  private List<OverlayState.MarkDef> marks = List.of();
  private float anchorX,
    anchorY;
  /** When the current tip started; set back by the delay when it opens without waiting. */
  private long since;
  /**
   * The same headroom makes now - closedAt far above QUICK_MS, so the first tip waits out the full
   * delay.
   */
  private long closedAt = Long.MIN_VALUE / 2;
  private Language laidOutIn;
  /** The laid-out names, one per mark. */
  private final List<FormattedCharSequence> names = new ArrayList<>(4);
  private float width,
    height;

  /**
   * Reports what is under the pointer. {@code key} identifies the hovered element; a null key or
   * no marks closes the tip.
   *
   * <p>Cheap to call every frame: a tip that goes unreported for more than {@link #STALE_MS} is
   * dropped. Moving to another element inside {@link #QUICK_MS} swaps the label without
   * rearming the delay.</p>
   */
  public void track(final Object key, final List<OverlayState.MarkDef> marks, final float anchorX, final float anchorY, final long now) {
    // A gap longer than STALE_MS forgets both the tip and the quick window. A tip that simply
    // stopped being reported reopens only after the delay.
    if (now - this.trackedAt > STALE_MS) {
      this.key = null;
      this.closedAt = Long.MIN_VALUE / 2;
    }
    this.trackedAt = now;
    // closedAt moves only when a tip was actually held, so the quick window counts from a real
    // close.
    if (key == null || marks == null || marks.isEmpty()) {
      if (this.key != null) {
        this.key = null;
        this.closedAt = now;
      }
      return;
    }
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    final Language language = Texts.current();
    // For the same element, since is left alone, so the delay and fade carry on instead of
    // restarting.
    if (key.equals(this.key)) {
      // Compared by content, so an equal list does not trigger a relayout.
      if (!marks.equals(this.marks) || language != this.laidOutIn) {
        this.marks = marks;
        layout(language);
      }
      return;
    }
    // A tip that is open, or closed only a moment ago, hands over without the delay.
    final boolean skipDelay = this.key != null || now - this.closedAt < QUICK_MS;
    this.key = key;
    this.marks = marks;
    // Backdating by DELAY_MS passes draw's delay check at once, with the fade starting at 0. With
    // now = 1000, since = 720 and now - since = 280.
    this.since = skipDelay ? now - DELAY_MS : now;
    layout(language);
  }

  /** Whether a tip is held. */
  public boolean active() {
    return this.key != null;
  }

  private void layout(final Language language) {
    this.laidOutIn = language;
    this.names.clear();
    final Font font = Fonts.small();
    float nameW = 0;
    for (final OverlayState.MarkDef mark : this.marks) {
      // Names are trimmed before being measured, so a tip's width is at most 2 * 6 + 13 + 150 =
      // 175.
      final String name = Texts.fit(font, mark.name(language), MAX_NAME_W);
      this.names.add(Texts.visual(name));
      nameW = Math.max(nameW, font.width(name));
    }
    final boolean one = this.marks.size() == 1;
    // A single mark has no sprite column. One 40-wide name gives 52 x 16; three marks give 25 +
    // the widest name by 6 + 36 = 42.
    this.width = PAD_X * 2 + (one ? 0 : NAME_X) + nameW;
    this.height = PAD_Y * 2 + (one ? LINE_H : this.marks.size() * MARK_LINE_H);
  }

  /**
   * Draws the tip once its delay has passed, kept within the given bounds.
   */
  public void draw(final GuiGraphicsExtractor g, final long now, final float minX, final float minY, final float maxX) {
    if (this.key == null || now - this.since < DELAY_MS) {
      return;
    }
    // Centered above the mark, or below it when there is no room above.
    float x = Math.max(minX, Math.min(maxX - this.width, this.anchorX + 4.5f - this.width / 2f));
    float y = this.anchorY - GAP - this.height;
    if (y < minY) {
      // Below means past the mark's 10 pixel height plus the same gap.
      y = this.anchorY + 10 + GAP;
    }
    x = Draw.snap(x);
    y = Draw.snap(y);
    // Fade ramps from 0 to 1 over FADE_MS after the delay; 55 ms past it gives 0.5. It cannot go
    // negative because of the early return.
    final float fade = Math.min(1f, (now - this.since - DELAY_MS) / (float) FADE_MS);
    // Every push here must meet the popAlpha at the end, or later drawing keeps the faded alpha.
    Draw.pushAlpha(Ease.OUT.at(fade));
    Draw.frame(g, Frames.TOOLTIP, x, y, this.width, this.height);
    final Font font = Fonts.small();
    // Must match layout: a single mark is drawn as a name with no sprite.
    if (this.marks.size() == 1) {
      Draw.text(g, font, this.names.get(0), x + PAD_X, Fonts.centeredY(Fonts.Face.SMALL, y + PAD_Y + LINE_H / 2f), 0xFFF3EBDD);
    }
    else {
      for (int i = 0; i < this.marks.size(); i++) {
        final OverlayState.MarkDef m = this.marks.get(i);
        final float midY = y + PAD_Y + i * MARK_LINE_H + MARK_LINE_H / 2f;
        // The same sprite the row draws, followed by its name.
        MarkSprites.draw(g, m.color(), m.glyph(), m.shape(), x + PAD_X, Marks.top(midY));
        Draw.text(g, font, this.names.get(i), x + PAD_X + NAME_X, Fonts.centeredY(Fonts.Face.SMALL, midY), 0xFFF3EBDD);
      }
    }
    Draw.popAlpha();
  }
}
