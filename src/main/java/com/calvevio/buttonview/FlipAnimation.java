/*
 * Builds each frame's matrix with a Camera. The camera moves the view back by the current depth
 * and turns it about Y, and the matrix is then shifted so the turn pivots on (centerX, centerY).
 */
package com.calvevio.buttonview;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY), from fromDegrees to toDegrees,
 * while its depth goes from depthStart to depthEnd.
 */
public class FlipAnimation extends Animation {

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthStart;
	private final float mDepthEnd;
	private Camera mCamera;

	public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthStart, float depthEnd) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthStart = depthStart;
		mDepthEnd = depthEnd;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Made here because initialize runs before any applyTransformation call, and that method
		// uses the camera.
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Both values are linear in interpolatedTime: a turn from 0 to 90 degrees gives 45 at 0.5.
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		float depth = mDepthStart + (mDepthEnd - mDepthStart) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		// save and restore stop each frame's moves from adding up on the camera, which is reused
		// for every frame.
		mCamera.save();
		mCamera.translate(0.0f, 0.0f, depth);
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Moves the pivot to the origin before the turn and back after it.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
