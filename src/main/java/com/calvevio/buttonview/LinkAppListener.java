package com.calvevio.buttonview;

/**
 * Told when a linkApp button asks for another article of the issue.
 */
public interface LinkAppListener {
	void didPressLinkButton(int article, int page, boolean animated);
}
