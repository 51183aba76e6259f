/*
 * Checks the animations of the sample issue's second article under Robolectric: flips, animations
 * that start when their page shows, animations driven by the scroll, image sequences, a path
 * inside a group, and a tiled zoom. setUp copies the issue into the external cache, registers it
 * in the stats, opens the reader, turns to the second article and lets frames run. The tests then
 * drive that article through the helpers. scrollTo moves it in steps and settles it, press and tap
 * deliver clicks and touches, pixel and shownColour read back what was drawn, and Host.frames
 * advances the main looper and draws the window.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.calvevio.buttonview.DCUI.DCSequenceView;
import com.calvevio.buttonview.DCUI.DCTilingView;
import com.calvevio.buttonview.DCUI.PathAnimation;
import com.calvevio.buttonview.LayoutModels.Overlay;
import com.calvevio.buttonview.LayoutModels.StatsMasterSingleton;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Native graphics make Canvas drawing produce real pixels, which pixel and shownColour read back.
 * The qualifiers give a 1024 by 768 dp landscape mdpi screen, where a dp is one pixel, so the
 * scroll positions below are multiples of the 768-pixel page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class AnimationsTest {

	/**
	 * The test's copy of the sample issue. Each setUp copies it afresh, replacing files of the
	 * same name.
	 */
	private File folder;
	private MainScrollActivity activity;
	/**
	 * The second article, index 1 in the pager, on which every test acts.
	 */
	private VerticalScrollView spring;

	@Before
	public void setUp() throws Exception {
		folder = Host.copy(new File(Host.ISSUES, "issue1/content"), new File(Host.cache(), "issue1"));
		// Runs every AsyncTask at once on the thread that starts it, so the issue's loading is
		// done before the assertions look at it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Records the issue in the stats singleton before the reader opens it. Unlike
		// MainScrollActivityTest's setUp, it does not clear the records of earlier tests first.
		StatsMasterSingleton.getInstance().updateIssueStat(MainScrollActivityTest.ISSUE, false, true, false, false);
		activity = MainScrollActivityTest.open(folder).get();
		// The pager builds the second article only after this, and the 600 ms of frames lay it
		// out; article returns null for an index that no pager child carries.
		MainScrollActivityTest.pager(activity).setCurrentItem(1);
		Host.frames(activity, 600);
		spring = MainScrollActivityTest.article(activity, 1);
	}

	/** Scrolls the article in steps, as a finger does, and lets it settle. */
	private void scrollTo(int y) {
		// Steps of at most 500 pixels, clamped so the loop ends exactly at y. From 0 to 1536 the
		// steps are 500, 1000, 1500 and 1536; from 1536 back to 768 they are 1036 and 768. When y
		// is already the scroll, nothing scrolls but the frames still run.
		for (int step = spring.getScrollY(); step != y; ) {
			step = step < y ? Math.min(y, step + 500) : Math.max(y, step - 500);
			spring.scrollTo(0, step);
		}
		Host.frames(activity, 600);
	}

	/**
	 * Draws the laid-out view into a bitmap of its own size and reads one pixel in the view's own
	 * coordinates. A view with zero width or height makes createBitmap throw.
	 */
	private static int pixel(View view, int x, int y) {
		Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		return picture.getPixel(x, y);
	}

	/**
	 * down is the gesture's down time and at is this event's time; meta state is 0.
	 */
	private static MotionEvent event(long down, long at, int action, float x, float y) {
		return MotionEvent.obtain(down, at, action, x, y, 0);
	}

	@Test
	public void flipTurnsTheFirstTargetOverToTheSecondAndBack() {
		// 1536 is the third page, where the flip's views and its button 84 lie.
		scrollTo(1536);
		// Only the back view's alpha is checked before the press; each press of 84 swaps the two
		// alphas between 0 and 1.
		View front = spring.findViewById(81);
		View back = spring.findViewById(82);
		assertEquals(0f, back.getAlpha(), 0);
		MainScrollActivityTest.press(spring, 84);
		assertEquals(0f, front.getAlpha(), 0);
		assertEquals(1f, back.getAlpha(), 0);
		MainScrollActivityTest.press(spring, 84);
		assertEquals(1f, front.getAlpha(), 0);
		assertEquals(0f, back.getAlpha(), 0);
	}

	@Test
	public void initialAnimationsRunWhenTheirPageShows() {
		// Before the third page shows, view 85 has not moved and view 86 has no animation set.
		View framed = spring.findViewById(85);
		View pathed = spring.findViewById(86);
		assertEquals(0f, framed.getTranslationY(), 0);
		assertNull(pathed.getAnimation());

		// Display frames come only as the test lets time go by.
		ShadowChoreographer.setPaused(true);
		// A 16 ms frame delay matches the 16 ms steps in which Host.frames advances the clock.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		scrollTo(1536);
		// Reaching the third page is what starts the animation on view 86.
		Animation path = pathed.getAnimation();
		assertTrue(path instanceof PathAnimation);
		// The first segment goes from the first anchor to the second, 190 below it.
		Transformation end = new Transformation();
		// getTransformation takes the time directly, so asking at start plus duration reads the
		// first segment's end without waiting for frames. The matrix's translation is the offset
		// from where the view lies.
		path.getTransformation(path.getStartTime() + path.getDuration(), end);
		float[] values = new float[9];
		end.getMatrix().getValues(values);
		assertEquals(0f, values[Matrix.MTRANS_X], 0.5f);
		assertEquals(190f, values[Matrix.MTRANS_Y], 0.5f);

		// 2500 ms of frames lets the keyframed view 85 run to its end.
		Host.frames(activity, 2500);
		// At its last frame, 600,2150.
		assertEquals(600f, framed.getX(), 0.5f);
		assertEquals(2150f, framed.getY(), 0.5f);
	}

	@Test
	public void verticalAnimationsFollowTheScroll() {
		View framed = spring.findViewById(87);
		View curved = spring.findViewById(88);
		// 768 is half of 1536, the furthest the article scrolls.
		scrollTo(768);
		// Half way through the article's scroll: half way between the frames...
		assertEquals(800f, framed.getX(), 0.5f);
		// Half way between two frames gives the start by doubling back: y 2 × 1875 − 2150 = 1600,
		// and alpha 2 × 0.75 − 0.5 = 1 at the top of the article.
		assertEquals(1875f, framed.getY(), 0.5f);
		assertEquals(0.75f, framed.getAlpha(), 0.01f);
		// ...and at the middle of the Bezier curve.
		assertEquals(900f, curved.getX(), 0.5f);
		assertEquals(1893.75f, curved.getY(), 0.5f);

		// At the end of the scroll both views reach y 2150, and the framed view's alpha reaches
		// 0.5.
		scrollTo(1536);
		assertEquals(2150f, framed.getY(), 0.5f);
		assertEquals(0.5f, framed.getAlpha(), 0.01f);
		assertEquals(2150f, curved.getY(), 0.5f);
	}

	private static int shownColour(DCSequenceView sequence) {
		// The sequence's first child holds the ImageView. Its drawable must be a BitmapDrawable,
		// or the cast throws.
		ImageView image = (ImageView) ((ViewGroup) sequence.getChildAt(0)).getChildAt(0);
		Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Samples the middle column, five rows down, as the frame's colour.
		return frame.getPixel(frame.getWidth() / 2, 5);
	}

	/** The frames a sequence shows within about 800 ms, until it has shown all of frames. */
	private static Set<Integer> framesShown(DCSequenceView sequence, Set<Integer> frames) throws Exception {
		Set<Integer> seen = new HashSet<Integer>();
		// Up to 40 rounds of a 20 ms sleep, ending early once every expected colour has been seen.
		// The sleeps are real time because the sequence's timer runs on its own thread; idling the
		// looper then runs the frame changes it posted.
		for (int i = 0; i < 40 && !seen.equals(frames); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			seen.add(shownColour(sequence));
		}
		return seen;
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Taps at 100,100 in the view's coordinates, lifting 10 ms after the down.
		view.dispatchTouchEvent(event(now, now, MotionEvent.ACTION_DOWN, 100, 100));
		view.dispatchTouchEvent(event(now, now + 10, MotionEvent.ACTION_UP, 100, 100));
	}

	@Test
	public void sequencesStepThroughTheirFramesPlayingAndDragged() throws Exception {
		// The colours of the three frame images, in the order seq1, seq2 and seq3 show them.
		Set<Integer> frames = new HashSet<Integer>(Arrays.asList(Color.parseColor("#C62828"),
				Color.parseColor("#AD1457"), Color.parseColor("#6A1B9A")));
		DCSequenceView playing = (DCSequenceView) spring.findViewById(70);
		// The playing sequence's frame is 200 by 200 pixels, at 560,1150 in the article.
		assertEquals(new Rect(560, 1150, 760, 1350),
				new Rect(playing.getLeft(), playing.getTop(), playing.getRight(), playing.getBottom()));
		// Left alone, the sequence shows every frame.
		assertEquals(frames, framesShown(playing, frames));
		// A tap stops it, and another plays it on.
		tap(playing);
		// The 100 ms lets a frame change already in flight land before the shown frame is
		// recorded; 300 ms more with no change shows that the sequence has stopped.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		int stopped = shownColour(playing);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(stopped, shownColour(playing));
		tap(playing);
		assertEquals(frames, framesShown(playing, frames));

		List<String> targets = Arrays.asList(new File(folder, "seq1.png").getPath(),
				new File(folder, "seq2.png").getPath(), new File(folder, "seq3.png").getPath());
		// Played through, a sequence that does not loop stays on its last frame and its timer's
		// thread ends.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		DCSequenceView once = new DCSequenceView(activity, new float[] { 0, 0, 200, 200 }, targets, true, false,
				false, false, false, 1);
		// java.util.Timer names its threads "Timer-" and a number. The predicate matches only
		// those that started after the snapshot.
		Predicate<Thread> itsTimer = t -> t.getName().startsWith("Timer-") && !running.contains(t);
		// Waits up to 100 × 20 ms, two seconds, for the non-looping sequence's timer to end.
		for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().anyMatch(itsTimer); i++) {
			Thread.sleep(20);
		}
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(itsTimer));
		// Runs the frame changes the timer posted before it ended, so the last frame is the one
		// shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.parseColor("#6A1B9A"), shownColour(once));
		// Off the window a playing sequence's timer ends too; back on it, the sequence plays on.
		ViewGroup page = (ViewGroup) playing.getParent();
		// Every timer thread alive now, the playing sequence's among them. allMatch turns false as
		// soon as any one of them ends.
		List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toList());
		// Taking the sequence off the page detaches it from the window.
		page.removeView(playing);
		for (int i = 0; i < 100 && timers.stream().allMatch(Thread::isAlive); i++) {
			Thread.sleep(20);
		}
		assertFalse(timers.stream().allMatch(Thread::isAlive));
		page.addView(playing);
		assertEquals(frames, framesShown(playing, frames));

		// A sequence added to the article's content layout, so it is attached, and it shows its
		// first frame before any touch.
		DCSequenceView dragged = new DCSequenceView(activity, new float[] { 0, 0, 200, 200 }, targets, false,
				false, false, true, false, 1);
		spring.main.addView(dragged);
		assertEquals(Color.parseColor("#C62828"), shownColour(dragged));
		long now = SystemClock.uptimeMillis();
		dragged.dispatchTouchEvent(event(now, now, MotionEvent.ACTION_DOWN, 100, 100));
		// Each 10-pixel move right steps one frame forward.
		dragged.dispatchTouchEvent(event(now, now + 10, MotionEvent.ACTION_MOVE, 110, 100));
		assertEquals(Color.parseColor("#AD1457"), shownColour(dragged));
		dragged.dispatchTouchEvent(event(now, now + 20, MotionEvent.ACTION_MOVE, 120, 100));
		assertEquals(Color.parseColor("#6A1B9A"), shownColour(dragged));
		// Moving back left, from 120 to 105, steps one frame back, to the second frame.
		dragged.dispatchTouchEvent(event(now, now + 30, MotionEvent.ACTION_MOVE, 105, 100));
		assertEquals(Color.parseColor("#AD1457"), shownColour(dragged));
	}

	@Test
	public void aPathInAGroupTakesItsShareOfTimeAndKeepsItsAnchorsWhenRebuilt() {
		// Qualified in full because android.view.animation.Animation is imported. If no overlay
		// has id 94, path stays null and the next assertion throws.
		com.calvevio.buttonview.LayoutModels.Animation path = null;
		for (Overlay overlay : spring._theArticle.get_overlays()) {
			if (overlay.get_overlayID() == 94) {
				path = (com.calvevio.buttonview.LayoutModels.Animation) overlay;
			}
		}
		// Relative to its group at 560,808.
		assertArrayEquals(new float[] { 140, 92 }, path._anchors.get(1), 0);
		// Display frames come only as the test lets time go by.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// 768, the second page, is where the group's path starts.
		scrollTo(768);
		// Time 2 over 3 anchors: 666 ms a segment.
		assertEquals(666, spring.findViewById(52).getAnimation().getDuration());

		// As the fragment pager builds again a page whose views it took away.
		spring.removeAllViews();
		spring.updateSkeleton(spring._screenSize);
		assertArrayEquals(new float[] { 140, 92 }, path._anchors.get(1), 0);
	}

	@Test
	public void zoomShowsItsCoarsestTilesThenFinerOnesZoomedIn() {
		scrollTo(1536);
		// The zoom's first, coarsest tile level fills it with one colour.
		DCTilingView zoom = (DCTilingView) spring.findViewById(80);
		assertEquals(Color.parseColor("#1565C0"), pixel(zoom, 50, 50));
		// Right of and below the zoom's frame (40,1576,200,200): the article's background.
		int beside = pixel(spring.main, 250, 1676);

		long now = SystemClock.uptimeMillis();
		// Two taps 150 ms apart make a double tap, which zooms in.
		zoom.dispatchTouchEvent(event(now, now, MotionEvent.ACTION_DOWN, 100, 100));
		zoom.dispatchTouchEvent(event(now, now + 50, MotionEvent.ACTION_UP, 100, 100));
		zoom.dispatchTouchEvent(event(now + 150, now + 150, MotionEvent.ACTION_DOWN, 100, 100));
		zoom.dispatchTouchEvent(event(now + 150, now + 200, MotionEvent.ACTION_UP, 100, 100));
		// Zoomed in, finer tiles show different colours at the zoom's top left and bottom right.
		assertEquals(Color.parseColor("#C62828"), pixel(zoom, 50, 50));
		assertEquals(Color.parseColor("#6A1B9A"), pixel(zoom, 150, 150));
		// 250,1676 lies right of the frame's right edge at 240, and 140,1786 lies below its bottom
		// at 1776. Both keeping the background shows the zoomed tiles stay inside the frame.
		assertEquals(beside, pixel(spring.main, 250, 1676));
		assertEquals(beside, pixel(spring.main, 140, 1786));
	}
}
