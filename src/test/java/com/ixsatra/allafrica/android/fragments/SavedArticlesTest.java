/*
 * Tests for deleting and opening saved articles, the ones whose starred column is 1. star sets
 * that column through the content provider, tick clicks a row's checkbox, confirm presses the
 * positive button of the latest dialog, and waitForRows waits for the header plus a given number
 * of rows. longPress sends a down event, advances the main looper past the long-press time, then
 * sends up. Each test stars rows before opening Saved Articles. Deletion runs tick, then the
 * delete item, then confirm, and the list shrinks afterwards.
 */
package com.ixsatra.allafrica.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SavedArticlesTest {

	/**
	 * Menu item id of the saved list's delete action.
	 */
	private static final int DELETE = 3333;

	static void star(HomeActivity activity, String... ids) {
		ContentValues values = new ContentValues();
		values.put("starred", 1);
		for (String id : ids) {
			activity.getContentResolver().update(
					Uri.parse("content://com.ixsatra.allafrica.android.provider/5/contents/" + id), values, null, null);
		}
	}

	static CheckBox tick(final ListView list, final int position) throws Exception {
		// getChildAt counts only visible rows, so this relies on the list being scrolled to its
		// top.
		Screens.waitFor(() -> list.getChildCount() > position);
		CheckBox box = (CheckBox) list.getChildAt(position).findViewById(R.id.checkBox);
		box.performClick();
		return box;
	}

	static void confirm() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Holds a finger on the row until the long-press fires, then lifts it.
	 */
	static void longPress(ListView list, int position) {
		// The child index is the list position minus the first visible position, because only
		// visible rows are children.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Touch point 10 px inside the row's left edge, at half its height.
		float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// idleFor advances the Robolectric clock by the tap timeout plus the long-press timeout
		// plus 100 ms, so the long-press callback runs before the up event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		// The same down time ties the up event to the same gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	static void waitForRows(final NewsListFragment saved, final int rows) throws Exception {
		// The count includes the header row, so two saved articles give 3.
		Screens.waitFor(() -> NewsListFragmentTest.list(saved).getCount() == 1 + rows);
	}

	@Test
	public void savedArticlesAreDeletedTickedOrByLongPress() throws Exception {
		HomeActivity activity = Screens.startHome();
		Screens.openSection(activity, "Saved Articles");
		// With nothing starred, opening the section only gives this toast.
		assertEquals("There are no saved articles", Screens.toast());

		star(activity, "1001", "1002", "1003", "2001");
		NewsListFragment saved = (NewsListFragment) Screens.openSection(activity, "Saved Articles");
		waitForRows(saved, 4);
		ListView list = NewsListFragmentTest.list(saved);
		// Delete with nothing ticked gives a toast and no dialog.
		shadowOf(activity).clickMenuItem(DELETE);
		assertEquals("Please select articles to delete", Screens.toast());

		assertEquals(View.VISIBLE, tick(list, 1).getVisibility());
		shadowOf(activity).clickMenuItem(DELETE);
		confirm();
		// One ticked row gives the singular toast; two give the plural one below.
		assertEquals("Article deleted", Screens.toast());
		waitForRows(saved, 3);

		// After one deletion the rows shift, so positions 1 and 2 are two of the remaining three.
		tick(list, 1);
		tick(list, 2);
		shadowOf(activity).clickMenuItem(DELETE);
		confirm();
		assertEquals("Articles deleted", Screens.toast());
		waitForRows(saved, 1);

		longPress(list, 1);
		confirm();
		assertEquals("Article Deleted", Screens.toast());
		// A long-press deletion gives a toast with a capital D, unlike the ticked path.
		waitForRows(saved, 0);
		// The long-press does not also open the article.
		assertSame(saved, Screens.top(activity));
		// An empty list gives a different toast from a list with nothing ticked.
		shadowOf(activity).clickMenuItem(DELETE);
		assertEquals("No article present", Screens.toast());
	}

	@Test
	public void aSavedArticleOpensWithDeleteArticle() throws Exception {
		HomeActivity activity = Screens.startHome();
		star(activity, "1001", "2001");
		final NewsListFragment saved = (NewsListFragment) Screens.openSection(activity, "Saved Articles");
		waitForRows(saved, 2);
		ListView list = NewsListFragmentTest.list(saved);
		// The row's title is read before the click so it can be compared with the opened article.
		String second = NewsListFragmentTest.rowTitle(list, 2);
		list.performItemClick(null, 2, 0);
		DetailedNewsArticleFragment article = Screens.waitForTop(activity, DetailedNewsArticleFragment.class);
		assertEquals(second, Screens.text(article, R.id.titleTextViewInDetailedNewsScreen));
		// Menu id 1000 is the Delete Article item on the article screen; it unstars the article,
		// and the list beneath drops to one row.
		shadowOf(activity).clickMenuItem(1000);
		assertEquals("Article Deleted", Screens.toast());
		waitForRows(saved, 1);
	}

	/**
	 * A saved photo essay opens in the slideshow, whose Delete Article unstars it.
	 */
	@Test
	public void aSavedPhotoEssayOpensTheSlideshowWithDeleteArticle() throws Exception {
		HomeActivity activity = Screens.startHome();
		// Opening Photo Essays first makes row 6002 exist, since star only updates existing rows.
		Screens.openSection(activity, "Photo Essays");
		star(activity, "6002");
		NewsListFragment saved = (NewsListFragment) Screens.openSection(activity, "Saved Articles");
		waitForRows(saved, 1);
		NewsListFragmentTest.list(saved).performItemClick(null, 1, 0);
		PhotoEssaysSlideShowFragment slideshow = Screens.waitForTop(activity, PhotoEssaysSlideShowFragment.class);
		assertEquals("Markets at Night", Screens.text(slideshow, R.id.photoEssaysSlideShowTitleTextView));
		// Menu id 1111 is the slideshow's Delete Article item.
		shadowOf(activity).clickMenuItem(1111);
		assertEquals("Article Deleted", Screens.toast());
		waitForRows(saved, 0);
	}

	/**
	 * The list's menu opens the saved articles under their section name.
	 */
	@Test
	public void savedArticlesFromTheListMenu() throws Exception {
		HomeActivity activity = Screens.startHome();
		star(activity, "1001");
		Screens.openSection(activity, "Sport");
		// The Sport list's own menu opens the saved list, without going through the sliding menu.
		shadowOf(activity).clickMenuItem(R.id.savedArticles);
		NewsListFragment saved = Screens.waitForTop(activity, NewsListFragment.class);
		assertEquals("Saved Articles \u00bb", Screens.text(saved, R.id.sectionNameTextViewInNewsListScreen));
		waitForRows(saved, 1);
		assertEquals("Leaders Agree on Regional Power Grid", NewsListFragmentTest.rowTitle(NewsListFragmentTest.list(saved), 1));
	}
}
