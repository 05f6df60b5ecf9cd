package gg.melnonix.overlay.ui;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

/**
 * A line of text that can keep the prepared layout it was last drawn with, so a line drawn the
 * same way again reuses it.
 *
 * <p>A kept layout refers to the textures its glyphs were drawn from, so it is dropped as soon as
 * one of those textures is closed.</p>
 */
public final class PreparedLine implements FormattedCharSequence {
  /**
   * Whether layouts are kept at all.
   *
   * <p>Volatile because it may be flipped from another thread than the one that draws.</p>
   */
  public static volatile boolean keepLayouts = true;

  /**
   * The wrapped line is what gets drawn and compared; this class only adds the kept layout around
   * it.
   */
  private final FormattedCharSequence text;

  /** What the kept layout was made with; a draw with anything different does not reuse it. */
  private Font font;
  private Object source;
  private float x, y;
  private int color, background;
  private boolean shadow, includeEmpty;
  private Font.PreparedText layout;
  /** One glyph per texture the kept layout uses, to check those textures are still open. */
  private TextRenderable[] pages = NONE;

  private PreparedLine(final FormattedCharSequence text) {
    this.text = text;
  }

  private static final TextRenderable[] NONE = new TextRenderable[0];

  /**
   * Wraps a line so it can keep its layout; null, empty and already wrapped lines come back as
   * they are.
   */
  public static FormattedCharSequence of(final FormattedCharSequence text) {
    // A PreparedLine is never wrapped twice, so a line has at most one kept layout. Null and the
    // shared EMPTY come back unchanged.
    if (text == null || text == FormattedCharSequence.EMPTY || text instanceof PreparedLine) {
      return text;
    }
    return new PreparedLine(text);
  }

  @Override
  public boolean accept(final FormattedCharSink sink) {
    return this.text.accept(sink);
  }

  /** Keep layouts only for opaque text without a background. */
  static boolean keeps(final int color, final int background) {
    // The unsigned shift reads the alpha byte even for negative colours: 0xFFF3EBDD >>> 24 is
    // 0xFF. Any translucent colour or any background turns keeping off.
    return keepLayouts && color >>> 24 == 0xFF && background == 0;
  }

  /** The kept layout if it was made with exactly these inputs and its textures are still open, else null. */
  Font.PreparedText reuse(
    final Font font,
    final Object source,
    final float x,
    final float y,
    final int colour,
    final boolean shadow,
    final boolean emptyPosts,
    final int background
  ) {
    final Font.PreparedText kept = this.layout;
    // Font and source must be the same instances. Floats compare with !=, so a NaN position never
    // matches and is never reused.
    if (kept == null
      || font != this.font
      || source != this.source
      || x != this.x
      || y != this.y
      || colour != this.color
      || shadow != this.shadow
      || emptyPosts != this.includeEmpty
      || background != this.background) {
      return null;
    }
    // A layout whose texture was closed cannot be drawn; drop it so it is made again.
    for (final TextRenderable glyph : pages) {
      final GpuTextureView view = glyph.textureView();
      // Both the view and the texture behind it must be open.
      if (view == null || view.isClosed() || view.texture().isClosed()) {
        // Dropping here means later calls fail at the null check and skip the texture scan.
        drop();
        return null;
      }
    }
    return kept;
  }

  void keep(
    final Font font,
    final Object source,
    final float x,
    final float y,
    final int colour,
    final boolean shadow,
    final boolean emptyPosts,
    final int background,
    final Font.PreparedText made
  ) {
    this.font = font;
    this.source = source;
    this.x = x;
    this.y = y;
    this.color = colour;
    this.shadow = shadow;
    this.includeEmpty = emptyPosts;
    this.background = background;
    this.layout = made;
    // Textures are gathered once when the layout is kept, so reuse checks one glyph per texture,
    // not every glyph.
    this.pages = pagesOf(made);
  }

  /** Forgets the kept layout. */
  void drop() {
    this.layout = null;
    this.pages = NONE;
    // Clearing these too stops the line from holding on to the font and source after the layout is
    // gone.
    this.font = null;
    this.source = null;
  }

  /**
   * One glyph for each distinct texture view the layout draws from.
   */
  private static TextRenderable[] pagesOf(final Font.PreparedText made) {
    final java.util.List<TextRenderable> found = new java.util.ArrayList<>(2);
    made.visit(new Font.GlyphVisitor() {
      public void acceptGlyph(final TextRenderable.Styled glyph) {
        final com.mojang.renderpearl.api.textures.GpuTextureView view = glyph.textureView();
        // A glyph with no view has no texture that could close, so it needs no check.
        if (view == null) {
          return;
        }
        // Views are compared by identity.
        for (final TextRenderable seen : found) {
          if (seen.textureView() == view) {
            return;
          }
        }
        found.add(glyph);
      }
    });
    // A layout with no textured glyphs shares NONE and never allocates an array.
    return found.isEmpty() ? NONE : found.toArray(NONE);
  }
}
