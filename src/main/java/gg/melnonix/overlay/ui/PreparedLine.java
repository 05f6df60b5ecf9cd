package gg.melnonix.overlay.ui;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

/**
 * Wraps a line's text so the layout prepared for it can be kept and reused
 * on later frames instead of being laid out again each time.
 *
 * The last layout is kept per line and reused only for the same inputs and
 * only while every texture it draws from is still open; otherwise it is
 * dropped and the caller lays the line out fresh.
 */
public final class PreparedLine implements FormattedCharSequence {
    /**
     * Global switch: when false, no line keeps its layout.
     */
    public static volatile boolean keepLayouts = true;

    /**
     * A shared empty array, so an empty page list costs no allocation.
     */
    private static final TextRenderable[] NONE = new TextRenderable[0];

    private final FormattedCharSequence text;
    private Font font;
    private Object source;
    private float x;
    private float y;
    private int color;
    private int background;
    private boolean shadow;
    private boolean includeEmpty;
    private Font.PreparedText layout;
    /** One glyph per distinct texture the held layout draws from; the
     *  layout is forgotten as soon as any of those textures is closed. */
    private TextRenderable[] pages = NONE;

    private PreparedLine(FormattedCharSequence text) {
        this.text = text;
    }

    /**
     * Wraps a line; null, empty and already wrapped lines come back unchanged.
     */
    public static FormattedCharSequence of(FormattedCharSequence text) {
        // The check against EMPTY is by identity. Wrapping a PreparedLine again would hide its
        // kept layout behind a fresh wrapper that holds none.
        if (text == null || text == FormattedCharSequence.EMPTY || text instanceof PreparedLine) {
            return text;
        }
        return new PreparedLine(text);
    }

    @Override
    public boolean accept(FormattedCharSink sink) {
        return this.text.accept(sink);
    }

    /**
     * Whether a draw with this color and background may keep its layout:
     * only fully opaque text with no background.
     */
    static boolean keeps(int color, int background) {
        // The unsigned shift reads the alpha byte, so 0xFFFFFFFF keeps and 0x80FFFFFF does not. A
        // signed shift would give -1 for opaque colors and never match.
        return keepLayouts && color >>> 24 == 0xFF && background == 0;
    }

    /**
     * The layout kept from an earlier draw, if it was made for exactly these
     * inputs and every texture it recorded is still open; null otherwise.
     */
    Font.PreparedText reuse(Font font, Object source, float x, float y, int color,
                            boolean shadow, boolean includeEmpty, int background) {
        Font.PreparedText kept = layout;
        // Font and source compare by identity and positions by exact float equality, so any
        // subpixel move lays the line out again.
        if (kept == null || font != this.font || source != this.source
                || x != this.x || y != this.y || color != this.color || shadow != this.shadow
                || includeEmpty != this.includeEmpty || background != this.background) {
            return null;
        }
        /** A closed texture anywhere in the layout drops the whole layout. */
        for (TextRenderable glyph : pages) {
            // A glyph with no view counts as closed.
            GpuTextureView view = glyph.textureView();
            if (view == null || view.isClosed() || view.texture().isClosed()) {
                // Clearing here means later calls fail at the null check instead of rescanning the
                // pages.
                drop();
                return null;
            }
        }
        return kept;
    }

    void keep(Font font, Object source, float x, float y, int color, boolean shadow,
              boolean includeEmpty, int background, Font.PreparedText made) {
        this.font = font;
        this.source = source;
        this.x = x;
        this.y = y;
        this.color = color;
        this.shadow = shadow;
        this.includeEmpty = includeEmpty;
        this.background = background;
        this.layout = made;
        // Pages are collected once here, not on each reuse.
        this.pages = pagesOf(made);
    }

    /**
     * The other fields stay, since a null layout alone makes reuse fail. Font and source are
     * cleared so they are no longer referenced.
     */
    void drop() {
        this.layout = null;
        this.pages = NONE;
        this.font = null;
        this.source = null;
    }

    /**
     * One glyph for each distinct texture view the layout draws from,
     * compared by identity.
     */
    private static TextRenderable[] pagesOf(Font.PreparedText made) {
        List<TextRenderable> found = new ArrayList<>(2);
        made.visit(new Font.GlyphVisitor() {
            @Override
            public void acceptGlyph(TextRenderable.Styled glyph) {
                GpuTextureView view = glyph.textureView();
                // Glyphs without a texture are not recorded, so they never invalidate the layout.
                if (view == null) {
                    return;
                }
                // A linear scan by view identity; the list only grows to the number of distinct
                // textures.
                for (TextRenderable seen : found) {
                    if (seen.textureView() == view) {
                        return;
                    }
                }
                found.add(glyph);
            }
        });
        // toArray with an empty array allocates a new one of the right size.
        return found.isEmpty() ? NONE : found.toArray(NONE);
    }
}
