package com.calvevio.buttonview;

/**
 * Told when an article has no image load left in flight.
 */
public interface VerticalEndsLoadImages {
	void endLoadImages();
}
