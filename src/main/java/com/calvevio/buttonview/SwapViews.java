package com.calvevio.buttonview;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class SwapViews implements Runnable {

	private View mImage1;
	private View mImage2;
	
	public SwapViews(View image1, View image2) {
		mImage1 = image1;
		mImage2 = image2;
	}
	
    /**
     * Runs at the midpoint of a flip. It swaps which view is visible, then rotates the shown view
     * back from 90 to 0 degrees about its centre.
     */
    public void run() {   
        // In the middle of the rotation
        // switch images
        // Now objects will correspond to the original objects
        // that were passed (mImage1, mImage2).
        // Form a new animation that will reverse this one
        // from the current position to 0 degrees.
       	
        final float centerX = mImage1.getWidth() / 2.0f;
        // The centre comes from mImage1's size and is used for whichever view animates.
        final float centerY = mImage1.getHeight() / 2.0f;
        FlipAnimation rotation;
   	
        // If it was made visible on the end of the previous
        // animation then hide it (and show the original).
       if (mImage1.getAlpha() == 1) {
           mImage1.setAlpha(0);
           mImage2.setAlpha(1);
           mImage2.bringToFront();
               
           rotation = 
                new FlipAnimation(90, 0, centerX, centerY, 360.0f, 0);
    	}
    	else {
    		mImage2.setAlpha(0);
            mImage1.setAlpha(1);
            mImage1.bringToFront();
             
            rotation = 
                new FlipAnimation(90, 0, centerX, centerY, 360.0f, 0);
    	}
    	
        rotation.setDuration(400);
        // fillAfter keeps the view at 0 degrees after the 400 ms animation ends.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());
     
        // The view that is visible after the swap is the one that animates.
        if (mImage1.getAlpha() == 0) {
              mImage2.startAnimation(rotation);
        }
        else {
              mImage1.startAnimation(rotation);
        }
    	
    }

}
