/*
 * Tests the tweets screen against the stub server: paging on scroll, Refresh, leaving with the up
 * button, and how the stored bearer token in the "twitter_prefs" preferences is kept or cleared.
 * The tweets screen is reached through the Sport section and the tweets menu item, and each test
 * waits for the first rows before acting. Failure cases stop the stub server, or hold its replies,
 * and always restart or release it so later tests still have a server.
 */
package com.ixsatra.allafrica.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;
import com.ixsatra.allafrica.android.models.TweetsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TweetsFragmentTest {

	static ListView list(TweetsFragment tweets) {
		return (ListView) tweets.getView().findViewById(R.id.listViewInTweetsScreen);
	}

	/**
	 * Opens Sport first and then the tweets item, and returns only after at least one row is
	 * shown, so callers can count rows at once.
	 */
	static TweetsFragment openTweets(HomeActivity activity) throws Exception {
		Screens.openSection(activity, "Sport");
		shadowOf(activity).clickMenuItem(R.id.tweets);
		final TweetsFragment tweets = Screens.waitForTop(activity, TweetsFragment.class);
		Screens.waitFor(() -> Screens.count(list(tweets)) > 0);
		return tweets;
	}

	/**
	 * The store holding "bearerKey", the token the tweets requests use.
	 */
	static SharedPreferences prefs(HomeActivity activity) {
		return activity.getSharedPreferences("twitter_prefs", Context.MODE_PRIVATE);
	}

	@Test
	public void tweetsPageOnScrollRefreshAndGoBack() throws Exception {
		HomeActivity activity = Screens.startHome();
		final TweetsFragment tweets = openTweets(activity);
		// The token is kept here so the end of the test can check that reopening the tweets hands
		// back the same stored value.
		String token = prefs(activity).getString("bearerKey", null);
		// The first page holds 20 tweets, newest first.
		assertEquals(20, Screens.count(list(tweets)));
		TweetsModel newest = (TweetsModel) list(tweets).getAdapter().getItem(0);
		assertEquals("Sample News Desk", newest.getScreenName());
		// Created dates are shown relative to now, as "30s" for the newest and "3m" for the next.
		assertEquals("30s", newest.getCreatedDate());
		assertEquals("3m", ((TweetsModel) list(tweets).getAdapter().getItem(1)).getCreatedDate());
		assertEquals("Ministers sign the regional power grid plan & more at the newsdesk #1",
				((android.widget.TextView) list(tweets).getAdapter().getView(0, null, list(tweets))
						.findViewById(R.id.tweetTextViewInTweetsListRow)).getText().toString());

		Screens.scrollToEnd(tweets, list(tweets));
		// The second page brings 6 more, 26 in all, which ends the feed.
		Screens.waitFor(() -> Screens.count(list(tweets)) == 26);
		Screens.scrollToEnd(tweets, list(tweets));
		// Once a page ends the feed, the loading-more footer is hidden and stays hidden.
		Screens.waitFor(() -> tweets.getView().findViewById(R.id.loadingMoreTweetsLayout).getVisibility() == View.GONE);
		Screens.scrollToEnd(tweets, list(tweets));
		// A wait that is met at once still lets pending work run, so a page wrongly asked for here
		// would show up in the count below.
		Screens.waitFor(() -> true);
		// After the feed has ended, a scroll to the end adds nothing.
		assertEquals(26, Screens.count(list(tweets)));

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// A scroll while the refresh loads asks the list for no rows that are gone.
		list(tweets).scrollListBy(500);
		// Refresh starts over from the first page, 20 rows, dropping the 6 paged in.
		Screens.waitFor(() -> Screens.count(list(tweets)) == 20);

		// The up button returns to the news list with the sliding menu closed.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Screens.waitFor(() -> Screens.top(activity) instanceof NewsListFragment);
		assertFalse(activity.getSlidingMenu().isMenuShowing());

		openTweets(activity);
		// assertSame asks for the same instance, not just an equal string, so reopening the tweets
		// reads back the token it had.
		assertSame(token, prefs(activity).getString("bearerKey", null));
	}

	/**
	 * A failed page is asked for again on the next scroll; a failed request clears the stored
	 * token, and a token the server doesn't know fails.
	 */
	@Test
	public void aFailedPageIsAskedAgainAndClearsTheToken() throws Exception {
		HomeActivity activity = Screens.startHome();
		final TweetsFragment tweets = openTweets(activity);
		// With the server stopped, the next page request fails and the stored token is removed;
		// finally restarts the server even if the wait times out.
		StubServer.stop();
		try {
			Screens.scrollToEnd(tweets, list(tweets));
			Screens.waitFor(() -> prefs(activity).getString("bearerKey", null) == null);
		} finally {
			StubServer.start();
		}
		// The failed task is drained first, so the next scroll starts a fresh request rather than
		// meeting the old one.
		Screens.waitForTasks();
		Screens.scrollToEnd(tweets, list(tweets));
		// The page that failed is asked for again on the next scroll and brings the count to 26.
		Screens.waitFor(() -> Screens.count(list(tweets)) == 26);

		// A token the server doesn't know is planted, and the tweets screen is left and reopened
		// so that it is used.
		prefs(activity).edit().putString("bearerKey", "unknown-token").commit();
		activity.getSupportFragmentManager().popBackStackImmediate();
		shadowOf(activity).clickMenuItem(R.id.tweets);
		final TweetsFragment refused = Screens.waitForTop(activity, TweetsFragment.class);
		// Waiting for the progress bar to hide marks the end of the refused request; the token is
		// then cleared and no rows are shown.
		Screens.waitFor(() -> refused.getView().findViewById(R.id.progressBarLayoutInTweetsScreen).getVisibility() == View.GONE);
		assertNull(prefs(activity).getString("bearerKey", null));
		assertEquals(0, Screens.count(list(refused)));
	}

	/**
	 * While a page loads, neither another scroll to the end nor Refresh asks for more; a refresh
	 * cut short by leaving the app can be tapped again on return.
	 */
	@Test
	public void loadsDoNotOverlapAndARefreshCutShortCanBeTappedAgain() throws Exception {
		HomeActivity activity = Screens.startHome();
		TweetsFragment tweets = openTweets(activity);
		// The shared check runs against the "/twitter/" path with this screen's page size of 20.
		Screens.assertLoadsDoNotOverlap(activity, tweets, list(tweets), "/twitter/", 20);
	}

	/**
	 * A page that fails after the reader left the tweets still clears the stored token.
	 */
	@Test
	public void aPageFailingAfterLeavingClearsTheToken() throws Exception {
		final HomeActivity activity = Screens.startHome();
		final TweetsFragment tweets = openTweets(activity);
		// Held keeps requests to "/twitter/" waiting until drop is called; try-with-resources
		// releases it even if an assertion fails.
		try (Screens.Held server = new Screens.Held("/twitter/")) {
			Screens.scrollToEnd(tweets, list(tweets));
			assertTrue(server.arrived(20));
			// The reader leaves the tweets while the page request is still held.
			shadowOf(activity).clickMenuItem(android.R.id.home);
			Screens.waitFor(() -> Screens.top(activity) instanceof NewsListFragment);
			// The held request fails only now, after the fragment is gone, and the token must
			// still be cleared.
			server.drop();
			Screens.waitFor(() -> prefs(activity).getString("bearerKey", null) == null);
		}
	}
}
