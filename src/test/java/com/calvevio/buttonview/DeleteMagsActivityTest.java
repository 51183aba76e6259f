/*
 * Checks deleting downloaded issues, from DeleteMagsActivity's list and from
 * MenuActivity.deleteAllIssues, against the records of a downloaded issue. setUp makes both sample
 * issues look downloaded and read. It copies each issue's content into the external cache and
 * writes the preferences the tests treat as those records: the zip's flag and version, and a value
 * and a page count keyed by the folder's path. assertRecordsGone checks all of them at once, so a
 * deletion must remove the folder and every key and must leave the version at -1.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.dravador.greenbox.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeleteMagsActivityTest {

	/**
	 * Before each test this serves the sample issues, reports Wi-Fi as connected and runs
	 * background tasks at once; after each test it stops the server.
	 */
	@Rule
	public Host.Publisher publisher = new Host.Publisher();

	@Before
	public void setUp() throws Exception {
		// Both issues downloaded and read.
		for (String issue : new String[] { "issue1", "issue2" }) {
			File folder = Host.copy(new File(Host.ISSUES, issue + "/content"), new File(Host.cache(), issue));
			// commit writes synchronously, so the records are in place before any activity starts.
			Host.prefs().edit().putBoolean(issue + ".zip", true).putInt(issue + ".zip_Version", 1)
					.putInt(folder.getAbsolutePath(), 1).putInt(folder.getAbsolutePath() + "pages", 2).commit();
		}
	}

	private static MenuActivity newsstand(ActivityController<MenuActivity> controller) throws Exception {
		MenuActivity activity = controller.get();
		// Polls the main looper for up to ten seconds until the menu has its magazines and its
		// table.
		Host.waitFor(() -> activity.magazines != null && activity.findViewById(R.id.TableLayout) != null);
		return activity;
	}

	/** The price label of an issue's cell shows only while the issue is not downloaded. */
	private static float price(MenuActivity activity, int i) {
		TableLayout table = activity.findViewById(R.id.TableLayout);
		// The first child of cell i in the first row; its alpha is 0 while the issue is
		// downloaded.
		return ((ViewGroup) ((TableRow) table.getChildAt(0)).getChildAt(i)).getChildAt(0).getAlpha();
	}

	private static DeleteMagsActivity deleteScreen(String... magZips) {
		Intent intent = new Intent(Host.context(), DeleteMagsActivity.class);
		// Pairs of a name and then a zip file, one pair for each issue.
		intent.putStringArrayListExtra("magZips", new ArrayList<String>(Arrays.asList(magZips)));
		return Robolectric.buildActivity(DeleteMagsActivity.class, intent).setup().get();
	}

	private static LinearLayout list(DeleteMagsActivity activity) {
		// The list is the first child of the content view's first child. It has one child for each
		// issue and then, as the tests use it, a last child that confirms.
		return (LinearLayout) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private void assertRecordsGone(String issue, boolean gone) {
		String path = new File(Host.cache(), issue).getAbsolutePath();
		assertEquals(gone, !new File(path).exists());
		assertEquals(gone, !Host.prefs().getBoolean(issue + ".zip", false));
		assertEquals(gone, !Host.prefs().contains(path));
		assertEquals(gone, !Host.prefs().contains(path + "pages"));
		// getInt's default of 0 means a -1 can only come from the deletion writing it.
		assertEquals(gone ? -1 : 1, Host.prefs().getInt(issue + ".zip_Version", 0));
	}

	@Test
	public void deletingAMarkedIssueRemovesItAndLeavesTheOther() throws Exception {
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity activity = newsstand(controller);
		assertEquals(0f, price(activity, 0), 0);
		// Pausing now and resuming after the delete screen closes shows whether the menu's cells
		// reflect the deletion on its return.
		controller.pause();

		DeleteMagsActivity delete = deleteScreen("Green Spring", "issue1.zip", "Summer Light", "issue2.zip");
		LinearLayout list = list(delete);
		assertEquals(3, list.getChildCount());
		// A click marks the first issue, and its background changes to the delete border.
		list.getChildAt(0).performClick();
		assertEquals(R.drawable.deleteborderbackground,
				shadowOf(list.getChildAt(0).getBackground()).getCreatedFromResId());
		// The confirming child deletes the marked issues and finishes the screen.
		list.getChildAt(2).performClick();
		assertTrue(delete.isFinishing());

		assertRecordsGone("issue1", true);
		assertRecordsGone("issue2", false);
		controller.resume();
		// After resuming, the deleted first issue shows its price again, while the second, still
		// downloaded, does not.
		assertEquals(1f, price(activity, 0), 0);
		assertEquals(0f, price(activity, 1), 0);
	}

	@Test
	public void confirmingWithNoneMarkedDeletesNothing() {
		DeleteMagsActivity delete = deleteScreen("Green Spring", "issue1.zip", "Summer Light", "issue2.zip");
		LinearLayout list = list(delete);
		// A second click unmarks the issue, so the confirm below has nothing to delete.
		list.getChildAt(1).performClick();
		list.getChildAt(1).performClick();
		list.getChildAt(2).performClick();
		assertRecordsGone("issue1", false);
		assertRecordsGone("issue2", false);
	}

	@Test
	public void deleteAllIssuesRemovesEveryDownloadedIssue() throws Exception {
		MenuActivity activity = newsstand(Robolectric.buildActivity(MenuActivity.class).setup());
		activity.deleteAllIssues();
		assertRecordsGone("issue1", true);
		assertRecordsGone("issue2", true);
		// Only the second cell is checked; with its issue gone, its price shows again.
		assertEquals(1f, price(activity, 1), 0);
	}
}
