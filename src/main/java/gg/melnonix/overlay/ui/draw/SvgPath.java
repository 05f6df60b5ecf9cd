package gg.melnonix.overlay.ui.draw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SVG path data (M L H V C S Q T A Z, absolute and relative) flattened into closed polylines for the fill and stroke
 * bakers. Curves and arcs are cut into chords that stray from the true curve by at most the tolerance, in path units.
 */
final class SvgPath {
	private final List<float[]> contours = new ArrayList<>();
	private final float tolerance;

	private float[] points = new float[64];
	private int count;

	private SvgPath(float tolerance) {
		this.tolerance = tolerance;
	}

	/** Each subpath as interleaved x,y in path units; the closing edge back to the first point is implied. */
	List<float[]> contours() {
		return contours;
	}

	static SvgPath parse(String data, float tolerance) {
		SvgPath out = new SvgPath(tolerance);
		new Reader(data).run(out);
		out.endContour();
		return out;
	}

	private void moveTo(float x, float y) {
		endContour();
		lineTo(x, y);
	}

	private void lineTo(float x, float y) {
		if (count + 2 > points.length) points = Arrays.copyOf(points, points.length * 2);
		points[count++] = x;
		points[count++] = y;
	}

	private void endContour() {
		if (count >= 4) contours.add(Arrays.copyOf(points, count));
		count = 0;
	}

	/** Chords for a curve whose control polygon bends by {@code bend} (Wang's bound, degree factor included). */
	private int pieces(float bend) {
		return Math.max(1, (int) Math.ceil(Math.sqrt(bend / Math.max(1e-6f, tolerance))));
	}

	private void cubic(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
		float bend = Math.max(len(x0 - 2 * x1 + x2, y0 - 2 * y1 + y2), len(x1 - 2 * x2 + x3, y1 - 2 * y2 + y3));
		int n = pieces(0.75f * bend);
		for (int i = 1; i <= n; i++) {
			float t = (float) i / n, u = 1 - t;
			float a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
			lineTo(a * x0 + b * x1 + c * x2 + d * x3, a * y0 + b * y1 + c * y2 + d * y3);
		}
	}

	private void quad(float x0, float y0, float x1, float y1, float x2, float y2) {
		int n = pieces(0.25f * len(x0 - 2 * x1 + x2, y0 - 2 * y1 + y2));
		for (int i = 1; i <= n; i++) {
			float t = (float) i / n, u = 1 - t;
			lineTo(u * u * x0 + 2 * u * t * x1 + t * t * x2, u * u * y0 + 2 * u * t * y1 + t * t * y2);
		}
	}

	/** An elliptical arc by the SVG endpoint rules: centre found from the flags, radii grown when too small. */
	private void arc(float x0, float y0, float rx, float ry, float rotation, boolean large, boolean sweep, float x, float y) {
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		if (rx == 0 || ry == 0 || (x0 == x && y0 == y)) {
			if (x0 != x || y0 != y) lineTo(x, y);
			return;
		}
		double phi = Math.toRadians(rotation), cos = Math.cos(phi), sin = Math.sin(phi);
		double dx = (x0 - x) / 2.0, dy = (y0 - y) / 2.0;
		double px = cos * dx + sin * dy, py = -sin * dx + cos * dy;
		double grow = px * px / (rx * rx) + py * py / (ry * ry);
		if (grow > 1) {
			rx *= (float) Math.sqrt(grow);
			ry *= (float) Math.sqrt(grow);
		}
		double rx2 = rx * rx, ry2 = ry * ry;
		double num = rx2 * ry2 - rx2 * py * py - ry2 * px * px;
		double root = Math.sqrt(Math.max(0, num / (rx2 * py * py + ry2 * px * px)));
		if (large == sweep) root = -root;
		double cxp = root * rx * py / ry, cyp = -root * ry * px / rx;
		double cx = cos * cxp - sin * cyp + (x0 + x) / 2.0, cy = sin * cxp + cos * cyp + (y0 + y) / 2.0;
		double start = Math.atan2((py - cyp) / ry, (px - cxp) / rx);
		double delta = Math.atan2((-py - cyp) / ry, (-px - cxp) / rx) - start;
		if (sweep && delta < 0) delta += 2 * Math.PI;
		else if (!sweep && delta > 0) delta -= 2 * Math.PI;
		float r = Math.max(rx, ry);
		double step = tolerance >= r ? Math.PI / 2 : 2 * Math.acos(1 - tolerance / r);
		int n = Math.max(1, (int) Math.ceil(Math.abs(delta) / step));
		for (int i = 1; i < n; i++) {
			double a = start + delta * i / n;
			double ex = rx * Math.cos(a), ey = ry * Math.sin(a);
			lineTo((float) (cx + cos * ex - sin * ey), (float) (cy + sin * ex + cos * ey));
		}
		lineTo(x, y); // the exact end, so rounding never opens a gap
	}

	private static float len(float x, float y) {
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Walks the path data: commands, their repeated argument groups, and the pen state between them. */
	private static final class Reader {
		private final String s;
		private int i;

		Reader(String s) {
			this.s = s;
		}

		void run(SvgPath out) {
			float x = 0, y = 0, startX = 0, startY = 0;
			float ctrlX = 0, ctrlY = 0; // last control point, for S and T
			char command = 0, last = 0;
			while (true) {
				skip();
				if (i >= s.length()) return;
				char ch = s.charAt(i);
				if (Character.isLetter(ch)) {
					command = ch;
					i++;
				} else if (command == 0) {
					throw new IllegalArgumentException("path data must start with a command: " + s);
				}
				boolean rel = Character.isLowerCase(command);
				float ox = rel ? x : 0, oy = rel ? y : 0;
				switch (Character.toUpperCase(command)) {
					case 'M' -> {
						x = ox + number();
						y = oy + number();
						startX = x;
						startY = y;
						out.moveTo(x, y);
						command = rel ? 'l' : 'L'; // further pairs are lines
					}
					case 'L' -> {
						x = ox + number();
						y = oy + number();
						out.lineTo(x, y);
					}
					case 'H' -> {
						x = ox + number();
						out.lineTo(x, y);
					}
					case 'V' -> {
						y = oy + number();
						out.lineTo(x, y);
					}
					case 'C' -> {
						float x1 = ox + number(), y1 = oy + number();
						ctrlX = ox + number();
						ctrlY = oy + number();
						float ex = ox + number(), ey = oy + number();
						out.cubic(x, y, x1, y1, ctrlX, ctrlY, ex, ey);
						x = ex;
						y = ey;
					}
					case 'S' -> {
						boolean smooth = "CcSs".indexOf(last) >= 0;
						float x1 = smooth ? 2 * x - ctrlX : x, y1 = smooth ? 2 * y - ctrlY : y;
						ctrlX = ox + number();
						ctrlY = oy + number();
						float ex = ox + number(), ey = oy + number();
						out.cubic(x, y, x1, y1, ctrlX, ctrlY, ex, ey);
						x = ex;
						y = ey;
					}
					case 'Q' -> {
						ctrlX = ox + number();
						ctrlY = oy + number();
						float ex = ox + number(), ey = oy + number();
						out.quad(x, y, ctrlX, ctrlY, ex, ey);
						x = ex;
						y = ey;
					}
					case 'T' -> {
						boolean smooth = "QqTt".indexOf(last) >= 0;
						ctrlX = smooth ? 2 * x - ctrlX : x;
						ctrlY = smooth ? 2 * y - ctrlY : y;
						float ex = ox + number(), ey = oy + number();
						out.quad(x, y, ctrlX, ctrlY, ex, ey);
						x = ex;
						y = ey;
					}
					case 'A' -> {
						float rx = number(), ry = number(), rotation = number();
						boolean large = flag(), sweep = flag();
						float ex = ox + number(), ey = oy + number();
						out.arc(x, y, rx, ry, rotation, large, sweep, ex, ey);
						x = ex;
						y = ey;
					}
					case 'Z' -> {
						x = startX;
						y = startY;
						out.endContour();
						out.lineTo(x, y); // a command after Z carries on from the subpath's start
						command = 0;
					}
					default -> throw new IllegalArgumentException("unknown path command " + command);
				}
				last = command == 0 ? 'Z' : command;
			}
		}

		private void skip() {
			while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) i++;
		}

		/** An arc flag: a single 0 or 1, which may run straight into the next number. */
		private boolean flag() {
			skip();
			if (i >= s.length() || (s.charAt(i) != '0' && s.charAt(i) != '1')) throw new IllegalArgumentException("bad arc flag in " + s);
			return s.charAt(i++) == '1';
		}

		/** One number: sign, digits, at most one point, exponent; "1.5.5" and "1-2" are two numbers each. */
		private float number() {
			skip();
			int start = i;
			if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
			boolean dot = false;
			while (i < s.length() && (Character.isDigit(s.charAt(i)) || (s.charAt(i) == '.' && !dot))) {
				if (s.charAt(i) == '.') dot = true;
				i++;
			}
			if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
				int mark = i++;
				if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
				if (i < s.length() && Character.isDigit(s.charAt(i))) {
					while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
				} else {
					i = mark;
				}
			}
			if (start == i) throw new IllegalArgumentException("expected a number at " + start + " in " + s);
			return Float.parseFloat(s.substring(start, i));
		}
	}
}
