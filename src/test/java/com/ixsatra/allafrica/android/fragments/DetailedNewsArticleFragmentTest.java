/*
 * Robolectric tests that open an article from the home screen's expandable list and check what the
 * article screen shows and how its menu acts. openHomeArticle waits until the list's child cursor
 * holds the wanted row, then clicks it and waits for the article on top. The other test classes
 * reuse it and body to reach an article's text. The first test checks title, section label, body,
 * image and cleaned spans, then Save twice, Share and Settings in that order. The second returns
 * to home between two articles.
 */
package com.ixsatra.allafrica.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;
import com.ixsatra.allafrica.android.SettingsActivity;
import com.ixsatra.allafrica.android.subsectionlist.SubsectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailedNewsArticleFragmentTest {

	/**
	 * Opens the home overview's article at that group and row.
	 */
	static DetailedNewsArticleFragment openHomeArticle(HomeActivity activity, final int group, final int row) throws Exception {
		// The top fragment is cast to SubsectionFragment, so this only works while the home screen
		// is on top and nothing has been pushed over it.
		final SubsectionFragment home = (SubsectionFragment) Screens.top(activity);
		final ExpandableListView groups = (ExpandableListView) home.getView().findViewById(R.id.subsection_list);
		// The adapter fills asynchronously, so the click waits for the adapter, the group's child
		// cursor, and a count above row; for row 2 the cursor must hold at least 3 rows.
		Screens.waitFor(() -> groups.getExpandableListAdapter() != null
				&& groups.getExpandableListAdapter().getChild(group, row) != null
				&& ((Cursor) groups.getExpandableListAdapter().getChild(group, row)).getCount() > row);
		// The handler is called directly with a null view and id 0, so only group and row pick the
		// article.
		home.onChildClick(groups, null, group, row, 0);
		return Screens.waitForTop(activity, DetailedNewsArticleFragment.class);
	}

	/**
	 * The article body view, also read by the slideshow and related-article tests.
	 */
	static TextView body(DetailedNewsArticleFragment article) {
		return (TextView) article.getView().findViewById(R.id.summaryTextViewInDetailedNewsScreen);
	}

	@Test
	public void articleShowsItsLinesImageAndMenu() throws Exception {
		HomeActivity activity = Screens.startHome();
		final DetailedNewsArticleFragment article = openHomeArticle(activity, 0, 0);
		assertEquals("Leaders Agree on Regional Power Grid", Screens.text(article, R.id.titleTextViewInDetailedNewsScreen));
		assertEquals("Home \u00bb", Screens.text(article, R.id.sectionNameTextViewInDetailedNewsScreen));
		assertTrue(body(article).getText().toString().startsWith(
				"15 December 2014 , By Staff Writer, Source: Newsdesk | A shared grid"));
		// The image arrives after the text, so its visibility is awaited rather than asserted at
		// once.
		Screens.waitFor(() -> article.getView().findViewById(R.id.newsImageViewInDetailedNewsScreen).getVisibility() == View.VISIBLE);
		// Cleaned: headings lose their size, the link to the article itself goes, list items
		// stand apart.
		Spanned text = (Spanned) body(article).getText();
		// No RelativeSizeSpan left anywhere means every heading size was removed.
		assertEquals(0, text.getSpans(0, text.length(), RelativeSizeSpan.class).length);
		// A heading ends in a line break, and a list item ends in a blank line.
		assertTrue(text.toString().contains("Background: \n"));
		assertTrue(text.toString().contains("Six countries\n\n"));
		// The related title stays in the body as link text, which the related-article tests click.
		assertTrue(text.toString().contains("Port Traffic Rises for Third Month"));

		shadowOf(activity).clickMenuItem(R.id.saveArticle);
		assertEquals("Article Saved Successfully", Screens.toast());
		// The first Save stores the article, so the same click now gives the already-saved toast.
		shadowOf(activity).clickMenuItem(R.id.saveArticle);
		assertEquals("You have already saved this article", Screens.toast());

		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Leaders Agree on Regional Power Grid", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://m.newsportal.example/stories/201412151001.html", share.getStringExtra(Intent.EXTRA_TEXT));

		// getNextStartedActivity consumes the started intent, so the null check below sees only
		// what Settings started.
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The home screen under the article has Settings too, but only the screen on top acts.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * An article with "Read more" loses its first link; empty author and source leave a bare bar.
	 */
	@Test
	public void readMoreAndEmptyByline() throws Exception {
		HomeActivity activity = Screens.startHome();
		DetailedNewsArticleFragment article = openHomeArticle(activity, 0, 1);
		// Row 1 has "Read more", and the text of its first link, "Full story", must be gone.
		assertFalse(body(article).getText().toString().contains("Full story"));
		// openHomeArticle needs the home screen on top again.
		activity.getSupportFragmentManager().popBackStackImmediate();
		article = openHomeArticle(activity, 0, 2);
		// The whole text is compared: with empty author and source only the date and the bar
		// precede the body.
		assertEquals("15 December 2014 | A new clinic opened its doors on Sunday.\n\n", body(article).getText().toString());
	}
}
