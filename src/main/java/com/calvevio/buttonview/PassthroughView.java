package com.calvevio.buttonview;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * The view of a Group overlay: the children of the group move into it, and the touches that none
 * of them takes pass on to the views behind.
 */
public class PassthroughView extends AbsoluteLayout {

	public PassthroughView(Context context) {
		super(context);
	}
}
