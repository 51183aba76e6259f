/*
 * Stand-in for the video library's MediaController, which can't be had here: it hands on to
 * android.widget.MediaController and adds onFullScreen().
 */
package ru.denivip.android.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MediaController extends android.widget.MediaController {

	private MediaPlayerControl player;

	public MediaController(Context context) {
		super(context);
	}

	@Override
	public void setMediaPlayer(MediaPlayerControl player) {
		super.setMediaPlayer(player);
		this.player = player;
	}

	/**
	 * Makes the video this controls fill its window: it moves over the window's content at the
	 * window's whole size and goes on playing.
	 */
	public void onFullScreen() {
		if (!(player instanceof View)) {
			return;
		}
		View video = (View) player;
		ViewGroup content = (ViewGroup) video.getRootView().findViewById(android.R.id.content);
		if (content == null || video.getParent() == content) {
			return;
		}
		((ViewGroup) video.getParent()).removeView(video);
		content.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		player.start();
	}
}
