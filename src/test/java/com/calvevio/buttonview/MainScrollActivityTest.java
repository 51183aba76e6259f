/*
 * Drives the issue reader, MainScrollActivity, on a copy of the first sample issue under
 * Robolectric. It covers paging and scrolling articles, buttons acting on their targets, reading
 * statistics, autoplay audio, links between articles, fragment teardown and reopening at the last
 * place. setUp copies the issue into the external cache, clears and re-registers the shared stats
 * records, and tells the media player's shadow about the issue's audio file. Tests that need more
 * overlays edit the copy before open starts the activity. The static helpers open, pager, main,
 * article and press are also used by AnimationsTest.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.calvevio.buttonview.LayoutModels.StatsMasterSingleton;
import com.calvevio.buttonview.Utils.WebViewNavigator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A 1024 by 768 dp landscape mdpi screen. A page is then 768 pixels high, and the tests count
 * pages as getScrollY() / 768.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class MainScrollActivityTest {

	/**
	 * The issue id passed to the reader, which is also the key of its stats records.
	 */
	static final int ISSUE = 101;
	private File folder;

	@Before
	public void setUp() throws Exception {
		// Overwrites files copied by an earlier test, so addToSpring's edits to the article files
		// do not carry over.
		folder = Host.copy(new File(Host.ISSUES, "issue1/content"), new File(Host.cache(), "issue1"));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// As the newsstand does when it opens the issue, afresh: the records last as long as the
		// process.
		StatsMasterSingleton.getInstance()._issues.clear();
		StatsMasterSingleton.getInstance().updateIssueStat(ISSUE, false, true, false, false);
		// The host's part: the media player knows the issue's audio file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(folder, "birds.wav").getPath()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	static ActivityController<MainScrollActivity> open(File folder) {
		Intent intent = new Intent(Host.context(), MainScrollActivity.class);
		intent.putExtra("url", folder.getPath());
		intent.putExtra("issueId", String.valueOf(ISSUE));
		intent.putExtra("magName", "Green Spring");
		intent.putExtra("magSummary", "Gardens");
		intent.putExtra("SummaryPage", 1);
		// setup runs the activity through create, start and resume.
		ActivityController<MainScrollActivity> controller = Robolectric.buildActivity(MainScrollActivity.class, intent)
				.setup();
		// 1500 ms of frames lets the first article load and lay out before the caller looks at it.
		Host.frames(controller.get(), 1500);
		return controller;
	}

	static ViewPager pager(MainScrollActivity activity) {
		// The pager is the first child of the activity's main layout.
		return (ViewPager) main(activity).getChildAt(0);
	}

	static ViewGroup main(MainScrollActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static VerticalScrollView article(MainScrollActivity activity, int index) {
		ViewPager pager = pager(activity);
		// Pager children are not in page order, so the search matches each view's index field. It
		// returns null when the pager has not built that article.
		for (int i = 0; i < pager.getChildCount(); i++) {
			VerticalScrollView view = (VerticalScrollView) pager.getChildAt(i);
			if (view.index == index) {
				return view;
			}
		}
		return null;
	}

	static void press(VerticalScrollView article, int id) {
		// performClick bypasses touch handling. The 1500 ms of frames let the scrolls and fades
		// the button starts run to their end.
		article.findViewById(id).performClick();
		Host.frames((MainScrollActivity) article.getContext(), 1500);
	}

	/** Taps the window at (x, y), as a finger does. */
	static void tap(MainScrollActivity activity, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Sent through the activity, so the window decides which view the touch lands on.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.frames(activity, 600);
	}

	/** Adds overlays at the end of the second article of the test's copy of the issue. */
	private void addToSpring(String overlays) throws Exception {
		Path spring = new File(folder, "02_spring.xml").toPath();
		// Every closing article tag in the file gets the overlays put before it.
		Files.writeString(spring, Files.readString(spring).replace("</article>", overlays + "</article>"));
	}

	@Test
	public void articlesPageAndScrollWithTheirImagesAndPagingSnaps() throws Exception {
		addToSpring("<inWeb id=\"56\" parent=\"0\" landscape=\"40,1900,400,225\" portrait=\"40,1900,400,225\""
				+ " url=\"https://www.example.com/\"/>");
		MainScrollActivity activity = open(folder).get();
		ViewPager pager = pager(activity);
		// The sample issue has two articles.
		assertEquals(2, pager.getAdapter().getCount());
		VerticalScrollView cover = article(activity, 0);
		assertNotNull(((ImageView) cover.findViewById(1)).getDrawable());
		// The main layout's second child starts hidden.
		assertEquals(View.GONE, main(activity).getChildAt(1).getVisibility());

		long now = SystemClock.uptimeMillis();
		// A drag whose scroll stops at 300, short of half the 768-pixel page; after the lift, the
		// article still snaps forward to the next page.
		cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 600, 0));
		cover.scrollTo(0, 300);
		cover.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 500, 300, 0));
		Host.frames(activity, 1500);
		assertEquals(768, cover.getScrollY());
		// Image 2, on the second page, has its drawable once that page is reached.
		assertNotNull(((ImageView) cover.findViewById(2)).getDrawable());

		pager.setCurrentItem(1);
		Host.frames(activity, 1500);
		assertEquals(1, pager.getCurrentItem());
		VerticalScrollView spring = article(activity, 1);
		// A web view of a secure address loads the address itself.
		assertEquals("https://www.example.com/", shadowOf((WebView) spring.findViewById(56 + 555444)).getLastLoadedUrl());
		// Scrolling through 700 to 1400 reaches the page of image 61, which then loads.
		spring.scrollTo(0, 700);
		spring.scrollTo(0, 1400);
		Host.frames(activity, 1500);
		assertNotNull(((ImageView) spring.findViewById(61)).getDrawable());
		pager.setCurrentItem(0);
		Host.frames(activity, 1500);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void buttonsActOnTheirTargets() throws Exception {
		// A second video, off the first page.
		addToSpring("<video id=\"100050\" parent=\"0\" landscape=\"40,1900,400,225\" portrait=\"40,1900,400,225\""
				+ " videoURL=\"river.mp4\" skinConfig=\"NO\"/>");
		MainScrollActivity activity = open(folder).get();
		VerticalScrollView cover = article(activity, 0);
		// Button 4 scrolls the cover to its second page.
		press(cover, 4);
		assertEquals(768, cover.getScrollY());

		press(cover, 8);
		// Button 8 adds a browser as the last child of the cover's layout.
		WebViewNavigator browser = (WebViewNavigator) cover.main.getChildAt(cover.main.getChildCount() - 1);
		ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) browser.getChildAt(0)).getChildAt(0)).getChildAt(0);
		// The browser is drawn over the article's screen: its Close button is tapped there.
		View close = bar.getChildAt(2);
		// Adds the offsets of each ancestor between the Close button and the browser, then the
		// cover's place in the window, to find the button's centre in window coordinates.
		int[] screen = new int[2];
		cover.getLocationInWindow(screen);
		float x = screen[0] + close.getWidth() / 2f, y = screen[1] + close.getHeight() / 2f;
		for (View v = close; v != browser; v = (View) v.getParent()) {
			x += v.getX();
			y += v.getY();
		}
		tap(activity, x, y);
		// Closing empties the browser.
		assertEquals(0, browser.getChildCount());

		// Button 6 turns to the second article. A scroll from 768 up to 1535 divides to page 1.
		press(cover, 6);
		assertEquals(1, pager(activity).getCurrentItem());
		VerticalScrollView spring = article(activity, 1);
		assertEquals(1, spring.getScrollY() / 768);
		spring.scrollTo(0, 0);
		Host.frames(activity, 600);

		View meadow = spring.findViewById(11);
		// Button 13 hides view 11 and, pressed again, shows it.
		press(spring, 13);
		assertEquals(0f, meadow.getAlpha(), 0);
		press(spring, 13);
		assertEquals(1f, meadow.getAlpha(), 0);

		View river = spring.findViewById(14);
		View hills = spring.findViewById(15);
		assertEquals(1f, river.getAlpha(), 0);
		assertEquals(0f, hills.getAlpha(), 0);
		// Button 20 brings in view 15 and hides view 14.
		press(spring, 20);
		assertEquals(1f, hills.getAlpha(), 0);
		assertEquals(0f, river.getAlpha(), 0);
		// After 22 and then 21, view 14 shows again, and 22 alone then hides it again.
		press(spring, 22);
		press(spring, 21);
		assertEquals(1f, river.getAlpha(), 0);
		press(spring, 22);
		assertEquals(0f, river.getAlpha(), 0);
		// After 20 and then 23, neither view 14 nor view 15 shows.
		press(spring, 20);
		press(spring, 23);
		assertEquals(0f, river.getAlpha(), 0);
		assertEquals(0f, hills.getAlpha(), 0);

		// The article's audio players, keyed by audio overlay id; 30 is the player for birds.wav.
		Map<Integer, MediaPlayer> players = ReflectionHelpers.getField(spring, "audioCache");
		press(spring, 34);
		assertTrue(players.get(30).isPlaying());
		press(spring, 35);
		assertFalse(players.get(30).isPlaying());
		// After button 36 the player is back in the IDLE state, and button 34 still plays it after
		// that.
		press(spring, 36);
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(players.get(30)).getState());
		press(spring, 34);
		assertTrue(players.get(30).isPlaying());

		// Button 43 plays video 100040, shows it, and hides the view whose id is the video's plus
		// 1000000.
		press(spring, 43);
		assertEquals(0f, spring.findViewById(1100040).getAlpha(), 0);
		VideoView video = (VideoView) spring.findViewById(100040);
		assertEquals(1f, video.getAlpha(), 0);
		assertTrue(video.isPlaying());
		// A refresh stops only the video off the screen.
		spring.scrollTo(0, 5);
		Host.frames(activity, 600);
		assertTrue(video.isPlaying());
		assertEquals(1f, video.getAlpha(), 0);
		// Button 45 pauses the video.
		press(spring, 45);
		assertFalse(video.isPlaying());
		// The play button took the id video + 666.
		press(spring, 100040 + 666);
		assertTrue(video.isPlaying());
		// Button 47 stops and hides the video and shows the view it covered again.
		press(spring, 47);
		assertFalse(video.isPlaying());
		assertEquals(0f, video.getAlpha(), 0);
		assertEquals(1f, spring.findViewById(1100040).getAlpha(), 0);
	}

	@Test
	public void readingTimeAndMediaPressesAreCounted() throws Exception {
		MainScrollActivity activity = open(folder).get();
		StatsMasterSingleton stats = StatsMasterSingleton.getInstance();
		StatsMasterSingleton.IssueStats issue = stats._issues.get(stats.getIssuePos(ISSUE));
		int views = issue._articles.get(0).views;
		// Over 2 s of real time on the first article, so the time recorded when it is left exceeds
		// 2.
		Thread.sleep(2100);
		pager(activity).setCurrentItem(1);
		Host.frames(activity, 600);
		// Leaving the article adds one view to its count.
		assertEquals(views + 1, issue._articles.get(0).views);
		assertTrue(issue._articles.get(0).time > 2f);

		VerticalScrollView spring = article(activity, 1);
		// Press counts are keyed by media file name and are null before an overlay's first press,
		// hence the two cases below.
		Integer audio = issue._articles.get(1).audioPresses.get("birds.wav");
		Integer video = issue._articles.get(1).videoPresses.get("river.mp4");
		press(spring, 34);
		press(spring, 43);
		assertEquals(audio == null ? 1 : audio + 1, (int) issue._articles.get(1).audioPresses.get("birds.wav"));
		assertEquals(video == null ? 1 : video + 1, (int) issue._articles.get(1).videoPresses.get("river.mp4"));

		// Back from the index, the time away from the articles is not counted.
		views = issue._articles.get(1).views;
		((MyPagerAdapter) pager(activity).getAdapter()).fromIndex = true;
		pager(activity).setCurrentItem(0);
		Host.frames(activity, 600);
		assertEquals(views, issue._articles.get(1).views);
	}

	/**
	 * Gives the sample issue autoplay audio 9 in its first article and a third article, three pages
	 * long, with autoplay audio 200 and a link to page 2 of the second.
	 */
	private void addAThirdArticleAndAutoplayAudio() throws Exception {
		// A zero-sized audio overlay; %d takes its id.
		String audio = "<audio id=\"%d\" parent=\"0\" landscape=\"0,0,0,0\" portrait=\"0,0,0,0\" audioURL=\"birds.wav\""
				+ " shouldAutoplay=\"true\" playInLoop=\"false\"/>";
		Path cover = new File(folder, "01_cover.xml").toPath();
		Files.writeString(cover, Files.readString(cover).replace("</article>", String.format(audio, 9) + "</article>"));
		// 2304 is three 768-pixel pages. Button 201's linkApp targets 1 and 2 name the second
		// article and its page 2.
		Files.writeString(new File(folder, "03_far.xml").toPath(), "<article width=\"1024\" height=\"2304\">"
				+ String.format(audio, 200) + "<button id=\"201\" parent=\"0\" landscape=\"0,0,200,100\""
				+ " portrait=\"0,0,200,100\" action=\"linkApp\" parameter=\"0\"><target>1</target><target>2</target>"
				+ "</button></article>");
	}

	/** The audio player of an article, whether it is in the pager or not. */
	private static MediaPlayer player(MainScrollActivity activity, int article, int id) {
		// The activity's list of every article's view, read by reflection, so it works for
		// articles the pager has not built.
		List<VerticalScrollView> views = ReflectionHelpers.getField(activity, "views");
		Map<Integer, MediaPlayer> players = ReflectionHelpers.getField(views.get(article), "audioCache");
		return players.get(id);
	}

	@Test
	public void autoplayAudioPlaysOnlyInTheArticleShown() throws Exception {
		addAThirdArticleAndAutoplayAudio();
		MainScrollActivity activity = open(folder).get();
		// Only the first article, which is shown, plays its autoplay audio.
		assertTrue(player(activity, 0, 9).isPlaying());
		assertFalse(player(activity, 2, 200).isPlaying());

		pager(activity).setCurrentItem(2);
		Host.frames(activity, 600);
		// Turning to the third article stops the first article's audio and starts the third's.
		assertFalse(player(activity, 0, 9).isPlaying());
		assertTrue(player(activity, 2, 200).isPlaying());
	}

	@Test
	public void aLinkToTheNeighbouringArticleShowsItAtItsPage() throws Exception {
		addAThirdArticleAndAutoplayAudio();
		MainScrollActivity activity = open(folder).get();
		// Turns one page at a time, with frames after each turn, to reach the third article.
		for (int i = 1; i <= 2; i++) {
			pager(activity).setCurrentItem(i);
			Host.frames(activity, 1500);
		}
		press(article(activity, 2), 201);
		assertEquals(1, pager(activity).getCurrentItem());
		// Page 2 is a scroll from 1536 up to 2303.
		assertEquals(2, article(activity, 1).getScrollY() / 768);
	}

	@Test
	public void aFragmentPageOutOfTheArticlesIsDestroyedQuietly() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentManager fragments = host.getSupportFragmentManager();
		// An adapter with no article views, asked for page 0, gives a page that lies outside the
		// articles.
		Fragment page = new MyFragmentStatePagerAdapter(fragments, new ArrayList<VerticalScrollView>(),
				String.valueOf(ISSUE)).getItem(0);
		fragments.beginTransaction().add(android.R.id.content, page).commit();
		fragments.executePendingTransactions();
		assertNotNull(page.getView());
		fragments.beginTransaction().remove(page).commit();
		fragments.executePendingTransactions();
		// The page is added and removed without throwing, and after removal it has no view.
		assertNull(page.getView());
	}

	@Test
	public void reopeningTheIssueReturnsToTheArticleAndPageLeft() throws Exception {
		ActivityController<MainScrollActivity> controller = open(folder);
		MainScrollActivity activity = controller.get();
		pager(activity).setCurrentItem(1);
		Host.frames(activity, 600);
		VerticalScrollView spring = article(activity, 1);
		// The last scroll, 1600, divides by 768 to page 2, the page the reopened reader must
		// return to.
		for (int y : new int[] { 500, 1000, 1600 }) {
			spring.scrollTo(0, y);
		}
		// Destroying the activity ends the session that is reopened below.
		controller.pause().stop().destroy();

		activity = open(folder).get();
		assertEquals(1, pager(activity).getCurrentItem());
		assertEquals(2, article(activity, 1).getScrollY() / 768);
	}
}
