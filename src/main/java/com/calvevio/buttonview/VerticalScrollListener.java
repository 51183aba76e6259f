package com.calvevio.buttonview;

/**
 * Told of each scroll of an article that VerticalScrollView forwards.
 */
public interface VerticalScrollListener {
	void onScrollChanged(VerticalScrollView scrollView, int x, int y, int oldx, int oldy);
}
