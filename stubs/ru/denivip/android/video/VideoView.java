/*
 * Stand-in for the video library's VideoView, which can't be had here: it hands on to
 * android.widget.VideoView, with only what VerticalScrollView uses.
 */
package ru.denivip.android.video;

import android.content.Context;

public class VideoView extends android.widget.VideoView {

	public VideoView(Context context) {
		super(context);
	}
}
