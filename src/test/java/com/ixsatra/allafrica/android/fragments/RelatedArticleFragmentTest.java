/*
 * Test that follows links from an article body into RelatedArticleFragment screens and on from
 * them. follow clicks a link, waits for the related screen on top and for its progress wheel to
 * hide, so the content is set when it returns. starred reads an article's starred column through
 * the content provider. The single test depends on its order: a stored article is opened, saved
 * twice and shared, a fetched one is opened and saved, the back stack is popped, then an unknown
 * link and a photo-essay link are followed from the same body.
 */
package com.ixsatra.allafrica.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixsatra.allafrica.android.BaseActivity;
import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelatedArticleFragmentTest {

	static TextView body(RelatedArticleFragment article) {
		return (TextView) article.getView().findViewById(R.id.summaryTextViewInRelatedArticleScreen);
	}

	static int starred(HomeActivity activity, String id) {
		Cursor row = activity.getContentResolver().query(
				Uri.parse("content://com.ixsatra.allafrica.android.provider/5/contents/" + id), null, null, null, null);
		// An id with no stored row gives an empty cursor, and getInt would then throw, so callers
		// pass stored ids only.
		row.moveToFirst();
		return row.getInt(row.getColumnIndex("starred"));
	}

	static RelatedArticleFragment follow(HomeActivity activity, TextView from, String link) throws Exception {
		Screens.clickLink(from, link);
		final RelatedArticleFragment related = Screens.waitForTop(activity, RelatedArticleFragment.class);
		// The wheel shows while the article loads, so its hiding marks the content as set.
		Screens.waitFor(() -> !related.getView().findViewById(R.id.progressWheelLayoutInRelatedArticleScreen).isShown());
		return related;
	}

	/**
	 * A link opens the stored article, cleaned; its links open more, fetched from the server when
	 * not stored; Save stars a stored one and stores a fetched one; an unknown link shows the web
	 * page, and one labelled "Photo essay:" the slideshow.
	 */
	@Test
	public void linksOpenRelatedArticlesThatCanBeSaved() throws Exception {
		HomeActivity activity = Screens.startHome();
		DetailedNewsArticleFragment article = DetailedNewsArticleFragmentTest.openHomeArticle(activity, 0, 0);
		RelatedArticleFragment port = follow(activity, DetailedNewsArticleFragmentTest.body(article), "Port Traffic Rises for Third Month");
		assertEquals("Port Traffic Rises for Third Month", Screens.text(port, R.id.titleTextViewInRelatedArticleScreen));
		String text = body(port).getText().toString();
		// The body starts with the byline: date, author and source, then the bar.
		assertTrue(text.startsWith("15 December 2014, By Staff Writer, Source: Newsdesk | Container traffic"));
		// Cleaned: self-links, the first photo credit, emphasis, "Go to resource" and empty
		// brackets go.
		assertFalse(text, text.contains("Port Authority"));
		assertTrue(text, text.contains("Related: \n"));
		assertFalse(text, text.contains("Go to resource"));
		// The link text stays in the body, so the next follow can click it.
		assertTrue(text, text.contains("Tea Exports Reach a Record and more"));
		shadowOf(activity).clickMenuItem(R.id.saveArticle2);
		assertEquals("Article Saved Successfully", Screens.toast());
		shadowOf(activity).clickMenuItem(R.id.saveArticle2);
		// The first Save starred the stored article, so the second gives the already-saved toast.
		assertEquals("You have already saved this article", Screens.toast());
		shadowOf(activity).clickMenuItem(R.id.share2);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://m.newsportal.example/stories/201412152001.html", share.getStringExtra(Intent.EXTRA_TEXT));

		RelatedArticleFragment tea = follow(activity, body(port), "Tea Exports Reach a Record");
		assertEquals("Tea Exports Reach a Record", Screens.text(tea, R.id.titleTextViewInRelatedArticleScreen));
		Uri stored = Uri.parse("content://com.ixsatra.allafrica.android.provider/5/contents/2003");
		// The fetched article has no stored row yet.
		assertEquals(0, activity.getContentResolver().query(stored, null, null, null, null).getCount());
		// Only the article on top is saved, not the one under it.
		ContentValues unstarred = new ContentValues();
		unstarred.put("starred", 0);
		// Article 2001 was starred by the first Save. Unstarring it means a star on it after the
		// next Save would show that the wrong article was saved.
		activity.getContentResolver().update(Uri.parse("content://com.ixsatra.allafrica.android.provider/5/contents/2001"), unstarred, null, null);
		shadowOf(activity).clickMenuItem(R.id.saveArticle2);
		assertEquals("Article Saved Successfully", Screens.toast());
		// Save stored the fetched article and starred it.
		assertEquals(1, starred(activity, "2003"));
		assertEquals(0, starred(activity, "2001"));

		// Pops the tea article so the port article is on top again; its body view is still the one
		// held above.
		activity.getSupportFragmentManager().popBackStackImmediate();
		Screens.clickLink(body(port), "Port History");
		RelatedArticleFragment archive = Screens.waitForTop(activity, RelatedArticleFragment.class);
		final WebView web = (WebView) archive.getView().findViewById(R.id.webViewInRelatedArticleScreen);
		// The shadow records the web view's load, which comes after the fragment is on top, so it
		// is awaited.
		Screens.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("http://m.newsportal.example/stories/201412159999.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(2, BaseActivity.slidingMenu.getTouchModeAbove());
		// While the web page shows, the container for the related article's own text is hidden.
		assertEquals(View.GONE, archive.getView().findViewById(R.id.relatedArticleContainer).getVisibility());

		Screens.clickLink(body(port), "Life Along the River");
		PhotoEssaysSlideShowFragment slideshow = Screens.waitForTop(activity, PhotoEssaysSlideShowFragment.class);
		// Opened from a related article, the slideshow gets the essay's id, and Share sends the
		// story page, unlike the by-title case.
		assertEquals("6001", slideshow.getArguments().getString("articleId"));
		shadowOf(activity).clickMenuItem(R.id.share_slideshow);
		assertEquals("http://m.newsportal.example/stories/201412156001.html",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
