/*
 * Tests for the photo-essay slideshow, opened three ways: from the Photo Essays section's leading
 * row, from a title link in an article body, and from a list row. waitForPages waits for the
 * slideshow on top and for its counter to get text, which marks loaded pages. caption searches the
 * pager's child fragments for the page at a position. The first test checks page image addresses,
 * the counter under arrows and direct paging, captions, Save and Share. The second checks an essay
 * found by title and an essay without pictures.
 */
package com.ixsatra.allafrica.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatra.allafrica.android.BaseActivity;
import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;
import com.ixsatra.allafrica.android.adapters.SlideShowPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoEssaysSlideShowFragmentTest {

	static String counter(PhotoEssaysSlideShowFragment slideshow) {
		return Screens.text(slideshow, R.id.slideShowCounter);
	}

	static PhotoEssaysSlideShowFragment waitForPages(HomeActivity activity) throws Exception {
		final PhotoEssaysSlideShowFragment slideshow = Screens.waitForTop(activity, PhotoEssaysSlideShowFragment.class);
		// The counter stays empty until the pages arrive, so reading pages before this could see
		// none.
		Screens.waitFor(() -> counter(slideshow).length() > 0);
		return slideshow;
	}

	@Test
	public void photoEssayShowsOnePageAPictureWithCounterArrowsAndCaptions() throws Exception {
		HomeActivity activity = Screens.startHome();
		NewsListFragment essays = (NewsListFragment) Screens.openSection(activity, "Photo Essays");
		essays.getView().findViewById(R.id.firstRowContainer).performClick();
		final PhotoEssaysSlideShowFragment slideshow = waitForPages(activity);
		assertEquals("Life Along the River", Screens.text(slideshow, R.id.photoEssaysSlideShowTitleTextView));
		assertEquals("1 of 4", counter(slideshow));
		assertEquals(2, BaseActivity.slidingMenu.getTouchModeAbove());
		// One page a csiid, the first size of it in the server's order, none narrower than 200; a
		// name without two encoded colons is cut at its first dot.
		PagerAdapter pages = ((ViewPager) slideshow.getView().findViewById(R.id.viewPager)).getAdapter();
		// Each page address is cut at "csiid", so only the file name is compared and not the host
		// part.
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < pages.getCount(); i++) {
			String url = ((SlideShowPagerAdapter) pages).getItem(i).getArguments().getString("url");
			urls.add(url.substring(url.indexOf("csiid")));
		}
		// Four pages in the server's order; the last name is cut at its first dot.
		assertEquals(List.of("csiid06001%3A1%3A640.png", "csiid06001%3A2%3A640.png", "csiid06001%3A4%3A800.png",
				"csiid06009.thumb.png"), urls);

		View next = slideshow.getView().findViewById(R.id.nextArrow);
		View prev = slideshow.getView().findViewById(R.id.prevArrow);
		next.performClick();
		// The counter reads position plus one of the page count, so the second page shows "2 of
		// 4".
		assertEquals("2 of 4", counter(slideshow));
		prev.performClick();
		prev.performClick();
		// Two back clicks from the second page end on the first, so the back arrow stops there and
		// does not wrap to the last page.
		assertEquals("1 of 4", counter(slideshow));
		ViewPager pager = (ViewPager) slideshow.getView().findViewById(R.id.viewPager);
		pager.setCurrentItem(3);
		// Moving the pager directly updates the counter too, not only the arrows.
		assertEquals("4 of 4", counter(slideshow));

		pager.setCurrentItem(0);
		// A page's caption appears only after its view is made, so it is polled until set.
		Screens.waitFor(() -> caption(slideshow, 0) != null);
		assertEquals("Boats leave at dawn", caption(slideshow, 0));

		// The slideshow's menu uses its own item ids for Save and Share.
		shadowOf(activity).clickMenuItem(R.id.saveArticle_slideshow);
		assertEquals("Article Saved Successfully", Screens.toast());
		shadowOf(activity).clickMenuItem(R.id.share_slideshow);
		assertEquals("http://m.newsportal.example/stories/201412156001.html",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The shown caption of the page at that position, or null while it has none.
	 */
	static String caption(PhotoEssaysSlideShowFragment slideshow, int position) {
		// The child manager's list can hold null entries and pages whose views are gone, so both
		// are checked before the position argument is read.
		for (Fragment page : slideshow.getChildFragmentManager().getFragments()) {
			if (page != null && page.getView() != null && page.getArguments().getInt("position") == position) {
				TextView caption = (TextView) page.getView().findViewById(R.id.altTextViewInSlideShow);
				// A missing or hidden caption yields null, which keeps the waitFor above polling.
				return caption == null || caption.getVisibility() != View.VISIBLE ? null : caption.getText().toString();
			}
		}
		return null;
	}

	/**
	 * A photo-essay link in an article finds the essay by its title; an essay without pictures
	 * shows the error text.
	 */
	@Test
	public void essayFoundByTitleAndEssayWithoutPictures() throws Exception {
		HomeActivity activity = Screens.startHome();
		DetailedNewsArticleFragment article = DetailedNewsArticleFragmentTest.openHomeArticle(activity, 0, 0);
		// Clicking the essay's title inside the article body finds the essay by that title.
		Screens.clickLink(DetailedNewsArticleFragmentTest.body(article), "Life Along the River");
		PhotoEssaysSlideShowFragment byTitle = waitForPages(activity);
		// Found by title, the slideshow has no articleId, and Share then sends the photo-essay
		// page instead of the story page.
		assertNull(byTitle.getArguments().getString("articleId"));
		assertEquals("1 of 4", counter(byTitle));
		shadowOf(activity).clickMenuItem(R.id.share_slideshow);
		assertEquals("http://m.newsportal.example/photoessay/201412156001.html",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		NewsListFragment essays = (NewsListFragment) Screens.openSection(activity, "Photo Essays");
		ListView list = NewsListFragmentTest.list(essays);
		// Row 2 of the Photo Essays list is the essay without pictures.
		list.performItemClick(null, 2, 0);
		final PhotoEssaysSlideShowFragment empty = Screens.waitForTop(activity, PhotoEssaysSlideShowFragment.class);
		// The error text only becomes visible after loading finds no pictures, so it is awaited.
		Screens.waitFor(() -> empty.getView().findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
		assertEquals("Harvest Songs", Screens.text(empty, R.id.photoEssaysSlideShowTitleTextView));
	}
}
