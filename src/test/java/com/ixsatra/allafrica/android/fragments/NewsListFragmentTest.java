/*
 * Tests for a section's news list. The newest article, when it has an image, is shown in
 * firstRowContainer, and the remaining articles become ListView rows after a header, so counts
 * read 1 + rows and rows start at position 1. The helpers list, rowTitle, leadingRow and cursor
 * read these views, and the saved-article and slideshow tests reuse them. The refresh tests change
 * stored rows through the content provider, keep the shown cursor, and wait until the adapter
 * holds a different one.
 */
package com.ixsatra.allafrica.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsListFragmentTest {

	static ListView list(NewsListFragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.listViewInHomeNewsScreen);
	}

	static String rowTitle(ListView list, int position) {
		// getItemAtPosition returns the adapter's cursor moved to that row, so the title column is
		// read from that position.
		Cursor row = (Cursor) list.getItemAtPosition(position);
		return row.getString(row.getColumnIndex("title"));
	}

	static ViewGroup leadingRow(NewsListFragment fragment) {
		return (ViewGroup) fragment.getView().findViewById(R.id.firstRowContainer);
	}

	/**
	 * The newest article leads with its image; the list holds the others.
	 */
	@Test
	public void sectionListShowsItsNameLeadingArticleAndOtherRows() throws Exception {
		HomeActivity activity = Screens.startHome();
		final NewsListFragment sport = (NewsListFragment) Screens.openSection(activity, "Sport");
		ListView list = list(sport);
		// Sport has three articles: the newest has an image and leads, which leaves the header
		// plus two rows.
		assertEquals(1 + 2, list.getCount());
		assertEquals("Marathon Record Falls", rowTitle(list, 1));
		assertEquals("Squad Named for the Qualifiers", rowTitle(list, 2));
		// One child in the container means the leading article was placed there.
		assertEquals(1, leadingRow(sport).getChildCount());
		assertEquals("Home Side Wins the Cup", Screens.text(sport, R.id.titleTextViewInListRowHomeScreen));
		// The bigger image loads asynchronously, so its visibility is awaited.
		Screens.waitFor(() -> sport.getView().findViewById(R.id.biggerNewsImageViewInFirstRow).getVisibility() == View.VISIBLE);
	}

	/**
	 * Without an image the newest article is not split off: every article stays in the list.
	 */
	@Test
	public void aNewestArticleWithoutImageStaysInTheList() throws Exception {
		NewsListFragment latest = (NewsListFragment) Screens.openSection(Screens.startHome(), "Latest News");
		// The newest Latest News article has no image, so all five articles are rows and the
		// container below stays empty.
		assertEquals(1 + 5, list(latest).getCount());
		assertEquals("Elections Set for March", rowTitle(list(latest), 1));
		assertEquals(0, leadingRow(latest).getChildCount());
	}

	@Test
	public void aTappedRowOpensThatVeryArticle() throws Exception {
		HomeActivity activity = Screens.startHome();
		NewsListFragment latest = (NewsListFragment) Screens.openSection(activity, "Latest News");
		ListView list = list(latest);
		String third = rowTitle(list, 3);
		// Reading row 5 moves the shared cursor away from row 3, so the click must open the
		// article by position, not by wherever the cursor stands.
		rowTitle(list, 5);
		list.performItemClick(null, 3, 0);
		Screens.waitFor(() -> Screens.top(activity) instanceof DetailedNewsArticleFragment);
		// The opened fragment's title argument tells which article was opened.
		assertEquals(third, Screens.top(activity).getArguments().getString("title"));
	}

	/**
	 * Refresh fetches the section again: a stored title that the server doesn't have goes.
	 */
	@Test
	public void refreshReloadsTheSectionFromTheServer() throws Exception {
		HomeActivity activity = Screens.startHome();
		final NewsListFragment sport = (NewsListFragment) Screens.openSection(activity, "Sport");
		final Cursor shown = cursor(sport);
		// Article 5002 of the Sport section, the one shown at row 1.
		Uri article = Uri.parse("content://com.ixsatra.allafrica.android.provider/5/contents/5002");
		ContentValues values = new ContentValues();
		values.put("title", "Stale title");
		// A title the server lacks, so only a reload from the server can bring back the real one.
		activity.getContentResolver().update(article, values, null, null);

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// A new cursor in the adapter marks the end of the reload.
		Screens.waitFor(() -> cursor(sport) != shown);
		assertEquals("Marathon Record Falls", rowTitle(list(sport), 1));
		assertEquals(1, leadingRow(sport).getChildCount());
		// The provider is queried directly to show that the server's title was stored, not only
		// shown.
		Cursor stored = activity.getContentResolver().query(article, null, null, null, null);
		stored.moveToFirst();
		assertEquals("Marathon Record Falls", stored.getString(stored.getColumnIndex("title")));
	}

	/**
	 * Offline, the stored leading article opens even with its image's and byline's columns empty.
	 */
	@Test
	public void aStoredLeadingArticleWithEmptyColumnsOpens() throws Exception {
		HomeActivity activity = Screens.startHome();
		final NewsListFragment sport = (NewsListFragment) Screens.openSection(activity, "Sport");
		ContentValues values = new ContentValues();
		// Nulls the image size, alt text and byline columns of the leading article 5001.
		for (String column : new String[] { "width", "height", "altText", "author", "source" }) {
			values.putNull(column);
		}
		activity.getContentResolver().update(Uri.parse("content://com.ixsatra.allafrica.android.provider/5/contents/5001"),
				values, null, null);
		// With StubServer stopped, refresh can only show stored rows. The finally block restarts
		// it so later tests still reach it.
		StubServer.stop();
		try {
			final Cursor shown = cursor(sport);
			shadowOf(activity).clickMenuItem(R.id.refresh);
			Screens.waitFor(() -> cursor(sport) != shown);
			// A click on the container opens the leading article, whose columns are now null.
			leadingRow(sport).performClick();
			DetailedNewsArticleFragment article = Screens.waitForTop(activity, DetailedNewsArticleFragment.class);
			assertEquals("Home Side Wins the Cup", Screens.text(article, R.id.titleTextViewInDetailedNewsScreen));
		} finally {
			StubServer.start();
		}
	}

	static Cursor cursor(NewsListFragment fragment) {
		// The header makes the ListView wrap its adapter, so the CursorAdapter is unwrapped to
		// read the cursor it currently holds.
		return ((CursorAdapter) ((HeaderViewListAdapter) list(fragment).getAdapter()).getWrappedAdapter()).getCursor();
	}
}
