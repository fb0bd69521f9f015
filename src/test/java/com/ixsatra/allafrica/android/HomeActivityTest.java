/*
 * Robolectric tests of HomeActivity against the stub server: a normal start, a sync that ends
 * while the activity is stopped, and a start with the server down, each ending in the same checks
 * of the home section. Screens launches the activity and runs the main looper while background
 * loads finish; Held holds the sync's first request so the test decides when it ends.
 */
package com.ixsatra.allafrica.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixsatra.allafrica.android.subsectionlist.SubsectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	static String groupTitle(ExpandableListView groups, int position) {
		// A fresh group header is built from the adapter instead of reading an on-screen row, so
		// the title can be read whether or not the list has been laid out.
		View header = groups.getExpandableListAdapter().getGroupView(position, true, null, groups);
		return ((TextView) header.findViewById(R.id.sectionTitleInListRow)).getText().toString();
	}

	/**
	 * The home section: one group a subsection, each with as many of its latest articles as its
	 * article_count.
	 */
	static void assertHomeGroups(HomeActivity activity) throws Exception {
		SubsectionFragment home = (SubsectionFragment) Screens.top(activity);
		assertEquals("Home", home.getTag());
		final ExpandableListView groups = (ExpandableListView) home.getView().findViewById(R.id.subsection_list);
		// The wait covers both the adapter appearing and both groups filling, with 3 articles
		// under the first group and 2 under the second, before the assertions read them.
		Screens.waitFor(() -> groups.getExpandableListAdapter() != null
				&& groups.getExpandableListAdapter().getChildrenCount(0) == 3
				&& groups.getExpandableListAdapter().getChildrenCount(1) == 2);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Top Headlines", groupTitle(groups, 0));
		assertEquals("Business", groupTitle(groups, 1));
		View article = adapter.getChildView(0, 0, false, null, groups);
		assertEquals("Leaders Agree on Regional Power Grid",
				((TextView) article.findViewById(R.id.titleTextViewInListRowHomeScreen)).getText().toString());
	}

	@Test
	public void startSyncsThenOpensTheHomeSectionWithAdSlots() throws Exception {
		HomeActivity activity = Screens.startHome();
		// Screens.startHome has already waited for the content frame, so by now the sync loader
		// has finished and been hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.loaderLayoutInHomeScreen).getVisibility());
		assertHomeGroups(activity);
		View home = Screens.top(activity).getView();
		assertEquals(View.VISIBLE, home.findViewById(R.id.add_top_container).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.add_bottom_container).getVisibility());
		assertTrue(Screens.menuSections(activity).contains("Sport"));

		// The network check stops with the activity.
		Screens.controller.pause().stop().destroy();
		// Running three minutes of looper time fires any repeating task still scheduled; a
		// next-task time of zero means nothing is left in the queue.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	/**
	 * A sync that ends after the activity saved its state still leaves the home section to show.
	 */
	@Test
	public void aSyncEndingWhileStoppedOpensTheHomeSectionOnReturn() throws Exception {
		// The first launch stores the sections and articles, so the second activity has data to
		// show even though its own sync fails.
		Screens.startHome();
		ActivityController<HomeActivity> controller;
		try (Screens.Held server = new Screens.Held("/api/")) {
			// setup() takes the activity through create, start and resume, which starts its sync.
			controller = Robolectric.buildActivity(HomeActivity.class).setup();
			// The sync's first request waits until the activity has stopped.
			assertTrue(server.arrived(20));
			// The state is saved and the activity stopped while the request is still held; closing
			// Held afterwards releases it with a server error, so the sync ends after the state
			// was saved.
			controller.pause().saveInstanceState(new Bundle()).stop();
		}
		final HomeActivity activity = controller.get();
		// The loader is hidden even while the activity is stopped; the section may appear only
		// once the activity is started again.
		Screens.waitFor(() -> activity.findViewById(R.id.loaderLayoutInHomeScreen).getVisibility() == View.GONE);
		controller.start().resume();
		Screens.waitFor(() -> Screens.top(activity) != null);
		assertHomeGroups(activity);
	}

	@Test
	public void withTheServerStoppedTheStoredArticlesStillShow() throws Exception {
		Screens.startHome();
		// With the stub server stopped every download fails, so only the rows stored by the first
		// launch can fill the screen.
		StubServer.stop();
		try {
			assertHomeGroups(Screens.launch());
		} finally {
			// Restarted in finally so later tests find a server on the port.
			StubServer.start();
		}
	}
}
