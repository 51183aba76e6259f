package com.calvevio.buttonview;

import android.view.View;
import android.view.animation.Animation;

/**
 * Ends the first half of a flip: once the turning view is edge-on, SwapViews shows the other one.
 */
public class DisplayNextView implements Animation.AnimationListener {

	private final boolean mFirstImage;
	private final View mImage1;
	private final View mImage2;

	public DisplayNextView(boolean firstImage, View image1, View image2) {
		mFirstImage = firstImage;
		mImage1 = image1;
		mImage2 = image2;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		(mFirstImage ? mImage1 : mImage2).post(new SwapViews(mImage1, mImage2));
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
