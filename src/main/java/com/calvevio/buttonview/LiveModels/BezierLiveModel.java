package com.calvevio.buttonview.LiveModels;

import java.util.ArrayList;
import java.util.List;

/**
 * One cubic Bezier segment of an animation path: an anchor, its right handle, the next anchor's
 * left handle and the next anchor, each x,y.
 */
public class BezierLiveModel {

	private static final int LENGTH_STEPS = 100;

	public List<float[]> _points;
	private float _length;

	public BezierLiveModel(List<float[]> points) {
		_points = new ArrayList<float[]>(points);
		float[] previous = getPointAtTime(0);
		for (int i = 1; i <= LENGTH_STEPS; i++) {
			float[] next = getPointAtTime(i / (float) LENGTH_STEPS);
			_length += (float) Math.hypot(next[0] - previous[0], next[1] - previous[1]);
			previous = next;
		}
	}

	/**
	 * The arc length of the curve.
	 */
	public float get_length() {
		return _length;
	}

	/**
	 * The point of the curve at t, from 0 (the first anchor) to 1 (the second).
	 */
	public float[] getPointAtTime(float t) {
		float u = 1 - t;
		float a = u * u * u;
		float b = 3 * u * u * t;
		float c = 3 * u * t * t;
		float d = t * t * t;
		float[] p0 = _points.get(0);
		float[] p1 = _points.get(1);
		float[] p2 = _points.get(2);
		float[] p3 = _points.get(3);
		return new float[] { a * p0[0] + b * p1[0] + c * p2[0] + d * p3[0],
				a * p0[1] + b * p1[1] + c * p2[1] + d * p3[1] };
	}
}
