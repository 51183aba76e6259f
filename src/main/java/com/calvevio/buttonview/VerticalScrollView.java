/*
 * A vertical ScrollView that turns an article's overlay list into a scaled view tree, then keeps
 * it in step with scrolling. updateSkeleton builds one view per overlay inside theScrollView, then
 * moves each child into its group or slideshow parent. onScrollChanged updates page, drives
 * scroll-linked animations and schedules refreshContents. That refresh loads visible images on a
 * thread pool, starts or stops videos and enables buttons. buttonPressed dispatches button
 * actions. Views are found by overlay id plus fixed offsets (99999, 555555, 666, 1000000) shared
 * with the bitmap, video and audio caches. set_theArticle and magPath must be set before
 * updateSkeleton, and updateSkeleton must run before any scrolling.
 */
package com.calvevio.buttonview;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.calvevio.buttonview.DCUI.DCSequenceView;
import com.calvevio.buttonview.DCUI.DCTilingView;
import com.calvevio.buttonview.DCUI.PathAnimation;
import com.calvevio.buttonview.LayoutModels.Animation;
import com.calvevio.buttonview.LayoutModels.Article;
import com.calvevio.buttonview.LayoutModels.Audio;
import com.calvevio.buttonview.LayoutModels.Button;
import com.calvevio.buttonview.LayoutModels.ButtonAction;
import com.calvevio.buttonview.LayoutModels.Image;
import com.calvevio.buttonview.LayoutModels.InWeb;
import com.calvevio.buttonview.LayoutModels.Overlay;
import com.calvevio.buttonview.LayoutModels.Sequence;
import com.calvevio.buttonview.LayoutModels.Slideshow;
import com.calvevio.buttonview.LayoutModels.StatsMasterSingleton;
import com.calvevio.buttonview.LayoutModels.Video;
import com.calvevio.buttonview.LayoutModels.Zoom;
import com.calvevio.buttonview.LiveModels.BezierHelper;
import com.calvevio.buttonview.LiveModels.BezierLiveModel;
import com.calvevio.buttonview.Utils.Utilidades;
import com.calvevio.buttonview.Utils.WebViewNavigator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.denivip.android.video.MediaController;
import ru.denivip.android.video.VideoView;

/**
 * JavaScript is switched on for every InWeb web view built in updateSkeleton, so the lint warning
 * for that setting is suppressed on the class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class VerticalScrollView extends ScrollView {
	/**
	 * Created on the thread that builds the view, so every delayed runnable posted through it
	 * (refresh, slideshow follow-ups, full-screen calls) runs back on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Each listener stays null until its setter is called; the main touch path, link, clean-page
	 * and image-count callbacks check for null before calling.
	 */
	private VerticalScrollListener scrollViewListener = null;
	private VerticalTouchListener touchListener = null;
	private LinkAppListener linkAppListener = null;
	private PageAdapterCleanMemoryListener pageAdapterCleanMemoryListener = null;
	private VerticalEndsLoadImages verticalEndsLoadImages = null;
	private BezierHelper bezierHelper = null;

	/**
	 * Article position within the issue; -1 until set from outside. animateWithAnimation compares
	 * it with the index stored in shared preferences, and the stats calls use it to pick the
	 * article record.
	 */
	public int index = -1;
	/**
	 * Scroll Y captured on ACTION_DOWN (by this view, the slideshows and image touch listeners)
	 * and compared with the scroll Y at ACTION_UP to decide whether paging moves on.
	 */
	int motionY = 0;
	int maxScroll = 0;
	public Article _theArticle;
	private Context _context;
	public Point _screenSize;
	/**
	 * Index of the page at the top of the screen, recomputed in onScrollChanged as scrollY divided
	 * by screen height; read by refreshContents2's first nudge and by animateWithAnimation.
	 */
	public int page;
	public boolean isThereMiniature = false;
	/**
	 * Last scroll offsets of whichever slideshow was touched, shared by all slideshows on the
	 * page; the paging logic compares them with the new offset to get the swipe direction, and the
	 * delayed checks compare them to see whether the slideshow stopped.
	 */
	int slideShowX = 0;
	int slideShowY = 0;
	Boolean scrolling = false;
	public AbsoluteLayout main;
	/**
	 * Content layout scaled by scale in updateSkeleton; it holds every overlay view and is the
	 * single child of main.
	 */
	private AbsoluteLayout theScrollView;
	public String magPath;
	public String _issueId;
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Keyed by absolute image path. Wrapped as a synchronized map because download_Image reads and
	 * writes it from pool threads. Entries may hold null after a failed decode. cleanScrollView
	 * empties it.
	 */
	private Map<String, Bitmap> sBitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * VideoView per Video overlay id, filled in updateSkeleton and looked up by playVideo,
	 * playVideoLoop and the video button actions.
	 */
	private HashMap<Integer, VideoView> videosCache = new HashMap<Integer, VideoView>();
	/**
	 * Whether each video overlay starts in full screen, keyed by overlay id; playVideo and
	 * playVideoLoop treat a missing entry as false.
	 */
	private HashMap<Integer, Boolean> videoFullOno = new HashMap<Integer, Boolean>();
	/**
	 * One MediaPlayer per Audio overlay id. Each player's audio session id is set to the overlay
	 * id, and PlayAudio uses that to find the matching overlay and its file.
	 */
	private HashMap<Integer, MediaPlayer> audioCache = new HashMap<Integer, MediaPlayer>();
	ImageView miniature;
	private View image1, image2;
	private Bitmap bitmap;
	public DownloadImagesTask downloadImage;
	float scale;
	MediaPlayer mediaPlayer;
	StatsMasterSingleton estadisticas;
	/**
	 * Holds pairs pushed as view first, then its starting frame; resetAnimations pops the frame
	 * first, then the view, so the push order must not change.
	 */
	private Stack<Object> animations2reset = new Stack<Object>();
	public List<String> miniaturesPaths = new ArrayList<String>();
	/**
	 * Image-loading pool: 3 core threads, 5 maximum, 2-second keep-alive. Because the
	 * LinkedBlockingQueue is unbounded, ThreadPoolExecutor never creates threads beyond the core
	 * 3.
	 */
	ExecutorService pool = new ThreadPoolExecutor(3, 5, 2,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Number of image loads in progress: raised in doInBackground, lowered in onPostExecute; when
	 * it falls to zero or below, verticalEndsLoadImages is told all loads ended.
	 */
	private AtomicInteger countQueue = new AtomicInteger();
	/**
	 * When true, download_Image decodes at half width and height (inSampleSize 2).
	 */
	private Boolean warning = false;
	/**
	 * Makes refreshContents2 perform its one-pixel page nudge only once per article;
	 * cleanScrollView resets it.
	 */
	private Boolean _animationScrolled = false;
    /**
     * Cubic curves for each vertical Animation overlay, keyed by overlay id and built in
     * updateSkeleton; moveVerticalAnimations picks the curve for the current scroll fraction from
     * this map.
     */
    private HashMap<Integer, List<BezierLiveModel>> _bezierModels = new HashMap<Integer, List<BezierLiveModel>>();

	/**
	 * Only this constructor stores _context, which updateSkeleton, the InWeb loader and the button
	 * actions use to create views and read assets.
	 */
	public VerticalScrollView(Context context) {
		super(context);
		_context = context;
		setBackgroundColor(Color.BLACK);
	}

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(VerticalScrollListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public void setTouchListener(VerticalTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public void setLinkAppListener(LinkAppListener linkAppListener) {
		this.linkAppListener = linkAppListener;
	}

	public void setPageAdapterCleanMemoryListener(
			PageAdapterCleanMemoryListener pageAdapterCleanMemoryListener) {
		this.pageAdapterCleanMemoryListener = pageAdapterCleanMemoryListener;
	}

	public void setVerticalEndsLoadImages(
			VerticalEndsLoadImages verticalEndsLoadImages) {
		this.verticalEndsLoadImages = verticalEndsLoadImages;
	}

	public void setBezierHelper(BezierHelper bezierHelper) {
		this.bezierHelper = bezierHelper;
	}

	/**
	 * Runs only when scrollViewListener is set. Jumps of 768 px or more are ignored entirely, so
	 * page and the animations are not updated for them. For a normal step, page is scrollY over
	 * screen height: t = 2500 with a 1024 px screen gives page 2. Each accepted step then moves
	 * scroll-linked animations and posts its own delayed refresh.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			if (Math.abs(t - oldt) < 768) {
				scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
				page = t / _screenSize.y;
				moveVerticalAnimations();
				refreshContents(true);
			}
		}
	}

	/**
	 * Forwards the target article, page and animation flag to linkAppListener; with no listener
	 * the link does nothing.
	 */
	protected void didPressLinkButton(int article, int page, boolean animated) {
		if (linkAppListener != null) {
			linkAppListener.didPressLinkButton(article, page, animated);
		}
	}

	protected void cleanPage(int page) {
		if (pageAdapterCleanMemoryListener != null) {
			pageAdapterCleanMemoryListener.cleanPage(page);
		}
	}

	/**
	 * Copied from the article in set_theArticle; when true, onTouchEvent snaps the scroll to whole
	 * pages on release.
	 */
	private boolean _isPagingEnabled;

	/**
	 * The touch listener sees every event first, then the ScrollView scrolls normally. Returning
	 * true always consumes the gesture, so parents never receive it from here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (touchListener != null) {
			touchListener.onTouchEvent(ev);
		}
		super.onTouchEvent(ev);
		if (_isPagingEnabled) {
			// CHECK FOR ACTION DOWN
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// GET CURRENT Y
				motionY = this.getScrollY();
			}
			// On release, layoutSize is one page height. In portrait layouts it becomes
			// layoutResolutionHeight times scale, because the mask term cancels the screen height.
			// A downward drag longer than 20% of a page moves to the next page. Any other release
			// returns to the start of the page under the top edge. Example with 1024 px pages:
			// from 1024 to 1300 moves 276 (more than 204.8), so the target is 2048. From 1024 back
			// to 900 gives page 0 and scrolls to 0.
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				// GET THE PAGE NUMBER FOR THE SCROLL
				int scrollY = this.getScrollY();
				int pag = scrollY / _screenSize.y;
				float layoutSize = _screenSize.y;
				if (Utilidades.layoutResolutionWidth < Utilidades.layoutResolutionHeight) {
					float maskSize = _screenSize.y
							- (Utilidades.layoutResolutionHeight * scale);
					layoutSize = _screenSize.y - maskSize;
				}
				// HOW MANY PAGES DID WE SCROLL?
				if ((scrollY - motionY) > layoutSize * 0.20) {
					this.setSmoothScrollingEnabled(true);
					this.smoothScrollTo(0, (int) (pag * layoutSize + layoutSize));

				} else {
					// RETURN TO SCROLL POSITION
					this.setSmoothScrollingEnabled(true);
					this.smoothScrollTo(0, (int) (pag * layoutSize));
				}
			}
		}

		return true;
	}

	private void freeImagesMemory(float startScrollY) {

		int overlaysSize = _theArticle.get_overlays().size();

		for(int i = 0; i < overlaysSize; i++){

			Overlay overlay = _theArticle.get_overlays().get(i);

			if (overlay.get_visible()) {

				float viewRealTop = startScrollY;

				float viewRealBottom = startScrollY + _screenSize.y;

				float overlayPos = (overlay.get_landscapeBounds()[1] * scale);


				if (((overlayPos < viewRealTop) || (overlayPos > viewRealBottom)) && (overlay.getClass().getSimpleName().equals("Image"))) {
					try {
						int lastSeparator = _theArticle.get_path().lastIndexOf(File.separator);
						String path;
						if (lastSeparator>-1) {
							path = _theArticle.get_path().substring(0, lastSeparator);
						} else {
							path = _theArticle.get_path();
						}
						String theUrl = path+ "/" + ((Image) overlay).get_url() ;
						sBitmapCache.remove(theUrl);
						overlay.set_visible(false);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	public Article get_theArticle() {
		return _theArticle;
	}

	/**
	 * The article must be non-null; its paging flag is copied here, so call this before touches
	 * and before updateSkeleton reads _theArticle.
	 */
	public void set_theArticle(Article _theArticle) {
		this._theArticle = _theArticle;
		_isPagingEnabled = this._theArticle.get_pagingEnabled();
	}

	/**
	 * Builds the whole view tree once, so the article, magPath and _context must already be set. A
	 * ScrollView accepts only one direct child, so a second call fails when main is added at the
	 * end. The first pass creates views, the second re-parents grouped ones.
	 */
	public void updateSkeleton(Point screenSize) {

		main = new AbsoluteLayout(_context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		main.setLayoutParams(params);
		main.setBackgroundColor(Color.BLACK);

		estadisticas = StatsMasterSingleton.getInstance();

		_screenSize = screenSize;

		theScrollView = new AbsoluteLayout(_context);

		theScrollView.setClipChildren(false);
		theScrollView.setPivotY(0);
		// Landscape layouts are fitted to the screen height, other layouts to the screen width;
		// for example a 768-high layout on a 1536-high screen gives scale 2.
		if (Utilidades.layoutResolutionWidth > Utilidades.layoutResolutionHeight) {
			scale = screenSize.y / Utilidades.layoutResolutionHeight;
		} else {
			scale = screenSize.x / Utilidades.layoutResolutionWidth;
		}


		theScrollView.setScaleX(scale);
		theScrollView.setScaleY(scale);

		theScrollView.setBackgroundColor(Color.WHITE);

		// When enlarging, the content is sized to its scaled size and centred with left padding of
		// half the spare width: screen 2048 wide, article 768 wide, scale 2 gives ceil(1024 - 768)
		// = 256.
		if (scale > 1) {
			this.setPadding(
					(int) Math.ceil(_screenSize.x / 2
							- (_theArticle.get_size()[0] * scale) / 2.0f), 0, 0, 0);
			theScrollView.setLayoutParams(new AbsoluteLayout.LayoutParams(
					(int) (_theArticle.get_size()[0] * scale),
					(int) Math.ceil(_theArticle.get_size()[1] * scale), 0, 0));
		} else {
			theScrollView.setPivotX(screenSize.x / 2.0f);
			this.setPadding(
					(int) Math.ceil(_screenSize.x / 2
							- (_theArticle.get_size()[0]) / 2.0f),
					0,
					0,
					-(int) Math.ceil(_theArticle.get_size()[1]
							- (_theArticle.get_size()[1] * scale)));

			theScrollView.setLayoutParams(new AbsoluteLayout.LayoutParams(
					(int) Math.ceil(_theArticle.get_size()[0]),
					(int) Math.ceil(_theArticle.get_size()[1]), 0, 0));

		}
		theScrollView.setY(0);

		// First pass: every overlay starts not visible, so refreshContents2 will load its image or
		// start its video the first time it comes on screen.
		for (int i = 0; i < _theArticle.get_overlays().size(); i++) {

			Overlay overlay = _theArticle.get_overlays().get(i);

			if (overlay != null) {
				overlay.set_visible(false);

				// A video sits in a FrameLayout whose id is the overlay id plus 555555, and
				// playVideo raises that frame by this id. Sizes are scaled, except that a
				// dimension larger than the screen is clamped to the screen: width 400 at scale
				// 0.5 becomes 200, and width 3000 on a 2048-wide screen becomes 2048. Negative
				// origins become 0.
				if (overlay.getClass().getSimpleName().equals("Video")) {

					int width = (int) overlay.get_landscapeBounds()[2];
					int height = (int) overlay.get_landscapeBounds()[3];
					int x = (int) overlay.get_landscapeBounds()[0];
					int y = (int) overlay.get_landscapeBounds()[1];

					if (width > _screenSize.x) {
						width = _screenSize.x;
					} else {
						width = (int) (width * scale);
					}

					if (height > _screenSize.y) {
						height = _screenSize.y;
					} else {
						height = (int) (height * scale);
					}

					if (x < 0) {
						x = 0;
					}

					if (y < 0) {
						y = 0;
					}

					// When shrinking, the origin moves right and down by the scaled size divided
					// by 5.11, e.g. a 200 px wide video moves 39 px right.
					if (scale < 1) {
						x = (int) (x + (width / 5.11f));
						y = (int) (y + (height / 5.11f));
					}

					AbsoluteLayout.LayoutParams videoAbs = new AbsoluteLayout.LayoutParams(
							width, height, x, y);

					String path;

					int lastSeparator = _theArticle.get_path().lastIndexOf(File.separator);

					if (lastSeparator > -1) {
						path = _theArticle.get_path().substring(0, lastSeparator);
					} else {
						path = _theArticle.get_path();
					}

					// The one-argument URLDecoder.decode turns %-escapes back into characters and
					// '+' into spaces, so the stored tag is a plain file path for setVideoPath.
					String theUrlDecoded = URLDecoder.decode(path + "/"
							+ ((Video) overlay).get_videoURL());
					Boolean fullScreen = ((Video) overlay).get_startFull();
					videoFullOno.put(overlay.get_overlayID(), fullScreen);

					FrameLayout frame = new FrameLayout(_context);
					frame.setId(overlay.get_overlayID() + 555555);
					frame.setLayoutParams(videoAbs);
					frame.setBackgroundColor(Color.TRANSPARENT);
					frame.setForegroundGravity(Gravity.FILL);

					VideoView mVideo = new VideoView(_context);
					mVideo.setId(overlay.get_overlayID());
					mVideo.setTag(theUrlDecoded);
					if (scale > 1) {
						frame.setPivotX(0);
						frame.setPivotY(0);
					}
					// The frame is scaled by 1/scale inside a parent scaled by scale, so the video
					// draws at its own pixel size. When enlarging, the top-left pivot keeps the
					// frame's origin in place.
					frame.setScaleX(1 / scale);
					frame.setScaleY(1 / scale);
					mVideo.setBackgroundColor(Color.TRANSPARENT);

					videosCache.put(overlay.get_overlayID(), mVideo);
					frame.addView(mVideo);

					theScrollView.addView(frame);

				} else if (overlay.getClass().getSimpleName().equals("Audio")) {

					// Audio has no view; its player is created here with the overlay id as session
					// id, which PlayAudio later matches against overlay ids.
					MediaPlayer audio = new MediaPlayer();
					audio.setAudioSessionId(overlay.get_overlayID());

					audioCache.put(overlay.get_overlayID(), audio);

				} else if (overlay.getClass().getSimpleName().equals("Image")) {

					// Image views use unscaled bounds because theScrollView itself is scaled. The
					// tag holds the image path resolved against the article folder (the part of
					// get_path before the last separator, or the whole path without one);
					// DownloadImagesTask reads it later.
					AbsoluteLayout.LayoutParams imageAbs = new AbsoluteLayout.LayoutParams(
							(int) overlay.get_landscapeBounds()[2],
							(int) overlay.get_landscapeBounds()[3],
							(int) overlay.get_landscapeBounds()[0],
							(int) overlay.get_landscapeBounds()[1]);
					String path;

					int lastSeparator = _theArticle.get_path().lastIndexOf(File.separator);

					if (lastSeparator>-1) {
						path = _theArticle.get_path().substring(0, lastSeparator);
					} else {
						path = _theArticle.get_path();
					}
					String theUrl = path+ "/"+ ((Image) overlay).get_url();

					ImageView image = new ImageView(_context);
					image.setTag(theUrl);
					image.setId(overlay.get_overlayID());
					// A fully transparent image is made invisible with a tiny non-zero alpha, so
					// refreshContents2's check for alpha exactly 0 up the hierarchy does not stop
					// its bitmap from loading.
					if (overlay.get_alpha() == 0) {
						image.setVisibility(View.INVISIBLE);
						image.setAlpha(0.000001f);
					} else {
						image.setAlpha(overlay.get_alpha());
					}
					image.setLayoutParams(imageAbs);

					// A negative overlay id marks a video cover: -N becomes 1000000 + N, the id
					// playVideo hides and stopVideo shows for video N. For example, overlay -7
					// gets id 1000007, tied to video 7.
					if (overlay.get_overlayID() < 0) {

						image.setId((-1 * overlay.get_overlayID()) + 1000000);

					}

					theScrollView.addView(image);
				} else if (overlay.getClass().getSimpleName().equals("Group")) {

					//Crea una rectangulo para trasladarlo de padre
					PassthroughView theRectangle = new PassthroughView(getContext());
					AbsoluteLayout.LayoutParams frame = new AbsoluteLayout.LayoutParams(
							(int) overlay.get_landscapeBounds()[2],
							(int) overlay.get_landscapeBounds()[3],
							(int) overlay.get_landscapeBounds()[0],
							(int) overlay.get_landscapeBounds()[1]);

					theRectangle.setLayoutParams(frame);
					theRectangle.setId(overlay.get_overlayID());
					theRectangle.setBackgroundColor(Color.TRANSPARENT);

					theScrollView.addView(theRectangle);

				}else if (overlay.getClass().getSimpleName().equals(
				"InMap")) {
				// INMAP ESTATICO NO SE APLICA
			} else  if (overlay.getClass().getSimpleName().equals("InWeb")) {


				WebView myWebView = new WebView(_context);
				myWebView.setWebViewClient(new MyWebViewClient());
				myWebView.setId(overlay.get_overlayID() + 555444);

				AbsoluteLayout.LayoutParams webFrameLayout = new AbsoluteLayout.LayoutParams(
						(int) overlay.get_landscapeBounds()[2],
						(int) overlay.get_landscapeBounds()[3],
						(int) overlay.get_landscapeBounds()[0],
						(int) overlay.get_landscapeBounds()[1]);

				FrameLayout frame = new FrameLayout(_context);

				frame.setLayoutParams(webFrameLayout);
				frame.setBackgroundColor(Color.TRANSPARENT);
				frame.setForegroundGravity(Gravity.FILL);

				String inputUrl = ((InWeb)overlay).get_url();

				if (inputUrl.contains("http://") || inputUrl.contains("https://")) {

					myWebView.loadUrl(inputUrl);

				} else {

					String auxUrl = magPath+"/web/";
					inputUrl = auxUrl+inputUrl;

					String baseUrl = "file://" + magPath + "/web/";
					FileInputStream fis;
					try {
						fis = new FileInputStream(inputUrl);
						Scanner scanner = new Scanner(fis, "UTF-8");
						// The \A delimiter matches only at the start of input, so next() returns
						// the whole file as one string.
						String inputStreamString = scanner.useDelimiter("\\A").next();
						scanner.close();

						myWebView.loadDataWithBaseURL(baseUrl, inputStreamString,
								"text/html", "UTF-8", "");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

				myWebView.setVerticalScrollBarEnabled(true);
				myWebView.setHorizontalScrollBarEnabled(true);
				WebSettings settings = myWebView.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setUseWideViewPort(true);
				settings.setLoadWithOverviewMode(true);

				// Touching the web view stops this ScrollView from intercepting the gesture, so
				// the page scrolls inside the web view; returning false lets the web view handle
				// the event itself.
				myWebView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						VerticalScrollView.this.requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});

				frame.addView(myWebView);
				theScrollView.addView(frame);


				} else if (overlay.getClass().getSimpleName().equals("Sequence")) {

					// Every frame name of a sequence is resolved against the article folder before
					// the paths and playback flags are handed to DCSequenceView.
					List<String> newTargets = new ArrayList<String>();

					int targetsSize = ((Sequence) overlay)._targets.size();

					for (int j = 0; j < targetsSize; j++) {

						String target = ((Sequence) overlay)._targets.get(j);


						String path;

						int lastSeparator = _theArticle.get_path().lastIndexOf(File.separator);

						if (lastSeparator > -1) {
							path = _theArticle.get_path().substring(0, lastSeparator);
						} else {
							path = _theArticle.get_path();
						}

						String theUrl = path + "/" + target;

						newTargets.add(theUrl);

					}


					DCSequenceView sequenceView = new DCSequenceView(_context,
							overlay.get_landscapeBounds(), newTargets,
							((Sequence) overlay).get_autoPlay(),
							((Sequence) overlay).get_loop(),
							((Sequence) overlay).get_playReverse(),
							((Sequence) overlay).get_swipeToChange(),
							((Sequence) overlay).get_tapToPlay(),
							((Sequence) overlay).get_time()

							);

					sequenceView.setId(overlay.get_overlayID());
					sequenceView.setLayoutParams(new AbsoluteLayout.LayoutParams(
							(int) overlay.get_landscapeBounds()[2],
							(int) overlay.get_landscapeBounds()[3],
							(int) overlay.get_landscapeBounds()[0],
							(int) overlay.get_landscapeBounds()[1]));

					theScrollView.addView(sequenceView);
				} else if (overlay.getClass().getSimpleName().equals("Zoom")) {
					// The tiling view gets the name "image" plus the overlay id, the original
					// image size, extension, levels and article folder. Its layout height is
					// divided by scale: 600 at scale 2 becomes 300.
					int lastSeparator = _theArticle.get_path().lastIndexOf(File.separator);
					String path;

					if (lastSeparator>-1) {
						path = _theArticle.get_path().substring(0, lastSeparator);
					} else {
						path = _theArticle.get_path();
					}

					float[] imageSize = new float[2];

					imageSize[0] = ((Zoom) overlay).get_origImageSize()[0];
					imageSize[1] = ((Zoom) overlay).get_origImageSize()[1];

					DCTilingView tilingView = new DCTilingView(_context,
							overlay.get_landscapeBounds(),
							"image" + overlay.get_overlayID(),
							imageSize,
							((Zoom) overlay).get_imageExtension(),
							((Zoom) overlay).get_levelsOfDetail(),
							path);

					tilingView.setId(overlay.get_overlayID());

					AbsoluteLayout.LayoutParams zoomFrameLayout = new AbsoluteLayout.LayoutParams(
							(int) overlay.get_landscapeBounds()[2],
							(int) (overlay.get_landscapeBounds()[3] / scale),
							(int) overlay.get_landscapeBounds()[0],
							(int) overlay.get_landscapeBounds()[1]);
					tilingView.setLayoutParams(zoomFrameLayout);

					theScrollView.addView(tilingView);
				}

				else if (overlay.getClass().getSimpleName().equals("Button")) {

					// Buttons copy targets, action and parameter from their overlay. Target views
					// are looked up by their id and then by id + 99999, so only targets built
					// earlier in the overlay list get an initial state here.
					DCButton button = new DCButton(getContext());

					AbsoluteLayout.LayoutParams frame = new AbsoluteLayout.LayoutParams(
							(int) overlay.get_landscapeBounds()[2],
							(int) overlay.get_landscapeBounds()[3],
							(int) overlay.get_landscapeBounds()[0],
							(int) overlay.get_landscapeBounds()[1]);

					button.setLayoutParams(frame);
					button._targets = ((Button) overlay)._targets;
					button.set_action(((Button) overlay).get_action());
					button.set_parameter(((Button) overlay).get_parameter());
					button.setId(overlay.get_overlayID());
					// Radio buttons start with the first target at the button's parameter alpha
					// and every other target hidden.
					if (button.get_action() == ButtonAction.ButtonActionRadio) {

						int targetsSize = button._targets.size();
						for (int j = 0; j < targetsSize; j++) {
							int element = Integer.parseInt(button._targets.get(j));
							View radioView = theScrollView.findViewById(element);
							if (radioView == null) {
								radioView = theScrollView.findViewById(99999 + element);
							}

							if (j == 0 && radioView != null) {
								float parameter = ((Button) overlay)
								.get_parameter();
								radioView.setAlpha(parameter);
							} else if (radioView != null) {
								radioView.setAlpha(0);
							}

						}

					} else if (button.get_action() == ButtonAction.ButtonActionRadioOn) {

						int targetsSize = button._targets.size();
						for (int j = 0; j < targetsSize; j++) {
							int element = Integer.parseInt(button._targets.get(j));
							View radioView = theScrollView.findViewById(element);
							if (radioView == null) {
								radioView = theScrollView.findViewById(99999 + element);
							}

							if (j == 0 && radioView != null) {
								float parameter = ((Button) overlay)
								.get_parameter();
								radioView.setAlpha(parameter);
							} else if (radioView != null) {
								radioView.setAlpha(0);
							}
						}

					} else if (button.get_action() == ButtonAction.ButtonActionFlip) {
						final int element = Integer.parseInt(button._targets.get(1));
						// The second target may come later in the overlay list, so it is hidden
						// once the whole skeleton is built.
						post(new Runnable() {
							public void run() {
								View backView = theScrollView.findViewById(element);
								if (backView == null) {
									backView = theScrollView.findViewById(99999 + element);
								}
								backView.setAlpha(0);
							}
						});
					} else if (button.get_action() == ButtonAction.ButtonActionToggle) {

						// Toggle targets all start at the parameter alpha; a target that cannot be
						// found is skipped by the empty catch.
						int targetsSize = button._targets.size();
						for (int j = 0; j < targetsSize; j++) {
							int element = Integer.parseInt(button._targets.get(j));
							try {
								View backView = theScrollView.findViewById(element);
								if (backView == null) {
									backView = theScrollView.findViewById(99999 + element);
								}
								backView.setAlpha(((Button) overlay)
										.get_parameter());
							} catch (Exception e) {

							}
						}

					}

					// Every click goes through buttonPressed with the button itself as sender.
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							buttonPressed((DCButton) v);
						}
					});
					button.setBackgroundColor(Color.TRANSPARENT);
					theScrollView.addView(button);

					if (button.get_action() == ButtonAction.ButtonActionPlayVideo) {
						View viewButton = theScrollView.findViewById(overlay
								.get_overlayID());
						if (viewButton==null) {
							viewButton = theScrollView.findViewById(overlay
									.get_overlayID()+99999);
						}
						theScrollView.bringChildToFront(viewButton );
						theScrollView.bringChildToFront(button );
					}
				}
				else if (overlay.getClass().getSimpleName().equals("Slideshow")) {

					// Slideshow: an outer layout with id overlay + 500000 holds a
					// HorizontalScrollView (id x + 1111) or a ScrollView (id y + 2222). That
					// scroller wraps subAbsolutLayout, into which the asset views are moved
					// further down.
					AbsoluteLayout mainAbsolutLayout = new AbsoluteLayout(
							_context);
					mainAbsolutLayout.setId(overlay.get_overlayID() + 500000);

					final AbsoluteLayout subAbsolutLayout = new AbsoluteLayout(
							_context);

					final boolean isHorizontal = ((Slideshow) overlay).get_isHorizontal();
					int x = (int) overlay.get_landscapeBounds()[0];
					int y = (int) overlay.get_landscapeBounds()[1];
					int w = (int) overlay.get_landscapeBounds()[2];
					int h = (int) overlay.get_landscapeBounds()[3];

					int slideSize = ((Slideshow) overlay)._overlayAssets.size();

					if (isHorizontal) {

						final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(
								_context);
						horizontalScrollView.setId(x + 1111);
						horizontalScrollView.setHorizontalScrollBarEnabled(false);
						horizontalScrollView
						.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
						mainAbsolutLayout.addView(horizontalScrollView);

						AbsoluteLayout.LayoutParams layoutSlide = new AbsoluteLayout.LayoutParams(
								(int) overlay.get_landscapeBounds()[2],
								(int) overlay.get_landscapeBounds()[3], x, y);

						horizontalScrollView.setLayoutParams(layoutSlide);
						subAbsolutLayout.setLayoutParams(layoutSlide);
						horizontalScrollView.addView(subAbsolutLayout);
						horizontalScrollView.setFillViewport(true);
						horizontalScrollView.setSmoothScrollingEnabled(true);

						final Boolean pagineo = ((Slideshow) overlay)
						.get_pagingEnabled();
						final int widthScroll = (int) overlay.get_landscapeBounds()[2];


						// Horizontal touches go to touchListener and record the main scroll Y on
						// press. With paging, a release snaps to the nearest slide width and
						// returns true, so the scroller's own release handling is skipped. All
						// other events fall to the else branch.
						horizontalScrollView
						.setOnTouchListener(new HorizontalScrollView.OnTouchListener() {

							public boolean onTouch(View v, MotionEvent ev) {
								touchListener.onTouchEvent(ev);
								if (ev.getAction() == MotionEvent.ACTION_DOWN) {
									// GET CURRENT Y
									motionY = VerticalScrollView.this
											.getScrollY();
								}

								// The sign of slideShowX - scrollX gives the direction. Forward
								// swipe, width 500, from 500 to 620: the sign is negative and 620
								// > 100, so it snaps to 1 * 500 + 500 = 1000. Backward from 1000
								// to 900: the sign is positive and 900 is not below 100, so it
								// snaps to 500.
								if (pagineo
										&& ev.getAction() == MotionEvent.ACTION_UP) {

									int scrollX = horizontalScrollView
											.getScrollX();
									int pag = scrollX / widthScroll;

									if (slideShowX - scrollX > 0) {
										if (scrollX < widthScroll * 0.2) {
											horizontalScrollView
											.smoothScrollTo(pag
													* widthScroll
													+ widthScroll, 0);
										} else {
											horizontalScrollView
											.smoothScrollTo(pag
													* widthScroll, 0);
										}

									} else {
										if (scrollX > widthScroll * 0.2) {
											horizontalScrollView
											.smoothScrollTo(pag
													* widthScroll
													+ widthScroll, 0);
										} else {
											horizontalScrollView
											.smoothScrollTo(pag
													* widthScroll, 0);
										}
									}
								} else {

									// Largest scroll X: content width minus viewport width, e.g.
									// 1500 - 500 = 1000.
									final int scrollTotalWidth = (int)(horizontalScrollView
											.getChildAt(0).getWidth() - horizontalScrollView
											.getWidth());

									final View view = v;
									// While the finger is on the slideshow, the parent must not
									// steal the horizontal drag.
									v.getParent()
									.requestDisallowInterceptTouchEvent(
											true);
									if (((Slideshow) overlay).get_isInfinite()!=null && ((Slideshow) overlay).get_isInfinite()) {

										// Wrap around when an end of the slideshow is reached
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (horizontalScrollView.getScrollX() == slideShowX
														&& slideShowX == 0) {
													horizontalScrollView
													.smoothScrollTo(
															scrollTotalWidth,
															0);
												} else if (horizontalScrollView
														.getScrollX() == scrollTotalWidth
														&& slideShowX == scrollTotalWidth) {
													horizontalScrollView
													.smoothScrollTo(
															0, 0);
												}

											}
										}, 100);

									} else {
										// Hand the touch back to the parent once the slideshow stops moving
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (horizontalScrollView.getScrollX() == slideShowX) {
													view.getParent()
													.requestDisallowInterceptTouchEvent(
															false);
												} else if (horizontalScrollView
														.getScrollX() == scrollTotalWidth
														&& slideShowX == scrollTotalWidth) {
													view.getParent()
													.requestDisallowInterceptTouchEvent(
															false);
												}

											}
										}, 100);
									}
									// Stores the offset read by the next event and by the delayed
									// check, then refreshes with isMain false, so only images and
									// buttons are updated, not videos or initial animations.
									slideShowX = horizontalScrollView
											.getScrollX();
									refreshContents(false);

									return false;
								}

								return true;
							}

						});
					} else {

						// Vertical slideshows mirror the horizontal case along Y, with slide
						// height as the paging unit.
						final Boolean pagineo = ((Slideshow) overlay)
						.get_pagingEnabled();
						final ScrollView scroll = new ScrollView(_context);
						scroll.setId(y + 2222);
						scroll.setHorizontalScrollBarEnabled(false);
						scroll.setVerticalScrollBarEnabled(false);
						scroll.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
						mainAbsolutLayout.addView(scroll);

						AbsoluteLayout.LayoutParams layoutSlide = new AbsoluteLayout.LayoutParams(
								(int) overlay.get_landscapeBounds()[2],
								(int) overlay.get_landscapeBounds()[3],
								(int) overlay.get_landscapeBounds()[0],
								(int) overlay.get_landscapeBounds()[1]);

						scroll.setLayoutParams(layoutSlide);
						subAbsolutLayout.setLayoutParams(layoutSlide);
						scroll.addView(subAbsolutLayout);
						scroll.setFillViewport(true);

						final int heightScroll = (int) overlay
						.get_landscapeBounds()[3];
						scroll.setOnTouchListener(new ScrollView.OnTouchListener() {

							public boolean onTouch(View v, MotionEvent ev) {

								touchListener.onTouchEvent(ev);
								if (ev.getAction() == MotionEvent.ACTION_DOWN) {
									// GET CURRENT Y
									motionY = VerticalScrollView.this
											.getScrollY();
								}
								if (pagineo
										&& ev.getAction() == MotionEvent.ACTION_UP) {

									int scrollY = scroll.getScrollY();
									int pag = scrollY / heightScroll;

									if (slideShowY - scrollY > 0) {
										if (scrollY < heightScroll * 0.2) {
											scroll.smoothScrollTo(0, pag
													* heightScroll
													+ heightScroll);
										} else {
											scroll.smoothScrollTo(0, pag
													* heightScroll);
										}

									} else {

										if (scrollY > heightScroll * 0.2) {
											scroll.smoothScrollTo(0, pag
													* heightScroll
													+ heightScroll);
										} else {
											scroll.smoothScrollTo(0, pag
													* heightScroll);
										}
									}

								} else {

									// Marks a drag as running; in paging mode ACTION_UP never
									// reaches this branch.
									if (ev.getAction() == MotionEvent.ACTION_DOWN) {

										scrolling = true;

									} else if (ev.getAction() == MotionEvent.ACTION_UP) {

										scrolling = false;
									}

									final int scrollTotalHeight = (int)(scroll
											.getChildAt(0).getHeight() - scroll
											.getHeight());

									final View view = v;
									v.getParent()
									.requestDisallowInterceptTouchEvent(
											true);

									if (((Slideshow) overlay).get_isInfinite()!=null && ((Slideshow) overlay).get_isInfinite()) {

										// Wrap around when an end of the slideshow is reached
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (scroll.getScrollY() == slideShowY
														&& slideShowY == 0) {
													scroll.smoothScrollTo(0,
															scrollTotalHeight);
												} else if (slideShowY == scroll
														.getScrollY()
														&& slideShowY == scrollTotalHeight) {
													scroll.smoothScrollTo(0,
															0);
												}

											}
										}, 100);

									} else {
										// Hand the touch back to the parent once the slideshow stops moving
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												// Without the infinite option, the gesture goes back
												// to the parent only when the slideshow is stopped
												// on a multiple of 768 or at its last offset.
												if (scroll.getScrollY() == slideShowY
														&& slideShowY%768 == 0) {
													view.getParent()
													.requestDisallowInterceptTouchEvent(
															false);
												} else if (slideShowY == scroll
														.getScrollY()
														&& slideShowY == scrollTotalHeight) {
													view.getParent()
													.requestDisallowInterceptTouchEvent(
															false);
												}

											}
										}, 90);
									}


									// Same bookkeeping as the horizontal case: record the offset,
									// then refresh without touching videos.
									slideShowY = scroll.getScrollY();
									refreshContents(false);

									return false;
								}

								return true;
							}

						});
					}

					// Moves each asset view (under its id or id + 99999) out of its current parent
					// and lays it after the previous one along the scroll axis; two 300 px wide
					// assets land at x 0 and x 300. acc carries the running offset.
					float acc = 0.0f;

					int overlayAssetsSize = ((Slideshow) overlay)._overlayAssets.size();
					for (int j = 0; j < overlayAssetsSize; j++) {

						for (int k = 0; k < 2; k++) {
							int element = ((Slideshow) overlay)._overlayAssets.get(j);

							View aView = theScrollView.findViewById(element + (k==0?0:99999));

							if (aView != null) {

								ViewGroup parent = (ViewGroup) aView.getParent();
								parent.removeView(aView);

								float originX = overlay.get_landscapeBounds()[0];
								float originY = overlay.get_landscapeBounds()[1];

								if (isHorizontal) {
									originY = 0;
									originX = acc;

									acc += aView.getLayoutParams().width;

								} else {
									originX = 0;
									originY = acc;
									acc += aView.getLayoutParams().height;
								}

								AbsoluteLayout.LayoutParams imageAbs = new AbsoluteLayout.LayoutParams(
										aView.getLayoutParams().width,
										aView.getLayoutParams().height,
										(int) originX, (int) originY);
								aView.setLayoutParams(imageAbs);
								try {
									subAbsolutLayout.addView(aView);
								} catch (Exception e) {

								}
							}
						}
					}

					theScrollView.addView(mainAbsolutLayout);

				} else if (overlay.getClass().getSimpleName().equals("Animation")) {
					// Clears run state so startInitialAnimations treats the animation as never
					// started.
					Animation theAnimation = (Animation) overlay;
					theAnimation.set_isOn(false);
					theAnimation.set_alreadyDone(false);

					//CALCULO DEL WEIGHT DE LAS BEZIER PARA LA ANIMACION POR SCROLL
					float totalLength = 0.0f;

					// Only vertical animations with anchors and no weights yet build curves; the
					// empty-weights check keeps later calls from appending a second set.
					if (theAnimation._anchors.size() > 0 && theAnimation.get_type() == Animation.AnimationType.getType(Animation.AnimationType.AnimationVertical)
							&& theAnimation._curveLengthWeight.size() == 0){

						List<BezierLiveModel> curveBeziers = new ArrayList<BezierLiveModel>();

						List<float[]> pointsArray = new ArrayList<float[]>();

						// Number of curve segments, one less than the number of anchors.
						int anchorsSize =theAnimation._anchors.size() - 1;
						for (int j = 0; j < anchorsSize; j++) {
							// Each segment's four control points are this anchor, its right
							// handle, the next anchor's left handle and the next anchor.
							float[] initPoint = theAnimation._anchors.get(j);
							pointsArray.add(initPoint);

							float[] currentPointRight = theAnimation._rightDirs.get(j);
							float[] nextPointLeft = theAnimation._leftDirs.get(j+1);
							float[] nextPointAnchor = theAnimation._anchors.get(j + 1);

							pointsArray.add(currentPointRight);
							pointsArray.add(nextPointLeft);
							pointsArray.add(nextPointAnchor);
							BezierLiveModel newBezier = new BezierLiveModel(pointsArray);
							curveBeziers.add(newBezier);

							theAnimation._curveLengthWeight.add(newBezier.get_length());
							totalLength += newBezier.get_length();

							if (i < theAnimation._anchors.size() - 2) {
								pointsArray.add(nextPointAnchor);
							}
							pointsArray = new ArrayList<float[]>();
						}

						// Normalise every curve length against the whole path length
						int curveLengthWeightSize = theAnimation._curveLengthWeight.size();

						// Lengths become fractions of the whole path: 100 and 300 become 0.25 and
						// 0.75, so the weights sum to 1.
						for (int j = 0; j < curveLengthWeightSize; j++) {

							float currentLength = theAnimation._curveLengthWeight.get(j) / totalLength;
							theAnimation._curveLengthWeight.set(j, currentLength);
						}

						//ASSIGNED BEZIERS TO THE PARENTS.
						_bezierModels.put(overlay.get_overlayID(), curveBeziers);

						if (theAnimation.get_type() == Animation.AnimationMappingType.getType(Animation.AnimationMappingType.AnimationMapToLength)) {
							for (int j = 0; j < anchorsSize; j++) {
								float currentLength = curveBeziers.get(j).get_length() / totalLength;
								theAnimation._curveLengthWeight.add(currentLength);
							}
						} else {
							// Every curve gets the same weight
							for (int j = 0; j < anchorsSize; j++) {
								float curveLengthWeight = 1.0f / (theAnimation._anchors.size() - 1.0f);
								theAnimation._curveLengthWeight.set(j, curveLengthWeight);
							}
						}
					}
				}
			}

		}

		// Second pass: views whose overlay names a parent are moved into that parent's view with
		// coordinates made relative to it. It runs before theScrollView is added to main, so a
		// view whose grandparent is null still sits directly in theScrollView.
		int overlaysSize = _theArticle.get_overlays().size();

		// Move every overlay that has a parent into its parent view
		for (int i = 0; i < overlaysSize; i++) {

			Overlay overlay = _theArticle.get_overlays().get(i);

			if (overlay != null) {

				for (int k = 0; k < 2; k++) {
					try {
						View overlayView = theScrollView.findViewById(overlay
								.get_overlayID()+(k==0?0:99999));

						AbsoluteLayout parentView = (AbsoluteLayout) theScrollView
						.findViewById(overlay.get_parentID());

						if (overlayView != null && parentView != null) {

							for (int j = 0; j < _theArticle.get_overlays().size(); j++) {

								Overlay parentOverlay = _theArticle.get_overlays().get(j);
								if (parentOverlay != null) {
									if (parentOverlay.get_overlayID() == overlay
											.get_parentID()) {
										try {

											View vistaScroll;
											if (overlayView.getParent().getParent()== null) {
												theScrollView.removeView(overlayView);
												// Parent-relative position: a child at (300, 400)
												// inside a parent at (100, 150) is placed at (200,
												// 250).
												overlayView.setLayoutParams(new AbsoluteLayout.LayoutParams(
														(int) overlay.get_landscapeBounds()[2],
														(int) overlay.get_landscapeBounds()[3],
														(int) (overlay.get_landscapeBounds()[0] - parentOverlay.get_landscapeBounds()[0]),
														(int) (overlay.get_landscapeBounds()[1] - parentOverlay.get_landscapeBounds()[1])));
												parentView.addView(overlayView);

												// A button that lands in a fully transparent parent
												// starts disabled; refreshContents2 enables it later
												// when the parent's alpha changes.
												if (overlayView.getClass().getSimpleName().equals("DCButton")) {
													if (parentView.getAlpha() == 0.0) {
														overlayView.setEnabled(false);
													} else {
														overlayView.setEnabled(true);
													}
												}


												// Every Animation that targets this child switches
												// to parent-relative values: keyframes are rebased
												// and its page is computed. Anchors and handles are
												// rebuilt from their Original copies, so repeated
												// rebasing never shifts them twice.
												for (int ovIndex = 0; ovIndex < overlaysSize; ovIndex++) {
													Overlay animOverlay = _theArticle.get_overlays().get(ovIndex);

													if (animOverlay.getClass().getSimpleName().equals("Animation") && ((Animation) animOverlay)._targets.size() > 0) {

														((Animation) animOverlay).set_valuesRelativeToParent(true);

														int targetsSize = ((Animation) animOverlay)._targets.size();

														for (int l =0; l < targetsSize; l++) {

															int element = ((Animation)animOverlay)._targets.get(l );
															if (overlay.get_overlayID() == element  || overlay.get_overlayID() == element + 99999) {

																// Keyframes become relative to the parent
																refreshKeyframeValues(animOverlay, parentOverlay);


																//CACLULO LA PAGINA DONDE DEBO PONER LA ANIMACION //


																if (((Animation) animOverlay)._anchors.size() > 0 ) {
																	// Path animations take their page from the middle
																	// anchor: with 5 anchors, index 2; y 2500 on a 1024
																	// screen gives page 2. A page already set (not -1)
																	// is kept.
																	float[] middlePoint = new float[4];
																	int index = (int) Math.floor(((Animation) animOverlay)._anchors.size()/2.0f);

																	System.arraycopy(((Animation) animOverlay)._anchorsOriginal.get(index), 0, middlePoint, 0, ((Animation) animOverlay)._anchorsOriginal.get(index).length);


																	int page = (int) Math.floor(middlePoint[1]/_screenSize.y);
																	if (((Animation) animOverlay).get_page() == -1) {
																		((Animation) animOverlay).set_page(page);
																	}



																} else if (((Animation) animOverlay)._frames.size() > 0) {
																	// Frame animations take the page holding the centre
																	// of the middle frame: y 1000, height 400, scale 1,
																	// screen 1024 gives ceil(1200/1024) - 1 = 1.
																	float[] middleFrame = new float[4];
																	int index = ((Animation) animOverlay)._framesOriginal.size()/2;

																	System.arraycopy(((Animation) animOverlay)._framesOriginal.get(index), 0, middleFrame, 0, ((Animation) animOverlay)._framesOriginal.get(index).length);

																	middleFrame[1] = middleFrame[1]*scale;
																	middleFrame[3] = middleFrame[3]*scale;

																	int page = (int) Math.ceil((middleFrame[1] + middleFrame[3]*0.5) / _screenSize.y)-1;

																	if (((Animation) animOverlay).get_page() == -1) {
																		((Animation) animOverlay).set_page(page);
																	}
																}

																//ADECUACION BEZIERS
																List<BezierLiveModel> beziersArray = _bezierModels.get(animOverlay.get_overlayID());
																if (beziersArray != null) {

																	int beziersArraySize = beziersArray.size();
																	for (int n = 0; n < beziersArraySize; n++) {

																		BezierLiveModel bezierCurve = beziersArray.get(n);
																		List<float[]> newPoints = bezierCurve._points;

																		for (int q = 0; q < newPoints.size(); q++) {
																			float[] thePoint = newPoints.get(q);
																			newPoints.set(q, thePoint);
																		}
																		new BezierLiveModel(newPoints);
																	}
																}



																int anchorsSize = ((Animation) animOverlay)._anchors
																.size();

																for (int n = 0; n < anchorsSize; n++) {
																	float[] anchorValue = ((Animation) animOverlay)._anchorsOriginal
																	.get(n).clone();
																	anchorValue[0] = anchorValue[0]
																	        - parentOverlay.get_landscapeBounds()[0];
																	anchorValue[1] = anchorValue[1]
																	        - parentOverlay.get_landscapeBounds()[1];

																	((Animation) animOverlay)._anchors.set(n,
																			anchorValue);
																}


																int leftDirsSize = ((Animation) animOverlay)._leftDirs.size();
																for (int n = 0; n < leftDirsSize; n++) {
																	float[] anchorValue = ((Animation) animOverlay)._leftDirsOriginal
																	.get(n).clone();
																	anchorValue[0] = anchorValue[0]
																	        - parentOverlay.get_landscapeBounds()[0];
																	anchorValue[1] = anchorValue[1]
																	        - parentOverlay.get_landscapeBounds()[1];

																	((Animation) animOverlay)._leftDirs.set(n,
																			anchorValue);
																}


																int rightDirsSize = ((Animation) animOverlay)._rightDirs
																.size();
																for (int n = 0; n < rightDirsSize; n++) {
																	float[] anchorValue = ((Animation) animOverlay)._rightDirsOriginal
																	.get(n).clone();
																	anchorValue[0] = anchorValue[0]
																	        - parentOverlay.get_landscapeBounds()[0];
																	anchorValue[1] = anchorValue[1]
																	        - parentOverlay.get_landscapeBounds()[1];

																	((Animation) animOverlay)._rightDirs
																	.set(n, anchorValue);
																}


															}

														}

													}
												}
												parentView.addView(overlayView);

											} else {
												// The view already sits inside a slideshow, so its
												// grandparent is the slideshow scroller. Removing
												// that scroller from its outer layout and adding it
												// back puts it last in that layout's child order.
												vistaScroll = (View) overlayView.getParent()
												.getParent(); // aqui es horscroll o scroll
												AbsoluteLayout parentViewVistaScroll = (AbsoluteLayout) vistaScroll.getParent();
												//SI TIENE PARRENT ASUME Q TIENE OTRAS OPCIONES
												if (parentViewVistaScroll != null) { // EL SLIDE
													theScrollView.removeView(vistaScroll); //LO QUITAMOS DEL SLIDE SCROLL
													parentViewVistaScroll.removeView(vistaScroll);
													parentViewVistaScroll.addView(vistaScroll); //LO ADD DEL ACTUAL SLIDE SCROLL
												}
											}
										} catch (Exception e) {
										}
									}
								}
							}

						}

					} catch (Exception e) {
					}
				}
			}

		}

		// main becomes the single child of this ScrollView; everything built above is attached to
		// the screen only now.
		main.addView(theScrollView);

		addView(main);
	}

	/**
	 * Called to refresh the contents of the scroll view.
	 * 
	 * @param isMain
	 *            a boolean that indicated if the user is scrolling the main
	 *            scroll view or one of the slide shows
	 */
	public void refreshContents(final boolean isMain) {
		// Every call posts its own run 500 ms later and earlier ones are not cancelled, so a burst
		// of scroll steps produces a burst of refreshes.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshContents2(isMain);
			}
		}, 500);
	}

	/**
	 * Second part of refreshContents.
	 * 
	 * @param isMain
	 *            a boolean that indicated if the user is scrolling the main
	 *            scroll view or one of the slide shows
	 */
	public void refreshContents2(final boolean isMain) {

		// Check for animations to make visible
		if (isMain) {
			// On the first main-scroll refresh, scrolling to one pixel past the page start
			// triggers onScrollChanged again, which moves vertical animations and schedules
			// another refresh.
			startInitialAnimations();
			if (!_animationScrolled) {
				_animationScrolled = true;
				smoothScrollTo(0, (int) (page * _screenSize.y + 1 ));
			}

		}

		// Restores views of finished, non-looping frame animations to where they started.
		resetAnimations();

		if (_theArticle != null) {

			int overlaysSize = _theArticle.get_overlays().size();

			Overlay overlayTMP = null;
			for (int i = 0; i < overlaysSize; i++) {

				overlayTMP = _theArticle.get_overlays().get(i);
				int scrollY = getScrollY();

				String overlayClass = overlayTMP.getClass().getSimpleName();
				try {
					if (overlayTMP != null) {

						// An image counts as not visible until onPostExecute got a bitmap for it,
						// so a failed or dropped load is retried on the next refresh. Covers with
						// negative ids are found under 1000000 plus the id.
						if ((overlayTMP.getClass().getSimpleName().equals("Image"))
								&& (!overlayTMP.get_visible())) {

							ImageView image = null;
							if (overlayTMP.get_overlayID() < 0) {
								image = (ImageView) findViewById((-1 * overlayTMP
										.get_overlayID()) + 1000000);
							} else {
								if (overlayClass.equals("Image")) {
									image = (ImageView) findViewById(overlayTMP
											.get_overlayID());
								}
							}

							int getScrollYOfImage = getScrollYOfImage(image);
							int parentY = (int) ((View) image.getParent()).getY();
							if (parentY < 0) {
								parentY = 0;
							}

							float viewY;
							// Inside a vertical slideshow the image's Y is the slideshow parent's
							// Y minus its scroll plus the slideshow's Y times scale; otherwise the
							// overlay's Y times scale is used. X is worked out the same way for
							// horizontal slideshows.
							if (getScrollYOfImage != -1) {
								viewY = (parentY - getScrollYOfImage) + (getScrollViewY(image)*scale);
							} else {
								viewY = overlayTMP.get_landscapeBounds()[1] * scale;
							}

							int getScrollXOfImage = getScrollXOfImage(image);
							float viewX;
							if (getScrollXOfImage != -1) {
								viewX = (image.getX()) - getScrollXOfImage;
							} else {
								viewX = overlayTMP.get_landscapeBounds()[0] * scale;
							}

							int right = (int) ((overlayTMP.get_landscapeBounds()[2] * scale) + viewX);
							int bottom = (int) ((overlayTMP.get_landscapeBounds()[3] * scale) + viewY);
							Rect frame = new Rect((int) viewX, (int) viewY, right, bottom);

							// The load band spans the current screen plus one screen below, so the
							// next page preloads: scroll 1024 on a 1024 screen gives rows 1024 to
							// 3072.
							Rect scrollBounds = new Rect(0, scrollY,
									_screenSize.x,
									((_screenSize.y * 2) + scrollY));

							Rect realFrame = new Rect((int)image.getX() + frame.left, (int)image.getY() + frame.top, (int) (image.getX() + frame.left + image.getWidth()), (int) (image.getY() + frame.top + image.getHeight()));
							if (Rect.intersects(scrollBounds, frame) || scrollBounds.intersect(realFrame)) {

								// Skip the image if it or one of its parents is hidden
								boolean alphaOnHierarchy = false;
								View parentImage = image;
								Overlay parentOver = overlayTMP;
								// Walks the parentID chain through the overlay list; it ends when
								// no overlay matches the current parent id, which leaves
								// parentImage null.
								while (true) {
									if (parentImage == null) {
										break;
									}

									if (parentImage.getAlpha() == 0.0f) {
										if (parentOver.getClass().getSimpleName().equals("GROUP")) {
										} else {
											alphaOnHierarchy = true;
											break;
										}

									}

									for (int m = 0; m < overlaysSize; m++) {
										parentImage = null;
										if (_theArticle.get_overlays().get(m)
												.get_overlayID() == parentOver
												.get_parentID()) {

											parentOver = _theArticle
													.get_overlays().get(m);

											try {
												parentImage = findViewById(parentOver
														.get_overlayID());
												break;
											} catch (Exception e) {
												break;
											}
										}
									}
								}

								if (!alphaOnHierarchy) {
									// Each visible image gets its own task on the pool. Its touch
									// listener records motionY so a drag that starts on the image
									// still pages correctly, and returning false leaves the event
									// to the scroll view.
									downloadImage = new DownloadImagesTask();
									downloadImage.executeOnExecutor(pool, image);

									image
									.setOnTouchListener(new ImageView.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											motionY = getScrollY();
											return false;
										}
									});

								}
							}
						} else if (overlayTMP.getClass().getSimpleName()
								.equals("Video") && isMain) {

							float[] landscapeBounds = overlayTMP
									.get_landscapeBounds();

							// The video's box uses x, y times scale, the raw width as right and
							// height plus y times scale as bottom: x 100, y 2000, w 400, h 300,
							// scale 0.5 gives (100, 1000, 400, 1300). It is tested against a
							// one-screen band.
							Rect overlayLandscapeBounds = new Rect(
									(int) landscapeBounds[0],
									(int) (landscapeBounds[1] * scale),
									(int) landscapeBounds[2],
									(int) (((int) (landscapeBounds[3])) + ((int) (landscapeBounds[1])) * scale));

							Rect scrollBounds = new Rect(0, scrollY,
									_screenSize.x, _screenSize.y + scrollY);

							if (Rect.intersects(scrollBounds,
									overlayLandscapeBounds)) {



								if (!overlayTMP.get_visible()) {

									final VideoView mVideo = videosCache.get(overlayTMP
											.get_overlayID());
									String path = mVideo.getTag().toString();

									mVideo.setVideoPath(path);


									// The content description carries the skin flag ("YES" or
									// "NO") that playVideo and playVideoLoop read to attach a
									// MediaController.
									mVideo.setContentDescription("NO"); //for skin
									if (((Video) overlayTMP).get_skinConfig().equals("YES") || ((Video) overlayTMP).get_skinConfig().equals("ON") ) {
										mVideo.setContentDescription("YES"); //for skin	
									} 

									// Autoplay videos start once here, looping or not, and only
									// then are marked visible.
									if (((Video) overlayTMP).get_shouldAutoplay() && !mVideo.isPlaying()) {
										if (((Video) overlayTMP).get_playInLoop()) {
											playVideoLoop(overlayTMP.get_overlayID());
										} else {
											playVideo(overlayTMP.get_overlayID());
										}
										overlayTMP.set_visible(true);
									}
								}
							} else {

								// Leaving the screen stops this video and brings back its cover and
								// play button; other videos play on.
								overlayTMP.set_visible(false);

								// stopVideo's second argument is the overlay's index in the list,
								// so i is passed, not the overlay id.
								videosCache.get(overlayTMP.get_overlayID())
								.stopPlayback();
								stopVideo(videosCache.get(overlayTMP.get_overlayID()), i);
							}
						} else if (overlayTMP.getClass().getSimpleName().equals("Button")) {
							// A button is enabled exactly when its parent view is not fully
							// transparent; a missing view is skipped by the surrounding catch.
							DCButton button = (DCButton) 
									findViewById(overlayTMP.get_overlayID());
							if (((View)button.getParent()).getAlpha() != 0 ) {
								button.setEnabled(true);
							} else 	if (((View)button.getParent()).getAlpha() == 0) {
								button.setEnabled(false);
							}
						} 

					}
				} catch (Exception e) {

				}

			}
		}
	}

	/**
	 * Get the Y coordinate of the parent ScrollView of the image passed as
	 * argument.
	 * 
	 * @param image
	 *            overlay Image to get the ScrollView Y
	 * @return int that represents the Y coordinate of the image's parent
	 *         ScrollView
	 */
	public int getScrollViewY(ImageView image) {
		// Loops through image's parent's until it finds ScrollView
		int viewSuperior = 0;

		// The image must sit inside this view's tree; the walk stops at this VerticalScrollView. A
		// parent counts only when its simple class name is exactly "ScrollView", and when none
		// matches the result is 0.
		View parent = (View) image.getParent();

		while (!parent.getClass().getSimpleName().equals("VerticalScrollView")) {

			if (parent.getClass().getSimpleName().equals("ScrollView")) {

				viewSuperior = (int) parent.getY();

				break;

			}

			parent = (View) parent.getParent();

		}

		return viewSuperior;
	}

	/**
	 * Get the scroll Y offset of the parent ScrollView of the image passed as
	 * argument.
	 * 
	 * @param image
	 *            overlay Image to get the ScrollView scroll Y
	 * @return int that represents the scroll Y of the image's parent
	 *         ScrollView, or -1 if there is none
	 */
	public int getScrollYOfImage(ImageView image) {
		// Same walk as getScrollViewY, but returns the first plain ScrollView's scroll offset, or
		// -1 when the image is not inside one.
		int scrollY = -1;

		// Loops through image's parent's until it finds ScrollView
		View parent = (View) image.getParent();

		while (!parent.getClass().getSimpleName().equals("VerticalScrollView")) {

			if (parent.getClass().getSimpleName().equals("ScrollView")) {

				scrollY = parent.getScrollY();
				break;
			}

			parent = (View) parent.getParent();

		}

		return scrollY;
	}

	/**
	 * Get the scroll X offset of the parent HorizontalScrollView of the image
	 * passed as argument.
	 * 
	 * @param image
	 *            overlay Image to get the HorizontalScrollView scroll X
	 * @return int that represents the scroll X of the image's parent
	 *         HorizontalScrollView, or -1 if there is none
	 */
	public int getScrollXOfImage(ImageView image) {
		// Same walk, looking for a class named exactly HorizontalScrollView and returning its
		// scroll X, or -1.
		int scrollX = -1;

		// Loops through image's parent's until it finds HorizontalScrollView
		View parent = (View) image.getParent();

		while (!parent.getClass().getSimpleName().equals("VerticalScrollView")) {

			if (parent.getClass().getSimpleName()
					.equals("HorizontalScrollView")) {

				scrollX = parent.getScrollX();
				break;
			}

			parent = (View) parent.getParent();

		}

		return scrollX;
	}

	/**
	 * Call to clean the scroll view memory and delete all data.
	 * 
	 */
	public void cleanScrollView() {
		// Teardown order: allow the page nudge again, drop queued image loads, recycle bitmaps
		// (only below Jelly Bean) and empty the cache, reset the load counter, then stop videos
		// and audio.
		_animationScrolled = false;
		cancelThreads();
		try {
			// Iterating a Collections.synchronizedMap needs a lock on the map itself; without it,
			// a pool thread's put could change the map during the loop.
			synchronized (sBitmapCache) {
				for (Map.Entry<String, Bitmap> bitMap : sBitmapCache.entrySet()) {
					if (bitMap.getValue() != null
							&& (!bitMap.getValue().isRecycled())
									&& Utilidades.getAPIVersion() < Build.VERSION_CODES.JELLY_BEAN) {
						bitMap.getValue().recycle();
					}
				}
				sBitmapCache.clear();
			}
		} catch (Exception e) {
			System.out.println("ERROR RECYCLE IMAGE");
		}

		countQueue.set(0);
		// Below Jelly Bean every overlay is marked not visible again, so the next refresh reloads
		// the bitmaps recycled above.
		if (Utilidades.getAPIVersion() < Build.VERSION_CODES.JELLY_BEAN) {
			for (Overlay overlay : _theArticle.get_overlays()) {
				overlay.set_visible(false);
			}
		}

		cleanVideos();
		cleanAudios();

	}

	/**
	 * Call to clean the scroll view memory and delete all data when is Video.
	 * 
	 */
	public void cleanVideos() {

		stopVideos();
	}

	/**
	 * Call to clean the scroll view memory and delete all audio data.
	 * 
	 */
	public void cleanAudios() {

		stopAudios();
	}

	/**
	 * Recursively detaches background callbacks and removes all child views.
	 */
	public void unbindDrawables(View view) {
		// Detaches each background's callback, recurses into children first, then removes all
		// children of every group.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	private void buttonPressed(final DCButton sender) {
		sender.setBackgroundColor(Color.TRANSPARENT);
		sender.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Let the ScrollView handle the scroll
				return false;
			}
		});

		// For actions that act on views, builds one list per target holding the views found under
		// the target id and id + 99999. Targets with no view are dropped, so positions shift:
		// targets [5, 9, 12] with 9 missing give lists for 5 and 12 only.
		List<List<View>> viewsArray = new ArrayList<List<View>>();
		if ( sender.get_action() != ButtonAction.ButtonActionLinkApp &&
				sender.get_action() != ButtonAction.ButtonActionLinkWeb &&
				sender.get_action() != ButtonAction.ButtonActionLinkPage &&
				sender.get_action() != ButtonAction.ButtonActionPlayAudio &&
				sender.get_action() != ButtonAction.ButtonActionPauseAudio &&
				sender.get_action() != ButtonAction.ButtonActionStopAudio) {



			int targetsSize = sender._targets.size();
			for (int i = 0; i < targetsSize; i++) {

				List<View> targetsArray = new ArrayList<View>();

				int element = Integer.parseInt(sender._targets.get(i));

				for (int k = 0; k < 2; k++) {
					View aView = theScrollView
							.findViewById(k == 0 ? element : 99999 + element);
					if (aView != null) {
						targetsArray.add(aView);
					}
				}

				if (targetsArray.size() != 0) {
					viewsArray.add(targetsArray);
				}

			}
		}

		switch (sender.get_action()) {
		// The play target's video is stored under the target plus 99999. The button takes the id
		// video + 666, which stopVideo and stopVideos use to make it clickable again.
		case ButtonActionPlayVideo:

			int idVideo = Integer.parseInt(sender._targets.get(0))+99999;
			sender.setId(idVideo + 666);

			playVideo(idVideo);

			break;
		case ButtonActionPauseVideo:
			System.out.println("ButtonActionPauseVideo");
			videosCache.get(Integer.parseInt(sender._targets.get(0)) + 99999).pause();

			break;
		// Finds the list index of the overlay with the video's id, because stopVideo takes an
		// index.
		case ButtonActionStopVideo:
			System.out.println("ButtonActionStopVideo");
			int idStop = Integer.parseInt(sender._targets.get(0)) + 99999;
			for (int i = 0; i < _theArticle.get_overlays().size(); i++) {
				if (_theArticle.get_overlays().get(i).get_overlayID() == idStop) {
					stopVideo(videosCache.get(idStop), i);
				}
			}

			break;
		// Only the first target's views toggle. A visible view fades out over one second and is
		// left at alpha 0. A hidden view gets a tiny alpha first, so refreshContents2 loads its
		// images, then fades in to full alpha.
		case ButtonActionToggle:

			if (viewsArray.size() > 0) {

				List<View> targetsArray = viewsArray.get(0);

				for (final View target : targetsArray) {

					if (target.getAlpha() != 0) {
						final android.view.animation.Animation out = new AlphaAnimation(1.0f, 0.0f);
						out.setDuration(1000);
						target.clearAnimation();
						target.startAnimation(out);
						out.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
							@Override
							public void onAnimationStart(
									android.view.animation.Animation animation) {
							}

							@Override
							public void onAnimationRepeat(
									android.view.animation.Animation animation) {
							}

							@Override
							public void onAnimationEnd(
									final android.view.animation.Animation animation) {
								target.setAlpha(0.0f);
							}
						});

					} else {
						target.setAlpha(0.00001f);
						refreshContents2(false);
						android.view.animation.Animation in = AnimationUtils
								.loadAnimation(_context,
										android.R.anim.fade_in);
						in.setDuration(1000);
						target.clearAnimation();
						target.startAnimation(in);
						target.setAlpha(1.0f);
					}

				}

			}

			break;
		// Needs at least two found targets; the first view of each is handed to applyRotation,
		// which turns the first from 0 to -90 degrees. The button is brought to the front so it
		// stays clickable above the flipped views.
		case ButtonActionFlip:

			if (viewsArray.size() > 1) {

				List<View> targetArray1 = viewsArray.get(0);
				List<View> targetArray2 = viewsArray.get(1);

				// Set the second path, overlapping the first
				boolean firstImage = true;
				image1 = targetArray1.get(0);
				image2 = targetArray2.get(0);

				applyRotation(0, -90, 0, 360, firstImage);
			}

			sender.bringToFront();

			break;
		// Radio and RadioOn share one branch: the first target's views come in (fading in when
		// hidden, pulsing when shown), and the views of every other target fade out and end at
		// alpha 0.
		case ButtonActionRadio:

		case ButtonActionRadioOn:

			if (viewsArray.size() >= 1) {

				for (final View target : viewsArray.get(0)) {

					if (target.getAlpha() == 0) {

						// ANIMACION IN-FRONT
						target.setAlpha(0.00001f);
						refreshContents2(false);
						AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
						fadeIn.setInterpolator(new AccelerateInterpolator());
						fadeIn.setStartOffset(0);
						fadeIn.setDuration(1000);

						AnimationSet animation = new AnimationSet(false);
						animation.addAnimation(fadeIn);

						target.clearAnimation();
						target.setAnimation(animation);
						target.setAlpha(1.0f);

					} else {
						// ANIMACION IN-BACK

						AlphaAnimation fadeIn = new AlphaAnimation(1.0f, 0.5f);
						fadeIn.setInterpolator(new AccelerateInterpolator());
						fadeIn.setStartOffset(0);
						fadeIn.setDuration(500);

						AnimationSet animation = new AnimationSet(false);
						animation.addAnimation(fadeIn);

						target.clearAnimation();
						target.setAnimation(animation);
						target.setAlpha(.5f);

						AlphaAnimation fadeIn2 = new AlphaAnimation(0.5f, 1.0f);
						fadeIn2.setInterpolator(new AccelerateInterpolator());
						fadeIn2.setStartOffset(0);
						fadeIn2.setDuration(500);

						AnimationSet animation2 = new AnimationSet(false);
						animation2.addAnimation(fadeIn2);

						target.clearAnimation();
						target.setAnimation(animation2);
						target.setAlpha(1.0f);

					}

				}

				for (int i = 1; i < viewsArray.size(); i++) {

					for (final View target : viewsArray.get(i)) {

						AlphaAnimation fadeIn = new AlphaAnimation(1.0f, 0.0f);
						fadeIn.setInterpolator(new DecelerateInterpolator());
						fadeIn.setDuration(1000);

						AnimationSet animation = new AnimationSet(false);
						animation.addAnimation(fadeIn);

						target.clearAnimation();
						target.setAnimation(animation);

						animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(
									android.view.animation.Animation animation) {
								target.setAlpha(0.0f);
							}

							@Override
							public void onAnimationRepeat(
									android.view.animation.Animation animation) {

							}

							@Override
							public void onAnimationStart(
									android.view.animation.Animation animation) {

							}
						});

					}
				}
			}

			break;
		// Fades out only the first target's views and leaves them at alpha 0.
		case ButtonActionRadioOff:

			if (viewsArray.size() >= 1) {

				for (final View target : viewsArray.get(0)) {

					// ANIMACION
					final android.view.animation.Animation out = new AlphaAnimation(1.0f, 0.0f);
					out.setDuration(1000);
					target.clearAnimation();
					target.startAnimation(out);
					out.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
						@Override
						public void onAnimationStart(
								android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationRepeat(
								android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationEnd(
								final android.view.animation.Animation animation) {
							target.setAlpha(0.0f);
						}
					});

				}
			}

			break;
		// Fades out the views of every target and leaves them at alpha 0.
		case ButtonActionRadioAllOff:

			if (viewsArray.size() >= 1) {

				int viewsArraySize = viewsArray.size();
				for (int i = 0; i < viewsArraySize; i++) {

					for (final View target : viewsArray.get(i)) {

						// ANIMACION
						target.clearAnimation();

						AlphaAnimation fadeIn = new AlphaAnimation(1.0f, 0.0f);
						fadeIn.setInterpolator(new DecelerateInterpolator());
						fadeIn.setDuration(1000);

						AnimationSet animation = new AnimationSet(false);
						animation.addAnimation(fadeIn);

						target.clearAnimation();
						target.setAnimation(animation);

						animation
						.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(
									android.view.animation.Animation animation) {
								target.setAlpha(0.0f);
							}

							@Override
							public void onAnimationRepeat(
									android.view.animation.Animation animation) {

							}

							@Override
							public void onAnimationStart(
									android.view.animation.Animation animation) {

							}
						});

					}
				}
			}

			break;

		case ButtonActionLinkApp:

			// Targets are article and page; a page of "NaN", missing or unparsable stays 0, and a
			// parameter of 0 means no animation. ["3", "NaN"] opens article 4, page 0, because the
			// article index is passed plus one.
			int article = Integer.parseInt(sender._targets.get(0));
			int page = 0;
			try {
				if (sender._targets.get(1).equals("NaN")) {
					page = 0;
				} else {
					page = Integer.parseInt(sender._targets.get(1));
				}
			} catch (Exception e) {

			}
			boolean animated;
			if (sender.get_parameter() == 0) {
				animated = false;
			} else {
				animated = true;
			}

			didPressLinkButton(article + 1, page, animated);

			break;
		case ButtonActionLinkPage:

			// Scrolls to the start of the target page: "2" on a 1024 px screen scrolls to 2048.
			this.smoothScrollTo(0, (Integer.parseInt(sender._targets.get(0)) * _screenSize.y));

			break;
		case ButtonActionLinkWeb:
			String url = sender._targets.get(0);

			Typeface typeFace = Typeface.createFromAsset(_context.getAssets(),
					"fonts/ReplicaRegular.otf");

			Point theScrollPoint = new Point(theScrollView.getWidth(),
					theScrollView.getHeight());

			// The in-app browser is sized to the content layout and placed at the current scroll
			// Y, so it covers the visible area. It slides up from one screen below over one
			// second, and fillAfter keeps it at its final position.
			WebViewNavigator navegador = new WebViewNavigator(_context,
					theScrollPoint, typeFace, url);
			navegador.setLayoutParams(new FrameLayout.LayoutParams(
					theScrollPoint.x, theScrollPoint.y));

			int actualScrollY = this.getScrollY();
			navegador.setY(actualScrollY);

			// Create the animation
			TranslateAnimation translateAnim = new TranslateAnimation(0, 0,
					_screenSize.y, 0);
			translateAnim.setFillAfter(true);
			translateAnim.setDuration(1000);

			// Attach the animation to the navigator
			navegador.startAnimation(translateAnim);

			navegador.bringToFront();
			main.addView(navegador);

			break;
		case ButtonActionPlayAudio:

			if (sender._targets.size() > 0) {

				int id = Integer.parseInt(sender._targets.get(0));
				MediaPlayer audio = audioCache.get(id);
				String theUrl = null;
				boolean loop = false;

				// A playing audio is left alone. After PauseAudio the player is no longer idle, so
				// setDataSource throws IllegalStateException, which is caught, and start resumes
				// from the paused position.
				if (!audio.isPlaying()) {

					int overlaysSize = _theArticle.get_overlays().size();
					for (int i = 0; i < overlaysSize; i++) {

						Overlay overlay = _theArticle.get_overlays().get(i);

						// The overlay is matched through the player's session id, which
						// updateSkeleton set to the overlay id; its file and loop flag come from
						// that overlay.
						if (overlay.get_overlayID() == audio.getAudioSessionId()) {

							int lastSeparator = _theArticle.get_path().lastIndexOf(
									File.separator);
							String path;
							if (lastSeparator > -1) {
								path = _theArticle.get_path().substring(0, lastSeparator);
							} else {
								path = _theArticle.get_path();
							}

							theUrl = path + "/"
									+ ((Audio) overlay).get_audioURL();
							loop = ((Audio) overlay).get_playInLoop();

						}
					}

					try {
						audio.setLooping(loop);
						audio.setDataSource(theUrl);
						audio.prepare(); // might take long! (for buffering,
						// etc)
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					audio.start();

					try {
						// Records the played file name (text after the last '/') for this issue
						// and article; any failure here is ignored so playback is not affected.
						int posIssue = estadisticas.getIssuePos(Integer
								.parseInt(_issueId));
						if (posIssue != -1) {
							String urlAudio = theUrl;
							int lastPeriodPos = urlAudio.lastIndexOf('/');
							String nameAudio = urlAudio.substring(
									lastPeriodPos + 1, urlAudio.length());
							estadisticas._issues.get(posIssue)._articles.get(index).audioPressed(nameAudio);
						}
					} catch (Exception e) {
					}

				}
			}

			break;
		case ButtonActionPauseAudio:

			if (sender._targets.size() > 0) {

				int id = Integer.parseInt(sender._targets.get(0));
				MediaPlayer audio2 = audioCache.get(id);
				audio2.pause();

			}

			break;
		case ButtonActionStopAudio:
			if (sender._targets.size() > 0) {

				int id = Integer.parseInt(sender._targets.get(0));
				MediaPlayer audio = audioCache.get(id);
				// The stopped player is released and replaced by a fresh one with the same session
				// id, so the next PlayAudio starts from the idle state.
				audio.stop();
				audio.release();

				MediaPlayer audio2 = new MediaPlayer();
				audio2.setAudioSessionId(id);

				audioCache.put( id, audio2 );
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Rotate the view depending on the view passed as arguments.
	 * 
	 * @param start
	 *            initial degrees of the rotation
	 * @param end
	 *            final degrees of the rotation
	 * @param rotateStart
	 * @param rotateEnd
	 * @param firstImage
	 *            true to animate the first image, false to animate the second
	 */
	private void applyRotation(float start, float end, float rotateStart, float rotateEnd, boolean firstImage) {
		// Find the center of image
		final float centerX = image1.getWidth() / 2.0f;
		// The rotation turns around the centre of the first image.
		final float centerY = image1.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final FlipAnimation rotation = new FlipAnimation(start, end, centerX,
				centerY, rotateStart, rotateEnd);
		rotation.setDuration(500);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(firstImage, image1,
				image2));

		// Whichever image is not being rotated gets a tiny alpha if fully hidden, so
		// refreshContents2 loads its bitmap before it is shown.
		if (firstImage) {
			image1.startAnimation(rotation);
			if (image2.getAlpha() == 0) {
				image2.setAlpha(0.00001f);
				refreshContents2(false);
			}
		} else {
			image2.startAnimation(rotation);
			if (image1.getAlpha() == 0) {
				image1.setAlpha(0.00001f);
				refreshContents2(false);
			}
		}
	}

	/**
	 * One task loads one image: doInBackground decodes on a pool thread using the view's tag as
	 * path, and onPostExecute applies the result on the UI thread. downloadImage only keeps the
	 * most recent task.
	 */
	public class DownloadImagesTask extends
	AsyncTask<ImageView, Void, Bitmap> {
		ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(ImageView... urls) {
			imageView = urls[0];
			countQueue.incrementAndGet();
			return download_Image((String) imageView.getTag());

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			imageView.setImageBitmap(result);
			// Images with an id above 999999 are video covers
			if (imageView.getId() > 999999) {
				// Tapping a cover hides it, makes it unclickable and plays video id - 1000000.
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						imageView.setAlpha(0);
						imageView.setClickable(false);
						playVideo(imageView.getId() - 1000000);
					}
				});
			}

			// The last finishing load tells verticalEndsLoadImages; the counter is clamped back to
			// 0.
			if (countQueue.decrementAndGet()<=0) {
				if (verticalEndsLoadImages != null) {
					verticalEndsLoadImages.endLoadImages();
				}
				countQueue.set(0);
			}

			int overlaysSize = _theArticle.get_overlays().size();
			for (int i = 0; i < overlaysSize; i++) {

				Overlay overlayTMP = _theArticle.get_overlays().get(i);

				// The overlay whose id equals the view id is marked visible only when a bitmap
				// arrived, so refreshContents2 retries failed loads.
				if (overlayTMP.get_overlayID() == imageView.getId() && result != null) {

					overlayTMP.set_visible(true);

				}

			}

		}
	}

	private Bitmap download_Image(String url) {

		// Returns the cached bitmap unless it is missing or recycled. Otherwise it decodes, scales
		// and caches the new result, which can be null.
		Bitmap bitmap = sBitmapCache.get(url);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		if (warning) {
			//Decimo a la imagen que se redusca en 1/2
			options.inSampleSize=2;
		}
		if (bitmap == null || bitmap.isRecycled()){
			try {
				// Files ending exactly in "jpg" decode as RGB_565, two bytes per pixel instead of
				// four.
				if (url.substring(url.lastIndexOf(".") + 1).equals("jpg")) {
					options.inPreferredConfig = Bitmap.Config.RGB_565;
				}
				bitmap = BitmapFactory.decodeFile(url, options);



				if (bitmap != null) {
					try {

						int width;
						int height ;
						// When shrinking, the bitmap is reduced by scale (1000x750 at 0.5 becomes
						// 500x375). A dimension rounded to 0 becomes 1, because createScaledBitmap
						// rejects zero sizes.
						if (scale > 1) {
							width = bitmap.getWidth();
							height = bitmap.getHeight();
						} else {
							width = (int) (bitmap.getWidth() * scale);
							height = (int) (bitmap.getHeight() * scale);
						}
						if (width ==0) {
							width =1;
						}
						if (height == 0) {
							height =1;
						}

						bitmap = Bitmap.createScaledBitmap(bitmap,
								width,
								height, true);

					} catch (Exception e) {
					}


				}

			} catch (OutOfMemoryError e) {
			}


			sBitmapCache.put(url, bitmap);
			bitmap = sBitmapCache.get(url);
		}
		return bitmap;
	}

	/**
	 * Plays the article's autoplay audio; the pager calls it when the article is shown, and
	 * cleanScrollView stops it.
	 */
	public void playAutoplayAudios() {
		for (Overlay overlay : _theArticle.get_overlays()) {
			if (overlay.getClass().getSimpleName().equals("Audio") && ((Audio) overlay).get_shouldAutoplay()) {
				MediaPlayer audio = audioCache.get(overlay.get_overlayID());
				// The audio file is resolved against the article folder exactly as in PlayAudio.
				int lastSeparator = _theArticle.get_path().lastIndexOf(File.separator);
				String path;
				if (lastSeparator>-1) {
					path = _theArticle.get_path().substring(0, lastSeparator);
				} else {
					path = _theArticle.get_path();
				}

				String theUrl = path+ "/"+ ((Audio) overlay).get_audioURL();

				try {
					audio.setLooping(((Audio) overlay)
							.get_playInLoop());
					audio.setDataSource(theUrl);
					// Autoplay audio is prepared synchronously on the main thread.
					audio.prepare(); // might take long! (for
					// buffering, etc)
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				audio.start();
			}
		}
	}

	public void stopAudios() {

		// Every cached player is stopped and reset to idle so PlayAudio or playAutoplayAudios can
		// set its source again. A player that refuses stop is reported by id and skipped.
		Iterator<?> it = audioCache.entrySet().iterator();

		while (it.hasNext()) {

			@SuppressWarnings("rawtypes")
			Map.Entry e = (Map.Entry) it.next();
			MediaPlayer tmpAudio = null;

			try {
				tmpAudio = (MediaPlayer) e.getValue();
				tmpAudio.stop();
				tmpAudio.reset();
			} catch (Exception exc) {
				System.out.println("No se ha podido detener el audio con id: "
						+ e.getKey().toString());
			}
		}
	}

	public void stopVideos() {

		// Every overlay, not only videos, is marked not visible, so the next refresh reloads
		// images and restarts autoplay videos.
		for (int i = 0; i < _theArticle.get_overlays().size(); i++) {

			Overlay overlay = _theArticle.get_overlays().get(i);

			if (overlay != null) {
				overlay.set_visible(false);

				if (overlay.getClass().getSimpleName().equals("Video")) {

					overlay.set_visible(false);

				}

			}

		}

		// Each cached video found in the tree is hidden, loses its controller and is paused. Its
		// play button (id + 666) becomes clickable again, and its cover (id + 1000000) is shown on
		// top. Missing buttons or covers are ignored.
		Iterator<?> it = videosCache.entrySet().iterator();

		while (it.hasNext()) {

			@SuppressWarnings("rawtypes")
			Map.Entry e = (Map.Entry) it.next();
			VideoView tmpVideo = null;

			try {
				tmpVideo = (VideoView) this.findViewById(Integer.parseInt(e
						.getKey().toString()));
			} catch (Exception exc) {
				System.out.println("No se ha podido detener el video con id: "
						+ e.getKey().toString());
			}

			if (tmpVideo != null) {

				tmpVideo.setAlpha(0.0f);
				tmpVideo.setMediaController(null);

				tmpVideo.pause();
				try {
					((DCButton)this.findViewById(tmpVideo.getId() + 666)).setClickable(true);

				} catch (Exception e2) {
				}
				try {
					ImageView tmpImage = (ImageView)this.findViewById(tmpVideo.getId() + 1000000); 

					tmpImage.setAlpha(1.0f);
					tmpImage.setClickable(true);
					tmpImage.bringToFront();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * overlayID is an index into the overlay list, not an overlay id. The video is paused, not
	 * released, and its button and cover are restored as in stopVideos.
	 */
	public void stopVideo(VideoView video, int overlayID) {

		Overlay overlay = _theArticle.get_overlays().get(overlayID);

		if (overlay != null) {
			overlay.set_visible(false);

			if (overlay.getClass().getSimpleName().equals("Video")) {

				overlay.set_visible(false);

			}

		}

		if (video != null) {

			video.setAlpha(0.0f);
			video.setMediaController(null);

			video.pause();
			try {
				((DCButton)this.findViewById(video.getId() + 666)).setClickable(true);

			} catch (Exception e2) {
			}
			try {
				ImageView tmpImage = (ImageView)this.findViewById(video.getId() + 1000000); 

				tmpImage.setAlpha(1.0f);
				tmpImage.setClickable(true);
				tmpImage.bringToFront();
			} catch (Exception e2) {
			}
		}
	}

	public void playVideo(int id) {

		// Stops every video first, which also hides this one; it is shown again below.
		final VideoView mVideo = videosCache.get(id);
		Boolean isFullScreen = videoFullOno.get(id);
		if (isFullScreen == null) {
			isFullScreen = false;
		}

		stopVideos();

		if (mVideo != null) {

			// A controller is attached only when the skin flag set in refreshContents2 is "YES" or
			// "ON"; full screen is requested 50 ms later.
			if (mVideo.getContentDescription()!=null &&(mVideo.getContentDescription().toString().equals("YES") || mVideo.getContentDescription().toString().equals("ON"))) {

				final MediaController controller = new MediaController(_context);

				if (isFullScreen) {

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							controller.onFullScreen();
						}
					}, 50);


				}

				mVideo.setMediaController(controller);
				controller.bringToFront();
				controller.show();
			}

			mVideo.setAlpha(1.0f);
			mVideo.start();

			try {
				int posIssue = estadisticas.getIssuePos(Integer
						.parseInt(_issueId));
				if (posIssue != -1) {

							// Stats record the video's file name, the text after the last '/' of
							// its path tag.
							String urlVid = mVideo.getTag().toString();
							int lastPeriodPos = urlVid.lastIndexOf('/');
							String nameVid = urlVid.substring(
									lastPeriodPos + 1, urlVid.length());
					estadisticas._issues.get(posIssue)._articles.get(index).videoPressed(nameVid);
				}
			} catch (Exception e) {
			}

			for (int i = 0; i < theScrollView.getChildCount(); i++) {

				View view = theScrollView.getChildAt(i);

				// Raises the video's frame (id + 555555) above other overlays.
				if (view.getId() == 555555 + id) {
					view.bringToFront();
					view.setAlpha(1.0f);
				}
			}


			// Id of the video cover image
			id += 1000000;

			try {
				ImageView image =(ImageView)this.findViewById(id);
				image.setAlpha(0.0f);
				image.setClickable(false);
			} catch (Exception e) {
				System.out.println("ERROR: no hay portada para el video - " + e);

			}

			// When playback ends, all videos stop, which brings this video's cover back.
			mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {

					stopVideos();
				}
			});

		}

	}

	/**
	 * Unlike playVideo, this does not stop other videos and records the full path in stats. On
	 * completion it calls itself, so the video restarts indefinitely.
	 */
	public void playVideoLoop(int id) {

		final int idThread = id;
		final VideoView mVideo = videosCache.get(id);
		Boolean isFullScreen = videoFullOno.get(id);
		if (isFullScreen == null) {
			isFullScreen = false;
		}

		if (mVideo.getContentDescription()!=null &&(mVideo.getContentDescription().toString().equals("YES") || mVideo.getContentDescription().toString().equals("ON"))) {

			final MediaController controller = new MediaController(_context);

			if (isFullScreen) {

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						controller.onFullScreen();
					}
				}, 50);


			}

			mVideo.setMediaController(controller);
			controller.bringToFront();
			controller.show();
		}

		mVideo.setAlpha(1.0f);
		mVideo.start();

		try {
			int posIssue = estadisticas.getIssuePos(Integer
					.parseInt(_issueId));
			if (posIssue != -1) {
				estadisticas._issues.get(posIssue)._articles.get(index).videoPressed(mVideo.getTag().toString());
			}
		} catch (Exception e) {
		}

		for (int i = 0; i < theScrollView.getChildCount(); i++) {

			if (theScrollView.getChildAt(i).getId() == 555555 + id) {

				theScrollView.getChildAt(i).setAlpha(1.0f);
			}
		}

		// Id of the video cover image
		id += 1000000;
		try {

			ImageView image =(ImageView)this.findViewById(id);
			image.setAlpha(0.0f);
			image.setClickable(false);

		} catch (Exception e) {
			System.out.println("ERROR: no hay portada para el video - " + e);

		}

		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				playVideoLoop(idThread);
			}
		});
	}

	public void cancelTask() {
		// Two-phase shutdown that blocks the calling thread up to 60 s per phase. Afterwards the
		// pool rejects new work; refreshContents2's per-overlay catch swallows the rejection, so
		// images stop loading.
		pool.shutdown(); // Disable new tasks from being submitted
		try {
			// Wait a while for existing tasks to terminate
			if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
				pool.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				if (!pool.awaitTermination(60, TimeUnit.SECONDS))
					System.err.println("Pool did not terminate");
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	public void cancelThreads() {
		// Drops queued image loads only; loads already running still finish and update their
		// views.
		BlockingQueue<Runnable> blockingQueue = ((ThreadPoolExecutor) pool)
				.getQueue();
		blockingQueue.clear();
	}

	/**
	 * Starts Initial animations whose page is the page at the current scroll position. alreadyDone
	 * keeps each from restarting until a finish or reset clears it. Targets are looked up under
	 * their id and id + 99999.
	 */
	public void startInitialAnimations() {
		if (_theArticle != null) {

			int overlaysSize = _theArticle.get_overlays().size();

			for (int ovIndex = 0; ovIndex < overlaysSize; ovIndex++) {

				Overlay overlay = _theArticle.get_overlays().get(ovIndex);

				if (overlay != null) {
					if (overlay.getClass().getSimpleName().equals("Animation")) {

						Boolean animationInitial = ((Animation) overlay).get_type() == Animation.AnimationType.getType(Animation.AnimationType.AnimationInitial);

						if (((Animation)overlay).get_page() == getScrollY()/_screenSize.y && animationInitial) {
							for (int i = 0; i < ((Animation) overlay)._targets.size(); i++) {

								for (int j = 0; j < 2; j++) {

									int element = ((Animation) overlay)._targets
											.get(i);
									final View aView = theScrollView
											.findViewById((j == 0 ? 0 : 99999)
													+ element);

									if (aView != null) {

										// Frame animations start with frame 0; if they also have
										// anchors, the path animation runs alongside.
										if (((Animation) overlay)._frames.size() > 0
												&& animationInitial
												&& !((Animation) overlay).get_isOn()
												&& !((Animation) overlay)
												.get_alreadyDone()) {
											((Animation) overlay).set_isOn(true);
											((Animation) overlay)
											.set_alreadyDone(true);

											animateWithAnimation(overlay, 0,
													aView);

											if (((Animation) overlay)._anchors.size() > 0) {
												animateThroughPath(overlay, aView, 0);
											}

										}

										if (((Animation) overlay)._anchors.size() > 0
												&& animationInitial
												&& !((Animation) overlay).get_isOn()
												&& !((Animation) overlay)
												.get_alreadyDone()) {
											((Animation) overlay).set_isOn(true);
											((Animation) overlay)
											.set_alreadyDone(true);


											animateThroughPath(overlay, aView, 0);

										}

									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Animates one cubic segment per call and chains the next from onAnimationEnd; it stops once
	 * the overlay is no longer in the article. Each segment lasts time * 1000 / anchors ms: 4 s
	 * and 4 anchors give 1000 ms.
	 */
	private void animateThroughPath(final Overlay overlay, final View aView, final int indice) {
		if (_theArticle.get_overlays().contains(overlay)) {
			if (((Animation) overlay)._anchors.size() > 0) {
				long duration = ((Animation) overlay).get_time() * 1000 / ((Animation) overlay)._anchors.size();
				Interpolator interpolator = getInterpolator(((Animation) overlay).get_easing());
				Path  path = new Path();

				float[] initPoint = ((Animation) overlay)._anchors.get(indice);
				// Path coordinates are taken relative to the view's current position, so the
				// animation moves the view from where it is drawn.
				path.moveTo(initPoint[0] - aView.getX(), initPoint[1] - aView.getY());

				// The last segment closes the path back to the first anchor
				if (indice+1 == ((Animation) overlay)._anchors.size() - 1){
					float[] currentPointRight = ((Animation) overlay)._rightDirs.get(indice);
					float[] nextPointLeft = ((Animation) overlay)._leftDirs.get(0);
					float[] nextPointAnchor = ((Animation) overlay)._anchors.get(0);
					path.cubicTo(currentPointRight[0] - aView.getX(), 
							currentPointRight[1] - aView.getY(),
							nextPointLeft[0] - aView.getX(),
							nextPointLeft[1] - aView.getY(),
							nextPointAnchor[0] - aView.getX(),
							nextPointAnchor[1] - aView.getY());
				} else {
					float[] currentPointRight = ((Animation) overlay)._rightDirs.get(indice);
					float[] nextPointLeft = ((Animation) overlay)._leftDirs.get(indice+1);
					float[] nextPointAnchor = ((Animation) overlay)._anchors.get(indice + 1);
					path.cubicTo(currentPointRight[0] - aView.getX(), 
							currentPointRight[1] - aView.getY(),
							nextPointLeft[0] - aView.getX(),
							nextPointLeft[1] - aView.getY(),
							nextPointAnchor[0] - aView.getX(),
							nextPointAnchor[1] - aView.getY());
				}


				PathAnimation pathAnimation = new PathAnimation(path);
				pathAnimation.setFillAfter(false);
				pathAnimation.setDuration(duration);
				pathAnimation.setInterpolator(interpolator);
				pathAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
					@Override
					public void onAnimationStart(
							android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationRepeat(
							android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationEnd(
							android.view.animation.Animation animation) {
						// With 4 anchors, segments 0, 1 and 2 run in turn; after segment 2 the
						// path restarts at 0 only when looping.
						if (indice + 1 < ((Animation) overlay)._anchors.size()-1) {
							animateThroughPath(overlay, aView, indice+1);
						} else {
							if (((Animation) overlay).get_loop()) {
								animateThroughPath(overlay, aView, 0);
							}
						}
					}
				});

				aView.startAnimation(pathAnimation);
			}
		}
	}

	/**
	 * Plays one frame of a keyframe animation and chains to the next. The view's current position
	 * and size are saved first as the restore point for resetAnimations.
	 */
	private void animateWithAnimation(final Overlay overlay, final int frameNumber, final View aView) {

		if (_theArticle.get_overlays().contains(overlay)) {

			final float[] initFrame = new float[4];
			initFrame[0] = aView.getX();
			initFrame[1] = aView.getY();
			initFrame[2] = aView.getWidth();
			initFrame[3] = aView.getHeight();

			SharedPreferences sharedpreferences = _context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			// The article index saved under magPath tells which article the pager shows; frames
			// play only on that article and on the animation's page.
			int realIndex = sharedpreferences.getInt(magPath, 0);

			if (((Animation) overlay)._frames.size() > frameNumber
					&& ((Animation)overlay).get_page() == page
					&& index == realIndex ) {

				float[] viewFrame = ((Animation) overlay)._frames
						.get(frameNumber);
				final float newAlpha = ((Animation) overlay)._alphas
						.get(frameNumber).floatValue();

				// A hidden view about to become visible gets a tiny alpha so the animation can
				// raise it.
				if (((aView.getAlpha() == 0) || (aView.getAlpha()==0.000001f)) && (newAlpha != 0)) {
					aView.setAlpha(0.000001f);
				}

				// Both rects hold x, y, width and height in the left, top, right and bottom
				// fields, so equals compares position and size.
				Rect aViewRect = new Rect((int) aView.getX(),
						(int) aView.getY(), aView.getLayoutParams().width,
						aView.getLayoutParams().height);
				Rect viewFrameRect = new Rect((int) viewFrame[0],
						(int) viewFrame[1], (int) viewFrame[2],
						(int) viewFrame[3]);

				float alphaValue = 1;
				if (aView.getVisibility() == View.INVISIBLE) {
					alphaValue = 0.000001f;
				}
				// The view already matches this frame: go on with the next one
				if (((Animation) overlay)._anchors.size() == 0 && (aViewRect.equals(viewFrameRect))
						&& alphaValue == newAlpha || ((Animation) overlay)._anchors.size() > 0 
						&& viewFrame[3] == aView.getLayoutParams().height 
						&& viewFrame[2] == aView.getLayoutParams().width) {

					// When the view already matches the frame, the next frame (or frame 0 when
					// looping) is scheduled after one frame's share of the total time.
					if (((Animation) overlay)._frames.size() > frameNumber + 1) {
						new android.os.Handler().postDelayed(new Runnable() {
							public void run() {
								animateWithAnimation(overlay, frameNumber + 1, aView);
							}
						}, ((Animation) overlay).get_time() * 1000
						/ ((Animation) overlay)._frames.size());
					} else {

						if (((Animation) overlay).get_loop()) {
							new android.os.Handler().postDelayed(new Runnable() {
								public void run() {
									animateWithAnimation(overlay, 0, aView);
								}
							}, ((Animation) overlay).get_time() * 1000
							/ ((Animation) overlay)._frames.size());
						}
					}


				} else {


					float div = (float) ((Animation) overlay).get_time()
							/ (float) ((Animation) overlay)._frames.size();

					// Each frame lasts time divided by frame count: 3 s over 6 frames is 500 ms.
					long duration = (long) (div * 1000);
					Interpolator interpolator = getInterpolator(((Animation) overlay).get_easing());

					float oldScaleXFactor;
					float oldScaleYFactor;
					float oldAlpha;
					Rect oldFrame;
					final int overlayFramesSize = ((Animation) overlay)._frames.size();
					// Frame 0 of a multi-frame animation starts from the last frame, so a loop
					// continues where it ended. A single frame starts from the view's current
					// state.
					if (frameNumber == 0) {
						if (overlayFramesSize == 1) {
							oldFrame = new Rect((int) initFrame[0],
									(int) initFrame[1], (int) initFrame[2],
									(int) initFrame[3]);
							oldScaleXFactor = 1f;
							oldScaleYFactor = 1f;
							oldAlpha = aView.getAlpha();
						} else {
							float[] viewOldFrame = ((Animation) overlay)._frames
									.get(overlayFramesSize - 1);
							oldFrame = new Rect((int) viewOldFrame[0],
									(int) viewOldFrame[1], (int) viewOldFrame[2],
									(int) viewOldFrame[3]);

							oldScaleXFactor = ((float) oldFrame.right / (float) aView
									.getWidth());
							oldScaleYFactor = ((float) oldFrame.bottom / (float) aView
									.getHeight());
							oldAlpha = ((Animation) overlay)._alphas.get(
									overlayFramesSize - 1).floatValue();
						}
					} else {
						float[] viewOldFrame = ((Animation) overlay)._frames
								.get(frameNumber - 1);
						oldFrame = new Rect((int) viewOldFrame[0],
								(int) viewOldFrame[1], (int) viewOldFrame[2],
								(int) viewOldFrame[3]);

						oldScaleXFactor = ((float) oldFrame.right / (float) aView
								.getWidth());
						oldScaleYFactor = ((float) oldFrame.bottom / (float) aView
								.getHeight());
						oldAlpha = ((Animation) overlay)._alphas.get(frameNumber - 1)
								.floatValue();
					}

					// Scale is target width over current width: a 300 wide frame on a 150 wide
					// view scales by 2.
					final float scaleXFactor = ((float) viewFrameRect.right / (float) aView
							.getWidth());
					final float scaleYFactor = ((float) viewFrameRect.bottom / (float) aView
							.getHeight());

					Keyframe initFrameX, targetFrameX, initFrameY, targetFrameY, initScaleX, targetScaleX, initScaleY, targetScaleY, initAlpha, targetAlpha;

					initFrameX = Keyframe.ofFloat(0f, oldFrame.left);
					targetFrameX = Keyframe.ofFloat(1f, viewFrameRect.left);

					initFrameY = Keyframe.ofFloat(0f, oldFrame.top);
					targetFrameY = Keyframe.ofFloat(1f, viewFrameRect.top);

					initScaleX = Keyframe.ofFloat(0f, oldScaleXFactor);
					targetScaleX = Keyframe.ofFloat(1f, scaleXFactor);

					initScaleY = Keyframe.ofFloat(0f, oldScaleYFactor);
					targetScaleY = Keyframe.ofFloat(1f, scaleYFactor);

					aView.setVisibility(View.VISIBLE);
					initAlpha = Keyframe.ofFloat(0f, oldAlpha);
					targetAlpha = Keyframe.ofFloat(1f, newAlpha);
					// Scaling from the top-left corner keeps the view's origin at the frame's
					// x and y.
					aView.setPivotX(0);
					aView.setPivotY(0);

					PropertyValuesHolder transX = PropertyValuesHolder
							.ofKeyframe("x", initFrameX,
									targetFrameX);
					PropertyValuesHolder transY = PropertyValuesHolder
							.ofKeyframe("y", initFrameY,
									targetFrameY);
					PropertyValuesHolder scaleX = PropertyValuesHolder
							.ofKeyframe("scaleX", initScaleX, targetScaleX);
					PropertyValuesHolder scaleY = PropertyValuesHolder
							.ofKeyframe("scaleY", initScaleY, targetScaleY);
					PropertyValuesHolder alpha = PropertyValuesHolder
							.ofKeyframe("alpha", initAlpha, targetAlpha);

					ObjectAnimator keyframeAnimation = ObjectAnimator
							.ofPropertyValuesHolder(aView, transX, transY,
									scaleX, scaleY, alpha);

					keyframeAnimation.setInterpolator(interpolator);
					keyframeAnimation.setDuration(duration);
					keyframeAnimation
					.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// After the last frame, a looping animation restarts at 0. Otherwise
							// its flags are cleared and the view and its start frame are pushed,
							// in that order, for resetAnimations.
							if (frameNumber + 1 <= overlayFramesSize - 1) {
								animateWithAnimation(overlay, frameNumber + 1,
										aView);
							} else {
								if (((Animation) overlay).get_loop()) {
									animateWithAnimation(overlay, 0, aView);
								} else {
									((Animation) overlay).set_isOn(false);
									((Animation) overlay)
									.set_alreadyDone(false);
									animations2reset.push(aView);
									animations2reset.push(initFrame);
								}
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

					});
					keyframeAnimation.start();
				}

			} else {

				// Off page or on another article, the view snaps back. A single-frame animation
				// returns to its saved start with the overlay's own alpha deciding visibility;
				// longer ones jump to frame 0. Both clear their flags so they can start again.
				if (((Animation) overlay)._frames.size() == 1) {
					float originalAlphaView = 1;
					for (Overlay ov : _theArticle.get_overlays()) {
						if (ov.get_overlayID() == aView.getId()) {
							originalAlphaView = ov.get_alpha();
							break;
						}
					}
					setParams2View(aView, originalAlphaView, initFrame, 1, 1);
				} else {
					final float newAlpha = ((Animation) overlay)._alphas
							.get(frameNumber).floatValue();
					setParams2View(
							aView,
							newAlpha,
							((Animation) overlay)._frames.get(0),
							1,
							1);
				}
				((Animation) overlay).set_isOn(false);
				((Animation) overlay).set_alreadyDone(false);

			}
		}
	}

	/**
	 * Pops frame, then view, matching the push order in animateWithAnimation, and puts each view
	 * back at its start, unscaled and visible.
	 */
	public void resetAnimations() {
		while (!animations2reset.empty()) {
			float[] initFrame = (float[]) animations2reset.pop();
			View aView = (View) animations2reset.pop();
			setParams2View(aView, 1.f, initFrame, 1, 1);
		}
	}

	private void moveVerticalAnimations() {

		// Skipped when the content is exactly one screen tall, since the scroll fraction would
		// divide by zero.
		if (theScrollView.getLayoutParams().height - _screenSize.y != 0) {

			int actualScrollY = this.getScrollY();

			int overlaysSize = _theArticle.get_overlays().size();
			for (int ovIndex = 0; ovIndex < overlaysSize; ovIndex++) {

				Overlay overlay = _theArticle.get_overlays().get(ovIndex);

				if (overlay != null) {

					if (overlay.getClass().getSimpleName().equals("Animation") && ((Animation) overlay).get_type() == Animation.AnimationType.getType(Animation.AnimationType.AnimationVertical)) {

						for (int i = 0; i < ((Animation) overlay)._targets
								.size(); i++) {

							for (int j = 0; j < 2; j++) {

								int element = ((Animation) overlay)._targets
										.get(i);
								View aView = theScrollView
										.findViewById((j == 0 ? 0 : 99999)
												+ element);

								if (aView != null) {

									Overlay targetOverlay = null;
									for (int m = 0; m < _theArticle
											.get_overlays().size(); m++) {
										Overlay tmpOverlay = _theArticle
												.get_overlays().get(m);

										if (tmpOverlay != null) {
											if (tmpOverlay.get_overlayID() == aView
													.getId()) {

												targetOverlay = tmpOverlay;
											}
										}

									}


									if (targetOverlay != null) {

										float newPosition;

										if (((Animation) overlay)._frames
												.size() > 1) {

											// Progress is the scroll fraction: content 4096,
											// screen 1024, scroll 1536 gives 0.5. With auto range
											// the window starts one page before the animation's
											// page and spans two pages: page 2 at scroll 1536
											// gives (1536 - 1024) / 2048 = 0.25.
											float currentPosition = (float) getScrollY()
											/ ((float) theScrollView
													.getLayoutParams().height - _screenSize.y);
											newPosition = currentPosition;

											if (((Animation) overlay).get_autoRangeToPage()) {
												float page = ((Animation) overlay).get_page();
												float pageStartPos = (page - 1)*_screenSize.y;
												newPosition = ((float) getScrollY() - pageStartPos)/(_screenSize.y * 2.0f);
											}


											if (newPosition < 0) {
												newPosition = 0.f;
											} else if (newPosition > 1) {
												newPosition = 1.f;
											}

											// Picks the frame pair around the progress: 5 frames
											// at 0.6 gives 2.4, so frames 2 and 3 with multiplier
											// 0.4. The index is capped at n - 2 so frame index + 1
											// exists.
											int numFrame = (int) Math
													.floor((((Animation) overlay)._frames
															.size() - 1)
															* newPosition);
											if (numFrame < 0) {
												numFrame = 0;
											} else if (numFrame >= ((Animation) overlay)._frames
													.size() - 1) {
												numFrame = ((Animation) overlay)._frames
														.size() - 2;
											}

											// Frames hold origin x, origin y, width and height
											float[] firstFrame = ((Animation) overlay)._frames
													.get(numFrame);
											float[] secondFrame = ((Animation) overlay)._frames
													.get(numFrame + 1);

											final float w1 = firstFrame[2];
											final float h1 = firstFrame[3];
											final float w2 = secondFrame[2];
											final float h2 = secondFrame[3];
											float multiplier = (((Animation) overlay)._frames
													.size() - 1)
													* newPosition - numFrame;
											float newX = aView.getX();
											float newY = aView.getY();

											// Position is interpolated only without a bezier path;
											// with anchors, the path code below sets x and y.
											if (((Animation) overlay)._anchors.size() == 0 ) {

												float x1 = firstFrame[0];
												float y1 = firstFrame[1];
												float x2 = secondFrame[0];
												float y2 = secondFrame[1];

												newX = x1
														* (1 - multiplier)
														+ x2 * multiplier;
												newY = y1
														* (1 - multiplier)
														+ y2 * multiplier;
											}



											float newW = w1 * (1 - multiplier)
													+ w2 * multiplier;
											float newH = h1 * (1 - multiplier)
													+ h2 * multiplier;

											resizeObjectAnimation(aView, w1, h1, w2, h2, newX, newY, newW, newH);

											float a1 = ((Animation) overlay)._alphas
													.get(numFrame)
													.floatValue();
											float a2 = ((Animation) overlay)._alphas
													.get(numFrame + 1).floatValue();
											float newAlpha = a1
													* (1 - multiplier)
													+ a2 * multiplier;


											// An interpolated alpha of exactly 0 becomes 0.001, so
											// the view is never fully transparent while scrolling.
											if (newAlpha == 0) {

												newAlpha = 0.001f;
											}

											aView.setAlpha(newAlpha);

										}


										// Position along the bezier path
										if (((Animation) overlay)._anchors.size() > 0){
											float accLength = 0.0f;
											int currentCurveIndex = 0;
											float curveLength = 0.0f;
											// With auto range, the bezier progress divides by the
											// full content height rather than two pages. Progress
											// is clamped to 0..1.
											float currentPosition = (float)actualScrollY/ ((float) theScrollView.getLayoutParams().height - _screenSize.y);
											newPosition = currentPosition;

											if (((Animation) overlay).get_autoRangeToPage()) {
												float page = ((Animation) overlay).get_page();
												float pageStartPos = (page - 1)*_screenSize.y;
												newPosition = ((float) getScrollY() - pageStartPos)/((float) theScrollView.getLayoutParams().height);
											} else {
												System.out.println("GLOBALRANGE Current Position: " + newPosition);
											}


											if (newPosition < 0) {
												newPosition = 0.f;
											} else if (newPosition > 1) {
												newPosition = 1.f;
											}

											// Find the curve that holds the current position
											while (accLength <= newPosition) {

												curveLength = ((Animation) overlay)._curveLengthWeight.get(currentCurveIndex);
												accLength += curveLength;
												currentCurveIndex++;
												if (currentCurveIndex >= ((Animation) overlay)._curveLengthWeight.size()) {
													break;
												}
			                                }

			                                currentCurveIndex--;
			                                accLength -= curveLength;
			                                if (currentCurveIndex < 0) {
			                                    currentCurveIndex = 0;
			                                } else if (currentCurveIndex >= ((Animation) overlay)._anchors.size() - 1) {
			                                    currentCurveIndex = ((Animation) overlay)._anchors.size() - 2;
			                                }

			                                if (curveLength != 0) {

			                                	float t = (newPosition - accLength) / curveLength;

			                                	// Needs the curves built in updateSkeleton for this
			                                	// overlay; the view is placed directly at the curve
			                                	// point for t.
			                                	List<BezierLiveModel> theBezierArray = this._bezierModels.get(overlay.get_overlayID());
			                                    BezierLiveModel theBezierCurve = theBezierArray.get(currentCurveIndex);
			                                    float[] point = theBezierCurve.getPointAtTime(t);

			                                    aView.setX(point[0]);

			                                    aView.setY(point[1]);
											}
										}

									}
								}
							}
						}

					}   
				}
			}
		}
	}

	private void resizeObjectAnimation(View aView, float w1, float h1,
			float w2, float h2, float newX, float newY, float newW, float newH)
	{

		// Does nothing until the view has been laid out. Scale changes only when the two frames
		// differ by 2 px or more in that dimension: widths 100 and 101 leave scaleX as it is.
		if (aView.getWidth() > 0) {
			aView.setAlpha(0);
			aView.setPivotX(0);
			aView.setPivotY(0);

			if (w1 <= w2 - 2 || w1 >= w2 + 2) {
				aView.setScaleX(newW / aView.getWidth());
			}
			if (h1 <= h2 - 2 || h1 >= h2 + 2) {
				aView.setScaleY(newH / aView.getHeight());
			}			
			aView.setY(newY);
			aView.setX(newX);
		}

	}

	private void setParams2View(View aView, float newAlpha,
			float[] viewFrame, float sX, float sY)
	{
		// Alpha is changed only for 0, which also hides the view. Any other value just makes the
		// view visible and keeps its current alpha.
		if (newAlpha == 0) {
			aView.setVisibility(View.INVISIBLE);
			aView.setAlpha(0);
		} else {
			aView.setVisibility(View.VISIBLE);
		}

		// A top-left pivot makes scale grow the view away from its x and y.
		aView.setPivotX(0);
		aView.setPivotY(0);

		aView.setScaleX(sX);
		aView.setScaleY(sY);

		aView.setX(viewFrame[0]);
		aView.setY(viewFrame[1]);
	}

	private float[] getScale(float[] viewFrame, View aView) {
		float[] scale = new float[2];
		scale[0] = 1;

		if (viewFrame[2] < aView.getWidth() && viewFrame[2] != 0
				&& aView.getWidth() != 0) {
			scale[0] = aView.getWidth() / viewFrame[2];
		} else if (viewFrame[2] > aView.getWidth() && viewFrame[2] != 0
				&& aView.getWidth() != 0) {
			scale[0] = viewFrame[2] / aView.getWidth();
		}

		scale[1] = 1;

		if (viewFrame[3] < aView.getHeight() && viewFrame[2] != 0
				&& aView.getWidth() != 0) {
			scale[1] = aView.getHeight() / viewFrame[3];
		} else if (viewFrame[3] > aView.getHeight() && viewFrame[2] != 0
				&& aView.getWidth() != 0) {
			scale[1] = viewFrame[3] / aView.getHeight();
		}

		return scale;
	}

	private Interpolator getInterpolator(String stringInter) {

		Interpolator interpolator = new LinearInterpolator();

		// "I" accelerates, "O" decelerates, "IO" does both, and any other text is linear; null
		// throws on equals.
		if (stringInter.equals("I")) {
			interpolator = new AccelerateInterpolator();
		} else if (stringInter.equals("O")) {
			interpolator = new DecelerateInterpolator();
		} else if (stringInter.equals("IO")) {
			interpolator = new AccelerateDecelerateInterpolator();
		}
		return interpolator;
	}

	/**
	 * Rebuilds each keyframe from its original copy minus the parent's origin, so repeated calls
	 * never shift twice: (300, 400) under a parent at (100, 150) becomes (200, 250), and width and
	 * height are kept.
	 */
	private void refreshKeyframeValues(Overlay animOverlay, Overlay parentOverlay) {
		int framesSize = ((Animation) animOverlay)._frames
				.size();

		for (int n = 0; n < framesSize; n++) {
			float[] theFrameValue = new float[4];

			System.arraycopy(
					((Animation) animOverlay)._framesOriginal
					.get(n), 0,
					theFrameValue, 0,
					((Animation) animOverlay)._framesOriginal
					.get(n).length);

			theFrameValue[0] = theFrameValue[0]
			        - parentOverlay.get_landscapeBounds()[0];
			theFrameValue[1] = theFrameValue[1]
			        - parentOverlay.get_landscapeBounds()[1];

			((Animation) animOverlay)._frames.set(n,
					theFrameValue);
		}
	}
}
