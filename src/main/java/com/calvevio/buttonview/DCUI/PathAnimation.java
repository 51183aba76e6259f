package com.calvevio.buttonview.DCUI;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view along a path, given relative to where the view stands, over the animation's
 * duration.
 */
public class PathAnimation extends Animation {

	private final PathMeasure mMeasure;
	private final float[] mPosition = new float[2];

	public PathAnimation(Path path) {
		mMeasure = new PathMeasure(path, false);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		mMeasure.getPosTan(mMeasure.getLength() * interpolatedTime, mPosition, null);
		t.getMatrix().setTranslate(mPosition[0], mPosition[1]);
	}
}
