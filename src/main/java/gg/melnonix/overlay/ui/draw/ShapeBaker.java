package gg.melnonix.overlay.ui.draw;

import gg.melnonix.overlay.ui.Theme;

import java.util.Arrays;
import java.util.List;

/**
 * Vector rasterisation into straight-alpha ARGB buffers, for baking shapes once per size into the atlas.
 *
 * <p>Frames and discs are evaluated per pixel from signed distance functions; icons are scanline-filled from
 * flattened contours with the nonzero rule.
 */
public final class ShapeBaker {
	public record Image(int width, int height, int[] argb) {}

	/** A frame outline: rounded rectangle or chamfered corners. */
	public enum Outline {
		ROUNDED, CHAMFER
	}

	/**
	 * A frame recipe: outline, vertical fill gradient, border, top highlight and the optional ring and drop shadow
	 * painted outside the outline. {@code fixedHeight}/{@code fixedWidth} replace the default square box when positive.
	 */
	public record FrameSpec(Outline outline, float radius, int fillTop, int fillBottom, int border, int highlight, int ring, float ringWidth, int shadow, float shadowBlur, float shadowY, int fixedHeight, int fixedWidth) {
		public static FrameSpec rounded(float radius, int fill, int border) {
			return new FrameSpec(Outline.ROUNDED, radius, fill, fill, border, 0, 0, 0f, 0, 0, 0, 0, 0);
		}

		public FrameSpec withHighlight(int color) {
			return new FrameSpec(outline, radius, fillTop, fillBottom, border, color, ring, ringWidth, shadow, shadowBlur, shadowY, fixedHeight, fixedWidth);
		}

		/** Drop shadow offset by {@code y}: Gaussian falloff with sigma {@code blur/2}, clipped at the fill. */
		public FrameSpec withShadow(int color, float blur, float y) {
			return new FrameSpec(outline, radius, fillTop, fillBottom, border, highlight, ring, ringWidth, color, blur, y, fixedHeight, fixedWidth);
		}

		/** A feathered ring of the given width outside the fill. */
		public FrameSpec withRing(int color, float width) {
			return new FrameSpec(outline, radius, fillTop, fillBottom, border, highlight, color, width, shadow, shadowBlur, shadowY, fixedHeight, fixedWidth);
		}

		public FrameSpec withGradient(int top, int bottom) {
			return new FrameSpec(outline, radius, top, bottom, border, highlight, ring, ringWidth, shadow, shadowBlur, shadowY, fixedHeight, fixedWidth);
		}

		public FrameSpec fixed(int height) {
			return new FrameSpec(outline, radius, fillTop, fillBottom, border, highlight, ring, ringWidth, shadow, shadowBlur, shadowY, height, fixedWidth);
		}

		/** Force a fixed box width instead of the default square. */
		public FrameSpec fixedWidth(int width) {
			return new FrameSpec(outline, radius, fillTop, fillBottom, border, highlight, ring, ringWidth, shadow, shadowBlur, shadowY, fixedHeight, width);
		}

		public FrameSpec chamfer() {
			return new FrameSpec(Outline.CHAMFER, radius, fillTop, fillBottom, border, highlight, ring, ringWidth, shadow, shadowBlur, shadowY, fixedHeight, fixedWidth);
		}

		/** The halo these effects paint beyond the outline, rounded up to whole pixels — the baked tile's margin. */
		public int margin() {
			float m = 0;
			// The extra pixel leaves room for the ring's antialiased outer edge.
			if (ring != 0) m = Math.max(m, ringWidth + 1f);
			// With sigma = blur/2, 1.6*blur is 3.2 sigma. There the falloff is about 0.006, so the
			// margin clips an invisible tail.
			if (shadow != 0) m = Math.max(m, shadowBlur * 1.6f + Math.abs(shadowY));
			return (int) Math.ceil(m);
		}

		/** The corner footprint: margin plus the rounded-up radius. */
		public int corner() {
			return margin() + (int) Math.ceil(radius);
		}
	}

	private ShapeBaker() {}

	/**
	 * Rasterise a frame at {@code scale} pixels per gui pixel. Without fixed sizes the tile is
	 * {@code 2*corner+1} gui pixels per axis, straight alpha.
	 */
	public static Image frame(FrameSpec spec, int scale) {
		int c = spec.corner(), m = spec.margin();
		// The edge box is always 2*ceil(radius)+1 gui px. Radius 4 with no effects gives a 9 px
		// tile. Adding a ring of width 2 gives m = 3 and a 15 px tile around the same 9 px box.
		int square = 2 * c + 1 - 2 * m; // gui-px edge box
		int boxW = spec.fixedWidth() > 0 ? spec.fixedWidth() : square;
		int boxH = spec.fixedHeight() > 0 ? spec.fixedHeight() : square;
		int guiW = boxW + 2 * m, guiH = boxH + 2 * m;
		int w = guiW * scale, h = guiH * scale;
		int[] out = new int[w * h];

		// shape space (gui px, origin at tile top-left): the edge box carries the corner rounding
		float x0 = m, y0 = m, x1 = m + boxW, y1 = m + boxH;
		// Clamping to half the short side keeps the rounded-box inner half-sizes non-negative.
		float r = Math.min(spec.radius(), Math.min(boxW, boxH) / 2f);
		// The floor keeps sigma nonzero when shadowBlur is 0, avoiding a division by zero in the
		// falloff.
		float sigma = Math.max(0.5f, spec.shadowBlur() / 2f);
		boolean hasRing = spec.ring() != 0, hasBorder = spec.border() != 0, hasHi = spec.highlight() != 0, hasShadow = spec.shadow() != 0;

		for (int py = 0; py < h; py++) {
			float v = (py + 0.5f) / scale;
			for (int px = 0; px < w; px++) {
				float u = (px + 0.5f) / scale; // shape space in gui px
				// coverage expects device pixels, so distance in gui px is scaled up to get the
				// one-pixel antialiasing ramp.
				float d = distance(spec.outline(), u, v, x0, y0, x1, y1, r) * scale; // signed distance in device px
				float inside = coverage(d);

				int color = 0;
				// drop shadow cast by the outline, clipped to its exterior
				if (hasShadow && inside < 1f) {
					// Clamped at 0, so every point inside the offset outline gets full falloff
					// (exp(0) = 1).
					float ds = Math.max(0, distance(spec.outline(), u, v - spec.shadowY(), x0, y0, x1, y1, r));
					float fall = (float) Math.exp(-(ds * ds) / (2f * sigma * sigma));
					// Weighting by 1 - inside fades the shadow out under the fill's antialiased
					// edge.
					color = Theme.fade(spec.shadow(), fall * (1f - inside));
				}
				// ring: a band of ringWidth just outside the fill
				if (hasRing) {
					float rw = spec.ringWidth() * scale;
					// coverage(d - rw) covers the outline grown by rw; subtracting the fill leaves
					// only the band.
					float ring = coverage(d - rw) - inside;
					if (ring > 0) color = Theme.over(Theme.fade(spec.ring(), ring), color);
				}
				if (inside > 0) {
					// t runs from 0 at the box top to 1 at its bottom and is clamped for rows in
					// the margin.
					float t = boxH <= 0 ? 0 : Math.max(0, Math.min(1, (v - y0) / boxH));
					int fill = spec.fillTop() == spec.fillBottom() ? spec.fillTop() : Theme.mix(spec.fillTop(), spec.fillBottom(), t);
					int layer = Theme.fade(fill, inside);
					if (hasBorder) { // crisp 1px hairline on the fill's inner edge
						// d + 1 shrinks the shape by one device pixel, so the difference is a band
						// one device pixel wide.
						float edge = inside - coverage(d + 1f);
						if (edge > 0) layer = Theme.over(Theme.fade(spec.border(), edge), layer);
					}
					if (hasHi) { // 1px line just inside the border, weighted by how much the edge faces up
						// This is the next band inward, between one and two device pixels inside
						// the edge.
						float line = coverage(d + 1f) - coverage(d + 2f);
						if (line > 0) {
							float top = topness(spec.outline(), u, v, x0, y0, x1, y1, r);
							if (top > 0) layer = Theme.over(Theme.fade(spec.highlight(), line * top), layer);
						}
					}
					color = Theme.over(layer, color);
				}
				out[py * w + px] = color;
			}
		}
		return new Image(w, h, out);
	}

	/**
	 * An anti-aliased white disc with transparent corners, tinted at draw time.
	 */
	public static Image disc(float guiDiameter, int scale) {
		int size = (int) Math.ceil(guiDiameter * scale);
		int[] out = new int[size * size];
		// r uses the unrounded diameter and c the rounded size. Diameter 5.5 at scale 2 gives size
		// 11 and r 5.5.
		float r = guiDiameter * scale / 2f, c = size / 2f;
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				float dx = x + 0.5f - c, dy = y + 0.5f - c;
				float d = (float) Math.sqrt(dx * dx + dy * dy) - r;
				out[y * size + x] = Theme.withAlpha(0xFFFFFF, coverage(d));
			}
		return new Image(size, size, out);
	}

	/**
	 * Rasterise flattened icon contours (viewBox units, nonzero fill rule) into an anti-aliased white tile of
	 * {@code size} gui px. Coverage is accumulated per subsample row so partial edges stay smooth.
	 */
	public static Image icon(List<float[]> contours, float viewBox, float size, int scale) {
		int px = Math.max(1, Math.round(size * scale));
		float scale2 = px / viewBox;
		float[] cover = new float[px];
		float[] alpha = new float[px * px];
		final int subRows = 4;
		float[] xs = new float[256];
		int[] dirs = new int[256];
		for (int row = 0; row < px; row++) {
			Arrays.fill(cover, 0);
			for (int sub = 0; sub < subRows; sub++) {
				// Sample rows sit at sub-row centres: row + 0.125, 0.375, 0.625 and 0.875.
				float sy = row + (sub + 0.5f) / subRows;
				int n = 0;
				for (float[] c : contours) {
					int points = c.length / 2;
					for (int i = 0; i < points; i++) {
						float ax = c[2 * i] * scale2, ay = c[2 * i + 1] * scale2;
						int j = (i + 1) % points;
						float bx = c[2 * j] * scale2, by = c[2 * j + 1] * scale2;
						// The half-open test counts a vertex on sy once and never counts
						// horizontal edges, which also keeps by - ay nonzero below.
						if ((ay <= sy && by > sy) || (by <= sy && ay > sy)) {
							// The crossing buffers double when full, so any number of crossings
							// fits.
							if (n == xs.length) {
								xs = Arrays.copyOf(xs, n * 2);
								dirs = Arrays.copyOf(dirs, n * 2);
							}
							xs[n] = ax + (sy - ay) / (by - ay) * (bx - ax);
							dirs[n] = by > ay ? 1 : -1; // downward edges (screen y grows down)
							n++;
						}
					}
				}
				// insertion sort by x (crossings are few; no allocation)
				for (int i = 1; i < n; i++) {
					float x = xs[i];
					int d = dirs[i];
					int j = i - 1;
					for (; j >= 0 && xs[j] > x; j--) {
						xs[j + 1] = xs[j];
						dirs[j + 1] = dirs[j];
					}
					xs[j + 1] = x;
					dirs[j + 1] = d;
				}
				int winding = 0;
				for (int i = 0; i < n - 1; i++) {
					winding += dirs[i];
					// Nonzero rule: a span is filled while the running winding is nonzero. Each
					// sub-row adds 1/4, so a fully covered pixel sums to 1.
					if (winding != 0) addSpan(cover, xs[i], xs[i + 1], 1f / subRows);
				}
			}
			System.arraycopy(cover, 0, alpha, row * px, px);
		}
		int[] out = new int[px * px];
		for (int i = 0; i < out.length; i++) out[i] = Theme.withAlpha(0xFFFFFF, Math.min(1f, alpha[i]));
		return new Image(px, px, out);
	}

	/**
	 * A base bake crossed by a diagonal slash: each pixel keeps its base coverage minus the slash footprint (the
	 * stroke widened by a gap), then the line is painted on top at full alpha.
	 */
	public static Image slashed(Image base, float viewBox, float guiStroke, float gapPx) {
		int w = base.width(), h = base.height();
		float scale = w / viewBox;
		// The slash endpoints are fixed in viewBox units and scaled to the tile.
		float ax = 48 * scale, ay = 48 * scale, bx = 208 * scale, by = 224 * scale;
		float half = guiStroke / 2f * scale, cut = half + gapPx * scale;
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				float d = segmentDistance(x + 0.5f, y + 0.5f, ax, ay, bx, by);
				// Base coverage is erased within cut of the line, opening a gap of gapPx on each
				// side of the stroke.
				float kept = (Theme.alpha(base.argb()[y * w + x]) / 255f) * (1f - coverage(d - cut));
				float line = coverage(d - half);
				out[y * w + x] = Theme.withAlpha(0xFFFFFF, Math.max(kept, line));
			}
		return new Image(w, h, out);
	}

	/**
	 * A stroked (not filled) vector bake: every contour's edges drawn as capsules of {@code strokePx} width with
	 * round joins and caps. {@link #icon} bakes fills only.
	 */
	public static Image stroke(List<float[]> contours, float viewBox, float size, int scale, float strokePx) {
		int px = Math.max(1, Math.round(size * scale));
		float scale2 = px / viewBox;
		float half = strokePx / 2f;
		int[] out = new int[px * px];
		for (int y = 0; y < px; y++) {
			float sy = y + 0.5f;
			for (int x = 0; x < px; x++) {
				float sx = x + 0.5f;
				// With no contours the distance stays huge and the pixel stays transparent.
				float nearest = Float.MAX_VALUE;
				for (float[] c : contours) {
					int points = c.length / 2;
					for (int i = 0; i < points; i++) {
						// j wraps to 0, so each contour is closed from its last point back to its
						// first.
						int j = (i + 1) % points;
						nearest = Math.min(nearest, segmentDistance(sx, sy, c[2 * i] * scale2, c[2 * i + 1] * scale2, c[2 * j] * scale2, c[2 * j + 1] * scale2));
					}
				}
				out[y * px + x] = Theme.withAlpha(0xFFFFFF, coverage(nearest - half));
			}
		}
		return new Image(px, px, out);
	}

	/** Distance from the point to the segment (never negative). */
	static float segmentDistance(float px, float py, float ax, float ay, float bx, float by) {
		float dx = bx - ax, dy = by - ay;
		float lengthSquared = dx * dx + dy * dy;
		// t is clamped to [0, 1] to give round caps. A zero-length segment measures to its start
		// point.
		float t = lengthSquared <= 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / lengthSquared));
		float qx = ax + t * dx - px, qy = ay + t * dy - py;
		return (float) Math.sqrt(qx * qx + qy * qy);
	}

	/** Add a nonzero span weight in [from,to) to per-pixel coverage (partial at both ends). */
	private static void addSpan(float[] cover, float from, float to, float weight) {
		from = Math.max(0, from);
		to = Math.min(cover.length, to);
		if (to <= from) return;
		// For a span from 1.25 to 3.5: cover[1] gets 0.75w, cover[2] gets w and cover[3] gets
		// 0.5w.
		int first = (int) from, last = (int) Math.ceil(to) - 1;
		if (first == last) {
			cover[first] += (to - from) * weight;
			return;
		}
		cover[first] += (first + 1 - from) * weight;
		for (int x = first + 1; x < last; x++) cover[x] += weight;
		cover[last] += (to - last) * weight;
	}

	/** Pixel coverage of a signed distance: fully inside at -0.5, empty at +0.5. */
	static float coverage(float d) {
		// d = 0, a pixel centre on the edge, gives half coverage.
		return Math.max(0.0F, Math.min(1.0F, 0.5F - d));
	}

	/** Signed distance to the outline (negative inside). */
	static float distance(Outline outline, float u, float v, float x0, float y0, float x1, float y1, float r) {
		if (outline == Outline.CHAMFER) {
			float d = Math.max(Math.max(x0 - u, u - x1), Math.max(y0 - v, v - y1));
			float cut = r;
			// only the top-left and bottom-right corners are cut
			float tl = (cut - (u - x0 + (v - y0))) * 0.70710677f;
			float br = (cut - (x1 - u + (y1 - v))) * 0.70710677f;
			return Math.max(d, Math.max(tl, br));
		}
		float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
		// The box is shrunk by r, measured from there, and r is subtracted to round the corners.
		float bx = (x1 - x0) / 2 - r, by = (y1 - y0) / 2 - r; // inner box half-sizes
		float qx = Math.abs(u - cx) - bx, qy = Math.abs(v - cy) - by;
		float ox = Math.max(qx, 0), oy = Math.max(qy, 0);
		return (float) Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(qx, qy), 0) - r;
	}

	/** Upward-facing amount of the outline's normal, from a finite-difference gradient of the distance. */
	private static float topness(Outline outline, float u, float v, float x0, float y0, float x1, float y1, float r) {
		final float e = 0.25f;
		float dUp = distance(outline, u, v - e, x0, y0, x1, y1, r);
		float dDown = distance(outline, u, v + e, x0, y0, x1, y1, r);
		float dLeft = distance(outline, u - e, v, x0, y0, x1, y1, r);
		float dRight = distance(outline, u + e, v, x0, y0, x1, y1, r);
		float gx = dRight - dLeft, gy = dDown - dUp;
		float len = (float) Math.sqrt(gx * gx + gy * gy);
		// A flat gradient gives no direction, so it counts as not facing up.
		if (len <= 1e-6f) return 0;
		float up = -gy / len; // screen y grows downward
		// Squaring fades sloped edges fast: a 45-degree edge gets 0.5.
		return up <= 0 ? 0 : up * up;
	}
}
