package com.calvevio.buttonview;

/**
 * Frees the articles beside the one shown.
 */
public interface PageAdapterCleanMemoryListener {
	void cleanPage(int page);
}
