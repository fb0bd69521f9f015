/*
 * Tests the video list against the stub server: pages of 15 loaded at the end of the list,
 * Refresh, the menu shown over the videos and over the tweets on top of them, and starting the
 * player for a tapped video. The player tests register a fake activity for the play action and
 * feed results back through the activity to reach the dialog and toast branches. The screen is
 * reached through the Sport section and the videos menu item.
 */
package com.ixsatra.allafrica.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryFragmentTest {

	static ListView list(VideoGalleryFragment videos) {
		return (ListView) videos.getView().findViewById(R.id.listViewInVideosScreen);
	}

	/**
	 * Opens Sport first and then the videos item, and returns only after at least one row is
	 * shown.
	 */
	static VideoGalleryFragment openVideos(HomeActivity activity) throws Exception {
		Screens.openSection(activity, "Sport");
		shadowOf(activity).clickMenuItem(R.id.videos);
		final VideoGalleryFragment videos = Screens.waitForTop(activity, VideoGalleryFragment.class);
		Screens.waitFor(() -> Screens.count(list(videos)) > 0);
		return videos;
	}

	/**
	 * Pages of 15 load at the end of the list until the feed has no more; Refresh starts again;
	 * the row shows title, author, publisher, date and description.
	 */
	@Test
	public void videosPageOnScrollAndRefresh() throws Exception {
		HomeActivity activity = Screens.startHome();
		final VideoGalleryFragment videos = openVideos(activity);
		// The first page holds 15 videos, and the videos screen offers Refresh, Tweets and Help.
		assertEquals(15, Screens.count(list(videos)));
		assertEquals(List.of("Refresh", "Tweets", "Help"), Screens.menuTitles(activity));
		View row = list(videos).getAdapter().getView(0, null, list(videos));
		assertEquals("Newsdesk Video 1", ((TextView) row.findViewById(R.id.titleTextViewInListRowVideoScreen)).getText().toString());
		assertEquals("Author: newsdesk", ((TextView) row.findViewById(R.id.authorTextViewInVideosListRow)).getText().toString());
		assertEquals("Publisher: newsdesk", ((TextView) row.findViewById(R.id.publisherTextViewInVideosListRow)).getText().toString());
		// The feed's yyyy-MM-dd date is shown as dd MMM yyyy after the "Published on: " label.
		assertEquals("Published on: 20 Dec 2014", ((TextView) row.findViewById(R.id.publishedOnTextViewInVideosListRow)).getText().toString());
		assertEquals("Report number 1 from the newsdesk.", ((TextView) row.findViewById(R.id.descTextViewInVideosListRow)).getText().toString());

		Screens.scrollToEnd(videos, list(videos));
		// The second page adds only 5, 20 in all, which ends the feed.
		Screens.waitFor(() -> Screens.count(list(videos)) == 20);
		Screens.scrollToEnd(videos, list(videos));
		// The feed has ended, so the loading-more footer is hidden, and a further scroll leaves it
		// hidden.
		Screens.waitFor(() -> videos.getView().findViewById(R.id.loadingMoreVideosLayout).getVisibility() == View.GONE);
		Screens.scrollToEnd(videos, list(videos));
		assertEquals(View.GONE, videos.getView().findViewById(R.id.loadingMoreVideosLayout).getVisibility());

		// The old adapter is kept so the wait can tell a rebuilt list from the old one that still
		// happens to count 15.
		final android.widget.ListAdapter paged = list(videos).getAdapter();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The scroll while the refresh loads must not ask the list for rows that are gone.
		list(videos).scrollListBy(500);
		Screens.waitFor(() -> list(videos).getAdapter() != paged && Screens.count(list(videos)) == 15);
		Screens.scrollToEnd(videos, list(videos));
		// Paging after a refresh works again, from 15 up to 20.
		Screens.waitFor(() -> Screens.count(list(videos)) == 20);

		shadowOf(activity).clickMenuItem(R.id.tweets);
		Screens.waitForTop(activity, TweetsFragment.class);
		// The videos under the tweets offer nothing.
		assertEquals(List.of("Refresh"), Screens.menuTitles(activity));
	}

	/**
	 * Without a player app the service-missing dialog shows; with one, the player starts for a
	 * result, and a failed result shows the dialog or the error toast.
	 */
	@Test
	public void aTappedVideoStartsThePlayerOrExplainsWhy() throws Exception {
		HomeActivity activity = Screens.startHome();
		VideoGalleryFragment videos = openVideos(activity);
		// A click at position 2 with no view picks the third video; with no player installed, the
		// service-missing dialog shows.
		list(videos).performItemClick(null, 2, 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.example.player";
		player.activityInfo.name = "Player";
		// Registering an activity for the play action makes a player look installed, so the next
		// tap starts it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(YouTubeStandalonePlayer.ACTION_PLAY), player);
		list(videos).performItemClick(null, 2, 0);
		// The player is started for a result, and the intent carries the third video's id.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("vid003", started.getStringExtra("video_id"));

		Intent missing = new Intent().putExtra(YouTubeStandalonePlayer.EXTRA_INITIALIZATION_RESULT,
				YouTubeInitializationResult.SERVICE_MISSING.name());
		// The previous dialog is kept so the check below proves that a new dialog was made for
		// this result.
		android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A cancelled result that names SERVICE_MISSING shows the service dialog again.
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, missing);
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// A cancelled result with no data has no initialization result to read, so it ends in the
		// error toast naming UNKNOWN_ERROR.
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("There was an error initializing the player (UNKNOWN_ERROR)", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * While a page loads, neither another scroll to the end nor Refresh asks for more; a refresh
	 * cut short by leaving the app can be tapped again on return.
	 */
	@Test
	public void refreshWaitsForAPageAndARefreshCutShortCanBeTappedAgain() throws Exception {
		HomeActivity activity = Screens.startHome();
		VideoGalleryFragment videos = openVideos(activity);
		// The shared check runs against the "/feeds/" path with this screen's page size of 15.
		Screens.assertLoadsDoNotOverlap(activity, videos, list(videos), "/feeds/", 15);
	}
}
