package gg.melnonix.overlay.ui.draw;

import gg.melnonix.overlay.ui.Theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * Drawing primitives for the HUD. Every colour passes through the alpha stack
 * ({@link #pushAlpha}/{@link #popAlpha}), and {@link #stratum} cuts a stratum
 * barrier when {@link #separateStrata} is on.
 */
public final class Draw {
    /** When false, {@link #stratum} does nothing. */
    public static volatile boolean separateStrata = true;

    /** Stack of cumulative alpha multipliers; index 0 is fully opaque. */
    private static final float[] ALPHA = new float[16];

    /**
     * Index of the top entry. The stack is static and unsynchronised, so it is shared by every
     * draw call, and each pushAlpha needs a matching popAlpha.
     */
    private static int depth;

    static {
        // With nothing pushed, alpha() is 1.
        ALPHA[0] = 1f;
    }

    private Draw() {}

    /** Cut a stratum barrier after what was just drawn — a no-op while {@link #separateStrata} is off. */
    public static void stratum(GuiGraphicsExtractor g) {
        if (separateStrata) g.nextStratum();
    }

    // --- translucency ---------------------------------------------------------

    public static float alpha() {
        return ALPHA[depth];
    }

    /** Multiply a clamped alpha onto the stack; ignored when the stack is full. */
    public static void pushAlpha(float a) {
        // Holds at most 15 levels above the base entry.
        if (depth + 1 < ALPHA.length) {
            // Multipliers compound: pushing 0.5 twice leaves 0.25. Values outside 0..1 are clamped
            // first.
            ALPHA[depth + 1] = ALPHA[depth] * Math.max(0f, Math.min(1f, a));
            depth++;
        }
    }

    public static void popAlpha() {
        // Popping at the base entry does nothing.
        if (depth > 0) depth--;
    }

    public static int color(int argb) {
        return Theme.fade(argb, ALPHA[depth]);
    }

    // --- pixel grid -----------------------------------------------------------

    /** Device pixels per design unit at the current GUI scale (always >= 1). */
    public static int scale() {
        // Clamped to 1 so snap and fill never divide by zero.
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }

    /** Snap a design coordinate to the device pixel grid. */
    public static float snap(float v) {
        int k = scale();
        // For example, at scale 2, 3.3 becomes round(6.6) / 2 = 3.5.
        return (float) Math.round(v * k) / k;
    }

    /**
     * A 9-slice frame from the baked atlas, untinted. Before the atlas is
     * ready, {@link #fallbackFill} draws a flat rectangle instead.
     */
    public static void frame(GuiGraphicsExtractor g, Frames frame, float x, float y, float w, float h) {
        // -1 is 0xFFFFFFFF, which gives a white tint.
        frame(g, frame, x, y, w, h, -1);
    }

    /** A 9-slice frame from the baked atlas, tinted. */
    public static void frame(GuiGraphicsExtractor g, Frames frame, float x, float y, float w, float h, int tint) {
        int c = color(tint);
        // A fully faded frame returns before the atlas lookup and before any pose push.
        if (Theme.alpha(c) == 0) return;
        AtlasPacker.Region r = Shapes.ready() ? Shapes.region(frame.key()) : null;
        if (r == null) {
            fallbackFill(g, frame, x, y, w, h, c);
            return;
        }
        ShapeBaker.FrameSpec spec = frame.spec;

        int corner = spec.corner();
        int m = spec.margin();
        // A fixed side ignores the requested w or h and always uses the baked size.
        int iw = spec.fixedWidth() > 0 ? spec.fixedWidth() : Math.round(w);
        int ih = spec.fixedHeight() > 0 ? spec.fixedHeight() : Math.round(h);
        int ow = iw + 2 * m; // outer footprint, margin included
        int oh = ih + 2 * m;
        // Texels per design unit in the baked frame (corner, 1-unit middle, corner).
        float kt = (float) (spec.fixedWidth() > 0 ? r.height() : r.width()) / (2 * corner + 1);
        int tw = Shapes.textureWidth();
        int th = Shapes.textureHeight();
        Identifier tex = Shapes.texture();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Shifted by the margin so the margin falls outside (x, y) and the inner box starts
        // exactly there.
        pose.translate(x - m, y - m);

        // For example, corner 4 with kt 3 gives 12 texels.
        int ck = Math.round(corner * kt); // corner footprint, quantised once
        // At least one texel, so a stretched middle always samples something.
        int k1 = Math.max(1, Math.round(kt));
        int midW = Math.max(0, ow - 2 * corner);
        // Source columns: u0 is the left corner, u1 the one-unit middle and u2 the right corner.
        float u0 = r.x(), u1 = r.x() + corner * kt, u2 = r.x() + (corner + 1) * kt;

        if (spec.fixedWidth() > 0) {
            // Fixed width: top and bottom caps with a vertically stretched middle.
            int fullW = r.width();
            int midH = Math.max(0, oh - 2 * corner);
            // Each cap samples the full region width and stretches it to ow.
            blit(g, tex, 0, 0, u0, r.y(), ow, corner, fullW, ck, tw, th, c);
            if (midH > 0) blit(g, tex, 0, corner, u0, r.y() + corner * kt, ow, midH, fullW, k1, tw, th, c);
            blit(g, tex, 0, oh - corner, u0, r.y() + (corner + 1) * kt, ow, corner, fullW, ck, tw, th, c);
        } else if (spec.fixedHeight() > 0) {
            // Fixed height: left and right caps with a horizontally stretched middle.
            int fullH = r.height();
            blit(g, tex, 0, 0, u0, r.y(), corner, oh, ck, fullH, tw, th, c);
            if (midW > 0) blit(g, tex, corner, 0, u1, r.y(), midW, oh, k1, fullH, tw, th, c);
            blit(g, tex, ow - corner, 0, u2, r.y(), corner, oh, ck, fullH, tw, th, c);
        } else {
            // The full 3×3 nine-slice: corners pinned, edges and centre stretched,
            // one shared kt for both axes.
            int midH = Math.max(0, oh - 2 * corner);
            float v0 = r.y(), v1 = r.y() + corner * kt, v2 = r.y() + (corner + 1) * kt;
            // Corners are drawn at their baked size; only edges and centre stretch.
            blit(g, tex, 0, 0, u0, v0, corner, corner, ck, ck, tw, th, c);
            blit(g, tex, ow - corner, 0, u2, v0, corner, corner, ck, ck, tw, th, c);
            blit(g, tex, 0, oh - corner, u0, v2, corner, corner, ck, ck, tw, th, c);
            blit(g, tex, ow - corner, oh - corner, u2, v2, corner, corner, ck, ck, tw, th, c);
            if (midW > 0) {
                blit(g, tex, corner, 0, u1, v0, midW, corner, k1, ck, tw, th, c);
                blit(g, tex, corner, oh - corner, u1, v2, midW, corner, k1, ck, tw, th, c);
            }
            if (midH > 0) {
                blit(g, tex, 0, corner, u0, v1, corner, midH, ck, k1, tw, th, c);
                blit(g, tex, ow - corner, corner, u2, v1, corner, midH, ck, k1, tw, th, c);
                if (midW > 0) blit(g, tex, corner, corner, u1, v1, midW, midH, k1, k1, tw, th, c);
            }
        }
        // Matches the push above. The only early returns come before that push.
        pose.popMatrix();
    }

    /** A filled disc of the given diameter centred on (cx, cy); a square fill before the atlas is ready. */
    public static void disc(GuiGraphicsExtractor g, int diameter, float cx, float cy, int color) {
        int c = color(color);
        if (Theme.alpha(c) == 0) return;
        AtlasPacker.Region r = Shapes.ready() ? Shapes.region(ShapeSet.discKey(diameter)) : null;
        // Centred on (cx, cy): diameter 9 at cx = 10 gives x = 5.5.
        float x = cx - diameter / 2f;
        float y = cy - diameter / 2f;
        if (r == null) {
            fill(g, x, y, x + diameter, y + diameter, c);
            return;
        }
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        blit(g, Shapes.texture(), 0, 0, r.x(), r.y(), diameter, diameter, r.width(), r.height(),
                Shapes.textureWidth(), Shapes.textureHeight(), c);
        pose.popMatrix();
    }

    /** A toolkit glyph filled in the given colour. Silent when absent. */
    public static void icon(GuiGraphicsExtractor g, Icon icon, int size, float x, float y, int color) {
        int c = color(color);
        if (Theme.alpha(c) == 0) return;
        AtlasPacker.Region r = Shapes.ready() ? Shapes.region(icon.key(size)) : null;
        if (r == null) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        blit(g, Shapes.texture(), 0, 0, r.x(), r.y(), size, size, r.width(), r.height(),
                Shapes.textureWidth(), Shapes.textureHeight(), c);
        pose.popMatrix();
    }

    /** An atlas mask drawn as a size×size square in the given colour. Silent for a null or missing key. */
    public static void mask(GuiGraphicsExtractor g, String key, float x, float y, int size, int color) {
        int c = color(color);
        if (key == null || Theme.alpha(c) == 0) return;
        AtlasPacker.Region r = Shapes.ready() ? Shapes.region(key) : null;
        if (r == null) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        blit(g, Shapes.texture(), 0, 0, r.x(), r.y(), size, size, r.width(), r.height(),
                Shapes.textureWidth(), Shapes.textureHeight(), c);
        pose.popMatrix();
    }

    /** The region's first texel row stretched to w×h. */
    public static void strip(GuiGraphicsExtractor g, String key, float x, float y, int w, int h) {
        // The source is white, so only the alpha stack tints the strip.
        int c = color(0xFFFFFFFF);
        AtlasPacker.Region r = Shapes.ready() ? Shapes.region(key) : null;
        if (r == null || Theme.alpha(c) == 0) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        // A source height of one texel stretches the top row over the whole h.
        blit(g, Shapes.texture(), 0, 0, r.x(), r.y(), w, h, r.width(), 1,
                Shapes.textureWidth(), Shapes.textureHeight(), c);
        pose.popMatrix();
    }

    /** The region's first texel column stretched to w×h: strip()'s vertical twin. */
    public static void column(GuiGraphicsExtractor g, String key, float x, float y, int w, int h) {
        int c = color(0xFFFFFFFF);
        AtlasPacker.Region r = Shapes.ready() ? Shapes.region(key) : null;
        if (r == null || Theme.alpha(c) == 0) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        blit(g, Shapes.texture(), 0, 0, r.x(), r.y(), w, h, 1, r.height(),
                Shapes.textureWidth(), Shapes.textureHeight(), c);
        pose.popMatrix();
    }

    /** A design-space rectangle through the alpha stack, with edges rounded to device pixels. */
    public static void fill(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int argb) {
        int c = color(argb);
        // Empty or inverted rectangles draw nothing.
        if (Theme.alpha(c) == 0 || x1 <= x0 || y1 <= y0) return;
        int k = scale();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Drawn in device pixels: at k = 3, x0 = 1.2 becomes round(3.6) = 4 device pixels.
        pose.scale(1f / k, 1f / k);
        g.fill(Math.round(x0 * k), Math.round(y0 * k), Math.round(x1 * k), Math.round(y1 * k), c);
        pose.popMatrix();
    }

    /** A horizontal line one device pixel thick. */
    public static void hairline(GuiGraphicsExtractor g, float x0, float x1, float y, int argb) {
        int c = color(argb);
        if (Theme.alpha(c) == 0) return;
        int k = scale();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / k, 1f / k);
        int py = Math.round(y * k);
        // py + 1 makes the line exactly one device pixel tall at any GUI scale.
        g.fill(Math.round(x0 * k), py, Math.round(x1 * k), py + 1, c);
        pose.popMatrix();
    }

    /** The vertical twin of {@link #hairline}: one device pixel wide. */
    public static void vhairline(GuiGraphicsExtractor g, float x, float y0, float y1, int argb) {
        int c = color(argb);
        if (Theme.alpha(c) == 0) return;
        int k = scale();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / k, 1f / k);
        int px = Math.round(x * k);
        g.fill(px, Math.round(y0 * k), px + 1, Math.round(y1 * k), c);
        pose.popMatrix();
    }

    // --- text -----------------------------------------------------------------

    public static void text(GuiGraphicsExtractor g, Font font, FormattedCharSequence text, float x, float y, int argb) {
        int c = color(argb);
        if (Theme.alpha(c) == 0) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        onWholePixels(pose);
        g.text(font, text, 0, 0, c, false);
        pose.popMatrix();
    }

    /** Plain string text; empty strings draw nothing. */
    public static void text(GuiGraphicsExtractor g, Font font, String text, float x, float y, int argb) {
        int c = color(argb);
        if (Theme.alpha(c) == 0 || text.isEmpty()) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        onWholePixels(pose);
        g.text(font, text, 0, 0, c, false);
        pose.popMatrix();
    }

    /**
     * At GUI scale 1, shift the transform by its rounding residual (taken in
     * pose units) so the text lands on whole pixels.
     */
    private static void onWholePixels(Matrix3x2fStack pose) {
        if (scale() != 1) return;
        float sx = pose.m00();
        float sy = pose.m11();
        // A near-zero scale cannot be divided by; leave the transform alone.
        if (Math.abs(sx) < 1e-3f || Math.abs(sy) < 1e-3f) return;
        // m20 and m21 are the screen-space offset. The residual is divided by the pose scale
        // because translate works in pre-scale units. For example, m20 = 10.4 and sx = 2 give a
        // translate of -0.2.
        float dx = Math.round(pose.m20()) - pose.m20();
        float dy = Math.round(pose.m21()) - pose.m21();
        if (dx != 0 || dy != 0) pose.translate(dx / sx, dy / sy);
    }

    // --- raw textures ---------------------------------------------------------

    /**
     * A region of any texture drawn through the alpha stack. (uw, vh) is the
     * size of the source region in texels.
     */
    public static void texture(GuiGraphicsExtractor g, Identifier tex, float x, float y, int w, int h, float u, float v, int uw, int vh, int tw, int th, int tint) {
        int c = color(tint);
        if (Theme.alpha(c) == 0) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        blit(g, tex, 0, 0, u, v, w, h, uw, vh, tw, th, c);
        pose.popMatrix();
    }

    // --- the one blit: a single choke point for the host signature ------------

    private static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, float u, float v,
                             int w, int h, int uw, int vh, int tw, int th, int color) {
        // Every textured draw in this class goes through this call with the GUI_TEXTURED pipeline.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, w, h, uw, vh, tw, th, color);
    }

    /** Flat stand-in for a frame while the atlas is not ready. */
    private static void fallbackFill(GuiGraphicsExtractor g, Frames frame, float x, float y, float w, float h, int tint) {
        // Uses fillTop, or the border when fillTop is zero; when both are zero, nothing is drawn.
        int fill = frame.spec.fillTop() != 0 ? frame.spec.fillTop() : frame.spec.border();
        if (fill == 0) return;
        float height = frame.spec.fixedHeight() > 0 ? frame.spec.fixedHeight() : h;
        float width = frame.spec.fixedWidth() > 0 ? frame.spec.fixedWidth() : w;
        // The tint only contributes its alpha here. The margin is not applied and edges are
        // rounded in design units, not device pixels.
        g.fill(Math.round(x), Math.round(y), Math.round(x + width), Math.round(y + height),
                Theme.fade(fill, Theme.alpha(tint) / 255f));
    }
}
