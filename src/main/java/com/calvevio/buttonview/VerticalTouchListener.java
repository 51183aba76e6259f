package com.calvevio.buttonview;

import android.view.MotionEvent;

/**
 * Sees every touch of an article, and of its slideshows, before they handle it.
 */
public interface VerticalTouchListener {
	boolean onTouchEvent(MotionEvent event);
}
