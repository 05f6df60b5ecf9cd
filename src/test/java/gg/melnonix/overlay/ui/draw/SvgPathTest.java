package gg.melnonix.overlay.ui.draw;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SvgPathTest {
	@Test
	void linesAndRelativeCommandsLandOnTheirCorners() {
		// A square by H/V, then a relative one by l/h/v with packed numbers and an implicit lineto after m.
		List<float[]> c = SvgPath.parse("M0,0H10V10H0Z m20,0 10 0v10h-10z", 0.1f).contours();
		assertEquals(2, c.size());
		assertArrayEquals(new float[] {0, 0, 10, 0, 10, 10, 0, 10}, c.get(0));
		assertArrayEquals(new float[] {20, 0, 30, 0, 30, 10, 20, 10}, c.get(1));
		// "1.5.5" is two numbers and "-1-2" too.
		assertArrayEquals(new float[] {1.5f, .5f, 0, -1, -2, 0}, SvgPath.parse("M1.5.5L0-1-2 0", 1).contours().get(0));
	}

	@Test
	void curvesAndArcsAreFlattenedWithinTheTolerance() {
		float tol = 0.05f;
		// A circle of radius 10 about (10,10) as two arcs (flags packed), and the same by relative cubics with S.
		float[] arc = SvgPath.parse("M0 10a10 10 0 1110 10A10 10 0 010 10z", tol).contours().get(0);
		assertOnCircle(arc, 10, 10, 10, tol);
		float k = 5.5228475f; // 10 * 0.5522848: the quarter-circle cubic
		float[] cubic = SvgPath.parse("M0 10c0-" + k + " " + (10 - k) + "-10 10-10s10 " + (10 - k) + " 10 10"
				+ "S" + (10 + k) + " 20 10 20 0 " + (10 + k) + " 0 10", tol).contours().get(0);
		assertOnCircle(cubic, 10, 10, 10, tol + 0.03f); // the cubic itself is off the circle by 0.027%
		// A quadratic and its smooth T twin, symmetric about x = 20.
		float[] q = SvgPath.parse("M0 0Q10 10 20 0T40 0", tol).contours().get(0);
		assertEquals(40f, q[q.length - 2], 1e-4f);
		// The Q control at height 10 gives a peak of 5, half its height; T mirrors it to -5.
		assertEquals(5f, max(q, 1), tol);
		assertEquals(-5f, min(q, 1), tol);
	}

	private static void assertOnCircle(float[] c, float cx, float cy, float r, float tol) {
		// More than 16 floats is more than 8 points, so a curve was flattened, not just its ends
		// kept.
		assertTrue(c.length > 16, "curves become many points");
		for (int i = 0; i < c.length; i += 2) {
			float d = (float) Math.hypot(c[i] - cx, c[i + 1] - cy);
			assertEquals(r, d, tol, "point " + i / 2);
			// every chord's midpoint stays within tolerance of the curve too
			int j = (i + 2) % c.length;
			float m = (float) Math.hypot((c[i] + c[j]) / 2 - cx, (c[i + 1] + c[j + 1]) / 2 - cy);
			assertEquals(r, m, tol + 1e-3f, "chord " + i / 2);
		}
	}

	private static float max(float[] c, int axis) {
		// -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float.
		float m = -Float.MAX_VALUE;
		for (int i = axis; i < c.length; i += 2) m = Math.max(m, c[i]);
		return m;
	}

	private static float min(float[] c, int axis) {
		float m = Float.MAX_VALUE;
		for (int i = axis; i < c.length; i += 2) m = Math.min(m, c[i]);
		return m;
	}
}
