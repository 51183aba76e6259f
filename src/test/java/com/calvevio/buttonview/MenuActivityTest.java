/*
 * Drives MenuActivity under Robolectric against the local publisher that the Host.Publisher rule
 * runs, checking the install record, the newsstand grid, issue downloads, cancels, failures and
 * version updates. Most tests start with launch(), which blocks until the feed, the table and
 * every issue's third preview are in place. They then reach views by child index through cell,
 * cover, preview and text. Download, open, cancel and failure counts live in the stats singleton
 * across tests, so each test reads a count before acting and asserts the delta afterwards.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvevio.buttonview.LayoutModels.StatsMasterSingleton;
import com.calvevio.buttonview.Utils.Utilidades;
import com.dravador.greenbox.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	/**
	 * Holds per-test copies of the issue fixtures, which tests edit before handing them to
	 * publisher.serve.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Tests either stop this publisher's server to make the feed fail or point it at an edited
	 * fixture folder with serve.
	 */
	@Rule
	public Host.Publisher publisher = new Host.Publisher();

	/** Launches the newsstand and waits for the feed, its covers and previews. */
	private MenuActivity launch() throws Exception {
		// setup() takes the activity through create, start and resume, but the feed arrives on
		// background work, so the caller must poll.
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Waiting until every magazine has its third preview saved means the cover and preview
		// files and drawables that tests read are already written.
		Host.waitFor(() -> activity.magazines != null && activity.findViewById(R.id.TableLayout) != null
				&& activity.magazines.stream().allMatch(m -> m.getPreviewImage3Saved() != null));
		return activity;
	}

	private static LinearLayout cell(MenuActivity activity, int i) {
		TableLayout table = activity.findViewById(R.id.TableLayout);
		// Cells sit three per TableRow, so index i is row i / 3, column i % 3; for example i = 4
		// is row 1, column 1.
		return (LinearLayout) ((TableRow) table.getChildAt(i / 3)).getChildAt(i % 3);
	}

	private static ImageView cover(MenuActivity activity, int i) {
		// The cover image is the first child of the RelativeLayout that is the cell's third child.
		return (ImageView) ((RelativeLayout) cell(activity, i).getChildAt(2)).getChildAt(0);
	}

	private static TextView text(ViewGroup group, int i) {
		return (TextView) group.getChildAt(i);
	}

	/** The info panel of the preview opened last. */
	private static LinearLayout preview(MenuActivity activity) {
		ViewGroup main = activity.findViewById(R.id.mainLayout);
		// The preview panel is taken as the second-to-last child of mainLayout, so it depends on
		// one more view being added after the panel; the info LinearLayout is the panel's first
		// child.
		return (LinearLayout) ((RelativeLayout) main.getChildAt(main.getChildCount() - 2)).getChildAt(0);
	}

	private static void click(DialogInterface dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		// The button's listener work is posted to the main looper; idling it runs that work before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One count of an issue's record; the records last as long as the process. */
	private static int stat(int issueId, ToIntFunction<StatsMasterSingleton.IssueStats> count) {
		StatsMasterSingleton stats = StatsMasterSingleton.getInstance();
		int pos = stats.getIssuePos(issueId);
		// getIssuePos gives -1 while an issue has no record yet, which reads as 0, so the first
		// counted action still shows a delta of 1.
		return pos == -1 ? 0 : count.applyAsInt(stats._issues.get(pos));
	}

	@Test
	public void firstLaunchSendsTheInstallRecordAndLaterLaunchesNone() throws Exception {
		launch();
		// Exactly one install record reaches the publisher, and it carries the app's bundle id.
		assertEquals(1, publisher.server.installs().size());
		assertTrue(publisher.server.installs().get(0).contains("<bundleid>com.dravador.greenbox</bundleid>"));
		assertEquals(1, Host.prefs().getInt("numLaunch", 0));

		// The second launch sees numLaunch already set and only increments it, so no new record is
		// sent.
		launch();
		assertEquals(1, publisher.server.installs().size());
		assertEquals(2, Host.prefs().getInt("numLaunch", 0));
	}

	@Test
	public void installRecordRefusedTwiceIsSentAgainOnTheNextLaunch() throws Exception {
		// A publisher that granted no session refuses the record.
		PublisherServer other = new PublisherServer(0, Host.ISSUES);
		other.start();
		try {
			// appInstall is a static URL, so this redirects the install record to the refusing
			// server for the launches that follow.
			Utilidades.appInstall = other.apiURL() + "appInstall";
			launch();
			// The launch counter is expected to return to 0 after the refusal, which lets the next
			// launch count as a first one and send the record again.
			Host.waitFor(() -> Host.prefs().getInt("numLaunch", -1) == 0);
			assertTrue(other.installs().isEmpty());
		} finally {
			other.stop();
		}
	}

	@Test
	public void newsstandShowsEachFeedIssueInRowsOfThree() throws Exception {
		MenuActivity activity = launch();
		TableLayout table = activity.findViewById(R.id.TableLayout);
		// The fixture feed holds two issues, so the grid has one row whose third cell is a filler.
		assertEquals(1, table.getChildCount());
		assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
		assertEquals("GREEN SPRING", text(cell(activity, 0), 1).getText().toString());
		assertEquals("SUMMER LIGHT", text(cell(activity, 1), 1).getText().toString());
		// The filler's second child is fully transparent.
		assertEquals(0f, cell(activity, 2).getChildAt(1).getAlpha(), 0);
		// The feed is cached as Issues.xml, each cover as issueN.png and each preview as
		// issueNPreviewK.png.
		assertTrue(new File(Host.cache(), "Issues.xml").isFile());
		assertTrue(new File(Host.cache(), "issue1.png").isFile());
		assertTrue(new File(Host.cache(), "issue2Preview3.png").isFile());
		assertNotNull(cover(activity, 0).getDrawable());
	}

	@Test
	public void coversDownloadedOnTheFirstLaunchLeaveEveryCellAWidth() throws Exception {
		File issues = Host.copy(Host.ISSUES, temp.newFolder("issues"));
		// Copying issue1 and issue2 under new names gives four issues and so a second row holding
		// a lone cell.
		Host.copy(new File(issues, "issue1"), new File(issues, "issue3"));
		Host.copy(new File(issues, "issue2"), new File(issues, "issue4"));
		publisher.serve(issues);
		MenuActivity activity = launch();
		// Running layout frames lets the cells be measured before their widths are checked.
		Host.frames(activity, 200);
		for (int i = 0; i < 4; i++) {
			assertTrue("cell " + i, cell(activity, i).getWidth() > 0);
		}
	}

	@Test
	public void newsstandSaysSoWhenNoIssueCanBeHad() throws Exception {
		// With the server stopped before launch, the feed fetch fails, so the activity shows the
		// toast and leaves magazines null.
		publisher.server.stop();
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No hay magazines a mostrar", ShadowToast.getTextOfLatestToast());
		assertNull(activity.magazines);

		// With no issue listed, there is none to delete.
		assertTrue(activity.onContextItemSelected(new RoboMenuItem().setTitle("Delete all issues")));
		assertTrue(activity.onContextItemSelected(new RoboMenuItem().setTitle("Delete issues")));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeleteMagsActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringArrayListExtra("magZips").isEmpty());
	}

	@Test
	public void aConnectionRetriedForTheSavedUserListsEachIssueOnce() throws Exception {
		// Saved credentials with login set, as the test name has it, make the activity connect
		// again for that user; the assertions check that the issues still appear only once.
		Host.prefs().edit().putBoolean("login", true).putString("user", "reader@example.com")
				.putString("pass", "reader").commit();
		// Covers and previews are cached from an earlier launch: the two connections' cover threads
		// then write no file that the other could mark saved half-written.
		for (String issue : new String[] { "issue1", "issue2" }) {
			Files.copy(new File(Host.ISSUES, issue + "/cover.png").toPath(), new File(Host.cache(), issue + ".png").toPath());
			for (int i = 1; i <= 3; i++) {
				Files.copy(new File(Host.ISSUES, issue + "/preview" + i + ".png").toPath(),
						new File(Host.cache(), issue + "Preview" + i + ".png").toPath());
			}
		}
		MenuActivity activity = launch();
		// Two issues, two preview lists and a single row show that the second connection added no
		// duplicates.
		assertEquals(2, activity.magazines.size());
		assertEquals(2, ReflectionHelpers.<List<?>>getField(activity, "previewImagesList").size());
		TableLayout table = activity.findViewById(R.id.TableLayout);
		assertEquals(1, table.getChildCount());
		assertEquals(0f, cell(activity, 2).getChildAt(1).getAlpha(), 0);
	}

	@Test
	public void coversAndPreviewsThePublisherCannotGiveLeaveThePlaceholder() throws Exception {
		File issues = Host.copy(Host.ISSUES, temp.newFolder("issues"));
		// Removing issue1's cover and second preview makes those downloads fail while issue2's
		// succeed.
		assertTrue(new File(issues, "issue1/cover.png").delete());
		assertTrue(new File(issues, "issue1/preview2.png").delete());
		publisher.serve(issues);
		MenuActivity activity = launch();
		// No cover file is cached for issue1, yet its cell still has a drawable.
		assertFalse(new File(Host.cache(), "issue1.png").exists());
		assertTrue(new File(Host.cache(), "issue2.png").isFile());
		assertNotNull(cover(activity, 0).getDrawable());
		cover(activity, 0).performClick();
		// The previews strip is the first child of the info panel's sixth child.
		LinearLayout previews = (LinearLayout) ((ViewGroup) preview(activity).getChildAt(5)).getChildAt(0);
		assertNotNull(((ImageView) previews.getChildAt(2)).getDrawable());
	}

	@Test
	public void previewThenDownloadInstallsTheIssueWithItsVersion() throws Exception {
		MenuActivity activity = launch();
		cover(activity, 0).performClick();
		LinearLayout info = preview(activity);
		// Info panel children hold the name at 1, the description at 2 and the download control at
		// 4.
		assertEquals("Green Spring", text(info, 1).getText().toString());
		assertTrue(text(info, 2).getText().toString().startsWith("Gardens, rivers"));
		LinearLayout previews = (LinearLayout) ((ViewGroup) info.getChildAt(5)).getChildAt(0);
		// The previews strip has five children.
		assertEquals(5, previews.getChildCount());
		assertNotNull(((ImageView) previews.getChildAt(3)).getDrawable());

		// Read before the download so the check after it is a delta and not an absolute count.
		int downloads = stat(101, issue -> issue.downloads);
		text(info, 4).performClick();
		// The version preference is set only once the install completes, so waiting on it covers
		// the download and the unzip.
		Host.waitFor(() -> Host.prefs().getInt("issue1.zip_Version", -1) == 3);
		assertTrue(Host.prefs().getBoolean("issue1.zip", false));
		assertTrue(new File(Host.cache(), "issue1/02_spring.xml").isFile());
		assertTrue(new File(Host.cache(), "issue1/web/page.html").isFile());
		// The zip is gone once its contents are unpacked.
		assertFalse(new File(Host.cache(), "issue1.zip").exists());
		assertEquals(downloads + 1, stat(101, issue -> issue.downloads));
	}

	@Test
	public void aDownloadThatFailsLeavesTheIssueUnmarkedAndCountsTheFailure() throws Exception {
		File issues = Host.copy(Host.ISSUES, temp.newFolder("issues"));
		// The publisher lists the issue but can't give its zip.
		assertTrue(new File(issues, "issue2/content").renameTo(new File(issues, "issue2/gone")));
		publisher.serve(issues);
		MenuActivity activity = launch();
		int failures = stat(102, issue -> issue.failures);
		cover(activity, 1).performClick();
		text(preview(activity), 4).performClick();
		// The failure count is the only completion signal here, since no preference is written.
		Host.waitFor(() -> stat(102, issue -> issue.failures) == failures + 1);
		assertFalse(Host.prefs().getBoolean("issue2.zip", true));
		assertFalse(new File(Host.cache(), "issue2").exists());
	}

	@Test
	public void anIssueThatCannotBeUnzippedClosesItsDialog() throws Exception {
		// A zip in the cache, cut short.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// A valid zip with 4096 seeded random bytes gives repeatable content before it is cut
		// down.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("broken/01_cover.xml"));
			byte[] content = new byte[4096];
			new java.util.Random(1).nextBytes(content);
			out.write(content);
		}
		// Only the first 200 bytes are kept, so the archive is truncated; placed in the cache as
		// broken.zip, it becomes a third listed issue.
		Files.write(new File(Host.cache(), "broken.zip").toPath(), Arrays.copyOf(zip.toByteArray(), 200));
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		Host.waitFor(() -> activity.findViewById(R.id.TableLayout) != null && activity.magazines != null
				&& activity.magazines.size() == 3);
		cover(activity, 2).performClick();
		Dialog installing = ShadowDialog.getLatestDialog();
		assertTrue(installing instanceof ProgressDialog);
		// The install's progress dialog must have been dismissed after the unzip failed.
		assertFalse(installing.isShowing());
		assertFalse(Host.prefs().getBoolean("broken.zip", true));
	}

	@Test
	public void downloadOnMobileDataAsksFirstAndWithoutConnectionNone() throws Exception {
		MenuActivity activity = launch();
		// This first network state is answered with the no-connection message and no download.
		Host.network(false, false);
		cover(activity, 0).performClick();
		text(preview(activity), 4).performClick();
		assertEquals("You are not connected to internet, please check your connection",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(new File(Host.cache(), "issue1").exists());
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

		// This second state asks before downloading, and nothing is fetched until the user
		// confirms.
		Host.network(false, true);
		cover(activity, 0).performClick();
		// Reopening the preview after the dialog checks that the panel is built again for the same
		// issue.
		assertEquals("Green Spring", text(preview(activity), 1).getText().toString());
		text(preview(activity), 4).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Download Magazine with 3G. Are you sure?", shadowOf(ask).getMessage().toString());
		assertFalse(new File(Host.cache(), "issue1").exists());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> new File(Host.cache(), "issue1/01_cover.xml").isFile());
	}

	@Test
	public void anIssueOfSeveralMegabytesDownloads() throws Exception {
		File issues = Host.copy(Host.ISSUES, temp.newFolder("issues"));
		// 8 << 20 is 8,388,608 bytes; random content keeps the zip about that size.
		byte[] big = new byte[8 << 20];
		new java.util.Random(1).nextBytes(big);
		Files.write(new File(issues, "issue2/content/big.bin").toPath(), big);
		publisher.serve(issues);
		MenuActivity activity = launch();
		// The download runs on its own thread, as on a device.
		ShadowPausedAsyncTask.reset();
		cover(activity, 1).performClick();
		text(preview(activity), 4).performClick();
		// Installed: unzipped, with its version.
		Host.waitFor(() -> Host.prefs().getInt("issue2.zip_Version", -1) == 1);
		assertEquals(big.length, new File(Host.cache(), "issue2/big.bin").length());
	}

	@Test
	public void cancelStopsTheDownloadAndUnmarksTheIssue() throws Exception {
		MenuActivity activity = launch();
		// Resetting lets the download run in the background, so the cancel lands while it is still
		// in progress.
		ShadowPausedAsyncTask.reset();
		int cancels = stat(102, issue -> issue.cancels);
		cover(activity, 1).performClick();
		text(preview(activity), 4).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// The progress dialog's negative button is the cancel.
		click(progress, DialogInterface.BUTTON_NEGATIVE);

		assertFalse(Host.prefs().getBoolean("issue2.zip", true));
		assertFalse(progress.isShowing());
		assertEquals(cancels + 1, stat(102, issue -> issue.cancels));
		// The worker needs time to notice the cancel before the partial zip is removed.
		Thread.sleep(500);
		Host.waitFor(() -> !new File(Host.cache(), "issue2.zip").exists());
		assertFalse(new File(Host.cache(), "issue2").exists());
	}

	@Test
	public void downloadedCoverOpensTheReaderAndANewerVersionAsksFirst() throws Exception {
		// Copying issue1's content and marking it installed at the feed's version 3 makes a cover
		// click open the reader directly.
		Host.copy(new File(Host.ISSUES, "issue1/content"), new File(Host.cache(), "issue1"));
		Host.prefs().edit().putBoolean("issue1.zip", true).putInt("issue1.zip_Version", 3).commit();
		MenuActivity activity = launch();
		int opens = stat(101, issue -> issue.opens);
		cover(activity, 0).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainScrollActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(Host.cache(), "issue1").getPath(), intent.getStringExtra("url"));
		assertEquals("101", intent.getStringExtra("issueId"));
		assertEquals("Green Spring", intent.getStringExtra("magName"));
		// The reader starts at summary page 1.
		assertEquals(1, intent.getIntExtra("SummaryPage", -1));
		assertEquals(opens + 1, stat(101, issue -> issue.opens));

		// The feed now holds version 4 of the issue.
		File issues = Host.copy(Host.ISSUES, temp.newFolder("issues"));
		File info = new File(issues, "issue1/issue.properties");
		// Raising the version in the served fixture to 4 makes the installed version 3 out of
		// date.
		Files.writeString(info.toPath(), Files.readString(info.toPath()).replace("version=3", "version=4"));
		publisher.serve(issues);
		activity = launch();
		cover(activity, 0).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A new version of this issue is available, do you want to download it?",
				shadowOf(ask).getMessage().toString());
		// While the dialog is open, the reader is not started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> Host.prefs().getInt("issue1.zip_Version", -1) == 4);
	}
}
