package com.gallelix.croplibrary.util;

public class GeometryUtils {
	/**
	 * Bounds x to the range [a, b], e.g. clamp(5, 0, 3) = 3. If a > b the result is always a,
	 * because the max is applied last.
	 */
	public static float clamp(float x, float a, float b) {
		return Math.max(Math.min(x, b), a);
	}

	public static float[] intersect(float[] line1, float[] line2) {
		// Params
		float x1 = line1[0], y1 = line1[1], x2 = line1[2], y2 = line1[3], x3 = line2[0], y3 = line2[1], x4 = line2[2], y4 = line2[3];

		// Direction of the first line
		float dx = x1 - x2;
		float dy = y1 - y2;

		// Determinant
		float d = (dy * (x3 - x4)) - (dx * (y3 - y4));

		// A zero determinant means the lines are parallel or coincident, so there is no single
		// intersection point.
		if (d == 0) {
			return null;
		}

		// Position of the intersection along the first line, measured from its second point
		float t = (((y4 - y2) * (x3 - x4)) + ((y3 - y4) * (x2 - x4))) / d;

		return new float[]{x2 + dx * t, y2 + t * dy};
	}

	public static float dot(float[] v1, float[] v2) {
		return v1[0] * v2[0] + v1[1] * v2[1];
	}

	public static float length(float[] v) {
		return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
	}

	public static float[] normalize(float[] v) {
		float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
		return new float[]{v[0] / len, v[1] / len};
	}

	public static float[] project(float[] p, float[] line) {
		// Line
		float x1 = line[0], y1 = line[1], x2 = line[2], y2 = line[3];

		// Vector line
		float lx = x2 - x1;
		float ly = y2 - y1;

		// Both points are equal, so the line has no direction. Returning here avoids dividing by
		// zero below.
		if (lx == 0 && ly == 0) {
			return null;
		}

		// u is the position of the foot along the line: 0 at the first point, 1 at the second. It
		// is not clamped, so the foot can lie outside the segment.
		float u = (((p[0] - x1) * lx) + ((p[1] - y1) * ly)) / (lx * lx + ly * ly);

		float[] np = new float[]{x1 + u * lx, y1 + u * ly};

		// Offset from the point to its projection on the line
		return new float[]{np[0] - p[0], np[1] - p[1]};
	}

	/**
	 * b must be non-zero, since the result is divided by its length.
	 */
	public static float scalarProjection(float[] a, float[] b) {
		float b2Length = (float) Math.sqrt(b[0] * b[0] + b[1] * b[1]);
		return GeometryUtils.dot(a, b) / b2Length;
	}
}
